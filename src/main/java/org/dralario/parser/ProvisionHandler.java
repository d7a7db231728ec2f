/*
 * Reads a provisioning XML response with SAX and fills the shared APIBean singleton with
 * encryption and SIP servers, codecs, the encryption key, version data and per-service URL lists,
 * while writing the auth and provision URL strings to default SharedPreferences. startElement
 * empties the text buffer and raises a boolean flag when a section element opens. characters
 * appends text to that buffer, and endElement matches the closing leaf name against every raised
 * flag to decide where the text goes, then lowers the flag of any section that closes. Each flag
 * is checked on its own, so a leaf inside several open sections is recorded once for each of them.
 */
package org.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.dralario.util.APIBean;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProvisionHandler extends DefaultHandler{
	
	/**
	 * Used only to reach the default SharedPreferences when auth and provision URLs are saved.
	 */
	Context context;
	public ProvisionHandler(Context context) {
		this.context = context;
	}
	
	
	

	/**
	 * Gates characters so that only text after a start tag and before the next end tag is
	 * buffered.
	 */
	Boolean currentElement = false;
	/**
	 * Holds the text gathered since the most recent start tag, so at a leaf's end tag it is
	 * exactly that leaf's text.
	 */
	String currentValue = null;
	/**
	 * Assigned only when a provision element starts, so every bean-based branch in endElement
	 * depends on a provision start tag having come earlier in the document; otherwise it is still
	 * null.
	 */
	APIBean bean ;
	/**
	 * Reset when a section opens and incremented once per captured entry; it is used only in log
	 * tags.
	 */
	int count =0;
	/**
	 * Counts provision start tags seen by this instance and is never reset, so only the second
	 * provision start tag it sees raises provision_tag.
	 */
	int provision_count=0;
	/**
	 * Each flag stays true from its section's start tag to its end tag and tells endElement which
	 * destination a url, server or similar leaf belongs to.
	 */
	public boolean provision_tag = false;
	public boolean encryption_tag = false;
	public boolean sip_tag = false;
	public boolean auth_tag = false;
	public boolean balance_tag = false;
	public boolean destination_rate_tag = false;
	public boolean call_history_tag = false;
	public boolean last_call_tag = false;
	public boolean funding_tag = false;
	public boolean logfile_tag = false;
	public boolean update_tag = false;
	public boolean about_tag = false;
	public boolean faq_tag = false;
	public boolean sms_rate_tag = false;
	public boolean sms_send_tag = false;
	public boolean countries_tag = false;
	public boolean languages_tag = false;
	public boolean agents_tag = false;
	public boolean register_user_tag = false;
	public boolean cid_get_tag = false;
	public boolean cid_register_tag = false;
	public boolean cid_activate_tag = false;
	public boolean cid_deactivate_tag = false;
	
	/**
	 * Both accumulate URLs as one string, each value followed by "~~~~", and are re-saved whole
	 * after every url.
	 */
	public String provision_url;
	public String auth_url;
	/** Called when a tag starts */
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		
		currentElement = true;
		// Clearing on every start tag, leaves included, discards text left over from the previous
		// element.
		currentValue = "";
		
		if (localName.equals("provision")) {
			bean = APIBean.getInstance();
			
			// only the nested (second) provision element holds the provision urls
			if(provision_count==1){
			provision_tag= true;
			provision_url="";
			count=0;
			}
			// Incremented after the check, so an outer provision sees 0 and only fetches the bean,
			// the nested one sees 1 and opens URL capture, and any later one sees 2 or more and
			// does neither.
			provision_count++;
			
		} else if (localName.equals("encryption")) {
			Log.i("encryption tag " + count, "started");
			encryption_tag = true;
			count=0;
		}else if (localName.equals("sip")) {
			sip_tag = true;
			auth_url="";
			count=0;
			
		}else if (localName.equals("auth")) {
			auth_tag = true;
			auth_url="";
			count=0;
		}else if (localName.equals("balance")) {
			balance_tag = true;
			count=0;
			
		}else if (localName.equals("destination_rate")) {
			destination_rate_tag = true;
			count=0;
		}else if (localName.equals("call_history")) {
			call_history_tag = true;
			count=0;
		}else if (localName.equals("last_call")) {
			last_call_tag = true;
			count=0;
		}else if (localName.equals("funding")) {
			funding_tag = true;
			count=0;
		}else if (localName.equals("logfile")) {
			logfile_tag = true;
			count=0;
		}else if (localName.equals("update")) {
			update_tag = true;
			count=0;
		}else if (localName.equals("about")) {
			about_tag = true;
			
			Log.i("about tag started", "abt........");
			count=0;
		}else if (localName.equals("faq")) {
			faq_tag = true;
			Log.i("faq tag started", "faq........");
			count=0;
		}else if (localName.equals("sms_rate")) {
			sms_rate_tag = true;
			Log.i("ALANTEST", "sms_rate tag");
			count=0;
		}else if (localName.equals("sms_send")) {
			sms_send_tag = true;
			Log.i("ALANTEST", "sms_send tag");
			count=0;
		}else if (localName.equals("getcountries")) {
			countries_tag = true;
			Log.i("ALANTEST", "countries tag");
			count=0;
		}else if (localName.equals("getlanguages")) {
			languages_tag = true;
			Log.i("ALANTEST", "languages tag");
			count=0;
		}else if (localName.equals("agent_listing")) {
			agents_tag = true;
			Log.i("ALANTEST", "agent_listing tag");
			count=0;
		}else if (localName.equals("register_user")) {
			register_user_tag = true;
			count=0;
		}
		else if (localName.equals("cid_get")) {
			cid_get_tag = true;
			count=0;
		}
		else if (localName.equals("cid_register")) {
			cid_register_tag = true;
			count=0;
		}else if (localName.equals("cid_activate")) {
			cid_activate_tag = true;
			count=0;
		}else if (localName.equals("cid_deactivate")) {
			cid_deactivate_tag = true;
			count=0;
		}
	
	}

	/** Called when a tag closes */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		// Cleared here so that whitespace between this end tag and the next start tag is not
		// appended to the value just read.
		currentElement = false;
		
		// Each server inside encryption is appended to the bean's encryption server list in
		// document order.
		if(localName.equalsIgnoreCase("server") && encryption_tag)
		{
			Log.i("encryption url " + count, currentValue);
			bean.getEncryptionServer().add(currentValue);
			count++;
			
		}
		
		// Only one key is kept; a later key element replaces an earlier one.
		if(localName.equalsIgnoreCase("key") && encryption_tag)
		{
			Log.i("encryption key " + count, "received");
			bean.setENCRYPTION_KEY(currentValue);
		}
		
		
		if(localName.equalsIgnoreCase("server") && sip_tag)
		{
			Log.i("sip url " + count, currentValue);
			bean.getSipServer().add(currentValue);
			count++;
		}
		
		// The codec text is logged under the sip url tag but goes to the codec list, not the
		// server list.
		if(localName.equalsIgnoreCase("codec") && sip_tag)
		{
			Log.i("sip url " + count, currentValue);
			
			// A space-separated value is split into codecs, so "PCMU PCMA" adds two entries, while
			// a value with no space is added whole.
			if(currentValue.contains(" ")){
				String[] arr = currentValue.split(" ");
				for(int i=0;i<arr.length;i++){
					bean.getCodecs().add(arr[i]);
				}
			}
			else
				bean.getCodecs().add(currentValue);
		}
		
		
		// urls are accumulated into one "~~~~"-separated string
		if(localName.equalsIgnoreCase("url") && auth_tag)
		{
			auth_url = auth_url + currentValue+"~~~~";
			Log.i("auth url " + count, auth_url);
			// The preference is rewritten with the full string after each url, so urls a then b
			// store "a~~~~" and then "a~~~~b~~~~".
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEditor = preference.edit();
			
			prefEditor.putString("auth_key_url", auth_url);
			// commit writes synchronously, so the saved string is on disk before the next url is
			// handled.
			prefEditor.commit();
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && provision_tag)
		{
			Log.i("provision url " + count, currentValue);
			// Same accumulation as for auth, but it only happens while the nested provision
			// element is open and is saved under provision_key_url.
			provision_url = provision_url + currentValue+"~~~~";
			Log.i("provision url " + count, provision_url);
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEditor = preference.edit();
			
			prefEditor.putString("provision_key_url", provision_url);
			prefEditor.commit();
			count++;
		}
		
		if(localName.equalsIgnoreCase("refresh") && provision_tag)
		{
			// Taken only while provision_tag is raised, so a refresh in the outer provision
			// element is ignored.
			APIBean.getInstance().setProvision_refresh(currentValue);
		}
		
		if(localName.equalsIgnoreCase("url") && balance_tag)
		{
			Log.i("balance url " + count, currentValue);
			// Each url in a service section is appended to that section's list in document order;
			// this handler never clears these lists.
			bean.getBalanceUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && destination_rate_tag)
		{
			Log.i("destination_rate url " + count, currentValue);
			bean.getRateUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && call_history_tag)
		{
			Log.i("call_history url " + count, currentValue);
			bean.getCallHistoryUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && last_call_tag)
		{
			Log.i("last_call url " + count, currentValue);
			bean.getLastCallUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && funding_tag)
		{
			Log.i("funding url " + count, currentValue);
			bean.getFundUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && logfile_tag)
		{
			Log.i("log url " + count, currentValue);
			bean.getLogUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("latest_version") && update_tag)
		{
			Log.i("latest_version " + count, currentValue);
			// A single value, so the last latest_version or minimum_version element read wins.
			bean.setLatestVersion(currentValue);
		}
		
		if(localName.equalsIgnoreCase("minimum_version") && update_tag)
		{
			bean.setMinimumVersion(currentValue);
			Log.i("minimum_version " + count, currentValue);
		}
		
		// Update download links are read from download elements rather than url elements.
		if(localName.equalsIgnoreCase("download") && update_tag)
		{
			Log.i("download url " + count, currentValue);
			bean.getUpdateUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("content") && about_tag)
		{
			// About and FAQ content is only logged; nothing from these sections is stored.
			Log.i("content", "content");
			Log.i("about url " + count, "****" + currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("content") && faq_tag)
		{
			Log.i("faq url " + count, currentValue);
			count++;
		}
		
		
		if(localName.equalsIgnoreCase("url") && sms_rate_tag)
		{
			Log.i("sms rate url " + count, currentValue);
			bean.getSmsRateUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && sms_send_tag)
		{
			Log.i("sms send url " + count, currentValue);
			bean.getSmsSendUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && languages_tag)
		{
			Log.i("get languages url " + count, currentValue);
			bean.getGetLanguagesUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && countries_tag)
		{
			Log.i("get countries " + count, currentValue);
			bean.getGetCountriesUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && agents_tag)
		{
			Log.i("agent listing " + count, currentValue);
			bean.getAgentListingUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && register_user_tag)
		{
			Log.i("register user " + count, currentValue);
			bean.getRegisterUserUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && cid_get_tag)
		{
			Log.i("get caller id " + count, currentValue);
			bean.getCallerIdGetUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && cid_register_tag)
		{
			Log.i("get caller id " + count, currentValue);
			bean.getCallerIdRegisterUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && cid_activate_tag)
		{
			Log.i("get caller id " + count, currentValue);
			bean.getCallerIdActivateUrls().add(currentValue);
			count++;
		}
		
		if(localName.equalsIgnoreCase("url") && cid_deactivate_tag)
		{
			Log.i("get caller id " + count, currentValue);
			bean.getCallerIdDeactivateUrls().add(currentValue);
			count++;
		}
		
		
		// These response fields are matched whatever section is open; only the timestamp is
		// stored, as the last provision time, while code and message are only logged.
		if (localName.equalsIgnoreCase("api_timestamp")) {
			Log.i("api_timestamp", currentValue);
			APIBean.getInstance().setLast_provision(currentValue);
		} else if (localName.equalsIgnoreCase("api_code")) {
			Log.i("api_code", currentValue);
		} else if (localName.equalsIgnoreCase("api_message")) {
			Log.i("api_message", currentValue);
		}
		
		// Section flags are lowered by exact-case name, while the leaf names above are matched
		// without regard to case.
		if (localName.equals("provision")) {
			provision_tag= false;
		} else if (localName.equals("encryption")) {
			encryption_tag = false;
		}else if (localName.equals("sip")) {
			sip_tag = false;
			
		}else if (localName.equals("auth")) {
			auth_tag = false;
		}else if (localName.equals("balance")) {
			balance_tag = false;
			
		}else if (localName.equals("destination_rate")) {
			destination_rate_tag = false;
		}else if (localName.equals("call_history")) {
			call_history_tag = false;
		}else if (localName.equals("last_call")) {
			last_call_tag = false;
		}else if (localName.equals("funding")) {
			funding_tag = false;
		}else if (localName.equals("logfile")) {
			logfile_tag = false;
		}else if (localName.equals("update")) {
			update_tag = false;
		}else if (localName.equals("sms_rate")) {
			sms_rate_tag = false;
		}else if (localName.equals("sms_send")) {
			sms_send_tag = false;
		}else if (localName.equals("getcountries")) {
			countries_tag = false;
		}else if (localName.equals("getlanguages")) {
			languages_tag = false;
		}else if (localName.equals("agent_listing")) {
			agents_tag = false;
		}else if (localName.equals("register_user")) {
			register_user_tag = false;
		}
		else if (localName.equals("cid_get")) {
			cid_get_tag = false;
		}
		else if (localName.equals("cid_register")) {
			cid_register_tag = false;
		}else if (localName.equals("cid_activate")) {
			cid_activate_tag = false;
		}else if (localName.equals("cid_deactivate")) {
			cid_deactivate_tag = false;
		}else if (localName.equals("about")) {
			about_tag = false;
		}
		else if (localName.equals("faq")) {
			Log.i("faq tag ", "end");
		}
		
		
	}

	
	/** Called to get the text of a tag */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		if (currentElement) {
			// SAX may deliver one element's text in several chunks, so they are concatenated
			// rather than assigned.
			currentValue += new String(ch, start, length);
		}
	}
	
}
