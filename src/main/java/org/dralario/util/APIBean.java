/*
 * Lazily created singleton holding API state as text settings and one list per service of server
 * addresses or URLs. Writers fill it through setters and by adding to the lists in place; screens
 * read the same object. Only getInstance is synchronized; the fields and lists carry no locking of
 * their own.
 */
package org.dralario.util;

import java.util.ArrayList;

/**
 * The API state that the provision reply and the other parsers fill and the screens read. A value
 * that no reply has set reads as empty text.
 */
public class APIBean {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static APIBean instance;

	public String last_call_delay = "";

	/**
	 * Settings are stored as the raw text the reply gave; callers parse any number or time
	 * themselves.
	 */
	private String ENCRYPTION_KEY = "";
	private String latestVersion = "";
	private String minimumVersion = "";
	private String provision_refresh = "";
	private String last_provision = "";
	private String timestamp = "";

	/**
	 * Lists are final and never replaced, so a reference taken from a getter stays valid; any
	 * refill has to clear and add to the same list.
	 */
	private final ArrayList<String> encryptionServer = new ArrayList<String>();
	private final ArrayList<String> sipServer = new ArrayList<String>();
	private final ArrayList<String> codecs = new ArrayList<String>();
	private final ArrayList<String> balanceUrls = new ArrayList<String>();
	private final ArrayList<String> rateUrls = new ArrayList<String>();
	private final ArrayList<String> callHistoryUrls = new ArrayList<String>();
	private final ArrayList<String> lastCallUrls = new ArrayList<String>();
	private final ArrayList<String> fundUrls = new ArrayList<String>();
	private final ArrayList<String> logUrls = new ArrayList<String>();
	private final ArrayList<String> updateUrls = new ArrayList<String>();
	private final ArrayList<String> smsRateUrls = new ArrayList<String>();
	private final ArrayList<String> smsSendUrls = new ArrayList<String>();
	private final ArrayList<String> getCountriesUrls = new ArrayList<String>();
	private final ArrayList<String> getLanguagesUrls = new ArrayList<String>();
	private final ArrayList<String> agentListingUrls = new ArrayList<String>();
	private final ArrayList<String> registerUserUrls = new ArrayList<String>();
	private final ArrayList<String> callerIdGetUrls = new ArrayList<String>();
	private final ArrayList<String> callerIdRegisterUrls = new ArrayList<String>();
	private final ArrayList<String> callerIdActivateUrls = new ArrayList<String>();
	private final ArrayList<String> callerIdDeactivateUrls = new ArrayList<String>();

	/**
	 * synchronized makes the null check and creation one step, so two threads calling first at
	 * once still get the same instance.
	 */
	public static synchronized APIBean getInstance() {
		if (instance == null) {
			instance = new APIBean();
		}
		return instance;
	}

	/**
	 * Setters store the value as given; a null passed in replaces the empty-text default and is
	 * returned as null.
	 */
	public String getENCRYPTION_KEY() { return ENCRYPTION_KEY; }
	public void setENCRYPTION_KEY(String key) { ENCRYPTION_KEY = key; }
	public String getLatestVersion() { return latestVersion; }
	public void setLatestVersion(String version) { latestVersion = version; }
	public String getMinimumVersion() { return minimumVersion; }
	public void setMinimumVersion(String version) { minimumVersion = version; }
	public String getProvision_refresh() { return provision_refresh; }
	public void setProvision_refresh(String refresh) { provision_refresh = refresh; }
	public String getLast_provision() { return last_provision; }
	public void setLast_provision(String time) { last_provision = time; }
	public String getTimestamp() { return timestamp; }
	public void setTimestamp(String time) { timestamp = time; }

	/**
	 * Returns the live list, not a copy: a change made through one holder is seen by all.
	 */
	public ArrayList<String> getEncryptionServer() { return encryptionServer; }
	public ArrayList<String> getSipServer() { return sipServer; }
	public ArrayList<String> getCodecs() { return codecs; }
	public ArrayList<String> getBalanceUrls() { return balanceUrls; }
	public ArrayList<String> getRateUrls() { return rateUrls; }
	public ArrayList<String> getCallHistoryUrls() { return callHistoryUrls; }
	public ArrayList<String> getLastCallUrls() { return lastCallUrls; }
	public ArrayList<String> getFundUrls() { return fundUrls; }
	public ArrayList<String> getLogUrls() { return logUrls; }
	public ArrayList<String> getUpdateUrls() { return updateUrls; }
	public ArrayList<String> getSmsRateUrls() { return smsRateUrls; }
	public ArrayList<String> getSmsSendUrls() { return smsSendUrls; }
	public ArrayList<String> getGetCountriesUrls() { return getCountriesUrls; }
	public ArrayList<String> getGetLanguagesUrls() { return getLanguagesUrls; }
	public ArrayList<String> getAgentListingUrls() { return agentListingUrls; }
	public ArrayList<String> getRegisterUserUrls() { return registerUserUrls; }
	public ArrayList<String> getCallerIdGetUrls() { return callerIdGetUrls; }
	public ArrayList<String> getCallerIdRegisterUrls() { return callerIdRegisterUrls; }
	public ArrayList<String> getCallerIdActivateUrls() { return callerIdActivateUrls; }
	public ArrayList<String> getCallerIdDeactivateUrls() { return callerIdDeactivateUrls; }
}
