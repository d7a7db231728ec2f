/*
 * Runs the app's main tabbed screen and its dialogs. The screen has five tabs: dial pad, call
 * history, device contacts, funds and More, plus dialogs for login, recharge, SMS, caller ID and a
 * mode/debug page. Each server action builds a signed URL with createFormattedURL, sets the static
 * HttpRequest.REQUEST_ID and sends it through the one shared HttpRequest, usually from a
 * background thread. notifyResponse then routes the reply by that ID to a matching
 * handle...Response method. Most handlers move to the next URL of that service's list on a reply
 * starting with "error", using static per-service index counters, and show an alert once the list
 * is used up. An authentication challenge refreshes the nonce, resets the nonce count and replays
 * the interrupted request type.
 */
package org.belvirix.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.obvelia.sipua.ui.InCallScreen;
import org.obvelia.sipua.ui.Receiver;
import org.obvelia.sipua.ui.RegisterService;
import org.dralario.bean.CallBean;
import org.dralario.http.HttpListener;
import org.dralario.http.HttpRequest;
import org.dralario.parser.AuthHandler;
import org.dralario.parser.BalanceHandler;
import org.dralario.parser.CIDGetHandler;
import org.dralario.parser.CallLogHandler;
import org.dralario.parser.ProvisionHandler;
import org.dralario.parser.RechargeHandler;
import org.dralario.parser.SessionHandler;
import org.dralario.parser.SmsRateHandler;
import org.dralario.parser.SmsSendHandler;
import org.dralario.util.APIBean;
import org.dralario.util.Constants;
import org.dralario.util.Utils;
import org.xml.sax.SAXException;
import org.zoolu.tools.MD5;

/**
 * Activity for the tab host that also receives every HTTP reply as the HttpListener of req. It
 * handles clicks for the dial pad and for the buttons of the inflated screens in one onClick,
 * comparing the clicked view against the stored button fields.
 */
public class BelviRixMain extends TabActivity implements OnClickListener,HttpListener
{
	/**
	 * btnSettings, btnSMS and btnRecharge are first bound in onCreate and then replaced by the
	 * copies inflated in showMoreScreen and showFundScreen. onClick compares by reference, so
	 * these fields must always point at the buttons currently on screen.
	 */
	Button btnSettings,btnSMS,btnRecharge,btnCall,btnStar,btnHash;
	ImageButton btnDel;
	ListView call_list;
	ProgressBar pb;
	Dialog dialog;
	/**
	 * One full-screen dialog slot shared by the recharge and caller ID screens. Opening either
	 * screen dismisses whatever this holds first, and callerIdUpdateUI looks up its views here.
	 */
	private static Dialog dialog_curr_view;
	TextView txtUser,txtBalance,txtCallEmpty,txtNumber;
	TabHost tabHost;
	/**
	 * isSettingOpen is true while the settings layout fills parentMore. onKeyDown reads it so Back
	 * returns to the More layout instead of leaving the screen.
	 */
	public boolean isSettingOpen=false,isRechargeOpen=false;
	/**
	 * Call history shown in the History tab. Opening that tab replaces it with a new empty list,
	 * getCallLog binds whatever it holds, and the item click handler reads entries from it by list
	 * position.
	 */
	public static ArrayList<CallBean> callLog;
	
	/**
	 * Holds the authentication endpoints split from the "~~~~"-separated auth_key_url preference.
	 * It is rebuilt in getApis and handleProvisionResponse, and the session request URLs are also
	 * taken from it.
	 */
	public static ArrayList<String> arAuthList;//auth urls
	public static ArrayList<String> arProvisionList;
	/**
	 * Indexes of the auth, provision and session URL currently in use. Auth and session failover
	 * wrap back to 0 after the last entry, so they keep cycling through their lists.
	 */
	public static int arAuthRequestNo=0;
	public static int arProvisionRequestNo=0;
	public static int arSessionRequestNo=0;
	/**
	 * Set while notifyResponse is handling an auth challenge. handleAuthResponse then skips its
	 * own session request, because the challenge path already issues one. It is cleared at the end
	 * of every notifyResponse.
	 */
	public static boolean IS_RE_REQUEST=false;
	/**
	 * Copy of the REQUEST_ID that received the challenge, used to replay that same request type
	 * once the nonce has been refreshed.
	 */
	public static int RE_REQUEST_ID=0;
	/**
	 * Failover positions into the fund, balance, call history and log URL lists. A handler
	 * increments one on an "error" reply while another URL remains.
	 */
	public static int rechargeReqNo=0,balanceReqNo=0,callhistoryReqNo=0,logReqNo=0;
	/**
	 * Filled from the provision response with the text inside the faq and about content tags,
	 * after &lt; and &gt; are turned back into angle brackets.
	 */
	public static String about_content="",faq_content="";
	/**
	 * Number of history rows requested through the count parameter. Opening the History tab resets
	 * it to 10, and each "More" menu choice adds 10.
	 */
	public static int call_history_count=10;
	public static String APP_VERSION = "";

	/**
	 * One progress dialog shared by the recharge, login, log upload, SMS and caller ID flows. Each
	 * flow replaces it, and response handlers dismiss whichever instance is current.
	 */
	ProgressDialog pd;
	/**
	 * Single HTTP client for every request in this class. Replies arrive in notifyResponse, which
	 * tells them apart only by the static HttpRequest.REQUEST_ID set just before sending.
	 */
	HttpRequest req;

	/**
	 * Last number passed to either call_menu overload. It is cleared in onStart together with the
	 * dial pad text.
	 */
	public static String CALL_NUMBER = "";
	public static final String USER_NAME = "user_name";
	public static final String PASSWORD = "password";

	ViewFlipper flipper; 
	RelativeLayout parentFund,parentMore,parentCalllog;

	private Cursor c;
	String[] tempConIds;
	private ListView contact;
	private ArrayList<IconifiedText> contactList;
	
	private static TextView lblCIDtext,lblCIDStep1,lblCIDStep2;
	private static Button btnCallerId,btnCIDDisable,btnCIDWhyMobile,btnCIDMobileSubmit,btnCIDCodeSubmit;
	private static EditText txtCallerId,txtCIDValidationCode;
	/**
	 * Caller ID state shared with the CID dialog. strCidPhoneNumber and strCidActivationCode must
	 * be set before createFormattedURL builds a cid_ URL, because it embeds both as query
	 * parameters.
	 */
	public static String strCallerId="", strCidPhoneNumber, strCidActivationCode;
	/**
	 * Three-state flags: null means the server has never been asked. showSettingCIDScreen then
	 * fetches instead of drawing, and logout resets both to null.
	 */
	public static Boolean bCallerIdActivated=null, bCallerIdRequested=null;
	
	private static Button btnSmsSend,btnSmsCancel;
	private static EditText txtboxPhoneNumber,txtboxMessage;
	/**
	 * Rate read after SmsRateHandler parses the rate reply. An empty or null value is shown as a
	 * cost of 0.
	 */
	public static String strSmsRate="";
	/**
	 * Destination for the SMS rate and send URLs. It is set from the contact detail, reset by the
	 * More screen's SMS button, and normalised in showSmsScreen before sending.
	 */
	private static String strSmsPhoneNumber="";
	/**
	 * Holds the message already URL-encoded as UTF-8, because createFormattedURL appends it to the
	 * sms_send URL without encoding it again.
	 */
	private static String strSmsMessage="";
	private static Dialog dialog_sms;	
	
	/**
	 * Failover positions for the SMS and caller ID URL lists. The rate, send, activate and
	 * deactivate counters are reset to 0 when their request starts; the get and register counters
	 * are not.
	 */
	public static int smsRateReqNo=0,smsSendReqNo=0,cidGetReqNo=0,cidRegisterReqNo=0,cidActivateReqNo=0,cidDeactivateReqNo=0;
	/**
	 * True when the upload came from the mode screen's Send Log button. It chooses which local
	 * files are read, and whether success or failure toasts appear, after which it is cleared.
	 */
	public static boolean logInitiatedByUser=false;
	/**
	 * Nonce count for the digest response. createFormattedURL increments it before each use, and a
	 * challenge resets it to 0, so the first request after a challenge sends count 1.
	 */
	public static int nc=1;

	/**
	 * Menu.FIRST is 1, so these IDs are 1, 2 and 3, and the SMS and caller ID IDs below are 9 to
	 * 14. The SMS and caller ID IDs are also used as HttpRequest.REQUEST_ID values, clear of the
	 * plain request IDs 1 to 8.
	 */
	public static final int FIRST_MENU_ID = Menu.FIRST;
	public static final int EXIT_MENU_ID = Menu.FIRST + 1;
	public static final int MORE_MENU_ID = Menu.FIRST + 2;
	public static final int SMS_RATE_ID = Menu.FIRST + 8;
	public static final int SMS_SEND_ID = Menu.FIRST + 9;
	public static final int CID_GET_ID = Menu.FIRST + 10;
	public static final int CID_REGISTER_ID = Menu.FIRST + 11;
	public static final int CID_ACTIVATE_ID = Menu.FIRST + 12;
	public static final int CID_DEACTIVATE_ID = Menu.FIRST + 13;
	/**
	 * Last alert shown by call_menu or the no-network paths. call_menu cancels it before showing a
	 * new one, so at most one of these alerts stays open.
	 */
	private static AlertDialog m_AlertDlg;//Alert Dialog

	Display display;
	Field mBottomLeftStrip;
	Field mBottomRightStrip;

	/**
	 * Coupon entered on the recharge screen. It must be stored before createFormattedURL builds
	 * the recharge URL, which appends it encoded with Uri.encode.
	 */
	String strCouponNo = "";

	/**
	 * Builds the tab host and binds the static views. It then starts a balance request when the
	 * Login intent asks for one, and loads contacts on a separate thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("DEVTEST", "dralario.java::onCreate()");

		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		tabHost = getTabHost();
		tabWidget = getTabWidget();
		txtUser=(TextView)findViewById(R.id.txtUser);

		// Passing this registers the activity as the listener that receives every reply in
		// notifyResponse.
		req=new HttpRequest(this);

		flipper= (ViewFlipper)findViewById(R.id.layout_tab_one);

		flipper.setOnClickListener(this);
		// Tabs are added in the order tab1, tab3, tab2, tab4, tab5. Their indexes therefore do not
		// follow the tag numbers: "tab3" (History) is index 1 and "tab2" (Contacts) is index 2.
		// The background code and onPrepareOptionsMenu use these indexes.
		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setIndicator(
						new ViewTab(this, getResources().getDrawable(
								R.drawable.ic_dial_selector), "Dial Pad"))
								.setContent(R.id.layout_tab_one));

		tabHost.addTab(tabHost.newTabSpec("tab3")
				.setIndicator(new ViewTab(this,getResources().getDrawable(R.drawable.ic_history_selector),"History"))
				.setContent(R.id.layout_tab_three));
		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				.setIndicator(
						new ViewTab(this, getResources().getDrawable(
								R.drawable.tab_contacts), "Contacts "))
								.setContent(R.id.layout_tab_two));
		tabHost.addTab(tabHost
				.newTabSpec("tab4")
				.setIndicator(
						new ViewTab(this, getResources().getDrawable(
								R.drawable.ic_funds_selector), "Funds"))
								.setContent(R.id.layout_tab_four));
		tabHost.addTab(tabHost
				.newTabSpec("tab5")
				.setIndicator(
						new ViewTab(this, getResources().getDrawable(
								R.drawable.tab_more), "More"))
								.setContent(R.id.layout_tab_five));

		// The change listener is not attached yet, so the first tab's selected background is set
		// here by hand.
		tabHost.setCurrentTab(0);
		tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_sel));


		// For each tab tag, marks the matching indicator as selected and the other four as
		// unselected. History, Funds and More also rebuild their content when chosen.
		tabHost.setOnTabChangedListener(new OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// Tags are compared with ==, which relies on the tag being the same String
				// instance as the literal passed to newTabSpec.
				if(tabId == "tab1")
				{
					tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_sel));
					tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(4).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
				}			
				else if(tabId == "tab3"){
					// Opening History shows an empty list at once and then asks the server for the
					// first 10 calls when a network is up; handleCalllogResponse fills it later.
					Toast.makeText(BelviRixMain.this, "Please wait....", Toast.LENGTH_SHORT).show();
					RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					
					// With an empty list and isResponse false, getCallLog binds nothing and
					// removes the "No Calls found." text, so that text only appears after the
					// server answers.
					callLog=new ArrayList<CallBean>();
					getCallLog(callLog,false);
					// Without a connection, no request is sent; the placeholder text is removed
					// and the wireless settings alert is shown.
					if(haveNetworkConnection())
					{
						// Any earlier spinner is removed first, so repeated visits to the tab
						// leave only one ProgressBar in parentCalllog.
						if(pb != null)
						{
							parentCalllog.removeView(pb);
							pb = null;
						}
						pb=new ProgressBar(BelviRixMain.this);
						parentCalllog.addView(pb,lp);
						pb.setVisibility(View.VISIBLE);
						parentCalllog.bringChildToFront(pb);
		
						new Thread(){
							@Override
							public void run()
							{
								// The lock is shared with doBalanceRequest, postDebugLogs and
								// postSipLogs, so those blocks cannot interleave setting
								// REQUEST_ID and sending. Other senders in this class do not take
								// it.
								synchronized(HttpRequest.class){
								HttpRequest.REQUEST_ID=5;
								// Resets the page size, undoing any increases made through the
								// "More" menu on an earlier visit.
								call_history_count=10;
								String url=createFormattedURL(APIBean.getInstance().getCallHistoryUrls().get(0),"call_history");
								// Request URLs are written to the app log only when the "Debug"
								// preference is "1". maskPin replaces the pin value first.
								if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
								{
									Utils.writeLog("----------------------Call history Request------------ ");
									Utils.writeLog("Call history Url :  "+maskPin(url));
								}
								
								req.request(url);
								}
							}
						}.start();
					}else{
						// Called on the UI thread already, so runOnUiThread below runs its
						// Runnable at once.
						parentCalllog.removeView(txtCallEmpty);
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								m_AlertDlg = new AlertDialog.Builder(BelviRixMain.this)
								.setMessage(R.string.notfast)
								.setTitle(R.string.app_name)
								.setIcon(R.drawable.ic_launcher)
								.setCancelable(true)
								.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface arg0, int arg1) {
								        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
									    }
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) { 
								    	dialog.cancel();
								    	}
								})
								.show();
							}
						});
					}
					// Index 1 is the History indicator because of the order in which the tabs were
					// added.
					tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_sel));
					tabHost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(4).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
				
				}
				else if(tabId=="tab2"){			
					tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_sel));
					tabHost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(4).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
				}
				else if(tabId=="tab4"){		
					// Re-inflates the funds layout on each visit, which also rebinds btnRecharge
					// to the new button.
					showFundScreen();
					tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_sel));
					tabHost.getTabWidget().getChildAt(4).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
				}
				else if(tabId=="tab5"){
					// Re-inflates the More layout, which resets isSettingOpen and rebinds
					// btnSettings and btnSMS.
					showMoreScreen();
					tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					tabHost.getTabWidget().getChildAt(4).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_sel));
				}
			}
		});

		// These lookups bind buttons in the initial layout. The Funds and More tabs later replace
		// btnRecharge, btnSettings and btnSMS with the copies they inflate.
		txtBalance = (TextView)findViewById(R.id.txtBalance);
		btnRecharge=(Button)findViewById(R.id.btnRecharge);
		btnRecharge.setOnClickListener(this);

		btnSettings=(Button)findViewById(R.id.btnSetting);
		btnSettings.setOnClickListener(this);

		btnSMS=(Button)findViewById(R.id.btnSMS);
		btnSMS.setOnClickListener(this);

		parentFund=(RelativeLayout)findViewById(R.id.parentFund);
		parentMore=(RelativeLayout)findViewById(R.id.parentMore);
		parentCalllog=(RelativeLayout)findViewById(R.id.parentCalllog);
		
		btnCall=(Button)findViewById(R.id.btnCall);
		btnCall.setOnClickListener(this);
		
		// History list view. getCallLog sets its adapter and item click handler each time the call
		// log is shown.
		call_list=(ListView)findViewById(R.id.list_of_calls);

		// Initializing the textview to be shown when the call list is empty
		txtCallEmpty=new TextView(getApplicationContext());
		txtCallEmpty.setText("No Calls found.");

		// Must run before onStart, which clears txtNumber.
		initDialPad();

		// Login sets this extra to 1 when the balance still has to be fetched; the request then
		// runs off the UI thread.
		if(getIntent().getIntExtra(Login.BALANCE_API_CALL_NEEDED,0)==1)
		{
			new Thread(){
				@Override
				public void run()
				{
					super.run();

					// Starts balance failover at the first URL.
					balanceReqNo=0;
					doBalanceRequest();
				}
			}.start();
		}
		// Get the contacts and load them into the contact list page
		new Thread(){
			public void run()
			{
				super.run();

				// getContacts queries on this worker thread and posts only the adapter binding to
				// the UI thread.
				getContacts();		

			}
		}.start();
	}

	/**
	 * Reads the persisted "on" flag; it is false when never written.
	 */
	public static boolean on(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("on",false);
	}

	/**
	 * Persists the "on" flag with commit, so the write completes before the engine is touched.
	 * When turning on, it also calls isRegistered() on Receiver.engine and ignores the result.
	 */
	public static void on(Context context,boolean on) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("on", on);

		edit.commit();
		if (on) Receiver.engine(context).isRegistered();
	}

	/**
	 * Clears the dial pad each time the screen becomes visible. If a call is in progress, it hands
	 * over to InCallScreen and finishes. It also refreshes the balance label from the stored
	 * "balance" preference.
	 */
	@Override
	protected void onStart()
	{
		Log.d("DEVTEST", "dralario.java::onStart()");

		CALL_NUMBER="";
		txtNumber.setText("");

		super.onStart();

		// Finishing here stops the user from staying on the dial pad while Receiver reports an
		// active call.
		if( Receiver.call_state == Receiver.UA_STATE_INCALL )
		{
			Log.d("DEVTEST","dralario.java::REENTERING IN-CALL SCREEN");
			Intent intent = new Intent();
			intent.setClass(this, InCallScreen.class);
			startActivity(intent);
			finish();
		}
		// Shows the last stored balance immediately; a later balance reply updates it again.
		runOnUiThread(new Runnable(){
			public void run() {
				txtBalance.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("balance", ""));
			}});
	}

	/**
	 * Builds one list row per contact that has a phone number, as "name~number", using the first
	 * phone row found. The list tap opens a dialog of that contact's mobile, home and work numbers
	 * with call and SMS actions.
	 */
	private void getContacts() 
	{
		contact=(ListView)findViewById(R.id.contact_list);
		contactList = new ArrayList<IconifiedText>();

		Drawable currentIcon = getResources().getDrawable(R.drawable.list_contacts);

		// managedQuery leaves the cursor's lifecycle to the activity. Sorting with COLLATE NOCASE
		// orders display names without regard to case.
		c = managedQuery(Contacts.CONTENT_URI, null, null,null, Contacts.DISPLAY_NAME  + " COLLATE NOCASE");

		String name = "";
		String phoneNumber="";
		String contactId = "";
		String hasPhone="";

		// Sized for every contact, but only the first i slots are filled. Slot k holds the ID of
		// row k in contactList, because both are appended only for contacts with a phone.
		tempConIds=new String[c.getCount()];
		int i=0;
		while (c.moveToNext()) {

			contactId = c.getString(c.getColumnIndex(Contacts._ID));

			hasPhone = c.getString(c.getColumnIndex(Contacts.HAS_PHONE_NUMBER));

			Log.i("HAs Phone number ","*"+hasPhone);

			// HAS_PHONE_NUMBER is read as a string, and only "1" counts. Contacts without a number
			// get neither a list row nor an ID slot.
			if (hasPhone.equals("1"))
			{
				tempConIds[i]=contactId;
				name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
				Cursor pCur = getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);

				// Only the first phone row is kept for the list text. If the query returns no
				// rows, the number stays empty and the row text ends right after "~".
				if(pCur.getCount()>0)
				{
					pCur.moveToNext();
					phoneNumber = pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.NUMBER));

					Log.i("Phone number", phoneNumber);

				}
				pCur.close();
				// The "~" separator is what the click handler splits on to get back the name and
				// number.
				contactList.add(new IconifiedText(name + "~" + phoneNumber, currentIcon));

				// Reset so a following contact with no phone rows does not show this contact's
				// number.
				phoneNumber="";

				i++;
			}
		}

		// The adapter is built on the worker thread; only setAdapter and the listener are posted
		// to the UI thread.
		IconifiedTextListAdapter itla_contact = new IconifiedTextListAdapter(this);
		itla_contact.setListItems(contactList);
		// Views may only be changed on the UI thread, so the binding is posted here.
		runOnUiThread(new Runnable() { public void run() {
		contact.setAdapter(itla_contact);

		contact.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {

				final ArrayList<IconifiedText> contactDetail=new ArrayList<IconifiedText>();

				// The list position indexes both tempConIds and contactList, which were filled in
				// step.
				String _id=tempConIds[arg2];
				IconifiedText it=contactList.get(arg2);

				// Splits at the first "~". For "Ann~555" the name is "Ann" and the number "555".
				final String contactName=it.getText().substring(0, it.getText().indexOf("~"));
				final String contactNumber=it.getText().substring(it.getText().indexOf("~")+1);

				// Runs again for every phone row of this contact, so the dialog can list all its
				// mobile, home and work numbers, not just the one shown in the list.
				Cursor pCur = managedQuery(
						CommonDataKinds.Phone.CONTENT_URI, 
						null, 
						CommonDataKinds.Phone.CONTACT_ID + " = ?", 
						new String[]{_id}, null);

				while (pCur.moveToNext())  
				{
					// The TYPE column is parsed as an int and compared with the platform
					// constants. Mobile numbers get both a Call and an SMS row, home and work only
					// a Call row, and other types none.
					if(Integer.parseInt(pCur.getString(
							pCur.getColumnIndex(CommonDataKinds.Phone.TYPE)))==CommonDataKinds.Phone.TYPE_MOBILE)
					{
						contactDetail.add(new IconifiedText("Call Mobile ~"+pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.NUMBER)),getResources().getDrawable(R.drawable.list_call)));
						contactDetail.add(new IconifiedText("SMS mobile ~"+pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.NUMBER)),getResources().getDrawable(R.drawable.list_sms)));
					}	
					else if(Integer.parseInt(pCur.getString(
							pCur.getColumnIndex(CommonDataKinds.Phone.TYPE)))==CommonDataKinds.Phone.TYPE_HOME)
					{
						contactDetail.add(new IconifiedText("Call home ~"+pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.NUMBER)),getResources().getDrawable(R.drawable.list_call)));
					}
					else if(Integer.parseInt(pCur.getString(
							pCur.getColumnIndex(CommonDataKinds.Phone.TYPE)))==CommonDataKinds.Phone.TYPE_WORK)
					{
						contactDetail.add(new IconifiedText("Call office ~"+pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.NUMBER)),getResources().getDrawable(R.drawable.list_call)));
					}
				}
				pCur.close();

				// Dialog of call and SMS actions for one contact; each row keeps the "label
				// ~number" form so the number can be taken after "~".
				final Dialog dialog=new Dialog(BelviRixMain.this);

				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialog.setContentView(R.layout.contact_detail);

				TextView txtContactName=(TextView)dialog.findViewById(R.id.txtContactName);
				txtContactName.setText(contactName);

				ListView detailList=(ListView)dialog.findViewById(R.id.listDetail);

				IconifiedTextListAdapter itla_contact = new IconifiedTextListAdapter(BelviRixMain.this);
				itla_contact.setListItems(contactDetail);
				detailList.setAdapter(itla_contact);

				detailList.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
						IconifiedText it=contactDetail.get(arg2);

						// Row text starting "Call" places a call with dashes removed and spaces
						// trimmed. For "Call Mobile ~555-12 " the dialled string is "55512".
						if(it.getText().startsWith("Call"))
						{
							call_menu(it.getText().substring(it.getText().indexOf("~")+1).replace("-", "").trim());
							dialog.cancel();
						}
						else if (it.getText().startsWith("SMS")) {
							// The SMS destination is stored in the static field, which
							// showSmsScreen copies into its number box.
							strSmsPhoneNumber = it.getText().substring(it.getText().indexOf("~")+1);
	                         
	                         strSmsPhoneNumber = strSmsPhoneNumber.replace("-",""); 
	                         strSmsPhoneNumber = strSmsPhoneNumber.trim();		
	                         
	                         dialog.cancel();
							// The contact dialog is cancelled before the SMS dialog opens, so only
							// one of them is on screen.
							showSmsScreen();

						}
					}
				});
				dialog.show();    		



			}
		});    	    	
		}});
	}

	/** Create the options menu. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Cleared and rebuilt every time the menu opens, so the items always match the current
		// tab.
		menu.clear();
		boolean result = super.onPrepareOptionsMenu(menu);	

		// Index 1 is History, the only tab that offers "More" (load 10 more calls); every other
		// tab gets only Exit.
		if(tabHost.getCurrentTab()==0)
		{
			MenuItem m = menu.add(0,EXIT_MENU_ID, 0, "Exit");
			m.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		else if(tabHost.getCurrentTab()==1)
		{
			menu.add(0,MORE_MENU_ID, 0, "More").setIcon(android.R.drawable.ic_menu_add);
			menu.add(0,EXIT_MENU_ID, 0, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		}else{
			MenuItem m = menu.add(0,EXIT_MENU_ID, 0, "Exit");
			m.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Exit asks for confirmation, then shuts down the SIP engine and the service and kills the
		// process. "More" asks for a larger page of call history.
		switch (item.getItemId()) 
		{
		case EXIT_MENU_ID:
			new AlertDialog.Builder(this)
			.setMessage("Are you sure want to exit the application?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Order matters: the "on" flag is cleared before the engine is halted and its
					// static reference dropped. Then the registration service is stopped. Any
					// exception in this sequence is swallowed, so the process kill may not be
					// reached.
					try
					{
						on(BelviRixMain.this, false);
						Receiver.pos(true);
						Receiver.engine(BelviRixMain.this).halt();
						Receiver.mObveliaEngine = null;
						Receiver.reRegister(0);
						Intent i = new Intent(BelviRixMain.this, RegisterService.class);
						stopService(i);						
						finish();
						// Kills the whole process after finish(), so no further code in this
						// activity runs.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					catch(Exception e)
					{
					}

				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			})
			.create()
			.show();
			break;
		// Adds 10 to the page size and asks again from offset 0. For example, 10 becomes 20, and
		// the reply replaces the list with the first 20 calls.
		case MORE_MENU_ID:

			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			 
			// This value goes into the count parameter that createFormattedURL adds to
			// call_history URLs.
			call_history_count=call_history_count+10;
			pb=new ProgressBar(BelviRixMain.this);
			pb.setProgressDrawable(getResources().getDrawable(R.drawable.pb));
			parentCalllog.addView(pb,lp);
			pb.setVisibility(View.VISIBLE);
			parentCalllog.bringChildToFront(pb);

			// Unlike the History tab's request, this thread does not take the HttpRequest.class
			// lock.
			new Thread(){
				public void run(){
					HttpRequest.REQUEST_ID=5;

					String url=createFormattedURL(APIBean.getInstance().getCallHistoryUrls().get(0),"call_history");

					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
					{
						Utils.writeLog("----------------------Call history Request------------ ");
						Utils.writeLog("Call history Url :  "+maskPin(url));
					}
					req.request(url);
				}
			}.start();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends the first authentication request on a new thread with REQUEST_ID 1. It uses the stored
	 * auth_key_url, or a fixed default URL when none is stored.
	 */
	private void getApis(){
		try{
			Thread t=new Thread(){
				@Override
				public void run()
				{
					//if auth url not found
					HttpRequest.REQUEST_ID=1;
					// An empty preference means no auth URL list has been stored yet, so the fixed
					// URL is used.
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url", "").equals(""))
					{
						req.request("https://api.voip.example/auth?username=YOUR_API_USER");
					}else{
						String url=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url", "");
						// Cuts everything from the last "~~~~", so the stored string is expected
						// to end with the separator. "a~~~~b~~~~" becomes "a~~~~b" and splits into
						// [a, b]; "a~~~~b" would become just "a".
						if(url.contains("~~~~"))
						{
							url=url.substring(0,url.lastIndexOf("~~~~"));
						}
						arAuthList=new ArrayList<String>();
						if(url.contains("~~~~")){//check for multiple urls
							String[] strUrls=url.split("~~~~");
							int noOfUrls=strUrls.length;
							for(int i=0;i<noOfUrls;i++)
							{
								arAuthList.add(strUrls[i]);
							}
							arAuthRequestNo=0;
							// Starts at the first list entry; handleAuthResponse moves through the
							// rest on errors.
							req.request(arAuthList.get(0)+"?"+"username="+"YOUR_API_USER");
						}else {
							if(!url.trim().equals(""))
							{
								req.request(url+"?"+"username="+"YOUR_API_USER");
							}
						}
					}

				}
			};
			t.start();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Binds the given list to the History view and manages the "No Calls found." text. isResponse
	 * is true only after a server reply, so the text never shows while a request is still pending.
	 */
	private void getCallLog(ArrayList<CallBean> callLog,boolean isResponse)
	{
		CallAdapter callAdapter = new CallAdapter(this, R.layout.call_view, callLog);
		call_list.setAdapter(callAdapter);

		// Only an empty list needs the placeholder logic; a non-empty list just makes sure the
		// text is gone.
		if(callLog.size()==0)
		{
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);

			// The view is removed before it is added, because adding a view that already has a
			// parent throws.
			if(isResponse)
			{
				parentCalllog.removeView(txtCallEmpty);
				parentCalllog.addView(txtCallEmpty,lp);
			}
			else{
				try {
					parentCalllog.removeView(txtCallEmpty);
				} catch (Exception e) {
				}
			}
			// Keeps the placeholder above the list and spinner when it is shown.
			parentCalllog.bringChildToFront(txtCallEmpty);
		}
		else{
			try {
				parentCalllog.removeView(txtCallEmpty);
			} catch (Exception e) {
			}
		}

		// Tapping a history row opens a detail dialog for that call, whose button dials the call's
		// number.
		call_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {

				// Reads the static callLog rather than the parameter, so the two must be the same
				// list, as they are when called from this class.
				CallBean bean=BelviRixMain.callLog.get(arg2);
				final Dialog dialog=new Dialog(BelviRixMain.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.call_detail);

				// The button with the cancel ID acts as the call button and is moved to the right
				// edge; the close button is hidden.
				final Button btnCallDetailCall=(Button)dialog.findViewById(R.id.btnCallDetailCancel);
				RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)btnCallDetailCall.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				btnCallDetailCall.setLayoutParams(params);
				TextView txtDestinationName=(TextView)dialog.findViewById(R.id.txtName);
				final TextView txtDestinationNumber=(TextView)dialog.findViewById(R.id.txtNumber);
				TextView txtCost=(TextView)dialog.findViewById(R.id.txtCost);
				TextView duration=(TextView)dialog.findViewById(R.id.txtDuration);

				txtDestinationName.setText(bean.getDestinationName());
				txtDestinationNumber.setText(bean.getNumber());
				txtCost.setText(bean.getCost());
				duration.setText(bean.getDuration());

				final Button btnCallDetailClose=(Button)dialog.findViewById(R.id.btnCallDetailClose);
				btnCallDetailClose.setVisibility(View.INVISIBLE);

				btnCallDetailCall.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						
						// Uses the TextView overload, so the number goes through the same empty,
						// "****" and network checks as the dial pad.
						call_menu(txtDestinationNumber);
						
					}
				});

				btnCallDetailClose.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();

					}
				});

				dialog.show();
			}
		});

	}

	/**
	 * Login dialog
	 */
	private void showLoginDialog(){
		// Login dialog pre-filled from the stored username and password. OK saves the credentials
		// and starts SIP registration on a worker thread. Cancel or Back closes the whole
		// activity.
		dialog=new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.login_dialog);
		dialog.show();

		Button btnOk=(Button)dialog.findViewById(R.id.btnOk);
		Button btnCancel=(Button)dialog.findViewById(R.id.btnCancel);
		
		Button btnRegister=(Button)dialog.findViewById(R.id.btnRegister);

		Button btnForgotPwd=(Button)dialog.findViewById(R.id.btnForgotPwd);
		
		final EditText edtUser=(EditText)dialog.findViewById(R.id.edtUser);
		final EditText edtPwd=(EditText)dialog.findViewById(R.id.edtPwd);

		edtUser.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", ""));
		edtPwd.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""));

		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Both fields must be non-blank after trimming; otherwise only a toast is shown
				// and nothing is saved.
				if(edtUser.getText().toString().trim().equals(""))
				{
					Toast.makeText(BelviRixMain.this, "Please enter user name.",Toast.LENGTH_SHORT).show();
				}
				else if(edtPwd.getText().toString().trim().equals(""))
				{
					Toast.makeText(BelviRixMain.this, "Please enter password.",Toast.LENGTH_SHORT).show();
				}else{

					// The dial pad hint greets the user with the name typed in the dialog.
					txtNumber.setHint("Welcome "+edtUser.getText());

					pd=new ProgressDialog(BelviRixMain.this);
					pd.setMessage("Registering....");
					pd.show();
					// The values are committed before the engine starts, so updateDNS, StartEngine
					// and register run after the new credentials are saved.
					new Thread(){
						public void run()
						{
							SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BelviRixMain.this).edit();
							edit.putString("username", edtUser.getText().toString().trim());
							// PASSWORD is the key "password", the same key that createFormattedURL
							// reads for the pin parameter.
							edit.putString(PASSWORD, edtPwd.getText().toString().trim());
							edit.commit();
							on(BelviRixMain.this, true);
							Receiver.engine(BelviRixMain.this).updateDNS();
							Receiver.engine(BelviRixMain.this).StartEngine();
							Receiver.engine(BelviRixMain.this).register();
						}
					}.start();
				}

			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				BelviRixMain.this.finish();
			}
		});

		// Back also finishes the activity. Returning false still lets the dialog's own Back
		// handling run.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch(keyCode)
				{
				case KeyEvent.KEYCODE_BACK:
					dialog.dismiss();
					BelviRixMain.this.finish();
					break;
				default:
					break;
				}

				return false;
			}
		});

	}

	/**
	 * Assigned in onCreate from getTabWidget().
	 */
	TabWidget tabWidget;

	/**
	 * Single click handler for the dial pad, the flipper and the buttons of the inflated screens.
	 * It tells them apart by reference comparison against the stored fields.
	 */
	@Override
	public void onClick(View v) {
		
		// Each tap on the flipper advances it to its next child view.
		if(v == flipper)
		{
			flipper.showNext();
		}
		else if(v==btns[0]){
			// Each digit key appends its digit, gives haptic feedback and plays its own key tone.
			txtNumber.append("0");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // A new MediaPlayer is created for every press, so rapid presses can overlap their
            // tones.
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.keytone0);
            mp.start();
            // Releases the player once its tone ends, so each press frees its own native player.
            mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				}
			});
		}
		else if(v==btns[1]){
			txtNumber.append("1");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.keytone1);
            mp.start();
            mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
					}
			});
			
		}
		else if(v==btns[2]){
			txtNumber.append("2");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.keytone2);
            mp.start();
            mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				}
			});
			
		}
		else if(v==btns[3]){
			txtNumber.append("3");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.keytone3);
            mp.start();
            mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				}
			});
			
		}
		else if(v==btns[4]){
			txtNumber.append("4");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.keytone4);
            mp.start();
            mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				}
			});
			
		}
		else if(v==btns[5]){
			txtNumber.append("5");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.keytone5);
            mp.start();
            mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				}
			});
			
		}
		else if(v==btns[6]){
			txtNumber.append("6");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.keytone6);
            mp.start();
            mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				}
			});
			
		}
		else if(v==btns[7]){
			txtNumber.append("7");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.keytone7);
            mp.start();
            mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				}
			});
			
		}
		else if(v==btns[8]){
			txtNumber.append("8");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.keytone8);
            mp.start();
            mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				}
			});
			
		}
		else if(v==btns[9]){
			txtNumber.append("9");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.keytone9);
            mp.start();
            mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				}
			});
			
		}
		else if(v==btnStar){
			// Star and hash append their symbol with haptic feedback but no tone.
			txtNumber.append("*");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		else if(v==btnHash){
			txtNumber.append("#");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		else if(v==btnDel ){
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Removes the last character; on an empty number nothing changes. A long press clears
			// it all.
			if(txtNumber.getText().length()>0) txtNumber.setText(txtNumber.getText().toString().substring(0,txtNumber.getText().length()-1));
		}
		else if(v==btnRecharge)
		{
			// Opens the coupon recharge dialog in dialog_curr_view.
			showRechargeScreen();
		}
		else if(v ==btnCall){
			
			// Dials the number currently typed on the pad.
			call_menu(txtNumber);
		}
		else if(v==btnSettings){
			showSettingScreen();
		}
		else if(v==btnSMS){
			
			// Clears the destination so the SMS dialog opens with an empty number box, unlike
			// opening it from a contact.
			strSmsPhoneNumber="";
			showSmsScreen();
		}
	
	}

	/**
	 * Rebuilds the More tab from its layout. Each button is shown with its handler or hidden
	 * according to its Constants flag.
	 */
	public void showMoreScreen()
	{
		isSettingOpen=false;
		// Views from the previous layout (More or Settings) are removed first, so the two layouts
		// never stack.
		parentMore.removeAllViews();
		getLayoutInflater().inflate(R.layout.more, parentMore);

		// Rebinds the field to the new button so the reference check in onClick matches it.
		btnSettings = (Button)parentMore.findViewById(R.id.btnSetting);
		if(Constants.bEnableSettings)
		{
			btnSettings.setOnClickListener(this);
		}
		else
		{
			btnSettings.setVisibility(View.GONE);
		}

		btnSMS=(Button)parentMore.findViewById(R.id.btnSMS);
		if(Constants.bEnableSMS)
		{
			btnSMS.setOnClickListener(this);
		}
		else
		{
			btnSMS.setVisibility(View.GONE);
		}

		Button btnRateCheck=(Button)parentMore.findViewById(R.id.btnRateCheck);
		if(Constants.bEnableRateCheck)
		{
			btnRateCheck.setOnClickListener(this);
		}
		else
		{
			btnRateCheck.setVisibility(View.GONE);
		}

		Button btnAbt=(Button)parentMore.findViewById(R.id.btnAbt);
		if(Constants.bEnableAbout)
		{
			btnAbt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BelviRixMain.this,About.class);

					// About.viewId selects the page About shows: 1 for about and 2 for the FAQ.
					intent.putExtra(About.viewId, 1);
					startActivity(intent);
				}
			});
		}
		else
		{
			btnAbt.setVisibility(View.GONE);
		}

		Button btnFaq = (Button)parentMore.findViewById(R.id.btnFaq);
		if(Constants.bEnableFaq)
		{
			btnFaq.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BelviRixMain.this,About.class);

					intent.putExtra(About.viewId, 2);
					startActivity(intent);
				}
			});
		}
		else
		{
			btnFaq.setVisibility(View.GONE);
		}

		Button btnLogout=(Button)parentMore.findViewById(R.id.btnLogout);
		if(Constants.bEnableLogout)
		{
			btnLogout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Logging out clears the caller ID state, so the next caller ID screen asks
					// the server again.
					strCallerId = "";
					strCidPhoneNumber = "";
					strCidActivationCode = "";
					bCallerIdActivated = null;
					bCallerIdRequested = null;
					on(BelviRixMain.this, false);
					Receiver.pos(true);
					// The same shutdown sequence as Exit, except that the process keeps running so
					// Login can open.
					Receiver.engine(BelviRixMain.this).halt();
					Receiver.mObveliaEngine = null;
					Receiver.reRegister(0);
					
					Intent i = new Intent(BelviRixMain.this, RegisterService.class);
					stopService(i);						
					
					
					// finish() only schedules the activity's end, so the credential reset and the
					// Login start below still run.
					finish();
					
					// Blank credentials make the next login start with empty fields.
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BelviRixMain.this).edit();
					edit.putString("username", "");
					edit.putString("password", "");
					edit.commit();

					Intent next=new Intent(BelviRixMain.this, Login.class);
					startActivity(next);

				}
			});
		}
		else
		{
			btnLogout.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the More layout with the settings layout and sets isSettingOpen, so Back returns to
	 * More. Each entry is hidden when its Constants flag is off.
	 */
	public void showSettingScreen()
	{
		isSettingOpen=true;	
		parentMore.removeAllViews();
		getLayoutInflater().inflate(R.layout.settings, parentMore);

		Button btnAccount=(Button)parentMore.findViewById(R.id.btnAccount);
		if(Constants.bEnableAccountInfo)
		{
			btnAccount.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
		}
		else
		{
			btnAccount.setVisibility(View.GONE);
		}

		Button btnCallerId=(Button)parentMore.findViewById(R.id.btnCallerId);
		if(Constants.bEnableCallerId)
		{
			btnCallerId.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showSettingCIDScreen();
				}
			});
		}
		else
		{
			btnCallerId.setVisibility(View.GONE);
		}

		Button btnTicket=(Button)parentMore.findViewById(R.id.btnTicket);
		if(Constants.bEnableIssueTicketing)
		{
			btnTicket.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
		}
		else
		{
			btnTicket.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the full-screen caller ID dialog and wires its step 1 (phone number) and step 2 (code)
	 * buttons. It fetches the state from the server only if it was never loaded; otherwise it
	 * draws the stored state at once.
	 */
	public void showSettingCIDScreen()
	{
		// Only one screen may own dialog_curr_view, so any open recharge or caller ID dialog is
		// closed first.
		if (dialog_curr_view != null)
		{
			dialog_curr_view.dismiss(); 
		}
		
		dialog_curr_view=new Dialog(this,android.R.style.Theme);
		dialog_curr_view.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_curr_view.setContentView(R.layout.settings_cid);
		
		Button btnCIDDisable = (Button) dialog_curr_view.findViewById(R.id.btnCIDDisable);
		
		Button btnCIDWhyMobile = (Button) dialog_curr_view.findViewById(R.id.btnCIDWhyMobile);
		
		final EditText txtCallerId = (EditText) dialog_curr_view.findViewById(R.id.txtCallerId);
		
		Button btnCIDMobileSubmit = (Button) dialog_curr_view.findViewById(R.id.btnCIDMobileSubmit);
		final EditText txtCIDValidationCode = (EditText) dialog_curr_view.findViewById(R.id.txtCIDValidationCode);
		
		Button btnCIDCodeSubmit = (Button) dialog_curr_view.findViewById(R.id.btnCIDCodeSubmit);
 
		// The code is stored in the static field before the request, because createFormattedURL
		// reads it from there.
		btnCIDCodeSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty code only shows a toast; no request is sent.
				if(!"".equals(txtCIDValidationCode.getText().toString()))
				{
					strCidActivationCode = txtCIDValidationCode.getText().toString();
					callerIdActivate();
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							"You must provide a code before activating.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Stores the number for createFormattedURL and registers it. On success,
		// handleCidRegisterResponse marks it requested but not activated.
		btnCIDMobileSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!"".equals(txtCallerId.getText().toString()))
				{
					strCidPhoneNumber = txtCallerId.getText().toString(); 
					
					callerIdRegister();
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							"You must provide a phone number before submitting.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnCIDWhyMobile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(BelviRixMain.this)
				.setMessage("After submitting a phone number in step 1 you will receive a text message at that number. Please enter the code sent "+
							"in the messaage in step 2 to activate your caller ID.")
				.setTitle(R.string.app_name)
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(true)
				.show();
			}
		});

		btnCIDDisable.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callerIdDeactivate();
			}
		});

		// null means the server has never been asked, so callerIdGet fetches the state and its
		// handler draws the dialog.
		if(bCallerIdActivated == null)
		{
			callerIdGet();			
		}
		else
		{
			callerIdUpdateUI();
		}

		
		dialog_curr_view.show();
	}

	/**
	 * Rebuilds the Funds tab and resets isRechargeOpen. The find-agents button only shows a toast
	 * when enabled.
	 */
	public void showFundScreen()
	{
		isRechargeOpen=false;
		parentFund.removeAllViews();
		getLayoutInflater().inflate(R.layout.fund, parentFund);
		btnRecharge = (Button)parentFund.findViewById(R.id.btnRecharge);
		// Rebinding is needed so onClick recognises the new recharge button by reference.
		btnRecharge.setOnClickListener(this);

		Button btnAgents=(Button)parentFund.findViewById(R.id.btnAgents);
		if(Constants.bEnableFindAgents)
		{
			btnAgents.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
									Toast.makeText(getApplicationContext(),
													"This feature is coming soon.", Toast.LENGTH_SHORT)
															.show();
				}
			});
		}
		else
		{
			btnAgents.setVisibility(View.GONE);
		}
	}

	/**
	 * Coupon recharge dialog. It holds the coupon text in strCouponNo, builds the recharge URL
	 * from the first fund URL and sends it with REQUEST_ID 6. handleRechargeResponse then fails
	 * over or reports.
	 */
	public void showRechargeScreen()
	{
		if (dialog_curr_view != null)
		{
			dialog_curr_view.dismiss();
		}
		dialog_curr_view=new Dialog(this,android.R.style.Theme);
		dialog_curr_view.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_curr_view.setContentView(R.layout.recharge);

		final EditText edtCouponNo=(EditText)dialog_curr_view.findViewById(R.id.edtCouponNo);
		final EditText edtVoucherAc=(EditText)dialog_curr_view.findViewById(R.id.edtVoucherAc);
		final EditText edtVoucherPin=(EditText)dialog_curr_view.findViewById(R.id.edtVoucherPin);
		TextView lblOrVoucher=(TextView)dialog_curr_view.findViewById(R.id.lblOrVoucher);
		Button btnRechargeOk=(Button)dialog_curr_view.findViewById(R.id.btnRechargeOk);
		// Voucher fields are hidden when the feature flag is off; only the coupon field feeds the
		// request.
		if(!Constants.bEnableFundVoucher)
		{
			lblOrVoucher.setVisibility(View.GONE);
			edtVoucherAc.setVisibility(View.GONE);
			edtVoucherPin.setVisibility(View.GONE);
		}

		btnRechargeOk.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// An empty coupon is rejected with a toast before any network check.
				if(edtCouponNo.getText().toString().equals(""))
				{
					Toast.makeText(BelviRixMain.this, "Please enter coupon number.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if(haveNetworkConnection())
					{
						// Must come before createFormattedURL, which appends this coupon to the
						// recharge URL.
						strCouponNo = edtCouponNo.getText().toString();
						final String url = createFormattedURL(APIBean.getInstance().getFundUrls().get(0), "recharge");
	
						pd=new ProgressDialog(BelviRixMain.this);
						pd.setMessage("Please wait...");
						pd.show();
	
						new Thread(){
							@Override
							public void run()
							{
								HttpRequest.REQUEST_ID=6;
	
					
								if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
								{
									Utils.writeLog("----------------------Recharge Request------------ ");
									Utils.writeLog("Recharge url ::--- "+maskPin(url));
								}
								req.request(url);
							}
						}.start();
						edtCouponNo.setText("");//clear the text box once the recharge request is sent
					}
					else
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								m_AlertDlg = new AlertDialog.Builder(BelviRixMain.this)
								.setMessage(R.string.notfast)
								.setTitle(R.string.app_name)
								.setIcon(R.drawable.ic_launcher)
								.setCancelable(true)
								.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface arg0, int arg1) {
								        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
									    }
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) { 
								    	dialog.cancel();
								    	}
								})
								.show();
							}
						});
					}
				}
			}
		});     	
		dialog_curr_view.show();
	}

	/**
	 * Hidden dialog for the "mode" and "Debug" preferences, opened by dialling "****". "mode" is
	 * appended to provision URLs when non-empty, and Debug "1" turns on Utils.writeLog output
	 * everywhere. Send Log uploads the log file.
	 */
	public void showModeSettingScreen()
	{
		final Dialog dialog=new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.mode);

		final EditText edtMode=(EditText)dialog.findViewById(R.id.edtMode);
		final EditText edtDebug=(EditText)dialog.findViewById(R.id.edtDebug);
		
		edtMode.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("mode", ""));

		edtDebug.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", ""));

		Button btnOk=(Button)dialog.findViewById(R.id.btnModeOk);
		Button btnCancel=(Button)dialog.findViewById(R.id.btnModeCancel);
		Button btnSendLog=(Button)dialog.findViewById(R.id.btnSendLog);

		// Saves exactly what was typed, including empty strings, which switch the mode parameter
		// and debug logging off.
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BelviRixMain.this).edit();
				edit.putString("mode", edtMode.getText().toString());
				edit.putString("Debug", edtDebug.getText().toString());
				edit.commit();
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		//Post the log file
		btnSendLog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the upload as user-started, so the chained upload and its final toasts
				// follow the user-started path.
				logInitiatedByUser=true;
				// Reads the whole current log file. A missing or unreadable file leaves the text
				// empty, which skips the upload.
				File file = new File("/sdcard/belvirixLog.txt");
				StringBuilder text = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
					br.close();
				} catch (IOException e) {

				}
				Log.i("Log file text :: ",""+text);

				final String logText=text.toString();

				pd=new ProgressDialog(BelviRixMain.this);
				pd.setMessage("Please wait...");
				pd.show();

				new Thread(){
					@Override
					public void run()
					{
						// A user-started upload always begins with the first log URL.
						logReqNo=0;
						String url=createFormattedURL(APIBean.getInstance().getLogUrls().get(0),"log");
						// The log URL format ends with "filename=", so the file name is appended
						// here.
						url=url+"belvirix"+"Log.txt";
						HttpRequest.REQUEST_ID=7;
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Log upload Request------------ ");
							Utils.writeLog("log upload url ::--- "+url);
						}
						String[] str=new String[2];
						str[0]=logText;
						// Posts the text as the first element of a two-element array whose second
						// slot is left null.
						if(!logText.equals(""))
						{
							req.post(url, str);
						}
						else
						{
							// Nothing to send, so the progress dialog is closed here because no
							// reply will arrive to close it.
							pd.dismiss();
						}
					}
				}.start();
			}
		});

		dialog.show();
	}

	/**
	 * Digit keys in order: index k is the key for digit k, which onClick and the long-press
	 * handler depend on.
	 */
	private Button[] btns=new Button[10];

	/**
	 * Binds the dial pad views and the username label, and sets this activity as the click
	 * listener of every key. Long presses clear the number (delete) or add "+" (zero).
	 */
	public void initDialPad()
	{
		txtNumber=(TextView)findViewById(R.id.txtNumber);
		txtUser.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", ""));

		btnDel=(ImageButton)findViewById(R.id.del);

		btns[0]=(Button)findViewById(R.id.n00)	;
		btns[1]=(Button)findViewById(R.id.n01)	;
		btns[2]=(Button)findViewById(R.id.n02)	;
		btns[3]=(Button)findViewById(R.id.n03)	;
		btns[4]=(Button)findViewById(R.id.n04)	;
		btns[5]=(Button)findViewById(R.id.n05)	;
		btns[6]=(Button)findViewById(R.id.n06)	;
		btns[7]=(Button)findViewById(R.id.n07)	;
		btns[8]=(Button)findViewById(R.id.n08)	;
		btns[9]=(Button)findViewById(R.id.n09)	;
		btnStar=(Button)findViewById(R.id.btnStar)	;
		btnHash=(Button)findViewById(R.id.btnHash)	;

		btnStar.setOnClickListener(this);
		btnHash.setOnClickListener(this);
		btnDel.setOnClickListener(this);

		// Returning true consumes the long press, so the normal click does not also delete one
		// character.
		btnDel.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				txtNumber.setText("");

				return true;
			}
		});

		// Registers all ten digit keys; each btns slot was filled just above.
		for(int i=0;i<=9;i++)
		{
			btns[i].setOnClickListener(this);
		}

		// Long-pressing zero adds "+" without the digit, giving the usual way to type an
		// international prefix.
		btns[0].setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				txtNumber.append("+");

				return true;
			}
		});
	}

	/**
	 * Entry point for every HTTP reply. "ERR:" replies become an alert. An auth challenge to any
	 * request but auth refreshes the nonce and replays the request. Other replies go to the
	 * handler for the current REQUEST_ID. Every path then checks whether provisioning is due
	 * again.
	 */
	public void notifyResponse(HttpRequest request)
	{
		String result=request.getResult();
		Log.i("Api Result"+HttpRequest.REQUEST_ID,"* "+result);

		// "ERR:" replies are shown as they are and handled no further, apart from the provisioning
		// check below.
		if(result.startsWith("ERR:"))
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (pd != null)
					{
						pd.dismiss();
					}

					new AlertDialog.Builder(BelviRixMain.this)
					.setMessage(result)
					.setTitle("Info")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("OK", null)
					.create()
					.show();
				}
			});

		}
		else if(result.contains("<authenticate>")&&(result.contains("<nonce>"))&&HttpRequest.REQUEST_ID!=1)
		{
			//NONCE REQUEST GENERATED
			//REQUEST ACTION AGAIN
			IS_RE_REQUEST=true;

			// Saved before the replay branches, because doSessionRequest below overwrites
			// REQUEST_ID with 2.
			RE_REQUEST_ID=HttpRequest.REQUEST_ID;

			try
			{
				// AuthHandler parses the challenge body, from which the new nonce is taken.
				Xml.parse(result, new AuthHandler(getApplicationContext()));
			}
			catch(SAXException e)
			{
				e.printStackTrace();
			}

			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("Result "+result+"\n got auth challange. refreshing nonce");
			}
			// Resets the count for the new nonce; createFormattedURL increments first, so the next
			// request sends 1.
			nc=0;
			// Without a <stale> element a new session is also requested. With it, only the
			// original request is replayed.
			if(!result.contains("<stale>"))
			{
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("rerequesting session again.");
				}
				nc=0;
				doSessionRequest();
			}

			// Replays the interrupted request type. Auth (1) and session (2) are not replayed
			// here, and log uploads rebuild their body from the archived files.
			switch(RE_REQUEST_ID){

			case 1:
				break;
			case 2:
				break;
			case 3:
			{
				doProvisionRequest();				
			}break;

			case 4:
			{
				doBalanceRequest();
			}break;

			// Replays call history with the current call_history_count; this runs on whatever
			// thread delivered the reply.
			case 5:
			{
				HttpRequest.REQUEST_ID=5;

				String url=createFormattedURL(APIBean.getInstance().getCallHistoryUrls().get(0),"call_history");
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Call history Request------------ ");
					Utils.writeLog("Call history Url :  "+maskPin(url));
				}
				req.request(url);
			}break;

			case 6:
			{
				HttpRequest.REQUEST_ID=6;

				final String rechargeUrl=createFormattedURL(APIBean.getInstance().getFundUrls().get(0),"recharge");

				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Recharge Request------------ ");
					Utils.writeLog("Recharge url ::--- "+maskPin(rechargeUrl));
				}
				req.request(rechargeUrl);
			}break;

			// Replays the log upload from the archived belvirixLog_old.txt, using the log URL
			// reached by failover so far.
			case 7:
			{
				File file = new File("/sdcard/belvirixLog_old.txt");
				StringBuilder text = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
					br.close();
				} catch (IOException e) {
				}
				final String logText=text.toString();
				new Thread(){
					@Override
					public void run()
					{
						// Uses logReqNo, not 0, so the retry goes to the same log server that sent
						// the challenge.
						String url=createFormattedURL(APIBean.getInstance().getLogUrls().get(logReqNo),"log");
						url=url+"belvirix"+"Log_old.txt";
						HttpRequest.REQUEST_ID=7;
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Log upload Request------------ ");
							Utils.writeLog("log upload url ::--- "+url);
						}
						String[] str=new String[2];
						str[0]=logText;
						if(!logText.equals(""))
						{
							req.post(url, str);
						}
					}
				}.start();
			}break;

			case 8:
			{
				File file = new File("/sdcard/belvirixLog_sip_old.txt");
				StringBuilder text = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
					br.close();
				} catch (IOException e) {
				}
				final String logText=text.toString();
				new Thread(){
					@Override
					public void run()
					{
						String url=createFormattedURL(APIBean.getInstance().getLogUrls().get(logReqNo),"log");
						url=url+"belvirix"+"Log_sip_old.txt";
						HttpRequest.REQUEST_ID=8;
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Log upload Request------------ ");
							Utils.writeLog("log upload url ::--- "+url);
						}
						String[] str=new String[2];
						str[0]=logText;
						if(!logText.equals(""))
						{
							req.post(url, str);
						}
					}
				}.start();
			}break;

			// Replays with the SMS and caller ID fields still set from the interrupted request,
			// because createFormattedURL reads them from the statics.
			case SMS_RATE_ID:
			{
				HttpRequest.REQUEST_ID=SMS_RATE_ID;
				final String smsRateUrl=createFormattedURL(APIBean.getInstance().getSmsRateUrls().get(0),"sms_rate");
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Sms Rate Request------------ ");
					Utils.writeLog("Sms Rate url ::--- "+maskPin(smsRateUrl));
				}
				req.request(smsRateUrl);
			}break;

			case SMS_SEND_ID:
			{
				HttpRequest.REQUEST_ID=SMS_SEND_ID;
				final String smsSendUrl=createFormattedURL(APIBean.getInstance().getSmsSendUrls().get(0),"sms_send");
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Sms Send Request------------ ");
					Utils.writeLog("Sms Send url ::--- "+maskPin(smsSendUrl));
				}
				req.request(smsSendUrl);
			}break;

			case CID_GET_ID:
			{
				HttpRequest.REQUEST_ID = CID_GET_ID;
				final String urlcidget = createFormattedURL(APIBean.getInstance().getCallerIdGetUrls().get(0), "cid_get");
			
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Get Caller ID Request------------ ");
					Utils.writeLog("Get Caller ID url ::--- "+maskPin(urlcidget));
				}
				req.request(urlcidget);
			}break;
			
			case CID_REGISTER_ID:
			{
				HttpRequest.REQUEST_ID = CID_REGISTER_ID;
				final String urlcidregister = createFormattedURL(APIBean.getInstance().getCallerIdRegisterUrls().get(0), "cid_register");
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Register Caller ID Request------------ ");
					Utils.writeLog("Register Caller ID url ::--- "+maskPin(urlcidregister));
				}
				req.request(urlcidregister);
			}break;

			case CID_ACTIVATE_ID:
			{
				HttpRequest.REQUEST_ID = CID_ACTIVATE_ID;
				final String urlcidactivate = createFormattedURL(APIBean.getInstance().getCallerIdActivateUrls().get(0), "cid_activate");
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Activate Caller ID Request------------ ");
					Utils.writeLog("Activate Caller ID url ::--- "+maskPin(urlcidactivate));
				}
				req.request(urlcidactivate);
			}break;
			
			case CID_DEACTIVATE_ID:
			{
				HttpRequest.REQUEST_ID = CID_DEACTIVATE_ID;
				final String urlciddeactivate = createFormattedURL(APIBean.getInstance().getCallerIdDeactivateUrls().get(0), "cid_deactivate");
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Deactivate Caller ID Request------------ ");
					Utils.writeLog("Deactivate Caller ID url ::--- "+maskPin(urlciddeactivate));
				}
				req.request(urlciddeactivate);
			}break;
			}
		}
		else{
			// The ID that was set when the request was sent selects the handler for its reply.
			switch(HttpRequest.REQUEST_ID){
			case 1:
			{
				handleAuthResponse(result);
			}break;

			case 2:
			{
				handleSessionResponse(result);
			}break;
			
			case 3:
			{
				handleProvisionResponse(result);

				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("Provision Response : "+result);
				}
			}break;

			case 4:
			{
				handleBalanceResponse(result);
				
			}break;

			case 5:
			{
				handleCalllogResponse(result);
			}break;

			case 6:
			{
				handleRechargeResponse(result);
			}break;

			case 7:
			{
				handleLogfileUploadResponse(result);
			}break;
			case 8:
			{
				handleLogfileUploadResponse(result);
			}break;
			case SMS_RATE_ID:
			{
				handleSmsRateResponse(result);
			}break;
			case SMS_SEND_ID:
			{
				handleSmsSendResponse(result);
			}break;
			case CID_GET_ID:
			{
				handleCidGetResponse(result);
			}break;
			case CID_REGISTER_ID:
			{
				handleCidRegisterResponse(result);
			}break;
			case CID_ACTIVATE_ID:
			{
				handleCidActivateResponse(result);
			}break;
			case CID_DEACTIVATE_ID:
			{
				handleCidDeactivateResponse(result);
			}break;
			}
		}
		// Cleared after every reply, so a later auth reply again starts its own session request.
		IS_RE_REQUEST=false;
		//Checking last provision times
		try{
			// APIBean holds these values as strings, and parseInt turns them into numbers. If any
			// value is not numeric the exception is printed and no provisioning happens.
			int lastProvision=Integer.parseInt(APIBean.getInstance().getLast_provision());
			int refresh=Integer.parseInt(APIBean.getInstance().getProvision_refresh());
			int timeStamp=Integer.parseInt(APIBean.getInstance().getTimestamp());

			// Provisioning runs again once the last provision time plus the refresh interval falls
			// behind the server timestamp. For example, 1000 + 3600 = 4600 < 5000 triggers it,
			// while a timestamp of 4000 does not.
			if(lastProvision+refresh<timeStamp)
			{
				//Call Provision Again
				doProvisionRequest();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Handles replies to uploads 7 (main log) and 8 (SIP log). On "error" it retries the main log
	 * on the next URL, or reports when none are left. On success, after 7 it uploads the SIP log
	 * and deletes the archived main log; after 8 it deletes the archived SIP log and confirms a
	 * user-started upload.
	 */
	private void handleLogfileUploadResponse(String result)
	{
		if(result.startsWith("error"))
		{
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("Log file upload result."+result);
			}

			// Retries only while another log URL remains. With 3 URLs, indexes 0 and 1 move on,
			// and an error at 2 ends the chain.
			if(logReqNo<APIBean.getInstance().getLogUrls().size()-1)
			{
				logReqNo=logReqNo+1;

				String fileName;
				// A user-started upload re-sends the current log; an automatic one re-sends the
				// archived log.
				if(logInitiatedByUser){
					fileName="belvirixLog.txt";
				}else{
					fileName="belvirixLog_old.txt";
				}
				File file = new File("/sdcard/"+fileName);
				StringBuilder text = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
					br.close();
				} catch (IOException e) {

				}
				final String logText=text.toString();

				new Thread(){
					@Override
					public void run()
					{
						// Reads logReqNo when the thread runs, after it was incremented above.
						String url=createFormattedURL(APIBean.getInstance().getLogUrls().get(logReqNo),"log");

						if(logInitiatedByUser){
							url=url+"belvirix"+"Log.txt";
						}else{	
							url=url+"belvirix"+"Log_old.txt";
						}

						HttpRequest.REQUEST_ID=7;
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Log upload Request------------ ");
							Utils.writeLog("log upload url ::--- "+url);
						}

						String[] str=new String[2];
						str[0]=logText;
						if(!logText.equals(""))
						{
							req.post(url, str);
						}
					}
				}.start();
			}
			else
			{
				//no further urls
				//post alert
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// Closes whichever progress dialog is current before reporting the final
						// failure.
						if(pd!=null){pd.cancel();}
						Log.i("Log result ::",result);
						if(logInitiatedByUser)
						{
							Toast.makeText(BelviRixMain.this, "Log file upload unsuccessful.error <4444>", Toast.LENGTH_LONG).show();
							logInitiatedByUser=false;
						}
					}
				});			
			}
		}
		else{

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(pd!=null){pd.cancel();}
						Log.i("Log result ::",result);

						// The upload chain is main log (7) then SIP log (8), so postSipLogs starts
						// only after the main log succeeds.
						if(HttpRequest.REQUEST_ID==7)
						{
							postSipLogs();

							// The archived main log is deleted whether or not the upload was
							// user-started; the current belvirixLog.txt is left alone.
							File file = new File("/sdcard/belvirixLog_old.txt");
							boolean deleted = file.delete();
							Utils.writeLog("log deleted : " + deleted);
							
						}
						else if(HttpRequest.REQUEST_ID==8)
						{
							// Success of the SIP upload ends the chain; only a user-started upload
							// shows the toast and clears the flag.
							File file = new File("/sdcard/belvirixLog_sip_old.txt");
							boolean deleted = file.delete();
							Utils.writeLog("Sip log deleted : " + deleted);

							if(logInitiatedByUser)
							{
								Toast.makeText(BelviRixMain.this, "Log file upload successful.", Toast.LENGTH_LONG).show();
								logInitiatedByUser=false;
							}
						}
						
					}
				});
		}
	}

	/**
	 * Handles REQUEST_ID 6. An "error" reply tries the next fund URL, keeping the same coupon, and
	 * alerts when none remain. Any other reply is parsed by RechargeHandler, then reports success
	 * and refreshes the balance label from preferences.
	 */
	private void handleRechargeResponse(String result)
	{
		if(result.startsWith("error"))
		{
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("Recharge request result."+result);
			}

			//check if further urls are there or not
			//if there try to connect the url
			//else display below error message.
			if(rechargeReqNo<APIBean.getInstance().getFundUrls().size()-1)
			{
				// The coupon is still in strCouponNo, so the next fund URL carries the same
				// coupon.
				rechargeReqNo=rechargeReqNo+1;
				final String url=createFormattedURL(APIBean.getInstance().getFundUrls().get(rechargeReqNo),"recharge");
				new Thread(){
					@Override
					public void run()
					{
						HttpRequest.REQUEST_ID=6;
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Recharge Request------------ ");
							Utils.writeLog("Recharge url ::--- "+maskPin(url));
						}
						req.request(url);
					}
				}.start();
			}
			else
			{
				//no further urls
				//post alert
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if(pd!=null){pd.dismiss();}

						new AlertDialog.Builder(BelviRixMain.this)
						.setMessage("Error (4444) : Recharge unsuccessful")
						.setTitle("Info")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("OK", null)
						.create()
						.show();
					}
				});			
			}
		}
		else
		{
			// A parse failure is only printed; the success alert below is still shown.
			try
			{
				Xml.parse(result, new RechargeHandler(getApplicationContext()));
			}
			catch(SAXException e)
			{
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(pd!=null){pd.dismiss();}
					new AlertDialog.Builder(BelviRixMain.this)
					.setMessage("Recharge successful.")
					.setTitle("Info")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("OK", null)
					.create()
					.show();

					// Shows the "balance" preference, read after RechargeHandler has parsed the
					// reply.
					txtBalance.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("balance", ""));

				}
			});
		}
	}

	/**
	 * Handles REQUEST_ID 4. On "error" it retries the next balance URL if the list has two or more
	 * entries, else it stores and shows "Error (4444)". Parsing then runs for every reply, and a
	 * successful parse also starts the archived debug log upload.
	 */
	private void handleBalanceResponse(String result)
	{
		if(result.startsWith("error"))
		{
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("balance request result."+result);
			}
			//check if further urls are there or not
			//if there try to connect the url
			//else display below error message.
			if(APIBean.getInstance().getBalanceUrls()==null){}
			else
			{
				// Set before the retry; doBalanceRequest sets it again under the lock.
				HttpRequest.REQUEST_ID=4;
				// Both size checks are already covered by the index check. With two URLs, index 0
				// moves to 1, and an error at 1 shows the error text.
				if(APIBean.getInstance().getBalanceUrls().size()!=0 && APIBean.getInstance().getBalanceUrls().size()!=1
						&& balanceReqNo<APIBean.getInstance().getBalanceUrls().size()-1)
				{

					balanceReqNo+=1;
					doBalanceRequest();
				}
				else
				{
					runOnUiThread(new Runnable(){

						@Override
						public void run(){

							// The error text is stored as the balance, so onStart keeps showing it
							// until a later successful reply replaces it.
							SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
							edit.putString("balance","Error (4444)");
							edit.commit();
							txtBalance.setText("Error (4444)");
						}
					});
				}
			}
		}
		// Runs after the error branch as well, so an error reply is also handed to BalanceHandler.
		try
		{
			Xml.parse(result, new BalanceHandler(getApplicationContext()));
			// Reached only when parsing succeeds; every successful balance reply starts an upload
			// of belvirixLog_old.txt.
			postDebugLogs();
		}
		catch(SAXException e)
		{
			e.printStackTrace();
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				txtBalance.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("balance", ""));

			}
		});

	}

	/**
	 * Handles REQUEST_ID 5 by parsing the reply with CallLogHandler, removing the spinner and
	 * rebinding callLog with isResponse true. An "error" reply only alerts when there is at most
	 * one call history URL, and it is still parsed afterwards.
	 */
	private void handleCalllogResponse(String result)
	{
		if(result.startsWith("error"))
		{
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("call log request result."+result);
			}

			// The null test uses the balance URL list, but the following size test reads the call
			// history list.
			if(APIBean.getInstance().getBalanceUrls()==null){}
			else
			{
				HttpRequest.REQUEST_ID=5;
				// With two or more call history URLs no alert is shown, and no other URL is tried.
				if(APIBean.getInstance().getCallHistoryUrls().size()==0 || APIBean.getInstance().getCallHistoryUrls().size()==1 )
				{
					runOnUiThread(new Runnable() {
						public void run() {
					new AlertDialog.Builder(BelviRixMain.this)
					.setMessage("Error getting calllog.error<4444>")
					.setTitle("Info")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("OK", null)
					.create()
					.show();
						}});
				}
			}
		}
		try
		{
			Xml.parse(result, new CallLogHandler(getApplicationContext()));
		}
		catch(SAXException e)
		{
			e.printStackTrace();
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// pb may be null when the spinner was never created, so removal is guarded.
				if(pb!=null)parentCalllog.removeView(pb);
				getCallLog(callLog,true);
			}
		});

	}

	/**
	 * Handles auth replies. "error" moves to the next auth URL, wrapping to the first after the
	 * last, so retries keep cycling while errors continue. Any other reply is parsed by
	 * AuthHandler and, outside a challenge replay, followed by a session request.
	 */
	public void handleAuthResponse(String result)
	{
		if(result.startsWith("error"))
		{
			//CHECK FOR URL AND REQUEST AGAIN

			if(arAuthList!=null)
			{
				HttpRequest.REQUEST_ID=1;
				// With 3 URLs the order is 0, 1, 2, then back to 0.
				if(arAuthRequestNo<arAuthList.size()-1){
					arAuthRequestNo+=1;

					req.request(arAuthList.get(arAuthRequestNo)+"?"+"username="+"YOUR_API_USER");
				}
				else{
					// Wraps back to the first URL, so the cycle has no end condition of its own.
					arAuthRequestNo=0;
					req.request(arAuthList.get(arAuthRequestNo)+"?"+"username="+"YOUR_API_USER");
				}
			}
		}
		else{

			try
			{
				Xml.parse(result, new AuthHandler(getApplicationContext()));
			}
			catch(SAXException e)
			{
				e.printStackTrace();
			}
			// During a challenge replay notifyResponse sends its own session request, so one is
			// not sent again here.
			if(!IS_RE_REQUEST)doSessionRequest();
		}
	}

	/**
	 * Sends the session request (REQUEST_ID 2) signed with the current nonce. It goes to the first
	 * auth URL, or to the default auth URL cut before its "?" when no list is loaded.
	 */
	public void doSessionRequest()
	{
		String url;
		if(arAuthList==null|| arAuthList.size()==0){
			// Takes the part before "?", because createFormattedURL appends its own query string.
			url=createFormattedURL("https://api.voip.example/auth?".substring(0, "https://api.voip.example/auth?".indexOf("?")),"session");
		}
		else{
			url=createFormattedURL(arAuthList.get(0),"session");
			arSessionRequestNo=0;//assigning first session request arraylist position
		}

		HttpRequest.REQUEST_ID=2;

		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
		{
			Utils.writeLog("Session request url "+url);
		}

		Log.i("URL ","" + url);
		// Trimmed, because URLs split from the stored list may carry surrounding spaces.
		req.request(url.trim());


	}

	/**
	 * Handles session replies. "error" sends a session request to the next auth URL, wrapping to
	 * the first. Then, for any reply, a session_id is parsed by SessionHandler and a nonce is
	 * passed to handleAuthResponse.
	 */
	public void handleSessionResponse(String result)
	{
		if(result.startsWith("error"))
		{
			if(arAuthList!=null){

				HttpRequest.REQUEST_ID=2;
				//next session request call
				if(arSessionRequestNo<arAuthList.size()-1)
				{
					arSessionRequestNo+=1;

					String url=createFormattedURL(arAuthList.get(arSessionRequestNo),"session");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
					{
						Utils.writeLog("re request session request url "+url);
					}
					req.request(url);
				}
				else
				{
					// After the last auth URL the session retry starts over at index 0.
					arSessionRequestNo=0;
					String url=createFormattedURL(arAuthList.get(arSessionRequestNo),"session");

					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
					{
						Utils.writeLog("re request session request url "+url);
					}
					req.request(url);
				}
			}
		}

		// Checked even after an error, so a reply that starts with "error" but contains a
		// session_id is still parsed.
		if(result.contains("<session_id>"))
		{
			try
			{
				Xml.parse(result, new SessionHandler(getApplicationContext()));
			}
			catch(SAXException e)
			{
				e.printStackTrace();
			}
		}
		// checking for a new nonce here
		else if(result.contains("<nonce>"))
		{
			// A session reply carrying a new nonce is treated like an auth reply, which parses it
			// and asks for a session again.
			handleAuthResponse(result);
		}

	}

	/**
	 * Builds and sends the provisioning request (REQUEST_ID 3). It uses the first URL of the
	 * "~~~~"-separated provision_key_url preference, or the default provision URL cut before "?".
	 * A list resets arProvisionRequestNo.
	 */
	public void doProvisionRequest()
	{
		String original_url="";
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("provision_key_url", "").equals(""))
		{
			// The default URL's query part is dropped, because createFormattedURL adds the
			// provisioning parameters.
			original_url="https://api.voip.example/provision?".substring(0, "https://api.voip.example/provision?".indexOf("?"));
		}
		else{
			Log.i("provision_key_url ",PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("provision_key_url", ""));

			String url=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("provision_key_url", "");
			// As with the auth list, the last separator and anything after it are removed first,
			// so "a~~~~b~~~~" yields [a, b].
			if(url.contains("~~~~"))
			{
				url=url.substring(0,url.lastIndexOf("~~~~"));
			}

			if(url.contains("~~~~")){//check for multiple urls
				arProvisionList=new ArrayList<String>();

				String[] strUrls=url.split("~~~~");
				int noOfUrls=strUrls.length;
				for(int i=0;i<noOfUrls;i++)
				{
					arProvisionList.add(strUrls[i]);
				}
				arProvisionRequestNo=0;
				original_url=arProvisionList.get(0);
			}else {
				if(!url.trim().equals(""))
				{
					original_url=url;
				}
			}
		}
		// If the preference held only blanks, original_url stays empty and the request goes to a
		// query string with no base URL.
		HttpRequest.REQUEST_ID=3;
		req.request(createFormattedURL(original_url,"provision"));
	}

	/**
	 * Takes the FAQ and about texts out of the provision reply by string search, then parses it
	 * with ProvisionHandler. It stops the app when no encryption key was delivered, stores the SIP
	 * settings, rebuilds the auth URL list and opens the login dialog unless the engine is
	 * registered.
	 */
	public void handleProvisionResponse(String result)
	{
		if(result.contains("<faq>")&&result.contains("</faq>"))
		{
			// 5 is the length of "<faq>", so the substring starts right after the tag. The same
			// applies to 9 for "<content>" and 7 for "<about>".
			String faq=result.substring(result.indexOf("<faq>")+5,result.indexOf("</faq>"));
			if(faq.contains("<content>")&&faq.contains("</content>"))
			{
				faq_content=faq.substring(faq.indexOf("<content>")+9,faq.indexOf("</content>"));
				// Unescapes tags carried as text: "&lt;b&gt;Hi&lt;/b&gt;" becomes "<b>Hi</b>".
				if(faq_content.contains("&lt;")){
					faq_content=faq_content.replaceAll("&lt;", "<");
				}
				if(faq_content.contains("&gt;")){
					faq_content=faq_content.replaceAll("&gt;", ">");
				}
			}
			Log.i("faq",""+faq_content);
		}

		if(result.contains("<about>")&&result.contains("</about>"))
		{
			String about=result.substring(result.indexOf("<about>")+7,result.indexOf("</about>"));
			if(about.contains("<content>")&&about.contains("</content>"))
			{
				about_content=about.substring(about.indexOf("<content>")+9,about.indexOf("</content>"));
				if(about_content.contains("&lt;")){
					about_content=about_content.replaceAll("&lt;", "<");
				}
				if(about_content.contains("&gt;")){
					about_content=about_content.replaceAll("&gt;", ">");
				}
			}
			Log.i("about",""+about_content);
		}

		Log.i("Result :",result);

		try
		{
			// Parsing fills APIBean, which the key check, doSipSetting and later request URLs
			// read.
			Xml.parse(result, new ProvisionHandler(getApplicationContext()));
			if(pd!=null){pd.cancel();}
			// An empty key ends the app: the only button of this non-cancelable dialog finishes
			// the activity and kills the process.
			if(APIBean.getInstance().getENCRYPTION_KEY().equals("")){
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("Encryption key not found.Error<4005>.");
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						new AlertDialog.Builder(BelviRixMain.this).setMessage("Error loading key.Error<4005>.")
						.setTitle(R.string.app_name)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						})
						.setCancelable(false)
						.show();
					}
				});
				
			}
			// Runs even while the missing-key dialog is shown, so SIP settings are stored before
			// the user dismisses it.
			doSipSetting();
			//rebuild the auth url list
			String url=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url", "");
			if(url.contains("~~~~"))
			{
				url=url.substring(0,url.lastIndexOf("~~~~"));
			}
			// Rebuilt here because provisioning may have changed the stored auth URLs; a single
			// URL without a separator becomes a one-entry list.
			arAuthList=new ArrayList<String>();
			if(url.contains("~~~~")){//check for multiple urls
				String[] strUrls=url.split("~~~~");
				int noOfUrls=strUrls.length;
				for(int i=0;i<noOfUrls;i++)
				{
					arAuthList.add(strUrls[i]);
				}
			}else {
				if(!url.trim().equals(""))
				{
					arAuthList.add(url);
				}}

			runOnUiThread(new Runnable(){//to show login page...

				@Override
				public void run() {
					// The login dialog is shown when no engine exists yet, or when the existing
					// engine is not registered.
					if(Receiver.mObveliaEngine!=null)
					{
						Log.i("Provision Response(IS registered ??) ","****"+Receiver.mObveliaEngine.isRegistered());
						if(!Receiver.mObveliaEngine.isRegistered()){
							showLoginDialog();
						}
					}
					else{
						showLoginDialog();
					}
				}
			});	
		}
		catch(SAXException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Stores the SIP server settings taken from the provision response.
	 */
	private void doSipSetting()
	{
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		// The first encryption server entry must be "host:port": "host:5060" stores server "host"
		// and port "5060". An entry with no ":" makes substring throw.
		edit.putString("server",APIBean.getInstance().getEncryptionServer().get(0).substring(0,APIBean.getInstance().getEncryptionServer().get(0).indexOf(":")));
		edit.putString("port",APIBean.getInstance().getEncryptionServer().get(0).substring(APIBean.getInstance().getEncryptionServer().get(0).indexOf(":")+1));	
		edit.putString("domain",APIBean.getInstance().getSipServer().get(0));
		// Enables the 3g, wlan and edge connection preferences.
		edit.putBoolean("3g",true);
		edit.putBoolean("wlan",true);
		edit.putBoolean("edge",true);
		// Blanks dns0 and dns1, the two DNS preference slots.
		for (int i = 0; i < 2; i++)
		{
			edit.putString("dns"+i, "");
		}
		edit.putBoolean("MWI_enabled", false);

		edit.commit();
	}

	/**
	 * Balance request
	 */
	public void doBalanceRequest()
	{
		// Sends the balance request (REQUEST_ID 4) to the URL at balanceReqNo. Any exception, such
		// as an empty or short URL list, kills the process.
		try{
			// Same lock as the history, debug log and SIP log senders, so setting REQUEST_ID and
			// sending stay paired against those threads.
			synchronized(HttpRequest.class){
			HttpRequest.REQUEST_ID=4;
			String url=createFormattedURL(APIBean.getInstance().getBalanceUrls().get(balanceReqNo),"balance");

			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("----------------------Balance Request------------ ");
				Utils.writeLog("Balance Url :  "+maskPin(url));
			}
			req.request(url);
			}
		}
		catch(Exception e)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	/**
	 * Back first closes an open recharge or settings view and consumes the key. Otherwise it moves
	 * the task to the background and then lets the superclass handle the key as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean hasKey;

		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Both branches return false after restoring the screen, so Back goes no further.
			if(isRechargeOpen){
				showFundScreen();
				hasKey=false;
				break;
			}
			if(isSettingOpen){
				showMoreScreen();
				hasKey=false; 
				break;
			}
			// The app keeps running in the background; the fall-through below then gives the key
			// to the default handling.
			moveTaskToBack(false);
			// falls through to the default key handling
		default:
			hasKey=super.onKeyDown(keyCode, event);
			break;

		}

		return hasKey;
	}

	/**
	 * Creates formated url to call
	 */
	public String createFormattedURL(String url,String requestType)
	{
		String formatedURL="";

		// Digest-style signing: HA1 hashes user, stored realm and secret, HA2 hashes the method
		// and path, and the response hashes HA1, nonce, padded nc, cnonce, qop and HA2.
		String HA1=MD5.asHex(MD5.digest("YOUR_API_USER"+":"+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("realm", "")+":"+"YOUR_SECRET_KEY"));

		String requestPath="";
		if(url.contains("//")){requestPath=url.substring(url.indexOf("//")+2); Log.i("Request Path",""+requestPath);}

		if(requestPath.contains("/")){requestPath=requestPath.substring(requestPath.indexOf("/"));}

		Log.i("Request Path",""+requestPath);

		String HA2;
		// Log uploads are sent by POST, so their HA2 must sign "POST:" plus the path; everything
		// else signs "GET:".
		if(requestType.equals("log")){
			HA2=MD5.asHex(MD5.digest("POST:"+requestPath));
		}else{
			HA2=MD5.asHex(MD5.digest("GET:"+requestPath));
		}

		// New random client nonce for every URL, 8 characters from Utils.createRandomString.
		String cnonce=Utils.createRandomString(8).trim();

		// Increments before use, so after a challenge reset to 0 the first URL sends 1, the next
		// 2, and so on. The hex value is left-padded to width 8 by Utils.leftPad.
		nc=nc+1;

		// Stored nonce and qop are read from preferences at call time, so a refreshed nonce takes
		// effect on the next URL.
		String response=MD5.asHex(MD5.digest(HA1+":"+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce", "")+":"+Utils.leftPad(8, Integer.toHexString(nc))+":"+cnonce+":"+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("qop","")+":"+HA2));


		if(requestType.equals("balance"))
		{

			// Balance requests carry session, digest fields, account and pin.
			formatedURL=url+"?"+"session_id="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")+"&"+
			"response="+response+"&"+"nc="+Utils.leftPad(8, Integer.toHexString(nc))+"&"+"cnonce="+cnonce+"&"+
			"account="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")+"&"+"pin="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
		}
		else if(requestType.equals("session"))
		{
			// Session requests send the API user and nonce instead of a session ID, with the
			// digest lower-cased.
			formatedURL=url + "?"+"username="+"YOUR_API_USER"+"&"+"nonce="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce", "")+"&"+
			"response="+response.toLowerCase()+"&"+"nc="+Utils.leftPad(8, Integer.toHexString(nc))+"&"+"cnonce="+cnonce;
		}
		else if(requestType.equals("provision"))
		{
			String brand="belvirix";
			String platform_id="winpc";
			String os_name="android";
			// Provisioning also reports app version name, platform, OS name and SDK level. The
			// version falls back to "unknown" if package info is missing.
			String os_version=Build.VERSION.SDK;

			String version="unknown";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			formatedURL=url+"?"+"session_id="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")+"&"+
			"response="+response+"&"+"nc="+Utils.leftPad(8, Integer.toHexString(nc))+"&"+"cnonce="+cnonce+"&"+
			"version="+version+"&"+
			"platform_id="+platform_id+"&"+
			"os_name="+os_name+"&"+
			"os_version="+os_version+"&"+
			"brand="+brand;

			// A non-empty "mode" preference from the hidden settings dialog is appended to
			// provisioning URLs.
			if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("mode","").equals("")){formatedURL=formatedURL+"&mode="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("mode",""); }
		}
		else if(requestType.equals("call_history"))
		{
			// Always starts at offset 0, so a larger count refetches from the start instead of
			// paging.
			formatedURL=url+"?"+"session_id="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")+"&"+
			"response="+response+"&"+"nc="+Utils.leftPad(8, Integer.toHexString(nc))+"&"+"cnonce="+cnonce+"&"+
			"account="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")+"&"+"pin="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "")+"&"+"count="+call_history_count+"&"+
			"offset=0";
		}
		else if(requestType.equals("recharge"))
		{
			formatedURL=url+"?"+"session_id="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")+"&"+
			"response="+response+"&"+"nc="+Utils.leftPad(8, Integer.toHexString(nc))+"&"+"cnonce="+cnonce+"&"+
			"account="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")+"&"+"pin="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "")+"&"+"coupon="+Uri.encode(strCouponNo);
		}
		else if(requestType.equals("log"))
		{
			// Ends with "filename=", so the caller must append the file name, as every log upload
			// in this class does.
			formatedURL=url+"?"+"session_id="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")+"&"+
			"response="+response+"&"+"nc="+Utils.leftPad(8, Integer.toHexString(nc))+"&"+"cnonce="+cnonce+"&"+
			"account="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")+"&"+"filename=";
		}
		else if(requestType.equals("sms_rate"))
		{
			formatedURL=url+"?"+"session_id="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")+"&"+
			"response="+response+"&"+"nc="+Utils.leftPad(8, Integer.toHexString(nc))+"&"+"cnonce="+cnonce+"&"+
			"account="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")+"&"+"pin="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "")+
			"&destination="+Uri.encode(strSmsPhoneNumber);
		}
		else if(requestType.equals("sms_send"))
		{
			// strSmsMessage is appended without Uri.encode, because showSmsScreen already
			// URL-encoded it.
			formatedURL=url+"?"+"session_id="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")+"&"+
			"response="+response+"&"+"nc="+Utils.leftPad(8, Integer.toHexString(nc))+"&"+"cnonce="+cnonce+"&"+
			"account="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")+"&"+"pin="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "")+
			"&destination="+Uri.encode(strSmsPhoneNumber)+"&message="+strSmsMessage;
		}
		else if(requestType.substring(0, 4).equals("cid_"))
		{
			// Every caller ID call sends both phone number and activation code. requestType must
			// have at least four characters when it reaches this test, and unknown types fall
			// through to the empty string.
			formatedURL=url+"?"+"session_id="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")+"&"+
			"response="+response+"&"+"nc="+Utils.leftPad(8, Integer.toHexString(nc))+"&"+"cnonce="+cnonce+"&"+
			"account="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")+"&"+"pin="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "")+
			"&phonenumber="+Uri.encode(strCidPhoneNumber)+"&activationcode="+Uri.encode(strCidActivationCode);
		}
		// Returns "" for a request type none of the branches match.
		return formatedURL;
	}

	/**
	 * Replaces each pin parameter value before logging: "x?account=a&pin=1234&y=1" becomes
	 * "x?account=a&pin=****&y=1". A null URL returns null.
	 */
	private static String maskPin(String url)
	{
		return url == null ? null : url.replaceAll("([?&]pin=)[^&]*", "$1****");
	}

	/**
	 * Dials the text of the given view. It shows an alert for an empty number, opens the mode
	 * dialog for "****", shows the wireless settings alert without a network, and shows the same
	 * alert when the engine refuses the call.
	 */
	void call_menu(TextView view)
	{
		String target = view.getText().toString();
		CALL_NUMBER=target;
		// Any earlier alert is cancelled so alerts never stack.
		if(m_AlertDlg != null)
		{
			m_AlertDlg.cancel();//Clears dialog
		}

		// An empty number shows the R.string.empty message and does not reach the engine.
		if(target.length()==0)
		{
			m_AlertDlg = new AlertDialog.Builder(this)
			.setMessage(R.string.empty)
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.ic_launcher)
			.setCancelable(true)
			.show();
		}
		else if(target.equals("****"))// hidden code that opens the mode/debug settings
		{
			showModeSettingScreen();
		}
		else if( !haveNetworkConnection() )// We do not have a viable network.  Tell the end user and return.
		{
			m_AlertDlg = new AlertDialog.Builder(this)
			.setMessage(R.string.notfast)
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.ic_launcher)
			.setCancelable(true)
			.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface arg0, int arg1) {
			        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
				    }
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	// Cancels through the field, which at that moment holds this same dialog.
			    	m_AlertDlg.cancel();//Clears dialog
			    	}
			})
			.show();
		}
		else // place the call; tell the end user if it could not be started
		if( !Receiver.engine(this).call( target, true ))
		{
			// The engine's call returning false is reported with the same no-network message and
			// Settings button.
			m_AlertDlg = new AlertDialog.Builder(this)
			.setMessage(R.string.notfast)
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.ic_launcher)
			.setCancelable(true)
			.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface arg0, int arg1) {
			        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
				    }
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	m_AlertDlg.cancel();//Clears dialog
			    }
			})
			.show();
		}
	}

	/**
	 * Call menu for call from contact
	 */
	
	void call_menu(String target)
	{
		// Same checks and outcomes as the TextView overload, for numbers that come from contact
		// details, where dashes have already been removed.
		CALL_NUMBER=target;
		if(m_AlertDlg != null)
		{
			m_AlertDlg.cancel();//Clears dialog
		}
	    
		if(target.length()==0)
		{
			m_AlertDlg = new AlertDialog.Builder(this)
			.setMessage(R.string.empty)
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.ic_launcher)
			.setCancelable(true)
			.show();
		}
		else if(target.equals("****"))// hidden code that opens the mode/debug settings
		{
			showModeSettingScreen();
		}
		else if( !haveNetworkConnection() )// We do not have a viable network.  Tell the end user and return.
		{
			m_AlertDlg = new AlertDialog.Builder(this)
			.setMessage(R.string.notfast)
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.ic_launcher)
			.setCancelable(true)
			.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface arg0, int arg1) {
			        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
				    }
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	m_AlertDlg.cancel();//Clears dialog
			    	}
			})
			.show();
		}
		else // place the call; tell the end user if it could not be started
		if( !Receiver.engine(this).call( target, true ))
		{
			m_AlertDlg = new AlertDialog.Builder(this)
			.setMessage(R.string.notfast)
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.ic_launcher)
			.setCancelable(true)
			.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface arg0, int arg1) {
			        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
				    }
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	m_AlertDlg.cancel();//Clears dialog
			    }
			})
			.show();
		}
	}
	
	/**
	 * Reads the archived belvirixLog_old.txt on the calling thread and posts it from a new thread
	 * to the first log URL as upload 7. An empty or missing file sends nothing.
	 */
	private void postDebugLogs()
	{
		File file = new File("/sdcard/belvirixLog_old.txt");
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
		} catch (IOException e) {

		}
		final String logText=text.toString();

		new Thread(){
			@Override
			public void run()
			{
				// Holds the shared lock while resetting logReqNo, setting REQUEST_ID and sending,
				// so other locked senders cannot overwrite REQUEST_ID in between.
				synchronized(HttpRequest.class){
				logReqNo=0;
				String url=createFormattedURL(APIBean.getInstance().getLogUrls().get(0),"log");
				url=url+"belvirix"+"Log_old.txt";
				HttpRequest.REQUEST_ID=7;
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Log upload Request------------ ");
					Utils.writeLog("log upload url ::--- "+url);
				}
				String[] str=new String[2];
				str[0]=logText;
				// No upload for an empty text, so the log chain stops here without a reply.
				if(!logText.equals(""))
				{
					req.post(url, str);
				}
				}
			}
		}.start();


	}

	/**
	 * Uploads the SIP log as request 8 to the first log URL. A user-started upload reads
	 * belvirixLog_sip.txt and an automatic one reads belvirixLog_sip_old.txt; both are sent under
	 * the Log_sip_old.txt name.
	 */
	private void postSipLogs()
	{
		String fileName;
		// The source file depends on who started the upload, while the server file name below does
		// not.
		if(logInitiatedByUser){
			fileName="belvirixLog_sip.txt";
		}else{
			fileName ="belvirixLog_sip_old.txt";
		}

		File file = new File("/sdcard/"+fileName);
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
		} catch (IOException e) {

		}
		final String logText=text.toString();

		new Thread(){
			@Override
			public void run()
			{
				synchronized(HttpRequest.class){
				logReqNo=0;
				String url=createFormattedURL(APIBean.getInstance().getLogUrls().get(0),"log");
				// The fixed name matches the file that handleLogfileUploadResponse deletes after
				// request 8 succeeds.
				url=url+"belvirix"+"Log_sip_old.txt";
				HttpRequest.REQUEST_ID=8;
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Log upload Request------------ ");
					Utils.writeLog("log upload url ::--- "+url);
				}
				String[] str=new String[2];
				str[0]=logText;
				if(!logText.equals(""))
				{
					req.post(url, str);
				}
				}
			}
		}.start();
	}

	/**
	 * Check for viable connectivity, either wifi or mobile
	 */
	public boolean haveNetworkConnection()
	{
		// True when any network whose type name is WIFI or MOBILE reports connected; other network
		// types are ignored.
		boolean HaveConnectedWifi = false;
		boolean HaveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		// Checks every network the system reports rather than only the active one.
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					HaveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					HaveConnectedMobile = true;
		}
		return HaveConnectedWifi || HaveConnectedMobile;//returns true if either of them is connected
	}

	/**
	 * Opens the SMS dialog, with the number box filled from strSmsPhoneNumber. Send normalises the
	 * number, encodes the message and starts the rate check; the send itself happens only after
	 * the user confirms the cost.
	 */
	public void showSmsScreen() {
		dialog_sms=new Dialog(this);
		dialog_sms.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_sms.setContentView(R.layout.sms);

		Log.d("DEVTEST", "Dralario.java::showSmsScreen()");


		txtboxPhoneNumber= (EditText)dialog_sms.findViewById(R.id.edtTo);
		txtboxMessage=(EditText)dialog_sms.findViewById(R.id.edtMsg);
        // Done is offered as the IME action on the message box.
        txtboxMessage.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Move focus to the message box when the number is already filled in

        if(strSmsPhoneNumber.length()>1 && txtboxMessage!=null)
        {
        	txtboxMessage.requestFocus();
        }

        // Fills the number box with any destination set from a contact (empty when opened from
        // More).
        txtboxPhoneNumber.setText(strSmsPhoneNumber);
        
        
		btnSmsSend = (Button) dialog_sms.findViewById(R.id.btnSmsSend);

		btnSmsCancel = (Button) dialog_sms.findViewById(R.id.btnSmsCancel);

		btnSmsSend.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Removes dashes and parentheses: "(555) 12-34" becomes "555 1234"; spaces are
				// kept.
				strSmsPhoneNumber = txtboxPhoneNumber.getText().toString();
				if((strSmsPhoneNumber.contains("-"))||(strSmsPhoneNumber.contains("(")) ||(strSmsPhoneNumber.contains(")")))
				{
					strSmsPhoneNumber = strSmsPhoneNumber.replace("-","");
					strSmsPhoneNumber = strSmsPhoneNumber.replace("(","");
					strSmsPhoneNumber = strSmsPhoneNumber.replace(")","");
				}

				try {
					// The encoded text is kept for the URL, while the raw text goes to validation
					// below.
					strSmsMessage = URLEncoder.encode(txtboxMessage.getText().toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The length limits are applied to the raw text, not to the longer encoded form.
				smsSendRequest(strSmsPhoneNumber, txtboxMessage.getText().toString());
			}
		});

		btnSmsCancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_sms.cancel();
			}
		});
      
		dialog_sms.show();
	}


	/**
	 * Validates before any network use: the number needs at least 4 characters, and the message 1
	 * to 160 characters. A valid pair only starts the rate request.
	 */
	private void smsSendRequest(String smsPhoneNumber, String smsMessage)
	{
		// Three characters such as "123" are refused with the same "must not be empty" toast as an
		// empty box.
		if(smsPhoneNumber.length()<4){
			//SMS Phone number is empty or too short
			Toast t = Toast.makeText(getBaseContext(), "Phone number must not be empty.", Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP,0,0);
			t.show();
		}else if(smsMessage.length()<1)
		{
			//SMS Message is an empty string
			Toast t = Toast.makeText(getBaseContext(), "Message body must not be empty.", Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP,0,0);
			t.show();
		}else if(smsMessage.length()>160){
			//SMS Message is too long
			Toast t = Toast.makeText(getBaseContext(), "Message must be limited to 160 characters.", Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP,0,0);
			t.show();
		}else{
			// Only the rate is requested here; the real send happens after the user accepts the
			// cost dialog.
			smsRateRequest(smsPhoneNumber);
		}
	}

	/**
	 * Asks the first SMS rate URL for the cost of sending to the number (REQUEST_ID 9), showing a
	 * cancelable progress dialog. Any exception while building or sending kills the process.
	 */
	private void smsRateRequest(final String smsPhoneNumber)
	{
		// Each new rate check restarts failover at the first URL.
		smsRateReqNo = 0;
		pd = new ProgressDialog(BelviRixMain.this);
		pd.setMessage("Getting SMS Rate...");
		pd.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pd.dismiss();

			}
		});
		pd.show();

		new Thread(){
			public void run(){
				try
				{
					HttpRequest.REQUEST_ID=SMS_RATE_ID;

					String url=createFormattedURL(APIBean.getInstance().getSmsRateUrls().get(smsRateReqNo),"sms_rate");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
					{
						Utils.writeLog("----------------------Sms Rate Request------------ ");
						Utils.writeLog("Sms Rate Url :  "+maskPin(url));
					}
					req.request(url);
				}
				catch(Exception e)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}.start();
	}

	/**
	 * Sends the SMS (REQUEST_ID 10) to the first send URL, using the destination and encoded
	 * message in the static fields. This overload runs only after the user accepts the rate.
	 */
	private void smsSendRequest(String strPhoneNumber)
	{
		smsSendReqNo = 0;
		pd=new ProgressDialog(BelviRixMain.this);
		pd.setMessage("Sending SMS...");
		pd.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pd.cancel();
			}
		});
		pd.show();

		new Thread(){
			public void run(){
				try
				{
					HttpRequest.REQUEST_ID=SMS_SEND_ID;

					String url=createFormattedURL(APIBean.getInstance().getSmsSendUrls().get(smsSendReqNo),"sms_send");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
					{
						Utils.writeLog("----------------------Sms Send Request------------ ");
						Utils.writeLog("Sms Send Url :  "+maskPin(url));
					}
					req.request(url);
				}
				catch(Exception e)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}.start();
	}

	/**
	 * Handles REQUEST_ID 9. "error" fails over through the rate URLs, then alerts. Otherwise the
	 * reply is parsed by SmsRateHandler and a Send/Cancel dialog shows the cost, with Send
	 * starting smsSendRequest.
	 */
	private void handleSmsRateResponse(String result)
	{
		// pd is not null-checked here; it is expected to be the dialog created by smsRateRequest.
		pd.cancel();

		if(result.startsWith("error"))
		{
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("Sms Rate request result."+result);
			}

			//check if further urls are there or not
			//if there try to connect the url
			//else display below error message.
			if(smsRateReqNo<APIBean.getInstance().getSmsRateUrls().size()-1)
			{
				smsRateReqNo=smsRateReqNo+1;
				final String url=createFormattedURL(APIBean.getInstance().getSmsRateUrls().get(smsRateReqNo),"sms_rate");
				new Thread(){
					@Override
					public void run()
					{
						HttpRequest.REQUEST_ID=SMS_RATE_ID;
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Sms Rate Request------------ ");
							Utils.writeLog("Sms Rate url ::--- "+maskPin(url));
						}
						req.request(url);
					}
				}.start();
			}
			else
			{
				//no further urls
				//post alert
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if(pd!=null){pd.dismiss();}

						new AlertDialog.Builder(BelviRixMain.this)
						.setMessage("Error (4444) : Sms Rate unsuccessful")
						.setTitle("Info")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("OK", null)
						.create()
						.show();
					}
				});			
			}
		}
		else
		{
			try
			{
				Xml.parse(result, new SmsRateHandler(getApplicationContext()));
			}
			catch(SAXException e)
			{
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(pd!=null){pd.dismiss();}

					// A missing rate is treated as "0.00", so the cost dialog still appears
					// instead of Float.valueOf failing on an empty string.
					if(strSmsRate==null || strSmsRate.equals(""))
					{
						strSmsRate="0.00";
					}
					// "#.##" drops trailing zeros: "0.0500" shows as $0.05, "0.1" as $0.1 and
					// "0.00" as $0. A non-numeric rate makes Float.valueOf throw.
					new AlertDialog.Builder(BelviRixMain.this)
					.setMessage("This message will cost $"+new DecimalFormat("#.##").format(Float.valueOf(strSmsRate))+" to send. Would you like to continue?")
					.setTitle("Info")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("Send", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) { 
							// Sends to the normalised destination kept in the static field since
							// the Send tap.
							smsSendRequest(strSmsPhoneNumber);
						} })
						.setNegativeButton("Cancel", null)
						.create()
						.show();
				}
			});
		}
	}

	private void handleSmsSendResponse(String result)
	{
		Log.i("DEVTEST","handleSmsSendResponse");
		if(result.startsWith("error"))
		{
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("Sms Send request result."+result);
			}

			//check if further urls are there or not
			//if there try to connect the url
			//else display below error message.
			if(smsSendReqNo<APIBean.getInstance().getSmsSendUrls().size()-1)
			{
				smsSendReqNo=smsSendReqNo+1;
				final String url=createFormattedURL(APIBean.getInstance().getSmsSendUrls().get(smsSendReqNo),"sms_send");
				new Thread(){
					@Override
					public void run()
					{
						HttpRequest.REQUEST_ID=SMS_SEND_ID;
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Sms Send Request------------ ");
							Utils.writeLog("Sms Send url ::--- "+maskPin(url));
						}
						req.request(url);
					}
				}.start();
			}
			else
			{
				//no further urls
				//post alert
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if(pd!=null){pd.dismiss();}

						new AlertDialog.Builder(BelviRixMain.this)
						.setMessage("Error (4444) : Sms Send unsuccessful")
						.setTitle("Info")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("OK", null)
						.create()
						.show();
					}
				});			
			}
		}
		else
		{
			try
			{
				Xml.parse(result, new SmsSendHandler(getApplicationContext()));
			}
			catch(SAXException e)
			{
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast t = Toast.makeText(getBaseContext(), "Your message has been sent.", Toast.LENGTH_LONG);
					t.setGravity(Gravity.TOP,0,0);
					t.show();
					if(pd!=null){pd.dismiss();}
				}
			});
			// The SMS dialog closes once the send reply is parsed. A balance request follows to
			// refresh the shown balance after the charge.
			if(dialog_sms!=null)dialog_sms.dismiss();
			doBalanceRequest();
		}
	}

	// Caller ID functions
	
	// Get Caller ID Info
	public void callerIdGet()
	{
		// An earlier progress dialog is closed first, because this can run while another caller ID
		// dialog is still showing.
		if (pd != null)
		{
			pd.dismiss(); 
		}
		pd=new ProgressDialog(BelviRixMain.this);
		pd.setMessage("Getting Caller ID Info...");
		pd.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pd.cancel();
			}
		});
		pd.show();
		
		new Thread(){
			public void run(){
				try
				{
					HttpRequest.REQUEST_ID=CID_GET_ID;

					// cidGetReqNo is not reset here, so the request starts at whatever index the
					// last failover left.
					String url=createFormattedURL(APIBean.getInstance().getCallerIdGetUrls().get(cidGetReqNo),"cid_get");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
					{
						Utils.writeLog("----------------------Get Caller ID Request------------ ");
						Utils.writeLog("Get Caller ID Url :  "+maskPin(url));
					}
					req.request(url);
				}
				catch(Exception e)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}.start();
	}
	
	// Register Caller ID Info
	public void callerIdRegister()
	{
		// Unlike activate and deactivate, cidRegisterReqNo is not reset before this request.
		pd=new ProgressDialog(BelviRixMain.this);
		pd.setMessage("Registering Caller ID...");
		pd.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pd.cancel();
			}
		});
		pd.show();

		new Thread(){
			public void run(){
				try
				{
					HttpRequest.REQUEST_ID=CID_REGISTER_ID;

					String url=createFormattedURL(APIBean.getInstance().getCallerIdRegisterUrls().get(cidRegisterReqNo),"cid_register");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
					{
						Utils.writeLog("----------------------Register Caller ID Request------------ ");
						Utils.writeLog("Register Caller ID Url :  "+maskPin(url));
					}
					req.request(url);
				}
				catch(Exception e)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}.start();
	}
	
	// Activate Caller ID
	public void callerIdActivate()
	{
		// Each activation attempt starts failover at the first URL.
		cidActivateReqNo = 0;
		pd=new ProgressDialog(BelviRixMain.this);
		pd.setMessage("Activating Caller ID...");
		pd.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pd.cancel();
			}
		});
		pd.show();

		new Thread(){
			public void run(){
				try
				{
					HttpRequest.REQUEST_ID=CID_ACTIVATE_ID;

					String url=createFormattedURL(APIBean.getInstance().getCallerIdActivateUrls().get(cidActivateReqNo),"cid_activate");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
					{
						Utils.writeLog("----------------------Activate Caller ID Request------------ ");
						Utils.writeLog("Activate Caller ID Url :  "+maskPin(url));
					}
					req.request(url);
				}
				catch(Exception e)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}.start();
	}
	
	// Deactivate Caller ID
	public void callerIdDeactivate()
	{
		// Each deactivation attempt starts failover at the first URL.
		cidDeactivateReqNo = 0;
		pd=new ProgressDialog(BelviRixMain.this);
		pd.setMessage("Deactivating Caller ID Info...");
		pd.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pd.cancel();
			}
		});
		pd.show();

		new Thread(){
			public void run(){
				try
				{
					HttpRequest.REQUEST_ID=CID_DEACTIVATE_ID;

					String url=createFormattedURL(APIBean.getInstance().getCallerIdDeactivateUrls().get(cidDeactivateReqNo),"cid_deactivate");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
					{
						Utils.writeLog("----------------------Deactivate Caller ID Request------------ ");
						Utils.writeLog("Deactivate Caller ID Url :  "+maskPin(url));
					}
					req.request(url);
				}
				catch(Exception e)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}.start();
	}
	
	// Handlers for CID responses
	private void handleCidGetResponse(String result)
	{
		// Handles REQUEST_ID 11. "error" fails over through the get URLs, then alerts. Otherwise
		// CIDGetHandler parses the reply and the dialog is redrawn from the resulting state.
		if(result.startsWith("error"))
		{
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("Get Caller ID request result."+result);
			}

			//check if further urls are there or not
			//if there try to connect the url
			//else display below error message.
			if(cidGetReqNo<APIBean.getInstance().getCallerIdGetUrls().size()-1)
			{
				cidGetReqNo=cidGetReqNo+1;
				final String url=createFormattedURL(APIBean.getInstance().getCallerIdGetUrls().get(cidGetReqNo),"cid_get");
				new Thread(){
					@Override
					public void run()
					{
						HttpRequest.REQUEST_ID=CID_GET_ID;
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Get Caller ID Request------------ ");
							Utils.writeLog("Get Caller ID url ::--- "+maskPin(url));
						}
						req.request(url);
					}
				}.start();
			}
			else
			{
				//no further urls
				//post alert
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if(pd!=null){pd.dismiss();}

						new AlertDialog.Builder(BelviRixMain.this)
						.setMessage("Error (4444) : Get Caller ID was unsuccessful")
						.setTitle("Info")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("OK", null)
						.create()
						.show();
					}
				});			
			}
		}
		else
		{
			try
			{
				Xml.parse(result, new CIDGetHandler(getApplicationContext()));
			}
			catch(SAXException e)
			{
				e.printStackTrace();
			}
			// Redraws from the static caller ID fields, read after CIDGetHandler has parsed the
			// reply.
			callerIdUpdateUI();
		}
	}
	
	private void handleCidDeactivateResponse(String result)
	{
		if(result.startsWith("error"))
		{
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("Deactivate Caller ID request result."+result);
			}

			//check if further urls are there or not
			//if there try to connect the url
			//else display below error message.
			if(cidDeactivateReqNo<APIBean.getInstance().getCallerIdDeactivateUrls().size()-1)
			{
				cidDeactivateReqNo=cidDeactivateReqNo+1;
				final String url=createFormattedURL(APIBean.getInstance().getCallerIdDeactivateUrls().get(cidDeactivateReqNo),"cid_deactivate");
				new Thread(){
					@Override
					public void run()
					{
						HttpRequest.REQUEST_ID=CID_DEACTIVATE_ID;
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Deactivate Caller ID Request------------ ");
							Utils.writeLog("Deactivate Caller ID url ::--- "+maskPin(url));
						}
						req.request(url);
					}
				}.start();
			}
			else
			{
				//no further urls
				//post alert
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if(pd!=null){pd.dismiss();}

						new AlertDialog.Builder(BelviRixMain.this)
						.setMessage("Error (4444) : Deactivate Caller ID was unsuccessful")
						.setTitle("Info")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("OK", null)
						.create()
						.show();
					}
				});			
			}
		}
		else
		{
			// After deactivation the state is requested but not activated, so the dialog shows
			// "pending activation." and the two entry steps again.
			bCallerIdActivated=false;
			bCallerIdRequested=true;
			
			callerIdUpdateUI();
		}
	}
	
	private void handleCidRegisterResponse(String result)
	{
		if(result.startsWith("error"))
		{
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("Register Caller ID request result."+result);
			}

			//check if further urls are there or not
			//if there try to connect the url
			//else display below error message.
			if(cidRegisterReqNo<APIBean.getInstance().getCallerIdRegisterUrls().size()-1)
			{
				cidRegisterReqNo=cidRegisterReqNo+1;
				final String url=createFormattedURL(APIBean.getInstance().getCallerIdRegisterUrls().get(cidRegisterReqNo),"cid_register");
				new Thread(){
					@Override
					public void run()
					{
						HttpRequest.REQUEST_ID=CID_REGISTER_ID;
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Register Caller ID Request------------ ");
							Utils.writeLog("Register Caller ID url ::--- "+maskPin(url));
						}
						req.request(url);
					}
				}.start();
			}
			else
			{
				//no further urls
				//post alert
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if(pd!=null){pd.dismiss();}

						new AlertDialog.Builder(BelviRixMain.this)
						.setMessage("Error (4444) : Register Caller ID was unsuccessful")
						.setTitle("Info")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("OK", null)
						.create()
						.show();
					}
				});			
			}
		}
		else
		{
			// On success the submitted number becomes the caller ID, marked requested but not
			// activated until a code is confirmed.
			strCallerId=strCidPhoneNumber;
			bCallerIdActivated=false;
			bCallerIdRequested=true;
			
			callerIdUpdateUI();
		}
	}
	
	private void handleCidActivateResponse(String result)
	{
		if(result.startsWith("error"))
		{
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("Activate Caller ID request result."+result);
			}

			//check if further urls are there or not
			//if there try to connect the url
			//else display below error message.
			if(cidActivateReqNo<APIBean.getInstance().getCallerIdActivateUrls().size()-1)
			{
				cidActivateReqNo=cidActivateReqNo+1;
				final String url=createFormattedURL(APIBean.getInstance().getCallerIdActivateUrls().get(cidActivateReqNo),"cid_activate");
				new Thread(){
					@Override
					public void run()
					{
						HttpRequest.REQUEST_ID=CID_ACTIVATE_ID;
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Activate Caller ID Request------------ ");
							Utils.writeLog("Activate Caller ID url ::--- "+maskPin(url));
						}
						req.request(url);
					}
				}.start();
			}
			else
			{
				//no further urls
				//post alert
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if(pd!=null){pd.dismiss();}

						new AlertDialog.Builder(BelviRixMain.this)
						.setMessage("Error (4444) : Register Caller ID was unsuccessful")
						.setTitle("Info")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("OK", null)
						.create()
						.show();
					}
				});			
			}
		}
		else
		{
			// Both flags true: the dialog shows the number and only the Disable button.
			bCallerIdActivated=true;
			bCallerIdRequested=true;
			
			callerIdUpdateUI();
		}
	}
	
	private void callerIdUpdateUI()
	{
		// Redraws the caller ID dialog on the UI thread from strCallerId and the two flags, then
		// closes the progress dialog. If dialog_curr_view is null, the lookups throw and the
		// method returns without drawing.
		runOnUiThread(new Runnable() {
		    public void run() {
		        try
		        {
					// The views are looked up again each time, because dialog_curr_view is
					// replaced whenever the screen is reopened.
					lblCIDtext=(TextView) dialog_curr_view.findViewById(R.id.lblCIDtext);
					btnCIDDisable=(Button) dialog_curr_view.findViewById(R.id.btnCIDDisable);
					btnCIDWhyMobile=(Button) dialog_curr_view.findViewById(R.id.btnCIDWhyMobile);
					lblCIDStep1=(TextView) dialog_curr_view.findViewById(R.id.lblCIDStep1);
					txtCallerId=(EditText) dialog_curr_view.findViewById(R.id.txtCallerId);
					btnCIDMobileSubmit=(Button) dialog_curr_view.findViewById(R.id.btnCIDMobileSubmit);
					lblCIDStep2=(TextView) dialog_curr_view.findViewById(R.id.lblCIDStep2);
					txtCIDValidationCode=(EditText) dialog_curr_view.findViewById(R.id.txtCIDValidationCode);
					btnCIDCodeSubmit=(Button) dialog_curr_view.findViewById(R.id.btnCIDCodeSubmit);
		        }
		        catch(Exception e)
		        {
		        	// caller id dialog not open
		        	return;
		        }
		        
		        // If bCallerIdActivated is null means we've never got information from the server. Set to default values.
		        if(bCallerIdActivated == null)
		        {
		        	// A null state becomes "not requested, not activated", so the dialog offers
		        	// the two setup steps.
		        	bCallerIdActivated = false;
		        	bCallerIdRequested = false;
		        }
				
				// strCallerId is compared by reference against the "" literal. Together with the
				// activated flag, this picks the activated view: number shown, setup steps hidden.
				if(strCallerId != "" && bCallerIdActivated)
				{
					lblCIDtext.setText(strCallerId);
					
					btnCIDWhyMobile.setVisibility(View.GONE);
					lblCIDStep1.setVisibility(View.GONE);
					txtCallerId.setVisibility(View.GONE);
					btnCIDMobileSubmit.setVisibility(View.GONE);
					lblCIDStep2.setVisibility(View.GONE);
					txtCIDValidationCode.setVisibility(View.GONE);
					btnCIDCodeSubmit.setVisibility(View.GONE);
					btnCIDDisable.setVisibility(View.VISIBLE);
				}
				else
				{
					// Requested but not activated shows "pending activation."; never requested
					// shows "not set.".
					if(bCallerIdRequested){
						lblCIDtext.setText("pending activation.");
					}
					else
					{
						lblCIDtext.setText("not set.");
					}
						
					btnCIDDisable.setVisibility(View.GONE);
					btnCIDWhyMobile.setVisibility(View.VISIBLE);
					lblCIDStep1.setVisibility(View.VISIBLE);
					txtCallerId.setVisibility(View.VISIBLE);
					btnCIDMobileSubmit.setVisibility(View.VISIBLE);
					lblCIDStep2.setVisibility(View.VISIBLE);
					txtCIDValidationCode.setVisibility(View.VISIBLE);
					btnCIDCodeSubmit.setVisibility(View.VISIBLE);
					
					// For a pending request the stored number is put back in step 1 and focus
					// moves to the code box for step 2.
					if(strCallerId != "" && bCallerIdRequested){
						txtCallerId.setText(strCallerId);
						txtCIDValidationCode.requestFocus();
					}
				}
				
				// Closes the dialog that accompanied the fetch, register, activate or deactivate
				// request.
				if(pd!=null){pd.dismiss();}
		    }
		});
	}
}
