/*
 * Gives access to the app's default shared preferences, where Login also saves the account.
 */
package org.obvelia.sipua.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The account's settings. */
public class ChangeAccount {

	public static SharedPreferences getPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
