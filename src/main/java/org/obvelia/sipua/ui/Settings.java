package org.obvelia.sipua.ui;

import android.preference.PreferenceManager;

/** The engine's audio settings. */
public class Settings {

	/** Default ear gain: with InCallScreen's factor of 200 it keeps the key tones at volume 50. */
	private static final String DEFAULT_EARGAIN = "0.25";

	public static float getEarGain() {
		if (Receiver.mContext == null)
			return Float.parseFloat(DEFAULT_EARGAIN);
		try {
			return Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(Receiver.mContext)
					.getString("eargain", DEFAULT_EARGAIN));
		} catch (NumberFormatException e) {
			return Float.parseFloat(DEFAULT_EARGAIN);
		}
	}
}
