package org.obvelia.sipua.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.obvelia.sipua.ObveliaEngine;
import org.obvelia.sipua.phone.Call;
import org.obvelia.sipua.phone.Connection;

/**
 * Holds the VoIP engine and the state of its one call. The engine reports each call state through
 * onState, which keeps ccCall, ccConn and call_state in step, rings on an incoming call and brings
 * InCallScreen up.
 */
public class Receiver {

	public static final int UA_STATE_IDLE = 0;
	public static final int UA_STATE_INCOMING_CALL = 1;
	public static final int UA_STATE_OUTGOING_CALL = 2;
	public static final int UA_STATE_INCALL = 3;
	public static final int UA_STATE_HOLD = 4;

	public static Context mContext;
	public static ObveliaEngine mObveliaEngine;

	public static int call_state = UA_STATE_IDLE;
	/** -1, or the id of the string that InCallScreen shows when the call ends. */
	public static int call_end_reason = -1;
	public static Call ccCall;
	public static Connection ccConn;
	public static String pstn_state;
	public static long pstn_time;
	public static int headset = -1;
	public static int docked = -1;

	private static Ringtone ringtone;
	private static Handler handler;
	private static final Runnable renew = new Runnable() {
		public void run() {
			if (mObveliaEngine != null)
				mObveliaEngine.register();
		}
	};

	public static synchronized ObveliaEngine engine(Context context) {
		if (mContext == null)
			mContext = context;
		if (mObveliaEngine == null)
			mObveliaEngine = new ObveliaEngine(context.getApplicationContext());
		return mObveliaEngine;
	}

	/** Whether the connected network is one that the account may use (wlan, 3g, edge settings). */
	public static boolean isFast(SharedPreferences prefs) {
		if (mContext == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected())
			return false;
		if (ni.getType() == ConnectivityManager.TYPE_WIFI)
			return prefs.getBoolean("wlan", false);
		int subtype = ni.getSubtype();
		if (subtype == TelephonyManager.NETWORK_TYPE_EDGE || subtype == TelephonyManager.NETWORK_TYPE_GPRS)
			return prefs.getBoolean("edge", false);
		return prefs.getBoolean("3g", false);
	}

	/** The engine's report of a call state; caller is the other party's number on a new call. */
	public static synchronized void onState(int state, String caller) {
		if (ccCall == null)
			ccCall = new Call();
		switch (state) {
		case UA_STATE_INCOMING_CALL:
		case UA_STATE_OUTGOING_CALL:
			boolean incoming = state == UA_STATE_INCOMING_CALL;
			ccConn = new Connection(caller, incoming);
			ccCall.setConnection(ccConn);
			ccCall.base = 0;
			ccCall.setState(incoming ? Call.State.INCOMING : Call.State.DIALING);
			call_end_reason = -1;
			if (incoming)
				startRingtone();
			break;
		case UA_STATE_INCALL:
			stopRingtone();
			if (call_state != UA_STATE_HOLD)
				ccCall.base = SystemClock.elapsedRealtime();
			ccCall.setState(Call.State.ACTIVE);
			break;
		case UA_STATE_HOLD:
			ccCall.setState(Call.State.HOLDING);
			break;
		default:
			stopRingtone();
			ccCall.setState(Call.State.DISCONNECTED);
			break;
		}
		call_state = state;
		moveTop();
	}

	private static void startRingtone() {
		if (mContext == null)
			return;
		ringtone = RingtoneManager.getRingtone(mContext,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		if (ringtone != null)
			ringtone.play();
	}

	public static void stopRingtone() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}

	/** Brings InCallScreen to the front. */
	public static void moveTop() {
		if (mContext == null)
			return;
		Intent intent = new Intent(mContext, InCallScreen.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mContext.startActivity(intent);
	}

	/** The dialer reports no position, so there is no position update to start or stop. */
	public static void pos(boolean enable) {
	}

	/** Renews the registration after the given seconds; 0 cancels a pending renewal. */
	public static synchronized void reRegister(int renew_time) {
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		handler.removeCallbacks(renew);
		if (renew_time > 0)
			handler.postDelayed(renew, renew_time * 1000L);
	}
}
