/*
 * Runs the in-call activity of a SIP phone. It shows the call's state, caller and timer, and
 * connects the answer, reject, end, speaker, mute and keypad controls, the hardware keys and the
 * proximity sensor to the shared Receiver engine. Call state lives in Receiver's static fields,
 * and the lifecycle callbacks read it to schedule auto-answer, the closing step moveBack, a
 * one-second tick thread and a shorter screen timeout. Alongside the call, the activity asks a web
 * API for the destination's rate when it is created, and for the finished call's details after the
 * call ends, signing each URL in createFormattedURL. Replies arrive at notifyResponse, which
 * routes them by the static HttpRequest.REQUEST_ID, renews the session on an auth challenge and
 * resends the waiting request.
 */
package org.obvelia.sipua.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.util.HashMap;

import org.belvirix.ui.BelviRixMain;
import org.belvirix.ui.R;
import org.obvelia.media.RtpStreamReceiver;
import org.obvelia.sipua.phone.Call;
import org.obvelia.sipua.phone.CallerInfo;
import org.obvelia.sipua.phone.CallerInfoAsyncQuery;
import org.obvelia.sipua.phone.Connection;
import org.obvelia.sipua.phone.ContactsAsyncHelper;
import org.obvelia.sipua.phone.Phone;
import org.obvelia.sipua.phone.PhoneUtils;
import org.obvelia.sipua.phone.SlidingCardManager;
import org.dralario.http.HttpListener;
import org.dralario.http.HttpRequest;
import org.dralario.parser.AuthHandler;
import org.dralario.parser.CallDetailHandler;
import org.dralario.parser.DestinationParser;
import org.dralario.parser.SessionHandler;
import org.dralario.util.APIBean;
import org.dralario.util.Utils;
import org.xml.sax.SAXException;
import org.zoolu.tools.MD5;

/**
 * Phone app "in call" screen.
 */
public class InCallScreen extends CallScreen implements View.OnClickListener,
		android.hardware.SensorEventListener,
		CallerInfoAsyncQuery.OnQueryCompleteListener,
		ContactsAsyncHelper.OnImageLoadCompleteListener, HttpListener {

	// Private data members
	/** For debugging/verbose output. */
	private static final boolean DBG = false;
	
	/** For debugging/verbose output. */
	private static final String LOG_TAG = "PHONE/incall screen/CallCard";
	
	/**
	 * Destination details shown in the rate labels and in the call-detail dialog. They are static,
	 * so they outlive any one instance of this screen; this class only reads DESTINATION and
	 * DESTINATION_RATE.
	 */
	public static String DESTINATION;
	public static String DESTINATION_NAME = "";
	public static String DESTINATION_NUMBER = "";
	public static String DESTINATION_RATE;

	/**
	 * Maps each keypad button's view ID to the character it sends. onCreate registers this
	 * activity as the click listener for every key in this map.
	 */
	private static final HashMap<Integer, Character> mDisplayMap = new HashMap<Integer, Character>();
	private static final HashMap<Character, Integer> mToneMap = new HashMap<Character, Integer>();

	static {
		mDisplayMap.put(R.id.one, '1');
		mDisplayMap.put(R.id.two, '2');
		mDisplayMap.put(R.id.three, '3');
		mDisplayMap.put(R.id.four, '4');
		mDisplayMap.put(R.id.five, '5');
		mDisplayMap.put(R.id.six, '6');
		mDisplayMap.put(R.id.seven, '7');
		mDisplayMap.put(R.id.eight, '8');
		mDisplayMap.put(R.id.nine, '9');
		mDisplayMap.put(R.id.zero, '0');
		mDisplayMap.put(R.id.star, '*');
		mDisplayMap.put(R.id.pound, '#');
	}

	/**
	 * Set true in onStart and false in onStop.
	 */
	public static boolean started;

	// UI elements
	private TextView mUpperTitle;
	private TextView mLowerTitle;
	private ImageView mLowerTitleIcon;
	public Chronometer mElapsedTime;
	TextView txtRateText;
	TextView txtCountryText;
	/**
	 * The system screen-off timeout saved by screenOff(true). A value of 0 means nothing is saved,
	 * and screenOff checks for that before it saves or restores.
	 */
	int oldtimeout;

	// Text colors, received from resources
	private int mTextColorConnected;
	private int mTextColorEnded;
	private int mTextColorOnHold;

	// Info about the "main" [ongoing] call which is the most important piece
	// of info to display in the "Call card"
	private TextView mName;
	private TextView mPhoneNumber;
	private TextView mLabel;

	private ContactsAsyncHelper.ImageTracker mPhotoTracker;

	public ImageButton btnSpeaker;
	public Button btnEndCall;
	public ImageButton btnKeypad;
	public ImageButton btnMute;
	public Button btnAnswer;
	public Button btnReject;

	private SlidingDrawer mDialerDrawer;

	/**
	 * Set when the user presses the end button, which opens its own call-detail dialog and sends
	 * its own request. While this is true, moveBack does neither.
	 */
	boolean endCallByUser = false;

	public boolean isSpkrSelected = false;
	public boolean isMuteSelected = false;
	public boolean isDialpadSelected = false;

	/**
	 * Message codes for mHandler. The tick thread posts MSG_TICK once a second. SCREEN_OFF_TIMEOUT
	 * is 12000 ms, which is 12 s.
	 */
	final int MSG_ANSWER = 1;
	final int MSG_ANSWER_SPEAKER = 2;
	final int MSG_BACK = 3;
	final int MSG_TICK = 4;
	final int SCREEN_OFF_TIMEOUT = 12000;
	Context mContext = this;

	/**
	 * The call-detail dialog currently on screen. handleCallDetailResponse dismisses it and
	 * replaces it when the reply arrives.
	 */
	Dialog dialog;//通话详细信息弹出框
	/**
	 * A single HTTP client shared by every request from this screen; all of its replies arrive at
	 * notifyResponse.
	 */
	HttpRequest req;
	ProgressDialog pd;

	// Shortens the screen-off timeout while in a call when there is no proximity sensor
	void screenOff(boolean off) {
		ContentResolver cr = getContentResolver();
		// When a proximity sensor exists, nothing is changed here, because onSensorChanged dims
		// the screen instead.
		if (proximitySensor == null)
		{
			if (off) {
				// Saves the old value only once, so repeated calls keep the user's own timeout
				// rather than 12000. Example: a user setting of 30000 is saved, then 12000 is
				// written.
				if (oldtimeout == 0) {
					oldtimeout = android.provider.Settings.System.getInt(cr,
							android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
							60000);
					android.provider.Settings.System
							.putInt(
									cr,
									android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
									SCREEN_OFF_TIMEOUT);
				}
			} else {
				// Nothing is saved, but the system value still equals 12000. A new instance starts
				// with oldtimeout 0, so the shortened value would otherwise stay; here it is
				// replaced by the 60000 default.
				if (oldtimeout == 0
						&& android.provider.Settings.System.getInt(cr,
								android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
								60000) == SCREEN_OFF_TIMEOUT)
					oldtimeout = 60000;
				if (oldtimeout != 0) {
					android.provider.Settings.System.putInt(cr,
							android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
							oldtimeout);
					// Clears the saved value so the next screenOff(true) saves afresh.
					oldtimeout = 0;
				}
			}
		}

	}

	/**
	 * Cost and duration shown in the call-detail dialog; this class only reads them.
	 */
	public static String COST = "";
	public static String DURATION = "";

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both answer cases check the state again, because the call may have been answered,
			// rejected or ended during the delay set in onResume.
			case MSG_ANSWER:
				if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL)
					answer();
				break;
			case MSG_ANSWER_SPEAKER:
				if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) {
					answer();
					// After answering, passes MODE_NORMAL to the engine's speaker call, which the
					// plain MSG_ANSWER case does not do.
					Receiver.engine(mContext).speaker(AudioManager.MODE_NORMAL);
				}
				break;
			case MSG_BACK:
				moveBack();
				break;
			}

		}
	};

	@Override
	public void onStop() {
		Log.d("ALANTEST", "InCallScreen.java::onStop()");
		super.onStop();
		// Drops a pending MSG_BACK so moveBack does not run while the activity is stopped. onStart
		// and onPause queue it again if the call is idle.
		mHandler.removeMessages(MSG_BACK);

		sensorManager.unregisterListener(this);
		started = false;
	}

	@Override
	public void onStart() {
		Log.d("ALANTEST", "InCallScreen.java::onStart()");
		super.onStart();
		// Closing delay is 2000 ms when call_end_reason is -1 and 5000 ms when a reason is set.
		// Example: reason -1 sends MSG_BACK after 2 s.
		if (Receiver.call_state == Receiver.UA_STATE_IDLE)
			mHandler.sendEmptyMessageDelayed(MSG_BACK,
					Receiver.call_end_reason == -1 ? 2000 : 5000);
		// first makes onSensorChanged skip the first reading after registration. pactive stays
		// false until a reading says near.
		first = true;
		pactive = false;
		sensorManager.registerListener(this, proximitySensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		started = true;
	}

	/**
	 * True while the proximity sensor reads near; set in onSensorChanged.
	 */
	public static boolean pactive;

	@Override
	public void onPause() {
		Log.d("ALANTEST", "InCallScreen.java::onPause()");
		super.onPause();
		Log.i("SipUA:", "on pause");
		switch (Receiver.call_state) {
		case Receiver.UA_STATE_IDLE:
			if (Receiver.ccCall != null)
				displayMainCallStatus(ccPhone, Receiver.ccCall);
			// Close the screen after a short delay
			mHandler.sendEmptyMessageDelayed(MSG_BACK,
					Receiver.call_end_reason == -1 ? 2000 : 5000);
			break;
		case Receiver.UA_STATE_INCOMING_CALL:
			// For a ringing call, Receiver.moveTop runs on pause only when Bluetooth audio is not
			// available.
			if (!RtpStreamReceiver.isBluetoothAvailable())
				Receiver.moveTop();
			break;
		}
		// Stops the tick thread. Clearing running ends its loop, and the interrupt cuts its
		// one-second sleep short; the thread clears t itself.
		if (t != null) {
			running = false;
			t.interrupt();
		}
		// Restores the screen-off timeout whenever the screen leaves the foreground.
		screenOff(false);

		
		if(mElapsedTime != null)
		{
			mElapsedTime.stop();
			
		}
	}

	// Shows the call details of an outgoing call that was not ended by the user
	void moveBack() {

		// Runs only for an outgoing call the user did not end. In the user-ended case, the end
		// button has already shown the dialog and sent the request.
		if (Receiver.ccConn != null && !Receiver.ccConn.isIncoming()
				&& endCallByUser == false) {

			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.call_detail);
			Button btnCallDetailCancel = (Button) dialog
					.findViewById(R.id.btnCallDetailCancel);// 隐藏部分按钮
			Button btnCallDetailClose = (Button) dialog
					.findViewById(R.id.btnCallDetailClose);

			TextView txtDestinationName = (TextView) dialog
					.findViewById(R.id.txtName);
			TextView txtDestinationNumber = (TextView) dialog
					.findViewById(R.id.txtNumber);
			TextView txtCost = (TextView) dialog.findViewById(R.id.txtCost);
			TextView duration = (TextView) dialog
					.findViewById(R.id.txtDuration);

			// The fields are filled from the static values as they stand now.
			// handleCallDetailResponse replaces this dialog once the reply is parsed.
			txtDestinationName.setText(DESTINATION_NAME);
			txtDestinationNumber.setText(DESTINATION_NUMBER);
			txtCost.setText(COST);
			duration.setText(DURATION);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			RelativeLayout relParent = (RelativeLayout) dialog
					.findViewById(R.id.widget32);
			LinearLayout linParent = (LinearLayout) dialog
					.findViewById(R.id.parentLinear);
			// Hides the detail rows and lays a centred progress bar over them until the reply
			// arrives.
			linParent.setVisibility(View.INVISIBLE);
			ProgressBar pb = new ProgressBar(this);
			Drawable progressDrawable = getResources().getDrawable(
					R.drawable.pb);
			pb.setProgressDrawable(progressDrawable);

			pb.setBackgroundColor(0xff888888);
			relParent.addView(pb, lp);
			pb.setVisibility(View.VISIBLE);
			relParent.bringChildToFront(pb);

			btnCallDetailCancel.setText("Close");
			// Both buttons are removed from the layout, so the key listener below is the way this
			// dialog closes.
			relParent.removeView(btnCallDetailCancel);

			btnCallDetailCancel.setText("Close");
			btnCallDetailClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
			relParent.removeView(btnCallDetailClose);
			// Any key event dismisses the dialog and finishes the activity. Returning false leaves
			// the key unconsumed.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,
						KeyEvent event) {
					if (dialog != null)
						dialog.dismiss();
					finish();
					return false;
				}
			});

			dialog.show();

			new Thread() {
				public void run() {//这个是获取通话详细信息的地方
					// Waits last_call_delay seconds before asking for details, and falls back to 5
					// when the value is missing or not a number. Example: "3" gives a 3000 ms
					// sleep; "x" gives 5000 ms.
					int delay = 5;
					try {
						delay = Integer
								.parseInt(APIBean.getInstance().last_call_delay);
					} catch (Exception e) {
					}

					try {
						sleep(delay * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Holds the class lock while it sets the shared REQUEST_ID and sends. Another
					// synchronized sender, such as the rate thread with ID 11, cannot change the
					// ID in between. notifyResponse routes ID 10 to handleCallDetailResponse.
					synchronized (HttpRequest.class) {
					HttpRequest.REQUEST_ID = 10;

					String url = createFormattedURL(APIBean.getInstance()
							.getLastCallUrls().get(0), "call_detail");
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());

					// Logs only when the Debug preference is "1". The URL is masked first because
					// it carries the PIN and the session ID.
					if (prefs.getString("Debug", "").equals("1")) {
						Utils.writeLog("-----------------------------Call Detail request-----------------------------");
						Utils.writeLog("Call Detail url  : " + hideCredentials(url));

					}
					req.request(url);
					}
				};
			}.start();
		}
	}

	public void onResume() {
		Log.d("ALANTEST", "InCallScreen.java::onResume()");
		super.onResume();
		Log.i("SipUA:", "on resume");
		switch (Receiver.call_state) {
		case Receiver.UA_STATE_IDLE:
			// Skips moveBack when MSG_BACK is already queued, so the closing step does not run
			// twice.
			if (!mHandler.hasMessages(MSG_BACK))
				moveBack();
			break;
		case Receiver.UA_STATE_INCOMING_CALL:
			// Auto-answer is considered only when pstn_state is null or "IDLE".
			if (Receiver.pstn_state == null
					|| Receiver.pstn_state.equals("IDLE")) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				// auto_on answers after 1 s unless the keyguard restricts input. Otherwise the
				// call is answered on speaker after 10 s in two cases: auto_on_demand and
				// auto_demand are both set, or auto_headset is set and a headset is present.
				if (prefs.getBoolean("auto_on", false)
						&& !mKeyguardManager.inKeyguardRestrictedInputMode())
					mHandler.sendEmptyMessageDelayed(MSG_ANSWER, 1000);//即1秒后回到主线程中接听电话
				else if ((prefs.getBoolean("auto_on_demand", false) && prefs
						.getBoolean("auto_demand", false))
						|| (prefs.getBoolean("auto_headset", false) && Receiver.headset > 0))
					mHandler.sendEmptyMessageDelayed(MSG_ANSWER_SPEAKER, 10000);
			}
			break;

		case Receiver.UA_STATE_INCALL:
			// Shortens the screen timeout for an active call unless docked is above 0.
			if (Receiver.docked <= 0)
				screenOff(true);
			break;
		}
		if (Receiver.ccCall != null)
			displayMainCallStatus(ccPhone, Receiver.ccCall);
			
		mHandler.sendEmptyMessage(MSG_TICK);

		// Starts at most one tick thread per visible period. t is null once the previous thread
		// has exited, and no thread starts for an idle call.
		if (t == null && Receiver.call_state != Receiver.UA_STATE_IDLE) {
			running = true;

			// Sends a tick every second while the call lasts
			t = new Thread() {
				public void run() {
					ToneGenerator tg = null;
					// A ToneGenerator is created only when the system's DTMF-tone setting is on
					// (default 1). Its volume is 200 times the ear gain; for example, a gain of
					// 0.5 gives 100.
					if (android.provider.Settings.System.getInt(
							getContentResolver(),
							android.provider.Settings.System.DTMF_TONE_WHEN_DIALING,
							1) == 1)
						tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
								(int) (200 * Settings.getEarGain()));

					// Posts MSG_TICK each second until onPause clears running. An interrupt only
					// ends the sleep early; the loop then checks running again.
					while (running) {
						mHandler.sendEmptyMessage(MSG_TICK);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
						}
					}
					// Clears t before releasing the tone generator, so a later onResume can start
					// a new thread.
					t = null;
					if (tg != null)
						tg.release();
				}
			};
			t.start();
		}
	}

	boolean running;
	Thread t;

	public InCallScreen() {
	}

	public void initInCallScreen() {
		new SlidingCardManager.WindowAttachNotifierView(this);
	}

	public void onClick(View v) {
		int id = v.getId();
		// Only keypad buttons are in mDisplayMap; any other view clicked with this listener is
		// ignored.
		if (mDisplayMap.containsKey(id)) {
			appendDigit(mDisplayMap.get(id));
		}
	}

	void appendDigit(char c) {
		// Sends the keypad character through the engine's info call.
		Receiver.engine(this).info(c);
	}

	boolean first;

	SensorManager sensorManager;
	Sensor proximitySensor;
	/**
	 * Proximity readings below this many centimetres count as near in onSensorChanged.
	 */
	static final float PROXIMITY_THRESHOLD = 5.0f;

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle icicle) {

		Log.d("ALANTEST", "InCallScreen.java::onCreate()");

		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_incall_screen);

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
		endCallByUser = false;
		// The one HTTP client for this screen, with the activity as its listener, so every reply
		// goes to notifyResponse.
		req = new HttpRequest(this);

		mUpperTitle = (TextView) findViewById(R.id.uppertitle);
		mLowerTitle = (TextView) findViewById(R.id.call_status);
		mLowerTitleIcon = (ImageView) findViewById(R.id.imgCall_status);
		mElapsedTime = (Chronometer) findViewById(R.id.elapsed_time);
		txtRateText = (TextView) findViewById(R.id.txtRateText);
		txtCountryText = (TextView) findViewById(R.id.txtCountryName);

		mTextColorConnected = getResources().getColor(R.color.incall_textConnected);//获得颜色
		mTextColorEnded = getResources().getColor(R.color.incall_textEnded);
		mTextColorOnHold = getResources().getColor(R.color.incall_textOnHold);

		// Info about the current (ongoing) call
		mName = (TextView) findViewById(R.id.caller_name);
		mPhoneNumber = (TextView) findViewById(R.id.phone_number);
		mLabel = (TextView) findViewById(R.id.label_my);

		// Cache various text colors for ongoing or on-hold calls.
		mTextColorConnected = getResources().getColor(R.color.incall_textConnected);
		mTextColorEnded = getResources().getColor(R.color.incall_textEnded);
		mTextColorOnHold = getResources().getColor(R.color.incall_textOnHold);

		btnEndCall = (Button) findViewById(R.id.btnEndCall);
		btnEndCall.setEnabled(true);
		btnReject = (Button) findViewById(R.id.btnRejectCall);
		btnAnswer = (Button) findViewById(R.id.btnAnsCall);
		
		btnEndCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An end press hides the answer button and marks the call as ended by the user, so
				// moveBack will not open a second dialog. It then shows the progress dialog,
				// starts the delayed call-detail request and rejects the call.
				btnAnswer.setVisibility(View.INVISIBLE);

				btnEndCall.setBackgroundResource(R.drawable.endcall_down);
				
				
				Log.i("Anand ::: Rejecting call", "************");
				endCallByUser = true;
				dialog = new Dialog(InCallScreen.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.call_detail);
				Button btnCallDetailCancel = (Button) dialog
						.findViewById(R.id.btnCallDetailCancel);// 隐藏部分按钮
				Button btnCallDetailClose = (Button) dialog
						.findViewById(R.id.btnCallDetailClose);

				TextView txtDestinationName = (TextView) dialog
						.findViewById(R.id.txtName);
				TextView txtDestinationNumber = (TextView) dialog
						.findViewById(R.id.txtNumber);
				TextView txtCost = (TextView) dialog.findViewById(R.id.txtCost);
				TextView duration = (TextView) dialog
						.findViewById(R.id.txtDuration);

				txtDestinationName.setText(DESTINATION_NAME);
				txtDestinationNumber.setText(DESTINATION_NUMBER);
				txtCost.setText(COST);
				duration.setText(DURATION);

				// call_detail_progress
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				RelativeLayout relParent = (RelativeLayout) dialog
						.findViewById(R.id.widget32);
				LinearLayout linParent = (LinearLayout) dialog
						.findViewById(R.id.parentLinear);
				// Uses the same progress layout as moveBack: rows hidden, progress bar centred,
				// both buttons removed, and any key closes the dialog.
				linParent.setVisibility(View.INVISIBLE);
				ProgressBar pb = new ProgressBar(InCallScreen.this);
				Drawable progressDrawable = getResources().getDrawable(
						R.drawable.pb);
				pb.setProgressDrawable(progressDrawable);

				relParent.addView(pb, lp);
				pb.setVisibility(View.VISIBLE);
				relParent.bringChildToFront(pb);

				btnCallDetailCancel.setText("Close");
				relParent.removeView(btnCallDetailCancel);

				btnCallDetailCancel.setText("Close");
				btnCallDetailClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
				relParent.removeView(btnCallDetailClose);
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode,
							KeyEvent event) {
						if (dialog != null)
							dialog.dismiss();
						finish();
						return false;
					}
				});

				dialog.show();

				new Thread() {
					public void run() {
						// Uses the same delay rule as moveBack: last_call_delay seconds, otherwise
						// 5.
						int delay = 5;
						try {
							delay = Integer.parseInt(APIBean.getInstance().last_call_delay);
						} catch (Exception e) {
						}

						try {
							sleep(delay * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						synchronized (HttpRequest.class) {
						HttpRequest.REQUEST_ID = 10;

						String url = createFormattedURL(APIBean.getInstance()
								.getLastCallUrls().get(0), "call_detail");
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());

						if (prefs.getString("Debug", "").equals("1")) {
							Utils.writeLog("-----------------------------Call Detail request-----------------------------");
							Utils.writeLog("Call Detail url  : " + hideCredentials(url));

						}
						req.request(url);
						}
					}
				}.start();

				// reject() runs at once, while the request thread is still sleeping.
				reject();
			}
		});

		btnAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Answering swaps the answer and reject buttons for the end button before the
				// engine is called.
				btnEndCall.setVisibility(View.VISIBLE);
				btnReject.setVisibility(View.INVISIBLE);
				btnAnswer.setVisibility(View.INVISIBLE);

				answer();
			}
		});

		btnReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rejects directly on the UI thread, unlike reject(), which sends the rejection
				// from a worker thread.
				btnEndCall.setVisibility(View.INVISIBLE);

				Receiver.stopRingtone();
				Receiver.ccCall.setState(Call.State.DISCONNECTED);
				displayMainCallStatus(ccPhone, Receiver.ccCall);
				Receiver.engine(mContext).rejectcall();
			}
		});

		btnSpeaker = (ImageButton) findViewById(R.id.speaker);
		btnMute = (ImageButton) findViewById(R.id.mute);
		btnKeypad = (ImageButton) findViewById(R.id.keypad);

		btnSpeaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon state flips on every press, but the audio mode is chosen from
				// RtpStreamReceiver.speakermode, so the two are tracked separately. The engine is
				// called only when its audio_app exists.
				if (isSpkrSelected) {
					isSpkrSelected = false;
					btnSpeaker.setImageResource(R.drawable.speaker_up);
				} else {
					isSpkrSelected = true;
					btnSpeaker.setImageResource(R.drawable.speaker_down);
				}
				if (Receiver.mObveliaEngine != null
						&& Receiver.mObveliaEngine.ua != null
						&& Receiver.mObveliaEngine.ua.audio_app != null)
					Receiver.engine(InCallScreen.this)
							.speaker(
									RtpStreamReceiver.speakermode == AudioManager.MODE_NORMAL ? AudioManager.MODE_IN_CALL
											: AudioManager.MODE_NORMAL);
			}
		});

		btnMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isMuteSelected only drives the icon; togglemute flips the engine's own state,
				// and only when audio is up.
				if (isMuteSelected) {
					isMuteSelected = false;
					btnMute.setImageResource(R.drawable.mute_up);
				} else {
					isMuteSelected = true;
					btnMute.setImageResource(R.drawable.mute_down);
				}
				if (Receiver.mObveliaEngine != null
						&& Receiver.mObveliaEngine.ua != null
						&& Receiver.mObveliaEngine.ua.audio_app != null)
					Receiver.engine(InCallScreen.this).togglemute();
			}
		});

		btnKeypad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialerDrawer.toggle();
			}
		});

		// The starting buttons follow the call state: ringing shows answer and reject, outgoing
		// shows end, and in-call shows the reject button.
		if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) {
			btnAnswer.setVisibility(View.VISIBLE);
			btnReject.setVisibility(View.VISIBLE);
			btnEndCall.setVisibility(View.INVISIBLE);
		} else if (Receiver.call_state == Receiver.UA_STATE_OUTGOING_CALL)
			btnEndCall.setVisibility(View.VISIBLE);
		else if (Receiver.call_state == Receiver.UA_STATE_INCALL)
			btnReject.setVisibility(View.VISIBLE);

		// getDefaultSensor returns null on a device without a proximity sensor, and screenOff uses
		// that to decide whether to shorten the timeout.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mPhotoTracker = new ContactsAsyncHelper.ImageTracker();
		// Tells the window to ignore cheek presses while the phone is held to the ear.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
		// Locks the orientation except on one device brand.
		if (!Build.BRAND.equalsIgnoreCase("archos"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		mDialerDrawer = (SlidingDrawer) findViewById(R.id.dialer_container);
		for (int id : mDisplayMap.keySet())
			findViewById(id).setOnClickListener(this);

		// Asks for the rate of the dialled destination as soon as the screen is created, on a
		// worker thread under the class lock. notifyResponse routes ID 11 to handleRateResponse.
		new Thread() {
			public void run() {
				synchronized (HttpRequest.class) {
				HttpRequest.REQUEST_ID = 11;// fetch the rate for the destination
				String url = createFormattedURL(APIBean.getInstance()
						.getRateUrls().get(0), "rate");

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				
				if (prefs.getString("Debug", "").equals("1")) {
					Utils.writeLog("-----------------------------Rate request-----------------------------");
					Utils.writeLog("Rate  url  : " + hideCredentials(url));
				}
				req.request(url);
				}
			}
		}.start();
	}

	public void reject() {
		// The UI shows the call as disconnected at once, while the engine's rejectcall runs on a
		// worker thread and does not block the UI thread.
		if (Receiver.ccCall != null) {
			Receiver.stopRingtone();
			Receiver.ccCall.setState(Call.State.DISCONNECTED);
			displayMainCallStatus(ccPhone, Receiver.ccCall);
		}
		new Thread() {
			public void run() {
				Receiver.engine(mContext).rejectcall();
				Log.i("Anand ::: Rejecting call", "************");
			}
		}.start();
	}

	public void answer() {
		new Thread() {
			public void run() {
				Receiver.engine(mContext).answercall();
			}
		}.start();
		// base is set to now, so the chronometer started in updateCardTitleWidgets counts from
		// 00:00 for the answered call.
		if (Receiver.ccCall != null) {
			Receiver.ccCall.setState(Call.State.ACTIVE);
			Receiver.ccCall.base = SystemClock.elapsedRealtime();
			displayMainCallStatus(ccPhone, Receiver.ccCall);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		switch (keyCode) {
		// Back never leaves the screen. It closes an open keypad drawer, rejects a ringing call,
		// and is always consumed.
		case KeyEvent.KEYCODE_BACK:
			if (mDialerDrawer.isOpened())
				mDialerDrawer.animateClose();
			if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL)
				reject();
			handled = true;
			break;

		// The call key answers a ringing call, or toggles hold while in a call or on hold.
		case KeyEvent.KEYCODE_CALL:
			switch (Receiver.call_state) {
			case Receiver.UA_STATE_INCOMING_CALL:
				answer();
				break;
			case Receiver.UA_STATE_INCALL:
			case Receiver.UA_STATE_HOLD:
				Receiver.engine(this).togglehold();
				break;
			}
			handled = true;
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// While ringing, volume keys silence the ringtone. Otherwise they adjust call volume,
			// and onKeyUp sends the matching release.
			if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) {
				Receiver.stopRingtone();
				handled = true;
			} else {
				RtpStreamReceiver.adjust(keyCode, true);
				handled = true;
			}
			break;

		case KeyEvent.KEYCODE_CAMERA:
			handled = true;
			break;

		case KeyEvent.KEYCODE_MENU:
			// Menu answers a ringing call; in any other state it falls through to the default
			// case.
			if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) {
				answer();
				handled = true;
				break;
			}
			// otherwise handled like any other key
		default:
			// During a call, digits, '*' and '#' go to appendDigit. Every other key goes to the
			// superclass.
			if (Receiver.call_state == Receiver.UA_STATE_INCALL) {
				char number = event.getNumber();
				if (Character.isDigit(number) || number == '*' || number == '#') {
					appendDigit(number);
					handled = true;
					break;
				}
			}
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENDCALL:
			// The end key rejects when pstn_state is null, or when it is "IDLE" and more than 3000
			// ms have passed since pstn_time. Example: pstn_time set 2 s ago means no reject, and
			// pstn_time is reset to 0, so the next press passes.
			if (Receiver.pstn_state == null
					|| (Receiver.pstn_state.equals("IDLE")
					&& SystemClock.elapsedRealtime() - Receiver.pstn_time > 3000)) {
				reject();
				return true;
			}
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume release returns before pstn_time is reset.
			RtpStreamReceiver.adjust(keyCode, false);
			return true;

		default:
			break;
		}
		Receiver.pstn_time = 0;
		return false;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	void setScreenBacklight(float v) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// A negative brightness means no override, so the user's setting applies. A value of 0.1
		// dims the screen to a tenth.
		params.screenBrightness = v;
		getWindow().setAttributes(params);
	}

	// Dims the screen while the proximity sensor is covered
	public void onSensorChanged(SensorEvent event) {
		// Skips the first reading after onStart registers the listener.
		if (first) {
			first = false;
        } else {
		    float distance = event.values[0];
		    // Near means a distance of at least 0, below 5 and below the sensor's maximum range,
		    // so a sensor whose far reading equals its maximum is not read as near. Example: a
		    // reading of 0 is near and sets brightness 0.1; a reading of 5 is far and sets -1.
		    pactive = (distance >= 0.0 && distance < PROXIMITY_THRESHOLD && distance < event.sensor.getMaximumRange());
		    setScreenBacklight((float) (pactive ? 0.1 : -1.0));
        }
	}

	Phone ccPhone;

	/**
	 * Updates the state of the in-call UI based on the current state of the
	 * Phone.
	 */
	void updateState(Phone phone) {
		// RINGING shows the incoming call. OFFHOOK and every other state show the foreground call,
		// and the other states also log a warning.
		Phone.State state = phone.getState(); // IDLE, RINGING, or OFFHOOK
		if (state == Phone.State.RINGING) {
			updateRingingCall(phone);

		} else if (state == Phone.State.OFFHOOK) {
			updateForegroundCall(phone);

		} else {
			Log.w(LOG_TAG, "CallCard updateState: overall Phone state is "
					+ state);

			updateForegroundCall(phone); // Show the most recent ended call
		}
	}

	/** Updates the UI for the foreground call. */
	private void updateForegroundCall(Phone phone) {
		Call fgCall = phone.getForegroundCall();
		Call bgCall = phone.getBackgroundCall();

		// An idle foreground call with no connections is replaced by the background call, which
		// leaves the on-hold box empty.
		if (fgCall.isIdle() && !fgCall.hasConnections()) {
			fgCall = bgCall;
			bgCall = null;
		}

		displayMainCallStatus(phone, fgCall);
		displayOnHoldCallStatus(phone, bgCall);
		
		displayOngoingCallStatus(phone, null);
	}

	/**
	 * Updates the UI for the ringing / incoming call.
	 */
	private void updateRingingCall(Phone phone) {

		Call ringingCall = phone.getRingingCall();
		Call fgCall = phone.getForegroundCall();
		Call bgCall = phone.getBackgroundCall();

		// The ringing call takes the main card, and the foreground call goes to the ongoing box.
		displayMainCallStatus(phone, ringingCall);
		displayOnHoldCallStatus(phone, bgCall);
		displayOngoingCallStatus(phone, fgCall);
	}

	public void reset() {
		mUpperTitle.setText("");
	}

	/** Updates the main block of caller info on the CallCard */
	public void displayMainCallStatus(Phone phone, Call call) {
		Call.State state = call.getState();

		// This switch only logs unusual states and clears the upper title on DISCONNECTED. The
		// card itself is drawn by the steps after it.
		switch (state) {
		case IDLE:
			Log.w(LOG_TAG,
					"displayMainCallStatus: IDLE call in the main call card!");

			break;

		case ACTIVE:
		case HOLDING:
		case DIALING:
		case ALERTING:
		case INCOMING:
		case WAITING:
			break;

		case DISCONNECTED:
			reset();
			// Just display the final Call state.
			break;

		default:
			Log.w(LOG_TAG, "displayMainCallStatus: unexpected call state: "
					+ state);

			break;
		}

		updateCardTitleWidgets(phone, call);

		// Fetch the info we need from our foreground call's connection.
		Connection conn = call.getEarliestConnection();
		boolean isPrivateNumber = false;

		if (conn == null) {
			// if the connection is null, we assume the default case,
			// unknown
			updateDisplayForPerson(null, isPrivateNumber, false, call);
		} else {
			Object o = conn.getUserData();

			// Queries again only when the photo tracker sees a caller different from the last
			// request. If the connection holds a token, the token's currentInfo is compared.
			boolean runQuery = true;
			if (o instanceof PhoneUtils.CallerInfoToken) {
				runQuery = mPhotoTracker
						.isDifferentImageRequest(((PhoneUtils.CallerInfoToken) o).currentInfo);
			} else {
				runQuery = mPhotoTracker.isDifferentImageRequest(conn);
			}

			// Starts an async lookup with this activity as the listener, and meanwhile shows the
			// partial info, marked temporary until the token is final. onQueryComplete redraws
			// with the result.
			if (runQuery) {
				// Always start off with the "query pending" version of the
				// UI.
				PhoneUtils.CallerInfoToken info = PhoneUtils.startGetCallerInfo(
						getApplicationContext(), conn, this, call);
				updateDisplayForPerson(info.currentInfo, isPrivateNumber,
						!info.isFinal, call);
			} else {
				// No new query is needed, so the cached CallerInfo is shown: marked final if
				// stored directly, temporary if taken from a token.
				if (o instanceof CallerInfo) {
					CallerInfo ci = (CallerInfo) o;
					updateDisplayForPerson(ci, false, false, call);
				} else if (o instanceof PhoneUtils.CallerInfoToken) {
					CallerInfo ci = ((PhoneUtils.CallerInfoToken) o).currentInfo;
					updateDisplayForPerson(ci, false, true, call);
				} else {
					Log
							.w(LOG_TAG,
									"displayMainCallStatus: runQuery was false, but we didn't have a cached CallerInfo object!  o = "
											+ o);
				}
			}
		}

		updatePhotoForCallState(call);
	}

	/**
	 * Implemented for CallerInfoAsyncQuery.OnQueryCompleteListener interface.
	 * refreshes the CallCard data when it called.
	 */
	public void onQueryComplete(int token, Object cookie, CallerInfo ci) {
		if (cookie instanceof Call) {
			// grab the call object and update the display for an individual
			// call,
			// as well as the successive call to update image via call state.
			// If the object is a textview instead, we update it as we need to.
			Call call = (Call) cookie;
			updateDisplayForPerson(ci, false, false, call);
			updatePhotoForCallState(call);
		} else if (cookie instanceof TextView) {
			((TextView) cookie).setText(PhoneUtils
					.getCompactNameFromCallerInfo(ci, getApplicationContext()));
		}
	}

	/**
	 * Implemented for ContactsAsyncHelper.OnImageLoadCompleteListener
	 * interface. make sure that the call state is reflected after the image is
	 * loaded.
	 */
	public void onImageLoadComplete(int token, Object cookie,
			ImageView iView, boolean imagePresent) {
		// cookie is cast to Call, so callers must pass a Call or null.
		if (cookie != null) {
			updatePhotoForCallState((Call) cookie);
		}
	}

	private void updateCardTitleWidgets(Phone phone, Call call) {
		Call.State state = call.getState();

		String cardTitle = getTitleForCallCard(call);

		// ACTIVE runs the timer from call.base. Example: a base set by answer() 65 s ago shows
		// 01:05.
		if (state == Call.State.ACTIVE) {
			mLowerTitleIcon.setImageResource(R.drawable.ic_incall_ongoing);
			mLowerTitle.setText(cardTitle);
			mLowerTitle.setTextColor(mTextColorConnected);
			mElapsedTime.setTextColor(mTextColorConnected);
			mElapsedTime.setBase(call.base);
			mElapsedTime.start();
			mElapsedTime.setVisibility(View.VISIBLE);
			mUpperTitle.setText("");
		} 
		
		else if (state == Call.State.DISCONNECTED) {
			mLowerTitleIcon.setImageResource(R.drawable.ic_incall_end);
			mLowerTitle.setText(cardTitle);
			mLowerTitle.setTextColor(mTextColorEnded);
			mElapsedTime.setTextColor(mTextColorEnded);
			// For an ended call, start then stop paints the final elapsed time once and freezes
			// it. A base of 0 means it was never set, and the timer is hidden.
			if (call.base != 0) {
				mElapsedTime.setBase(call.base);
				mElapsedTime.start();
				mElapsedTime.stop();
			} else {
				mElapsedTime.setVisibility(View.INVISIBLE);
			}
			mUpperTitle.setText("");
			
		}
		else {
			mUpperTitle.setText(cardTitle);
			// Other states show the title in the upper line; only HOLDING keeps the timer visible.
			if (state != Call.State.HOLDING)
				mElapsedTime.setVisibility(View.INVISIBLE);
		}
		
	}

	/** Returns the card title for the call's state, or null for an idle call.
	 */
	private String getTitleForCallCard(Call call) {
		String retVal = null;
		Call.State state = call.getState();
		Context context = getApplicationContext();

		// IDLE and unknown states return null, which the title views show as empty text.
		switch (state) {
		case ACTIVE:
			retVal = context.getString(R.string.card_title_in_progress);
			break;

		case HOLDING:
			retVal = context.getString(R.string.card_title_on_hold);
			break;

		case DIALING:
		case ALERTING:
			retVal = context.getString(R.string.card_title_dialing);
			break;

		case INCOMING:
		case WAITING:
			retVal = context.getString(R.string.card_title_incoming_call);
			break;

		case DISCONNECTED:
			retVal = getCallFailedString(call);  // Need a separate helper method for this case
			break;

		case IDLE:
		default:
			break;
		}

		return retVal;
	}

	/**
	 * Updates the "on hold" box in the "call info" area.
	 */
	public void displayOnHoldCallStatus(Phone phone, Call call) {
	}

	/**
	 * Updates the "Ongoing call" box in the "call info" area.
	 *
	 */
	public void displayOngoingCallStatus(Phone phone, Call call) {
		if (call != null) {
			Call.State state = call.getState();
			switch (state) {
			case ACTIVE:
			case INCOMING:
				break;

			case HOLDING:
				break;

			case DIALING:
			case ALERTING:
				break;

			case DISCONNECTED:
				break;
			}
		} else {
			// this is a synonym for an IDLE state
		}
	}

	/**
	 * Determines the correct string to display depending on the state of
	 * the call and the cause of the disconnect.
	 */
	private String getCallFailedString(Call call) {
		int resID = R.string.card_title_call_ended;

		// A call_end_reason other than -1 is itself a string resource ID, used in place of the
		// generic ended text.
		if (Receiver.call_end_reason != -1)
			resID = Receiver.call_end_reason;

		return getApplicationContext().getString(resID);
	}

	/**
	 * Shows the caller's name, number and label.
	 */
	private void updateDisplayForPerson(CallerInfo info, boolean isPrivateNumber,
			boolean isTemporary, Call call) {

		// Records this caller as the current request, so the next isDifferentImageRequest check
		// compares against it. The photo state is set to -1.
		mPhotoTracker.setPhotoRequest(info);

		mPhotoTracker.setPhotoState(-1);

		String callerName;
		String callerNumber = null;
		String label = null;

		// Only a named caller shows a number and a label. With no name, the number takes the name
		// line; with neither, the name shows Unknown.
		if (info != null) {
			if (TextUtils.isEmpty(info.name)) {
				// Show the number, or "Unknown" for calls without one.
				if (TextUtils.isEmpty(info.phoneNumber)) {
					callerName = getApplicationContext().getString(R.string.unknown);
				} else {
					callerName = info.phoneNumber;
				}
			} else {
				// Normal case: a named caller.
				callerName = info.name;
				callerNumber = info.phoneNumber;
				label = info.phoneLabel;
			}
		} else {
			callerName = getApplicationContext().getString(R.string.unknown);
		}

		mName.setText(callerName);

		mName.setVisibility(View.VISIBLE);

		// A missing number or label is cleared, not hidden; visibility is left as it was.
		if (callerNumber != null) {
			mPhoneNumber.setText(callerNumber);
			mPhoneNumber.setVisibility(View.VISIBLE);
		} else {
			mPhoneNumber.setText("");
		}

		if (label != null) {
			mLabel.setText(label);
			mLabel.setVisibility(View.VISIBLE);
		} else {
			mLabel.setText("");
		}
	}

	/**
	 * Updates the photo tracker state for the call's current state.
	 */
	private void updatePhotoForCallState(Call call) {
		// Works out a photo resource for each state, but only whether it is nonzero is used: a
		// nonzero result sets the tracker's photo state to -2.
		int photoImageResource = 0;

		Call.State state = call.getState();
		switch (state) {
		case DIALING:
		case ALERTING:
			// Display the special "dialing" photo.
			photoImageResource = R.drawable.picture_dialing;

			break;

		case DISCONNECTED:
			final Connection c = call.getEarliestConnection();
			if (c != null) {
				Connection.DisconnectCause cause = c.getDisconnectCause();
				// Busy or congestion selects the busy picture; other causes leave 0.
				if (cause == Connection.DisconnectCause.BUSY
						|| cause == Connection.DisconnectCause.CONGESTION) {
					// Display the "busy" picture.
					photoImageResource = R.drawable.picture_busy;
				}
			}
			break;

		default:
			// Check for the presence of CallerInfo object attached
			// to the call

			CallerInfo ci = null;

			Connection conn = call.getEarliestConnection();
			if (conn != null) {
				Object o = conn.getUserData();

				if (o instanceof CallerInfo) {
					ci = (CallerInfo) o;
				} else if (o instanceof PhoneUtils.CallerInfoToken) {
					ci = ((PhoneUtils.CallerInfoToken) o).currentInfo;
				}
			}

			if (ci != null) {
				photoImageResource = ci.photoResource;
			}
			break;
		}

		if (photoImageResource != 0) {
			mPhotoTracker.setPhotoState(-2);
		}
	}

	/**
	 * Try to display the cached image from the previous CallerInfo object.
	 *
	 * @param photo the ImageView we're updating
	 * @param info A CallerInfo instance which may contain
	 * a cached image.
	 * @return true if we successfully set the image to the cached
	 * image, false otherwise.
	 */
	private static final boolean showCachedImage(ImageView photo,
			CallerInfo info) {
		// Uses the cache only when it is current. A current cache without a photo shows the
		// unknown picture and still returns true.
		if ((info != null) && info.isCachedPhotoCurrent) {
			if (info.cachedPhoto != null) {
				showImage(photo, info.cachedPhoto);
			} else {
				showImage(photo, R.drawable.picture_unknown);
			}
			return true;
		}
		return false;
	}

	private static final void showImage(ImageView view, int resource) {
		view.setImageResource(resource);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Variation of showImage() used for Images obtained from
	 * CallerInfo.cachedPhoto (which are BitmapDrawable rather than whole
	 * image resources.)
	 */
	private static final void showImage(ImageView view, Drawable drawable) {
		view.setImageDrawable(drawable);
		view.setVisibility(View.VISIBLE);
	}

	public void setSlidingCardManager(SlidingCardManager slidingCardManager) {
	}

	private void setMainCallCardBackgroundResource(int resid) {
	}

	private void setOngoingInfoAreaBackgroundResource(int resid) {
	}

	private void setOnHoldInfoAreaBackgroundResource(int resid) {
	}

	public void updateForLandscapeMode() {
	}

	private void setSideMargins(ViewGroup vg, int margin) {
		// The cast needs MarginLayoutParams from the parent layout; any other params type throws
		// ClassCastException.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) vg.getLayoutParams();
		lp.leftMargin = margin;
		lp.rightMargin = margin;
		vg.setLayoutParams(lp);
	}

	private void log(String msg) {
		Log.d(LOG_TAG, "[CallCard " + this + "] " + msg);
	}

	/** Hides the PIN and the session id before a URL goes into the debug log. */
	private static String hideCredentials(String url) {
		// Masks the values of pin and session_id up to the next '&'. Example:
		// "a?session_id=abc&pin=1234&x=1" becomes "a?session_id=***&pin=***&x=1".
		return url.replaceAll("(pin|session_id)=[^&]*", "$1=***");
	}

	@Override
	public void notifyResponse(HttpRequest request) {
		// Runs for every reply on req. REQUEST_ID is whatever static value is current now, so
		// routing assumes no other request has changed it since this one was sent.
		String result = request.getResult();
		Log.i("Api Result" + HttpRequest.REQUEST_ID, "* " + result);

		// Replies starting with "ERR:" are dropped without any change.
		if (result.startsWith("ERR:"))
			return;

		// An auth challenge for any request except ID 1 records the waiting ID for a resend and
		// passes the challenge to AuthHandler.
		if (result.contains("<authenticate>") && result.contains("<nonce>")
				&& HttpRequest.REQUEST_ID != 1) {

			BelviRixMain.IS_RE_REQUEST = true;
			BelviRixMain.RE_REQUEST_ID = HttpRequest.REQUEST_ID;

			try {
				Xml.parse(result, new AuthHandler(
						getApplicationContext()));
			} catch (SAXException e) {
				e.printStackTrace();
			}

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			if (prefs.getString("Debug", "").equals("1"))
				Utils.writeLog("Result " + result
						+ "\n got auth challange. refreshing nonce");

			// Without <stale>, the counter nc is reset to 0 and a new session is requested;
			// handleSessionResponse resends the waiting request once a session_id arrives. With
			// <stale>, the waiting request is resent at once with a freshly signed URL.
			if (!result.contains("<stale>")) {

				if (prefs.getString("Debug", "").equals("1")) {
					Utils.writeLog("found stale true ----- rerequesting session again.");
				}

				BelviRixMain.nc = 0;
				doSessionRequest();
			} else {
				switch (BelviRixMain.RE_REQUEST_ID) {

				case 10://最后呼叫数据
					new Thread() {
						public void run() {
							HttpRequest.REQUEST_ID = 10;

							String url = createFormattedURL(APIBean
									.getInstance().getLastCallUrls().get(0),
									"call_detail");
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(getApplicationContext());

							if (prefs.getString("Debug", "").equals("1"))
								Utils.writeLog("Re Reuesting call detail , url "
										+ hideCredentials(url));
							req.request(url);
						}
					}.start();
					break;

				case 11:
					new Thread() {
						public void run() {

							HttpRequest.REQUEST_ID = 11;
							String url = createFormattedURL(APIBean
									.getInstance().getRateUrls().get(0),
									"rate");

							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(getApplicationContext());
							if (prefs.getString("Debug", "").equals("1"))
								Utils.writeLog("Re Reuesting rate  , url "
										+ hideCredentials(url));

							req.request(url);
						}
					}.start();
					break;
				}
			}
		} else {
			// Other replies are routed by ID: 2 to the session handler, 10 to call detail, 11 to
			// rate; any other ID is ignored. The re-request flag is cleared afterwards.
			switch (HttpRequest.REQUEST_ID) {

			case 2:
				handleSessionResponse(result);
				break;
			case 10:	
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				if (prefs.getString("Debug", "").equals("1"))
					Utils.writeLog("Call Detail response " + result);

				handleCallDetailResponse(result);
				break;

			case 11:
				SharedPreferences _prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				if (_prefs.getString("Debug", "").equals("1"))
					Utils.writeLog("Rate api response " + result);
				handleRateResponse(result);
				break;
			}

			BelviRixMain.IS_RE_REQUEST = false;
		}

	}

	public void handleRateResponse(String result) {

		try {
			// Any parse failure leaves the labels as they were.
			Xml.parse(result, new DestinationParser(
					getApplicationContext()));
		} catch (Exception e1) {
			return;
		}

		// The labels are updated through runOnUiThread, because views must be changed on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				txtCountryText.setText(DESTINATION);
				txtRateText.setText(DESTINATION_RATE);

			}
		});
	}

	public void handleCallDetailResponse(String result) {
		try {
			Xml.parse(result, new CallDetailHandler(
					getApplicationContext()));
		} catch (Exception e1) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Dismisses the progress dialogs and builds a fresh one without the progress
					// bar, filled from the static values as they stand after parsing.
					if (pd != null)
						pd.dismiss();

					if (dialog != null)
						dialog.dismiss();

					dialog = new Dialog(InCallScreen.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.call_detail);
					Button btnCallDetailCancel = (Button) dialog
							.findViewById(R.id.btnCallDetailCancel);
					Button btnCallDetailClose = (Button) dialog
							.findViewById(R.id.btnCallDetailClose);

					TextView txtDestinationName = (TextView) dialog
							.findViewById(R.id.txtName);
					TextView txtDestinationNumber = (TextView) dialog
							.findViewById(R.id.txtNumber);
					TextView txtCost = (TextView) dialog
							.findViewById(R.id.txtCost);
					TextView duration = (TextView) dialog
							.findViewById(R.id.txtDuration);

					txtDestinationName.setText(DESTINATION_NAME);
					txtDestinationNumber.setText(DESTINATION_NUMBER);
					txtCost.setText(COST);
					duration.setText(DURATION);

					RelativeLayout relParent = (RelativeLayout) dialog
							.findViewById(R.id.widget32);

					btnCallDetailCancel.setText("Close");

					// The buttons are removed again, so only a key closes the dialog. Any
					// exception while building it is swallowed.
					relParent.removeView(btnCallDetailCancel);

					btnCallDetailCancel.setText("Close");
					btnCallDetailClose
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									finish();
								}
							});

					relParent.removeView(btnCallDetailClose);
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {

							if (dialog != null)
								dialog.dismiss();
							finish();
							return false;
						}
					});

					dialog.show();

				} catch (Exception e) {
				
				}

			}
		});
	}

	public void doSessionRequest() {

		String url = "";

		// Starts from the first auth URL and resets the retry index, so handleSessionResponse
		// cycles from there. With no list, a built-in base address is cut at '?', so only the part
		// before its query is kept.
		if (BelviRixMain.arAuthList != null
				&& BelviRixMain.arAuthList.size() != 0) {

			url = createFormattedURL(BelviRixMain.arAuthList.get(0),
					"session");
			BelviRixMain.arSessionRequestNo = 0;

		} else
			url = createFormattedURL("https://api.voip-provider.example/auth?".substring(0,
					"https://api.voip-provider.example/auth?".indexOf("?")), "session");

		// REQUEST_ID 2 routes the reply to handleSessionResponse.
		HttpRequest.REQUEST_ID = 2;
		Log.i("URL ", "" + url);
		req.request(url.trim());

	}

	public void handleSessionResponse(String result) {

		// On an error reply, tries the next auth URL and wraps to the first after the last.
		// Example: with 3 URLs and index 2 failed, index 0 is tried.
		if (result.startsWith("error")
				&& BelviRixMain.arAuthList != null) {
			HttpRequest.REQUEST_ID = 2;
			if (BelviRixMain.arSessionRequestNo < BelviRixMain.arAuthList
					.size() - 1) {
				BelviRixMain.arSessionRequestNo++;
				req.request(createFormattedURL(
						BelviRixMain.arAuthList
								.get(BelviRixMain.arSessionRequestNo),
						"session"));
			} else {
				BelviRixMain.arSessionRequestNo = 0;
				req.request(createFormattedURL(
						BelviRixMain.arAuthList
								.get(BelviRixMain.arSessionRequestNo),
						"session"));
			}
		}

		// A session reply is parsed by SessionHandler. If a request was waiting on
		// re-authentication, it is resent with its own ID on a new thread, and the flag is
		// cleared.
		if (result.contains("<session_id>")) {
			try {
				Xml.parse(result, new SessionHandler(
						getApplicationContext()));
			} catch (SAXException e) {
				e.printStackTrace();
			}

			if (BelviRixMain.IS_RE_REQUEST) {

				switch (BelviRixMain.RE_REQUEST_ID) {
				case 10://最后的呼叫信息
					new Thread() {
						public void run() {
							HttpRequest.REQUEST_ID = 10;
							req.request(createFormattedURL(APIBean.getInstance()
									.getLastCallUrls().get(0), "call_detail"));
						}
					}.start();
					break;

				case 11:
					new Thread() {
						public void run() {
							HttpRequest.REQUEST_ID = 11;
							req.request(createFormattedURL(APIBean.getInstance()
									.getRateUrls().get(0), "rate"));

						}
					}.start();
					break;
				}

				BelviRixMain.IS_RE_REQUEST = false;

			}

		} else if (result.contains("<nonce>")) {

		}

	}

	public String createFormattedURL(String url, String requestType) {

		String formatedURL = "";

		// Digest-style signing: HA1 hashes the API user, the saved realm and the secret, and HA2
		// hashes "GET:" plus the URL path.
		String HA1 = MD5.asHex(MD5.digest("YOUR_API_USER" + ":"
				+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("realm", "") + ":"
				+ "YOUR_API_SECRET")); // username, realm and password

		String requestPath = "";
		if (url.contains("//")) {
			requestPath = url.substring(url.indexOf("//") + 2);
			Log.i("Request Path", "" + requestPath);
		}

		if (requestPath.contains("/"))
			requestPath = requestPath.substring(requestPath.indexOf("/"));

		Log.i("Request Path", "" + requestPath);
		String HA2 = MD5.asHex(MD5.digest("GET" + ":" + requestPath));
		// The same cnonce value has to appear in both the hashed response and the query string.
		String cnonce = Utils.createRandomString(8).trim(); // this has to be
															// kept in seperate
															// variable for use

		BelviRixMain.nc = BelviRixMain.nc + 1;
		// digest response: HA1:nonce:nc:cnonce:qop:HA2
		String response = MD5.asHex(MD5.digest(HA1 + ":" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce", "")
				+ ":" + Utils.leftPad(8, Integer.toHexString(BelviRixMain.nc)) + ":" + cnonce + ":"
				+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("qop", "")
				+ ":" + HA2));

		// The shared counter nc rises once per URL built and is sent as hex padded to 8 characters
		// by Utils.leftPad; the 26th URL sends 1a padded that way. Rate URLs carry session,
		// response, counter, cnonce, account, PIN and the dialled number, and call_detail URLs
		// omit the number.
		if (requestType.equals("rate")) {
			formatedURL = url
					+ "?" + "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response="
					+ response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(BelviRixMain.nc)) + "&" + "cnonce="
					+ cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
					+ "&" + "pin="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "")
					+ "&" + "destination=" + BelviRixMain.CALL_NUMBER;
		} else if (requestType.equals("call_detail")) {
			formatedURL = url
					+ "?" + "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response="
					+ response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(BelviRixMain.nc)) + "&" + "cnonce="
					+ cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
					+ "&" + "pin="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
		} else if (requestType.equals("session")) {
			// Session URLs carry the API user, the saved nonce and the lowercased response
			// instead. Any other requestType returns an empty string.
			formatedURL = url + "?" + "username="
					+ "YOUR_API_USER" + "&" + "nonce="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce", "") + "&" + "response="
					+ response.toLowerCase() + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(BelviRixMain.nc)) + "&" + "cnonce=" + cnonce;
		}

		return formatedURL;
	}

}
