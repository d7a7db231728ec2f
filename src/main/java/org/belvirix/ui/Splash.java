/*
 * Runs the startup handshake with the provisioning service before the login screen opens. onResume
 * calls getApis, which sends an auth request on a background thread; each reply returns through
 * notifyResponse, which dispatches on the static HttpRequest.REQUEST_ID (1 auth, 2 session, 3
 * provision), so every sender sets that id just before calling req.request. An auth reply leads to
 * doSessionRequest, and a reply with a session id leads to doProvisionRequest. The provision reply
 * fills the SIP preferences and checks the app version, then opens Login, offers an update through
 * updateApp, or closes. createFormattedURL signs the session and provision URLs using the nonce
 * count BelviRixMain.nc, which notifyResponse also resets, and error replies rotate through URL
 * lists kept in BelviRixMain.
 */
package org.belvirix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.obvelia.sipua.ui.ChangeAccount;
import org.obvelia.sipua.ui.Receiver;
import org.dralario.http.HttpListener;
import org.dralario.http.HttpRequest;
import org.dralario.parser.AuthHandler;
import org.dralario.parser.ProvisionHandler;
import org.dralario.parser.SessionHandler;
import org.dralario.util.APIBean;
import org.dralario.util.Utils;
import org.xml.sax.SAXException;
import org.zoolu.tools.MD5;

/**
 * Activity that is also the HttpListener for its own HttpRequest, so replies for all three stages
 * arrive on this one instance and share its index fields.
 */
public class Splash extends Activity implements HttpListener 
{
	/**
	 * Assigned each time a no-network alert is built; being static, the reference is shared across
	 * Splash instances.
	 */
	private static AlertDialog m_AlertDlg;
	/**
	 * Single request object created in onCreate with this activity as listener; every stage reuses
	 * it, so replies are told apart only by HttpRequest.REQUEST_ID, not by the object.
	 */
	HttpRequest req;
	/**
	 * True only while notifyResponse handles an auth challenge; handleAuthResponse skips starting
	 * a session while it is set, and notifyResponse clears it after every reply.
	 */
	public static boolean IS_RE_REQUEST = false;
	/**
	 * Request id (2 or 3) that drew the challenge, copied from HttpRequest.REQUEST_ID so the stale
	 * branch can resend that same stage.
	 */
	public static int RE_REQUEST_ID = 0;
	/**
	 * Index into BelviRixMain.arAuthList of the auth URL currently being tried. It goes up by
	 * one on each "error" reply and wraps back to 0 after the last entry.
	 */
	int arAuthRequestNo = 0;
	/**
	 * Index into BelviRixMain.arProvisionList for provision failover, advanced and wrapped by
	 * handleProvisionResponse; doProvisionRequest resets it to 0 only when it builds a multi-URL
	 * list.
	 */
	int arProvisionRequestNo = 0;
	/**
	 * Index into BelviRixMain.arAuthList for session failover; session requests reuse the auth
	 * URLs with session parameters, and doSessionRequest resets it to 0.
	 */
	int arSessionRequestNo = 0;
	/**
	 * Download progress built by updateApp; the download thread updates it and closes it on
	 * success or failure.
	 */
	ProgressDialog progressDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("SPLASHDBG", "Splash.java::onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);		
		try {
				// Stores the installed version name in a shared static, falling back to "unknown"
				// when the package lookup throws.
				BelviRixMain.APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e2) {
				BelviRixMain.APP_VERSION = "unknown";
			}

		// make http request
		req = new HttpRequest(Splash.this);
		
		// reset nonce count
		BelviRixMain.nc = 0;
		
		// enable all networks by default when no account is set
		if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("username", "").equals("") ) {				
			// No stored username means no account yet, so 3G, WLAN and EDGE are all switched on;
			// commit writes synchronously, before any request starts.
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).edit();
			edit.putBoolean("3g",true);
			edit.putBoolean("wlan",true);
			edit.putBoolean("edge",true);
			edit.commit();
		}	
		
		// With Debug set to "1", the previous run's log files are moved aside before
		// Utils.writeLog appends new lines; renameTo returns false when a file is missing, and
		// that result is only logged.
		if(PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1"))
		{
			//rename the old log name
			File outputLogFile = new File("/sdcard/belvirixLog.txt");
			boolean renameSuccess = outputLogFile.renameTo(new File("/sdcard/belvirixLog_old.txt"));
			Utils.writeLog("log renamed : "+renameSuccess);
			
			//rename the old sip log name
			File outputSipLogFile = new File("/sdcard/belvirixLog_sip.txt");
			boolean sipRenameSuccess = outputSipLogFile.renameTo(new File("/sdcard/belvirixLog_sip_old.txt"));
			Utils.writeLog("Sip log renamed : "+sipRenameSuccess);
		}
		// Writes a header and the device build fields, so each debug log begins with the platform
		// it came from.
		if(PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1"))
		{
			Utils.writeLog("------------------------MOBEEFREE ANDROID DIALER STARTED------------------------");
			Utils.writeLog("VERSION.RELEASE {"+Build.VERSION.RELEASE+"}");
			Utils.writeLog("VERSION.INCREMENTAL {"+Build.VERSION.INCREMENTAL+"}");
			Utils.writeLog("VERSION.SDK_INT {"+Build.VERSION.SDK_INT+"}");
			Utils.writeLog("FINGERPRINT {"+Build.FINGERPRINT+"}");
			Utils.writeLog("BOARD {"+Build.BOARD+"}");
			Utils.writeLog("BRAND {"+Build.BRAND+"}");
			Utils.writeLog("DEVICE {"+Build.DEVICE+"}");
			Utils.writeLog("MANUFACTURER {"+Build.MANUFACTURER+"}");
			Utils.writeLog("MODEL {"+Build.MODEL+"}");
		}
		
		// Second lookup of the version name, used only for the debug log; "Not Found" remains when
		// the lookup throws.
		String version = "Not Found";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if(PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1"))		
		{
			Utils.writeLog("Application version : "+version);
		}
	}
	
	private void getApis()
	{
		try{
			// Pointed at this activity first, because handleSessionResponse and
			// handleProvisionResponse later pass Receiver.mContext to ChangeAccount.getPref.
			Receiver.mContext = Splash.this;
			
			// The whole auth setup runs on a new thread, and dialogs are posted with runOnUiThread
			// because they must be built on the UI thread. Exceptions thrown inside run do not
			// reach the catch below, which only covers creating and starting the thread.
			Thread t = new Thread() 
			{
				public void run() 
				{
					// Set before any request goes out, so the reply is routed to
					// handleAuthResponse.
					HttpRequest.REQUEST_ID = 1;
					if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1"))
					{
						Utils.writeLog("------------------------ApiRequest : Auth request------------------------");
					}
					// With no stored auth_key_url the built-in endpoint is used, as a one-URL list.
					if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("auth_key_url", "").equals("")) 
					{
						// Replacing the list also discards any URLs from an earlier pass through
						// getApis.
						BelviRixMain.arAuthList = new ArrayList<String>();
						BelviRixMain.arAuthList.add("https://api.service.example/auth");
						if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug", "").equals("1")) {
							Utils.writeLog("https://api.service.example/auth?username=demouser");
						}
						if (Splash.this.haveNetworkConnection()) {
							// The reply to this request arrives later in notifyResponse, not as a
							// return value.
							req.request("https://api.service.example/auth?username=demouser");
						} 
						else {
							// Without a WiFi or mobile connection, a dialog offers the wireless
							// settings; returning from that screen fires onResume, which calls
							// getApis again. Cancel or back closes the activity.
							runOnUiThread(new Runnable() 
							{
								public void run() {
									m_AlertDlg = new AlertDialog.Builder(Splash.this)
									.setMessage(R.string.notfast)
									.setTitle(R.string.app_name)
									.setIcon(R.drawable.ic_launcher)
									.setCancelable(true)
									.setPositiveButton("Settings",new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog,
												int which) {
											startActivityForResult(
													new Intent(
													Settings.ACTION_WIRELESS_SETTINGS),
													0);
										}
									})
									.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog,int which) 
										{
											finish();
										}
										}).setOnCancelListener(new DialogInterface.OnCancelListener() 
										{
											public void onCancel(DialogInterface dialog) 
											{
												finish();
											}
										}).show();
								}
							});
						}
					} else {
						// The stored value may hold several URLs joined by "~~~~".
						String url = PreferenceManager
						.getDefaultSharedPreferences(Splash.this.getApplicationContext())
						.getString("auth_key_url", "");
						
						// Cuts at the last separator and drops everything after it. Example:
						// "A~~~~B~~~~" becomes "A~~~~B", which still contains the separator and
						// splits into A and B; "A~~~~" becomes just "A".
						if (url.contains("~~~~")) {
							url = url.substring(0,url.lastIndexOf("~~~~"));
						}
						BelviRixMain.arAuthList = new ArrayList<String>();
						if (url.contains("~~~~")) {
							String[] strUrls = url.split("~~~~");
							int noOfUrls = strUrls.length;
										
							for (int i = 0; i < noOfUrls; i++) {
							BelviRixMain.arAuthList.add(strUrls[i]);
							}
												
							// The first attempt always uses entry 0; later error replies move the
							// index in handleAuthResponse.
							arAuthRequestNo = 0;
																						
							if (PreferenceManager
								.getDefaultSharedPreferences(Splash.this.getApplicationContext())
								.getString("Debug", "").equals("1")) {
								Utils.writeLog(BelviRixMain.arAuthList
										.get(0)
										+ "?username=demouser");
							}
												
							if (Splash.this.haveNetworkConnection()) {
								// Sends the first list entry with the username query.
								req.request(BelviRixMain.arAuthList.get(0) + "?" 
										+ "username=" + "demouser");
							}
							else {
								runOnUiThread(new Runnable() {
									public void run() {
										m_AlertDlg = new AlertDialog.Builder(Splash.this)
										.setMessage(R.string.notfast)
										.setTitle(R.string.app_name)
										.setIcon(R.drawable.ic_launcher)
										.setCancelable(true)
										.setPositiveButton("Settings",new DialogInterface.OnClickListener() 
										{
											public void onClick(DialogInterface dialog,	int which) {
												startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),0);
											}
										})
										.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
										{
											public void onClick(DialogInterface dialog,	int which) 
											{
												finish();
											}
										})
										.setOnCancelListener(new DialogInterface.OnCancelListener() 
										{
											public void onCancel(DialogInterface dialog) 
											{
												finish();
											}
										}).show();
									}
								});
							}
							// Returns so the single-URL path below does not also run for a
							// multi-URL setting.
							return;
						}
						// A non-blank single URL becomes a one-entry list; a blank one leaves the
						// list empty, which handleAuthResponse treats like a single URL when an
						// error reply arrives.
						if (!url.trim().equals("")) {
							BelviRixMain.arAuthList.add(url);
						}
						if (PreferenceManager
							.getDefaultSharedPreferences(Splash.this.getApplicationContext())
							.getString("Debug", "").equals("1")) {
								Utils.writeLog(url + "?" + "username=" + "demouser");
						}
						if (Splash.this.haveNetworkConnection()) {
							req.request(url + "?" + "username=" + "demouser");
						}
						else {
							runOnUiThread(new Runnable() 
							{
								public void run() {
									m_AlertDlg = new AlertDialog.Builder(Splash.this)
									.setMessage(R.string.notfast)
									.setTitle(R.string.app_name)
									.setIcon(R.drawable.ic_launcher)
									.setCancelable(true)
									.setPositiveButton("Settings",new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int which) 
										{
											startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),0);
										}
									})
									.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int which) 
										{
											finish();
										}
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener() 
									{
										public void onCancel(DialogInterface dialog) 
										{
											finish();
										}
									}).show();
								}
							});
						}
					}
				}
			};
			// run executes on the new thread, so getApis returns at once.
			t.start();
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	/*
	 * This overridden method notifies response.
	 * This method receives any response text.
	 */
	@Override
	public void notifyResponse(HttpRequest request) 
	{
		// Called by HttpRequest when a reply arrives. The reply carries no stage, so the static
		// REQUEST_ID set by the last sender decides where it goes.
		String result = request.getResult();

		Log.i("Api Result"+HttpRequest.REQUEST_ID , "* "+result);
		
		// Replies starting with "ERR:" are dropped with no dialog or retry; only IS_RE_REQUEST is
		// cleared below.
		if(!result.startsWith("ERR:"))
		{
			// A reply to a session or provision request that holds both <authenticate> and <nonce>
			// is a digest challenge. For the auth request itself (id 1) the same content is the
			// normal reply, so it goes to handleAuthResponse instead.
			if (result.contains("<authenticate>") && result.contains("<nonce>")&& HttpRequest.REQUEST_ID != 1) 
			{			
				// Flag and id are set before parsing, so code run during the retry can tell a
				// challenge retry from a first pass.
				IS_RE_REQUEST = true;
				RE_REQUEST_ID = HttpRequest.REQUEST_ID;											
				try 	
				{
					// AuthHandler parses the challenge; a SAXException is only printed, and the
					// retry still goes ahead.
					Xml.parse(result,new AuthHandler(Splash.this.getApplicationContext()));											
				} catch (SAXException e)
				{											
					e.printStackTrace();
				}
				
				if(PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1"))
				{
					Utils.writeLog("\n got auth challange. refreshing nonce");
				}
				// A new nonce starts its count over, so the next createFormattedURL call sends nc
				// 1.
				BelviRixMain.nc = 0;								
				// Without a <stale> element a new session is asked for.
				if (!result.contains("<stale>")) {
					if(PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1"))
					{
						Utils.writeLog("found stale true ----- rerequesting session again.");
					}
					BelviRixMain.nc = 0;
					doSessionRequest();
				}
				// With <stale> only the nonce is refreshed, so the challenged request is sent again.
				// Without it the new session's reply starts the provision request itself.
				else switch (RE_REQUEST_ID) {									
					case 2 : 
						doSessionRequest();
					break;										
					case 3 : 
						doProvisionRequest();
					break;										
				}

			}
			else 
			{									
				// Normal replies go to the handler of the stage that sent the last request; any
				// other id is ignored.
				switch (HttpRequest.REQUEST_ID) {									
					case 1 : 
						handleAuthResponse(result);
					break;
					
					case 2 : 
						handleSessionResponse(result);
					break;
					
					case 3 :
						if(PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1"))
						{
							Utils.writeLog("Provision Response : " + result);
						}
						handleProvisionResponse(result);
					break;
				
					default :
						break;											
				}				
			}			
		}								
		// Cleared after every reply, ERR: ones included, so the flag never carries into the next
		// reply.
		IS_RE_REQUEST = false;
	}				

	/*
	 * handleAuthResponse,handleSessionResponse,handleProvisionResponse method will handle respective HTTP Request responses.
	 * We use xml parsers to read data.
	 * save data into Preference.
	 */
	
	//--------------------------------------------START<<handleAuthResponse>>--------------------------------------------
	public void handleAuthResponse(String result) {
		
		// A reply starting with "error" triggers failover to the next auth URL; any other reply is
		// parsed as auth data.
		if (result.startsWith("error")) {
			if (BelviRixMain.arAuthList != null) {
				// Keeps the next reply routed back to this handler.
				HttpRequest.REQUEST_ID = 1;
				// With zero or one URL there is nothing to fail over to, so the configuration
				// error is shown and OK closes the activity.
				if (BelviRixMain.arAuthList.size() == 0
						|| BelviRixMain.arAuthList.size() == 1) {
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(Splash.this)
									.setMessage(
											"Error loading configuration <4444>")
									.setTitle(R.string.app_name)
									.setIcon(R.drawable.ic_launcher)
									.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}).setCancelable(true).show();
						}
					});
				} 
				else 
				{
					// Moves to the next URL, or wraps to 0 after the last one. With three URLs,
					// successive errors walk the index 0, 1, 2, 0 and so on; there is no retry
					// limit while error replies keep coming.
					if (arAuthRequestNo < BelviRixMain.arAuthList.size() - 1) {
						arAuthRequestNo++;
						if (PreferenceManager
								.getDefaultSharedPreferences(Splash.this.getApplicationContext())
								.getString("Debug", "").equals("1")) {
							Utils.writeLog("Auth rerequest url "
									+ BelviRixMain.arAuthList
											.get(arAuthRequestNo)
									+ "?username=demouser");
						}
						// This dialog has no buttons; since it is cancelable, back or an outside
						// touch finishes the activity.
						if (Splash.this.haveNetworkConnection()) {
							req
									.request(BelviRixMain.arAuthList
											.get(arAuthRequestNo)
											+ "?"
											+ "username="
											+ "demouser");
						}
						else 
						{
							runOnUiThread(new Runnable() {
								public void run() {
									m_AlertDlg = new AlertDialog.Builder(
											Splash.this)
											.setMessage(R.string.notfast)
											.setTitle(R.string.app_name)
											.setIcon(R.drawable.ic_launcher)
											.setCancelable(true)
											.setOnCancelListener(	new DialogInterface.OnCancelListener() 
											{
												public void onCancel(DialogInterface dialog)
												{
													finish();
												}
											}).show();
								}
							});
						}	
					}
					else 
					{
						arAuthRequestNo = 0;
						if (PreferenceManager
								.getDefaultSharedPreferences(Splash.this.getApplicationContext())
								.getString("Debug", "").equals("1")) {
							Utils.writeLog("Auth rerequest url "
									+ BelviRixMain.arAuthList
											.get(arAuthRequestNo)
									+ "?username=demouser");
						}
						if (Splash.this.haveNetworkConnection()) {
							req
									.request(BelviRixMain.arAuthList
											.get(arAuthRequestNo)
											+ "?"
											+ "username="
											+ "demouser");
						} 
						else {
							runOnUiThread(new Runnable() {
								public void run() {
									m_AlertDlg = new AlertDialog.Builder(
											Splash.this)
											.setMessage(R.string.notfast)
											.setTitle(R.string.app_name)
											.setIcon(R.drawable.ic_launcher)
											.setCancelable(true)
											.setOnCancelListener(	new DialogInterface.OnCancelListener() 
											{
												public void onCancel(DialogInterface dialog)
												{
													finish();
												}
											}).show();
								}
							});
						}										
					}
				}
			}
		}
		else 
		{			
			// Parses the auth reply with AuthHandler; a parse error is printed and the session
			// request still follows.
			try {
				Xml.parse(result,
						new AuthHandler(Splash.this.getApplicationContext()));
			} 
			catch (SAXException e) 
			{
				e.printStackTrace();
			}
			// During a challenge retry the session request is skipped here, because notifyResponse
			// itself picks the next step.
			if (!IS_RE_REQUEST) {
				if (Splash.this.haveNetworkConnection()) {
					doSessionRequest();
				}
				else 
				{
					runOnUiThread(new Runnable() {
						public void run() {
							m_AlertDlg = new AlertDialog.Builder(Splash.this)
									.setMessage(R.string.notfast)
									.setTitle(R.string.app_name)
									.setIcon(R.drawable.ic_launcher)
									.setCancelable(true)
									.setOnCancelListener(	new DialogInterface.OnCancelListener() 
									{
										public void onCancel(DialogInterface dialog)
										{
											finish();
										}
									}).show();
						}
					});
				}
			}
		}								
	}
	//--------------------------------------------END<<handleAuthResponse>>--------------------------------------------
											
	//--------------------------------------------START<<doSessionRequest>>--------------------------------------------
	public void doSessionRequest() 
	{
		// Builds the session URL from the first auth URL plus digest parameters. Resetting
		// arSessionRequestNo here makes session failover start again from entry 0.
		String url;
		if (BelviRixMain.arAuthList != null
			&& BelviRixMain.arAuthList.size() != 0) {
			// createFormattedURL increments BelviRixMain.nc, so each session request carries a
			// fresh count.
			url = createFormattedURL(BelviRixMain.arAuthList.get(0),
					"session");
			arSessionRequestNo = 0;
		} else {
			// Fallback when no list exists: the built-in auth address without its trailing "?", so
			// createFormattedURL can append its own query.
			url = "https://api.service.example/auth?";
			url = url.substring(0, url.indexOf("?"));
			url = createFormattedURL(url, "session");
		}
		// Set after the URL is built and before it is sent, so the reply is dispatched to
		// handleSessionResponse.
		HttpRequest.REQUEST_ID = 2;

		if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1"))
		{
			Utils.writeLog("----------------------Session Request------------ ");
		}
		if(PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1"))
		{
			Utils.writeLog("Session url  : "+url);
		}
		Log.i("URL ", ""+url);

		// Trim removes spaces that a stored URL may carry.
		req.request(url.trim());	
	}
	//--------------------------------------------END<<doSessionRequest>>--------------------------------------------
	
	@Override
 	protected void onResume() 
	{
		// Runs on every resume, not only at first start, so coming back from the wireless settings
		// or another screen restarts the whole auth chain through getApis.
		Log.d("SPLASHDBG", "Splash.java::onResume()"); 
		super.onResume();
		Receiver.mContext = Splash.this;
		getApis();
	}

	//--------------------------------------------START<<handleSessionResponse>>--------------------------------------------
	public void handleSessionResponse(String result) {
		// Error replies fail over across the auth URL list with their own index, rebuilding the
		// session URL for each entry; a null list skips failover.
		if (result.startsWith("error")
			&& BelviRixMain.arAuthList != null) {
			HttpRequest.REQUEST_ID = 2;
			if (BelviRixMain.arAuthList.size() == 0
					|| BelviRixMain.arAuthList.size() == 1) {

				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(Splash.this)
								.setMessage(
										"Error loading configuration <4444>")
								.setTitle(R.string.app_name)
								.setIcon(R.drawable.ic_launcher)
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										}).setCancelable(true).show();
					}
				});
			} else {
				if (arSessionRequestNo < BelviRixMain.arAuthList.size() - 1) {
					arSessionRequestNo++;
					String url = createFormattedURL(
							BelviRixMain.arAuthList
									.get(arSessionRequestNo), "session");
					if (PreferenceManager
							.getDefaultSharedPreferences(Splash.this.getApplicationContext())
							.getString("Debug", "").equals("1")) {
						Utils.writeLog("Rerequesting session url  : "
								+ url);
					}
					// This path checks Receiver.isFast on the account preferences instead of
					// haveNetworkConnection.
					if (Receiver.isFast(ChangeAccount.getPref(Receiver.mContext))) {
						req.request(url);
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								m_AlertDlg = new AlertDialog.Builder(
										Splash.this)
										.setMessage(R.string.notfast)
										.setTitle(R.string.app_name)
										.setIcon(R.drawable.ic_launcher)
										.setCancelable(true)
										.setOnCancelListener(
												new DialogInterface.OnCancelListener() {
													public void onCancel(
															DialogInterface dialog) {
														finish();
													}
												}).show();
							}
						});
					}
				} else {
					arSessionRequestNo = 0;
					String url = createFormattedURL(
							BelviRixMain.arAuthList
									.get(arSessionRequestNo), "session");
					if (PreferenceManager
							.getDefaultSharedPreferences(Splash.this.getApplicationContext())
							.getString("Debug", "").equals("1")) {
						Utils.writeLog("Rerequesting session url  : "
								+ url);
					}
					if (Receiver.isFast(ChangeAccount.getPref(Receiver.mContext))) {
						req.request(url);
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								m_AlertDlg = new AlertDialog.Builder(
										Splash.this)
										.setMessage(R.string.notfast)
										.setTitle(R.string.app_name)
										.setIcon(R.drawable.ic_launcher)
										.setCancelable(true)
										.setOnCancelListener(
												new DialogInterface.OnCancelListener() {
													public void onCancel(
															DialogInterface dialog) {
														finish();
													}
												}).show();
							}
						});
					}
				}
			}
		}
		// Runs even after the error branch above. A reply with <session_id> is parsed by
		// SessionHandler and starts the provision stage.
		if (result.contains("<session_id>")) {
			try {

				Xml.parse(result,
						new SessionHandler(Splash.this.getApplicationContext()));
			} catch (SAXException e) {
				e.printStackTrace();
			}
			//start Provision request 
			if (Receiver.isFast(ChangeAccount.getPref(Receiver.mContext)))
			{
				// doProvisionRequest sets request id 3 itself before sending.
				doProvisionRequest();
			} 
			else 
			{
				runOnUiThread(new Runnable() {
					public void run() {
						m_AlertDlg = new AlertDialog.Builder(Splash.this)
						.setMessage(R.string.notfast)
						.setTitle(R.string.app_name)
						.setIcon(R.drawable.ic_launcher)
						.setCancelable(true)
						.setOnCancelListener(	new DialogInterface.OnCancelListener() 
						{
							public void onCancel(DialogInterface dialog)
							{
								finish();
							}
						}).show();
					}
				});
			}			
		} 
		else if (result.contains("<nonce>")) 
		{
			// A reply with <nonce> but no session id is handled as auth data, which outside a
			// challenge retry sends a new session request using the new values.
			handleAuthResponse(result);
		}
	}
	//--------------------------------------------END<<handleSessionResponse>>--------------------------------------------
	
	//--------------------------------------------START<<doProvisionRequest>>--------------------------------------------
	public void doProvisionRequest() 
	{
		// Picks the provision URL (stored list or built-in address), adds digest and client
		// parameters, and sends it with id 3.
		String original_url = "";
		// The list is rebuilt on every request, for one URL as for several.
		BelviRixMain.arProvisionList = new ArrayList<String>();
		if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("provision_key_url","").equals(""))
		{
			// Built-in address without its trailing "?"; createFormattedURL adds the query.
			original_url = "https://api.service.example/tenant/provision?";
			original_url = original_url.substring(0, original_url.indexOf("?"));
			BelviRixMain.arProvisionList.add(original_url);
		} else {
			Log.i("provision_key_url ",PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("provision_key_url", ""));
			String url = PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("provision_key_url", "");
			if (url.contains("~~~~")) {
				// Same separator rule as the auth list: text after the last "~~~~" is dropped, so
				// "A~~~~B~~~~" gives A and B.
				url = url.substring(0, url.lastIndexOf("~~~~"));
			}
			if (url.contains("~~~~")) {
				String[] strUrls = url.split("~~~~");
				int noOfUrls = strUrls.length;
				for (int i = 0; i < noOfUrls; i++) {
					BelviRixMain.arProvisionList.add(strUrls[i]);
				}
				arProvisionRequestNo = 0;
				original_url = BelviRixMain.arProvisionList
						.get(0);
			} else {
				// For a blank stored value, original_url stays "", so the URL built below starts
				// directly with "?".
				if (!url.trim().equals("")) {
					original_url = url;
					BelviRixMain.arProvisionList.add(url);
				}
			}
		}		
		if(PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1"))
		{
			Utils.writeLog("----------------------Provision Request------------ ");
		}
		// This call also increments BelviRixMain.nc for this request.
		String requestUrl = createFormattedURL(original_url, "provision");		
		
		if(PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1"))
		{
			Utils.writeLog("Provision url  : "+requestUrl);
		}
		HttpRequest.REQUEST_ID = 3;
		req.request(requestUrl);
	}
	//--------------------------------------------END<<doProvisionRequest>>--------------------------------------------
	
	//--------------------------------------------START<<handleProvisionResponse>>--------------------------------------------
	public void handleProvisionResponse(String result) {
		
		// Provision failover follows the same rules as auth: with 0 or 1 URLs the configuration
		// error is shown; otherwise the next URL is tried, wrapping to 0.
		if (result.startsWith("error")) {
			if (BelviRixMain.arProvisionList != null) {
				// Keeps the retry routed back to this handler.
				HttpRequest.REQUEST_ID = 3;
				if (BelviRixMain.arProvisionList.size() == 0
						|| BelviRixMain.arProvisionList.size() == 1) {

					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(Splash.this)
									.setMessage(
											"Error loading configuration <4444>")
									.setTitle(R.string.app_name)
									.setIcon(R.drawable.ic_launcher)
									.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}).setCancelable(true).show();
						}
					});
				} else {
					if (arProvisionRequestNo < BelviRixMain.arProvisionList
							.size() - 1) {
						arProvisionRequestNo++;
						String url = createFormattedURL(
								BelviRixMain.arProvisionList
										.get(arProvisionRequestNo),
								"provision");
						if (PreferenceManager
								.getDefaultSharedPreferences(Splash.this.getApplicationContext())
								.getString("Debug", "").equals("1")) {
							Utils.writeLog("Rerequesting Provision url  : "
									+ url);
						}
						// The network check for the retry uses Receiver.isFast, as session
						// failover does.
						if (Receiver.isFast(ChangeAccount.getPref(Receiver.mContext))) {
							req.request(url);
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									m_AlertDlg = new AlertDialog.Builder(
											Splash.this)
											.setMessage(R.string.notfast)
											.setTitle(R.string.app_name)
											.setIcon(
													R.drawable.ic_launcher)
											.setCancelable(true)
											.setOnCancelListener(
													new DialogInterface.OnCancelListener() {
														public void onCancel(
																DialogInterface dialog) {
															finish();
														}
													}).show();
								}
							});
						}
					} 
					else 
					{
						arProvisionRequestNo = 0;
						String url = createFormattedURL(
								BelviRixMain.arProvisionList
										.get(arProvisionRequestNo),
								"provision");
						if (PreferenceManager
								.getDefaultSharedPreferences(Splash.this.getApplicationContext())
								.getString("Debug", "").equals("1")) {
							Utils.writeLog("Rerequesting Provision url  : "
									+ url);
						}
						if (Receiver.isFast(ChangeAccount.getPref(Receiver.mContext))) {
							req.request(url);
						}
						else 
						{
							runOnUiThread(new Runnable() {
								public void run() {
									m_AlertDlg = new AlertDialog.Builder(Splash.this)
									.setMessage(R.string.notfast)
									.setTitle(R.string.app_name)
									.setIcon(R.drawable.ic_launcher)
									.setCancelable(true)
									.setOnCancelListener(	new DialogInterface.OnCancelListener() 
									{
										public void onCancel(DialogInterface dialog)
										{
											finish();
										}
									}).show();
								}
							});
						}
					}
				}
			}
		} else {
			
			///////////////// save Content of About
			if (result.contains("<about>") && result.contains("</about>")){
				
				// 7 is the length of "<about>", so the substring starts right after the opening
				// tag; only the first about block is used.
				String about = result.substring(result.indexOf("<about>")+7, result.indexOf("</about>"));				
				if(about.contains("<content>") && about.contains("</content>")){
					// 9 is the length of "<content>". The text is kept only in
					// BelviRixMain.about_content, not in preferences.
					BelviRixMain.about_content = about.substring(about.indexOf("<content>")+9,about.indexOf("</content>"));
					
					// Entities are decoded only when "&lt;" appears: "&lt;b&gt;Hi&lt;/b&gt;"
					// becomes "<b>Hi</b>", and &#13; carriage returns are removed.
					if(BelviRixMain.about_content.contains("&lt;")){						
						BelviRixMain.about_content = BelviRixMain.about_content.replaceAll("&lt;","<").replaceAll("&gt;",">").replaceAll("&#13;","");							
					}
				}	
				Log.i("about","" +BelviRixMain.about_content);	
			}
			
			///////////////// save Content of FAQ				
			if (result.contains("<faq>") && result.contains("</faq>")) {
									
				// 5 is the length of "<faq>"; FAQ content is extracted and decoded the same way as
				// About.
				String faq = result.substring(result.indexOf("<faq>")+5, result.indexOf("</faq>"));				
				if(faq.contains("<content>") && faq.contains("</content>")){
					BelviRixMain.faq_content = faq.substring(faq.indexOf("<content>")+9,faq.indexOf("</content>"));
					
					if(BelviRixMain.faq_content.contains("&lt;")){						
						BelviRixMain.faq_content = BelviRixMain.faq_content.replaceAll("&lt;","<").replaceAll("&gt;",">").replaceAll("&#13;","");							
					}
				}
				Log.i("faq","" +BelviRixMain.faq_content);
			}	

			Log.i("Result :",result);	
			try {
				// Parsing comes first. A SAXException skips doSipSetting, the list rebuild and the
				// version check, which leaves the splash screen up with no dialog.
				Xml.parse(result, new ProvisionHandler(Splash.this.getApplicationContext()));
				
				// doSipSetting throws if the first encryption server entry has no colon, and that
				// exception is not caught here.
				doSipSetting();
				
				// The auth URL list is rebuilt from the stored setting with the same "~~~~" rule,
				// so later requests use whatever auth_key_url holds now.
				String url = PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("auth_key_url", "");
				if (url.contains("~~~~")) {
					url = url.substring(0, url.lastIndexOf("~~~~"));
				}
				BelviRixMain.arAuthList = new ArrayList<String>();

				if (url.contains("~~~~")) {
					String[] strUrls = url.split("~~~~");
					int noOfUrls = strUrls.length;

					for (int i = 0; i < noOfUrls; i++) {
						BelviRixMain.arAuthList.add(strUrls[i]);
					}
				} else {
					if (!url.trim().equals("")) {
						BelviRixMain.arAuthList.add(url);
					}
				}
				// check for updates, then start login screen
				runOnUiThread(new Runnable() {
					public void run() {				
						
						
						String version = getVersionString();
						Log.d("SPLASHDBG",version);
						
						// An empty encryption key stops startup: the non-cancelable dialog's OK is
						// the only way out, and it closes the activity.
						if (APIBean.getInstance().getENCRYPTION_KEY().equals("")) 
						{
							if(PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1"))
							{
								Utils.writeLog("Encryption key not found. Error<4005>.");
							}
							new AlertDialog.Builder(Splash.this)
									.setMessage(
											"Error loading key.Error<4005>.")
									.setTitle(R.string.app_name)
									.setIcon(R.drawable.ic_launcher)
									.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											finish();
										}
									}).setCancelable(false).show();
						} 
						else 
						{
							// MANDATORY offers only two choices, update or exit.
							if (version.equals("MANDATORY")) 
							{
								if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug", "").equals("1")) {
									Utils.writeLog("---------------------MANDATORY update prompt------------ ");
								}
								new AlertDialog.Builder(Splash.this)
										.setMessage("Mandatory update is available.Do you want to update?")
										.setTitle("Info")
										.setIcon(android.R.drawable.ic_dialog_info)
										.setPositiveButton("OK",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int which) {
														if (PreferenceManager
																.getDefaultSharedPreferences(Splash.this.getApplicationContext())
																.getString("Debug","").equals("1")) {
															Utils.writeLog("---------------------MANDATORY update ...  Downloading------------ ");
														}
														updateApp("MANDATORY");
													}
												})
										.setNegativeButton("Cancel",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int which) {
														if (PreferenceManager
																.getDefaultSharedPreferences(Splash.this.getApplicationContext())
																.getString("Debug", "")
																.equals("1")) {
															Utils.writeLog("---------------------MANDATORY update canceled, exiting app------------ ");
														}
														finish();
													}
												}).create().show();
							}
							else if (version.equals("OPTIONAL")) 
							{
								// OPTIONAL lets the user either download the update or go straight
								// to Login.
								if (PreferenceManager .getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug", "").equals("1")) {
									Utils.writeLog("---------------------OPTIONAL update prompt------------ ");
								}
								new AlertDialog.Builder(Splash.this)
										.setMessage("Optional update is available.Do you want to update?")
										.setTitle("Info")
										.setIcon(android.R.drawable.ic_dialog_info)
										.setPositiveButton("OK",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,	int which) {
														if (PreferenceManager .getDefaultSharedPreferences(Splash.this.getApplicationContext())
																.getString("Debug","").equals("1")) {
															Utils.writeLog("---------------------OPTIONAL update" +
																			" ...  Downloading------------ ");
														}
														updateApp("OPTIONAL");
													}
												})
										.setNegativeButton("Cancel",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,	int which) {
														if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug", "").equals("1")) {
															Utils.writeLog("---------------------OPTIONAL update canceled, " +
																			"Starting Login screen------------ ");
														}
														// Both branches open Login; the engine check only
														// adds a log line showing its registration state.
														if (Receiver.mObveliaEngine != null) 
														{
															Log.i("Provision Response(IS registered ??) ","****" + Receiver.mObveliaEngine .isRegistered());
															if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug", "").equals("1")) {
																Utils.writeLog("Starting Login screen");
															}
															startActivity(new Intent(Splash.this,Login.class));
															finish();
														} 
														else
														{
															if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug", "").equals("1")) {
																Utils.writeLog("Starting Login screen");
															}
															startActivity(new Intent(Splash.this, Login.class));																		
															finish();
														}
													}
												}).create().show();
							}
							else if (version.equals("LATEST")) 
							{
								// As in the optional cancel path, both branches open Login and
								// differ only in the logged registration state.
								if (Receiver.mObveliaEngine != null) 
								{
									Log.i("Provision Response(IS registered ??) ", "****"
											+ Receiver.mObveliaEngine
													.isRegistered());
									if (PreferenceManager
											.getDefaultSharedPreferences(Splash.this.getApplicationContext())
											.getString("Debug", "").equals("1")) {
										Utils.writeLog("Starting Login screen");
									}
									startActivity(new Intent(Splash.this,
											Login.class));

									finish();
								} 
								else 
								{
									if (PreferenceManager
											.getDefaultSharedPreferences(Splash.this.getApplicationContext())
											.getString("Debug", "").equals("1")) {
										Utils.writeLog("Starting Login screen");
									}
									startActivity(new Intent(Splash.this,
											Login.class));

									finish();
								}
							}
							else if (version.equals("BETA")) 
							{
								// BETA means the installed version is newer than the latest
								// published one; OK continues to Login.
								new AlertDialog.Builder(Splash.this)
										.setMessage(
												"This version of the app is not intended for distribution. Please report bugs or other problems.")
										.setTitle(R.string.app_name)
										.setIcon(R.drawable.ic_launcher)
										.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														if (PreferenceManager
																.getDefaultSharedPreferences(Splash.this.getApplicationContext())
																.getString(
																		"Debug",
																		"")
																.equals("1")) {
															Utils
																	.writeLog("Starting Login screen");
														}
														startActivity(new Intent(
																Splash.this,
																Login.class));

														finish();
													}
												}).create().show();
							}
							else if (version.equals("ERROR")) 
							{
								// ERROR closes the activity once the dialog is confirmed.
								new AlertDialog.Builder(Splash.this)
										.setMessage(
												"Error getting update information.")
										.setTitle("Info")
										.setIcon(
												android.R.drawable.ic_dialog_info)
										.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														finish();
													}
												}).create().show();
							}
						}																							
					}
				});
				
			} 
			catch (SAXException e) 
			{				
				e.printStackTrace();
			}
		}
	}
	//--------------------------------------------END<<handleProvisionResponse>>--------------------------------------------
	
	//--------------------------------------------START<<updateApp>>--------------------------------------------		
	public void updateApp(final String updateType) 
	{
		// Shows a non-cancelable horizontal progress dialog on the calling UI thread, then
		// downloads and installs on a worker thread.
		progressDialog = new ProgressDialog(Splash.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIcon(R.drawable.icon);
		progressDialog.setMessage("Downloading. Please wait...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		Thread t = new Thread() 
		{
			public void run() 
			{
				try 
				{
					// Only the first update URL is used; an empty list throws and ends in the
					// failure dialog.
					String url = APIBean.getInstance().getUpdateUrls().get(0);
					URL u = new URL(url);
					// default certificate and hostname checks apply to https
					HttpURLConnection http = (HttpURLConnection) u.openConnection();

					http.setRequestMethod("GET");
					// 15-second connect timeout; no read timeout is set here.
					http.setConnectTimeout(15 * 1000);
					http.setDoOutput(false);
					http.connect();
					byte[] buffer = new byte[1024];
					// Written to the app's private files directory under a fixed name;
					// world-readable mode lets the package installer, which runs as another app,
					// read it through the file URI.
					OutputStream out = openFileOutput("belvirix.apk",MODE_WORLD_READABLE);
					InputStream in = http.getInputStream();
					// getContentLength returns -1 when the server sends no length, and then
					// progress stays at 0 for the whole download.
					int len = http.getContentLength();

					int bytesRead = 0;
					int totalRead = 0;
					int progressValue = 0;
					while ((bytesRead = in.read(buffer)) != -1) 
					{
						out.write(buffer, 0, bytesRead);
						totalRead += bytesRead;
						if (totalRead > 0 && len > 0) 
						{
							// Percent done is totalRead * 100 / len. For example 51200 of 204800
							// bytes gives 25. The product is a long, so large files do not overflow it.
							progressValue = (int) ((totalRead * 100L) / len);
						}
						progressDialog.setProgress(progressValue);
					}
					in.close();
					out.close();
					File realFilePath = getFileStreamPath("belvirix.apk");
					// Before the file goes to the installer, its package name and signatures are
					// compared with this app. A mismatch deletes the file and throws, and the
					// catch turns that into the failure dialog.
					if (!matchesInstalledPackage(realFilePath))
					{
						realFilePath.delete();
						throw new SecurityException("Downloaded package does not match this application");
					}
					Intent i = new Intent();
					i.setAction(android.content.Intent.ACTION_VIEW);
					// ACTION_VIEW with the APK MIME type opens the system installer; the activity
					// finishes right after.
					i.setDataAndType(Uri.fromFile(realFilePath),"application/vnd.android.package-archive");
					if (progressDialog != null) 
					{
						progressDialog.cancel();
					}
					startActivity(i);
					finish();
				} 
				catch (Exception e) 
				{
					// Any failure, including the mismatch above, closes the progress dialog and
					// shows a dialog chosen by updateType.
					if (progressDialog != null) 
					{
						progressDialog.dismiss();
					}

					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							if (updateType.equals("OPTIONAL")) 
							{
								if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug","").equals("1")) 
								{
									Utils.writeLog("---------------------OPTIONAL update failed.  ------------ ");
								}
								new AlertDialog.Builder(Splash.this)
								.setMessage("Optional upgrade failed (<4444>) Continue?")
								.setTitle(R.string.app_name)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton("OK",new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog,int which)
									{
										// When the engine exists and is already registered, OK
										// only closes the dialog and the activity stays open.
										if (Receiver.mObveliaEngine != null)
										{
											Log.i("Provision Response(IS registered ??) ", "****"+ Receiver.mObveliaEngine.isRegistered());
											if (!Receiver.mObveliaEngine.isRegistered())
											{
												startActivity(new Intent(Splash.this,Login.class));
												finish();
											}
										} 
										else
										{
											if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug", "").equals("1")) 
											{
												Utils.writeLog("Starting Login screen");
											}
											startActivity(new Intent(Splash.this,Login.class));
											finish();
										}
									}
								})
								.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog,	int which) 
									{
										finish();
									}
								}).setCancelable(true).create().show();
							} 
							else if (updateType.equals("MANDATORY")) 
							{
								if (PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("Debug", "").equals("1")) 
								{
									Utils.writeLog("---------------------MANDATORY update failed.  ------------ ");
								}
								new AlertDialog.Builder(Splash.this)
								.setMessage("Mandatory upgrade failed (4444) Please try again.")
								.setTitle(R.string.app_name)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton("OK",new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog,int which)
									{
										// A failed mandatory update leaves no way forward, so OK
										// closes the activity.
										finish();
									}
								}).setCancelable(true).create().show();
							}
						}
					});
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
	//--------------------------------------------END<<updateApp>>--------------------------------------------	

	private boolean matchesInstalledPackage(File apk)
	{
		// Reads the archive's package info with signatures; a null result means the file could not
		// be parsed as a package.
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// A different package name is rejected before any signatures are compared.
		if (archive == null || !getPackageName().equals(archive.packageName))
		{
			return false;
		}
		try
		{
			// A missing installed package counts as no match.
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// the package installer also refuses a different signing certificate for the same package
			if (archive.signatures != null && !Arrays.equals(archive.signatures, installed.signatures))
			{
				return false;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
		// Reached when the names match and the signatures are equal, or when the archive reports
		// no signatures, in which case only the name was checked.
		return true;
	}
	
	//--------------------------------------------START<<VERSION CHECK>>--------------------------------------------
	protected String getVersionString() {
		// Each version string is split on dots into major, minor and build.
		String minimumVersion[] = APIBean.getInstance().getMinimumVersion()
				.split("\\.");
		String latestVersion[] = APIBean.getInstance().getLatestVersion()
				.split("\\.");
		// "Not Found" has no dots, so a failed lookup gives a single part and the status falls
		// through to LATEST.
		String strCurrentVersion = "Not Found";
		try {
			strCurrentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
		}
		String currentVersion[] = strCurrentVersion.split("\\.");
		String versionUpdateStatus = "";

		if (minimumVersion == null || latestVersion == null
				|| currentVersion == null) {
			versionUpdateStatus = "ERROR";
		}
		else {
			Log.i(" version lenght", minimumVersion.length + " "
					+ latestVersion.length + " " + currentVersion.length);

			// Only three-part versions are compared; any other shape, such as "1.2", counts as
			// LATEST. Each part must be a decimal integer, otherwise Integer.parseInt throws
			// NumberFormatException, which this method does not catch.
			if (minimumVersion.length == 3 && latestVersion.length == 3
					&& currentVersion.length == 3) {
				int CVMajor = Integer.parseInt(currentVersion[0]);
				int CVMinor = Integer.parseInt(currentVersion[1]);
				int CVBuild = Integer.parseInt(currentVersion[2]);

				int LVMajor = Integer.parseInt(latestVersion[0]);
				int LVMinor = Integer.parseInt(latestVersion[1]);
				int LVBuild = Integer.parseInt(latestVersion[2]);

				int MVMajor = Integer.parseInt(minimumVersion[0]);
				int MVMinor = Integer.parseInt(minimumVersion[1]);
				int MVBuild = Integer.parseInt(minimumVersion[2]);

				// The parts are compared in order: the first one that differs decides.
				long iOptional = LVMajor != CVMajor ? LVMajor - CVMajor
						: LVMinor != CVMinor ? LVMinor - CVMinor : LVBuild - CVBuild;

				// Mandatory
				long iMandatory = MVMajor != CVMajor ? MVMajor - CVMajor
						: MVMinor != CVMinor ? MVMinor - CVMinor : MVBuild - CVBuild;

				// Example: current 1.2.3 against latest 1.3.0 gives minor 3 - 2 = 1, so OPTIONAL;
				// current 2.0.0 against latest 1.9.9 gives 1 - 2 = -1, so BETA.
				if (iOptional > 0) {
					versionUpdateStatus = "OPTIONAL"; // Will get User Selections
				}
				else if (iOptional < 0) {
					versionUpdateStatus = "BETA";
				}
				else {
					versionUpdateStatus = "LATEST";
				}
				// Checked last so it overrides the others: current 1.2.3 with minimum 1.2.5 gives
				// build 5 - 3 = 2, so MANDATORY, even when a newer latest would also give
				// OPTIONAL.
				if (iMandatory > 0) {
					versionUpdateStatus = "MANDATORY"; // below the minimum version, update is forced
				}
			}
			else {
				versionUpdateStatus = "LATEST";
			}
		}
		return versionUpdateStatus;
	}
	//--------------------------------------------END<<VERSION>>--------------------------------------------	
	
	
	private void doSipSetting() {

		// Copies SIP account settings from APIBean into default preferences. The first encryption
		// server entry must be host:port; for "host:5060", the text before the first colon becomes
		// server and the rest, "5060", becomes port.
		SharedPreferences.Editor edit =PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).edit();
		edit.putString("server",APIBean.getInstance().getEncryptionServer().get(0)
								.substring(0,APIBean.getInstance().getEncryptionServer().get(0).indexOf(":")));
		edit.putString("port",APIBean.getInstance().getEncryptionServer().get(0)
								.substring(APIBean.getInstance().getEncryptionServer().get(0).indexOf(":") + 1));
		// Domain is the first SIP server entry; an empty list throws from get(0).
		edit.putString("domain", APIBean.getInstance().getSipServer().get(0));
		edit.putBoolean("3g",true);
		edit.putBoolean("wlan",true);
		edit.putBoolean("edge",true);
		// set account protocol to PSTN
		edit.putString("pref", "PSTN");
		for (int i = 0; i < 2; i++) 
		{
			// Clears the two stored DNS entries, dns0 and dns1.
			edit.putString("dns" + i,"");
		}
		edit.putBoolean("MWI_enabled", false);
		// commit writes synchronously, so the stored values are in place before Login starts.
		edit.commit();
	}

	private void doUpdateRequest() {

	}

	/**
	 * Builds a digest-style signed query for the given base URL. HA1 hashes the username, the
	 * stored realm and a constant secret; HA2 hashes the GET method with the URL path. The
	 * response hashes HA1, the stored nonce, the count, a fresh cnonce, the stored qop and HA2,
	 * joined by colons.
	 */
	public String createFormattedURL(String url, String requestType) {
		String formatedURL = "";
		String HA1 = MD5.asHex(MD5
				.digest("demouser:"
						+ PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext())
								.getString("realm", "")
						+ ":" + "YOUR_API_SECRET"));

		String requestPath = "";
		if (url.contains("//")) {
			requestPath = url.substring(url.indexOf("//") + 2);
			Log.i("Request Path", "" + requestPath);
		}

		if (requestPath.contains("/")) {
			requestPath = requestPath.substring(requestPath.indexOf("/"));
		}

		Log.i("Request Path", "" + requestPath);
		String HA2 = MD5.asHex(MD5.digest("GET:" + requestPath));

		// A new random 8-character cnonce on every call.
		String cnonce = Utils.createRandomString(8).trim();

		// Incremented once, before both the hash and the query use it, so the nc sent matches the
		// nc hashed. Example: nc 9 becomes 10, which is hex "a" before Utils.leftPad widens it to
		// 8.
		BelviRixMain.nc = BelviRixMain.nc + 1;

		String response = MD5.asHex(MD5
				.digest(HA1
						+ ":"
						+ PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext())
								.getString("nonce", "")
						+ ":"
						+ Utils.leftPad(8, Integer.toHexString(BelviRixMain.nc))
						+ ":"
						+ cnonce
						+ ":"
						+ PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext())
								.getString("qop", "") + ":" + HA2));

		// Each request type gets its own query layout; a type that matches none of them returns
		// the empty string.
		if (requestType.equals("balance")) {
			formatedURL = url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext())
							.getString("session_id", "") + "&" + "response="
					+ response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(BelviRixMain.nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account=ACCOUNT_NUMBER&"
					+ "pin=PIN";
		} 
		else if (requestType.equals("session")) 
		{
			// The session query sends the nonce in the clear together with the lowercased
			// response.
			formatedURL = url
					+ "?"
					+ "username="
					+ "demouser"
					+ "&"
					+ "nonce="
					+ PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext())
							.getString("nonce", "") + "&" + "response="
					+ response.toLowerCase() + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(BelviRixMain.nc)) + "&"
					+ "cnonce=" + cnonce;
		} 
		else if (requestType.equals("provision")) 
		{
			String brand = "belvirix";
			String platform_id = "android";
			String os_name = "android";
			
			// SDK holds the API level as a string.
			String os_version = android.os.Build.VERSION.SDK;
			// Sent only when the package lookup below fails.
			String version = "0.3.0";
			try
			{
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} 
			catch (PackageManager.NameNotFoundException e)
			{
			}
			formatedURL = url + "?" + "session_id="+ PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext())
											.getString("session_id", "") + "&" 
											+ "response="+ response + "&"
											+ "nc="+ Utils.leftPad(8, Integer.toHexString(BelviRixMain.nc)) + "&"
											+ "cnonce=" + cnonce + "&" 
											+ "version=" + version+ "&" 
											+ "platform_id=" + platform_id+ "&" 
											+ "os_name="+ os_name + "&" 
											+ "os_version="+ os_version + "&"
											+ "brand=" +brand;

			// mode is appended only when the preference is non-empty.
			if (!PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("mode","").equals(""))
			{
				formatedURL = formatedURL+"&mode="+PreferenceManager.getDefaultSharedPreferences(Splash.this.getApplicationContext()).getString("mode","");
			}
		}
		return formatedURL;
	}

		
	public boolean haveNetworkConnection() 
	{
		// True when any WIFI or MOBILE network reports connected; other network types are ignored.
		boolean HaveConnectedWifi = false;
		boolean HaveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) 
		{
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					HaveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					HaveConnectedMobile = true;
		}
		return HaveConnectedWifi || HaveConnectedMobile;
	}
}
