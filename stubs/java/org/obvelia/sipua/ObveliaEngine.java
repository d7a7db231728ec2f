/*
 * Stand-in for the VoIP engine (SIP signalling and RTP audio). There is no SIP peer or audio
 * device here, so it does no signalling: it keeps the registration and call state that the real
 * engine would, and reports every call state to the app through Receiver.onState, the same way an
 * incoming call from the network reaches the app.
 */
package org.obvelia.sipua;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.FileWriter;
import java.io.IOException;

import org.obvelia.media.RtpStreamReceiver;
import org.obvelia.sipua.ui.Receiver;

public class ObveliaEngine {

	public UserAgent ua;

	private final Context context;
	private boolean registered;
	/** Whether the microphone is muted, as the far end would notice. */
	public boolean muted;
	private String server = "";
	/** The DTMF digits sent in the current call, as the far end would hear them. */
	public final StringBuilder sentDigits = new StringBuilder();

	public ObveliaEngine(Context context) {
		this.context = context;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean StartEngine() {
		ua = new UserAgent();
		return true;
	}

	/** Reads the SIP server that provisioning stored. */
	public void updateDNS() {
		server = prefs().getString("domain", prefs().getString("server", ""));
	}

	/** Registration needs the saved user name and password and a provisioned server. */
	public boolean register() {
		SharedPreferences p = prefs();
		registered = ua != null && !server.equals("") && !p.getString("username", "").equals("")
				&& !p.getString("password", "").equals("");
		log("REGISTER sip:" + p.getString("username", "") + "@" + server + (registered ? " 200 OK" : " failed"));
		return registered;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void halt() {
		if (Receiver.call_state != Receiver.UA_STATE_IDLE)
			rejectcall();
		registered = false;
		ua = null;
	}

	/** Places a call; false when it cannot (not registered, or a call is already up). */
	public boolean call(String target, boolean force) {
		if (!registered || Receiver.call_state != Receiver.UA_STATE_IDLE)
			return false;
		sentDigits.setLength(0);
		log("INVITE sip:" + target + "@" + server);
		Receiver.onState(Receiver.UA_STATE_OUTGOING_CALL, target);
		return true;
	}

	public void answercall() {
		if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) {
			sentDigits.setLength(0);
			connected();
		}
	}

	public void rejectcall() {
		if (ua != null)
			ua.audio_app = null;
		muted = false;
		log("BYE");
		Receiver.onState(Receiver.UA_STATE_IDLE, null);
	}

	/** With Debug = 1 the engine writes its signalling to the SIP log, which the app uploads. */
	private void log(String text) {
		if (!prefs().getString("Debug", "").equals("1"))
			return;
		try (FileWriter out = new FileWriter("/sdcard/belvirixLog_sip.txt", true)) {
			out.write(text + "\n");
		} catch (IOException e) {
		}
	}

	public void togglehold() {
		if (Receiver.call_state == Receiver.UA_STATE_INCALL)
			Receiver.onState(Receiver.UA_STATE_HOLD, null);
		else if (Receiver.call_state == Receiver.UA_STATE_HOLD)
			Receiver.onState(Receiver.UA_STATE_INCALL, null);
	}

	public boolean togglemute() {
		muted = !muted;
		return muted;
	}

	public int speaker(int mode) {
		int old = RtpStreamReceiver.speakermode;
		RtpStreamReceiver.speakermode = mode;
		return old;
	}

	/** Sends one DTMF digit into the call. */
	public void info(char digit) {
		if (Receiver.call_state == Receiver.UA_STATE_INCALL)
			sentDigits.append(digit);
	}

	/** The call is up (answered here or by the far end): the audio starts and the app is told. */
	public void connected() {
		if (ua != null)
			ua.audio_app = new Object();
		Receiver.onState(Receiver.UA_STATE_INCALL, null);
	}
}
