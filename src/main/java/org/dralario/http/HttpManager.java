/*
 * Lazily creates one shared HttpManager and keeps a static request and Context that its methods
 * use for preference lookups and network calls. getApis reads the auth URL list from default
 * SharedPreferences (or a fixed default URL) and starts the auth request on a new thread through
 * the shared req. createFormattedURL builds signed URLs for balance, session and provision calls
 * using the nonce, realm and qop that AuthHandler stores in the same preferences, and it bumps the
 * shared BelviRixMain.nc counter each time. getInstance must run first so that context is set
 * before either method reads preferences.
 */
package org.dralario.http;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.belvirix.ui.BelviRixMain;
import org.dralario.util.Utils;
import org.zoolu.tools.MD5;

public class HttpManager implements HttpListener {

	public static boolean IS_RE_REQUEST = false;
	static HttpManager manager;
	static HttpRequest req;
	static Context context;
	public static int RE_REQUEST_ID = 0;
	
	int arAuthRequestNo = 0;
	int arProvisionRequestNo = 0;
	int arSessionRequestNo = 0;
	ArrayList<String> arAuthList;
	ArrayList<String> arProvisionList;
	
	public HttpManager() {
		
	}
	
	/**
	 * Each call replaces the static context, even when the existing instance is returned, so later
	 * preference reads use the Context of the latest caller.
	 */
	public static HttpManager getInstance(Context c) {
		context = c;
		if (manager == null) {
			manager = new HttpManager();
		}
		return manager;
	}
	
	/**
	 * The request runs on a separate thread and marks the shared req with REQUEST_ID 1 before
	 * sending.
	 */
	private void getApis() {
		try {
			Thread t = new Thread() {
			public void run() {
				req.REQUEST_ID = 1;
				if(PreferenceManager.getDefaultSharedPreferences(context).getString("auth_key_url", "").equals("")) {
					String url = "https://api.voip.example/auth?username=exampleuser";
					req.request(url); 
				}
				else {
					String url = PreferenceManager.getDefaultSharedPreferences(context).getString("auth_key_url", "");
					// drop the trailing "~~~~" separated part before splitting
					if (url.contains("~~~~")) {
						// Example: "a~~~~b~~~~" becomes "a~~~~b" and then the list [a, b], while
						// "a~~~~" becomes "a" and takes the single-URL branch below.
						url = url.substring(0, url.lastIndexOf("~~~~"));
					}
					arAuthList	=	new ArrayList<String>();
					if (url.contains("~~~~")) {
						String	strUrls[] = url.split("~~~~");
						for (int index = 0, n = strUrls.length; index < n; index++) {
							arAuthList.add(strUrls[index]);
						}
						// Only the first URL in the list is requested here, and arAuthRequestNo
						// records that index 0 is in use.
						arAuthRequestNo = 0;
						req.request(arAuthList.get(0)+ "?" + 
								"username=" + "exampleuser");
					}
					else {
						// If the stored value is blank after trimming, no request is sent.
						if (!url.trim().equals("")) {
							url = url + "?" + "username=" + "exampleuser";
							req.request(url); 
						}
					}
				}
			}
			};
			t.start();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void notifyResponse(HttpRequest req) {
	}

	/**
	 * Returns "" for any reqType other than balance, session or provision, but it still increments
	 * nc and computes a response first.
	 */
	public String createFormattedURL(String newUrl, String reqType) {

        String formatedURL = "";
        // formatting response

        String HA1 = MD5.asHex(MD5.digest("exampleuser"+":"+PreferenceManager.getDefaultSharedPreferences(context).getString("realm", "")+":"+"SECRET_PLACEHOLDER"));
        
        String requestPath="";
        if(newUrl.contains("//")){
            requestPath = newUrl.substring(newUrl.indexOf("//")+2);
        	Log.i("Request Path",""+requestPath);
        }
        
        if(requestPath.contains("/")){
        	requestPath = requestPath.substring(requestPath.indexOf("/"));
        }
        Log.i("Request Path",""+requestPath);
        String HA2 = MD5.asHex(MD5.digest("GET"+":"+requestPath));
        
        String cnonce = Utils.createRandomString(8).trim();

        // The counter is incremented before use, so the response hash and the nc parameter both
        // carry the new value, e.g. 26 is sent as the leftPad form of "1a".
        ++BelviRixMain.nc;

        // The digest with qop is MD5(HA1:nonce:nc:cnonce:qop:HA2). cnonce is drawn fresh per URL,
        // so two calls never reuse the same hash inputs.
        String response = MD5.asHex(MD5.digest(HA1+":"+PreferenceManager.getDefaultSharedPreferences(context).getString("nonce", "")+":"+Utils.leftPad(8, Integer.toHexString(BelviRixMain.nc))+":"+cnonce+":"+PreferenceManager.getDefaultSharedPreferences(context).getString("qop", "")+":"+HA2));

        if (reqType.equals("balance")) {

            formatedURL = newUrl + "?" +
            "session_id=" + PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", "") + "&" +
            "response=" + response + "&" +
            "nc=" + Utils.leftPad(8, Integer.toHexString(BelviRixMain.nc)) + "&" +
            "cnonce=" + cnonce + "&" +
            "account=ACCOUNT_PLACEHOLDER&" + "pin=PIN_PLACEHOLDER";

        } else if (reqType.equals("session")) {
            formatedURL = newUrl + "?" +
            "username=" + "exampleuser" + "&" +
            "nonce=" + PreferenceManager.getDefaultSharedPreferences(context).getString("nonce", "") + "&" +
            "response=" + response.toLowerCase() + "&" +
            "nc=" + Utils.leftPad(8, Integer.toHexString(BelviRixMain.nc)) + "&" +
            "cnonce=" + cnonce;
        } else if (reqType.equals("provision")) {
            String brand = "belvirix";
            String platform_id = "winpc";
            String os_name = "windows";
            String os_version = Build.VERSION.SDK;
            String version = "0.3.0";

            formatedURL = newUrl + "?" +
            "session_id=" + PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", "") + "&" + "response=" + response + "&" + "nc=" + Utils.leftPad(8, Integer.toHexString(BelviRixMain.nc)) + "&" + "cnonce=" + cnonce + "&" + "version=" + version + "&" + "platform_id=" + platform_id + "&" + "os_name=" + os_name + "&" + "os_version=" + os_version + "&" + "brand=" + brand;

            // mode is appended only when the preference is non-empty.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getString("mode", "").equals("")) {
                formatedURL += "&mode=" + PreferenceManager.getDefaultSharedPreferences(context).getString("mode", "");
            }
        }
        return formatedURL;
    }
	
}
