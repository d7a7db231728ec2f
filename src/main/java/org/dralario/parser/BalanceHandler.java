/*
 * SAX handler for a balance response that stores the text of the "value" element as the "balance"
 * preference and passes api_timestamp to the shared APIBean. Text is collected from each start tag
 * up to its end tag, and the value is matched on the end tag.
 */
package org.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.dralario.util.APIBean;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BalanceHandler extends DefaultHandler {
	
	Context context;
	Boolean currentElement = false;
	String currentValue = null;
	
	public BalanceHandler(Context context){
	    this.context = context;
	}

	@Override
	public void startElement(String uri, String localName,
			String name, Attributes attributes) throws SAXException {
		 currentElement = true;
		 currentValue = "";
	    }

	    @Override
	    public void endElement(String uri, String localName, String name)
	            throws SAXException {
	        currentElement = false;
	        // Any element named "value" at any depth overwrites the stored balance, so the last
	        // one in the document wins.
	        if (localName.equalsIgnoreCase("value")){
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("balance", currentValue);
				editor.commit();
	        }
	        // This is a separate check, so the timestamp is handled whatever the previous branch
	        // matched.
	        if (localName.equalsIgnoreCase("api_timestamp")){
	        	APIBean.getInstance().setTimestamp(currentValue);
	        }
	    }

	    @Override
	    public void characters(char[] ch, int start, int length)
	            throws SAXException {
	        if (currentElement) {
	            currentValue += new String(ch, start, length);
	        }
	    }

	   
}
