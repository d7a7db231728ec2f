package org.obvelia.sipua.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;

/** Base of the call screens: keeps the keyguard manager that they ask about the lock screen. */
public class CallScreen extends Activity {

	protected KeyguardManager mKeyguardManager;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	}
}
