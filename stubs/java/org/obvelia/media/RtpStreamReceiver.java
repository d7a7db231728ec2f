/*
 * Stand-in for the engine's RTP audio receiver. There is no audio device here: it keeps the
 * speaker mode that the engine sets and turns the volume keys into volume steps.
 */
package org.obvelia.media;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.obvelia.sipua.ui.Receiver;

public class RtpStreamReceiver {

	public static int speakermode = AudioManager.MODE_IN_CALL;

	public static boolean isBluetoothAvailable() {
		return false;
	}

	public static void adjust(int keyCode, boolean down) {
		if (!down || Receiver.mContext == null)
			return;
		AudioManager am = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
		am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
	}
}
