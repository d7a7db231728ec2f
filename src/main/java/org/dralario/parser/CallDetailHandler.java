/*
 * SAX handler for a single call's details that copies destination name and number, cost and
 * formatted duration into static InCallScreen fields. It also stores a balance into default
 * SharedPreferences and passes api_timestamp to APIBean. Values are buffered per element and
 * applied as each end tag arrives.
 */
package org.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.obvelia.sipua.ui.InCallScreen;
import org.dralario.util.APIBean;
import org.dralario.util.Utils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallDetailHandler extends DefaultHandler {
	
	Context context;
	Boolean currentElement = false;
	String currentValue = null;
	
	public CallDetailHandler(Context context){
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
	        if (localName.equalsIgnoreCase("destination_name")){
	        	InCallScreen.DESTINATION_NAME = currentValue;
	        }
	        else if (localName.equalsIgnoreCase("destination_number")){
	        	InCallScreen.DESTINATION_NUMBER = currentValue;
	        }
	        else if (localName.equalsIgnoreCase("cost")){
	        	InCallScreen.COST = currentValue;
	        }
	        else if (localName.equalsIgnoreCase("duration")){
	        	// A non-numeric duration makes Integer.parseInt throw NumberFormatException, which
	        	// is not caught here. Example: 3725 seconds is 1 h 2 min 5 s before formatting.
	        	int timeInSeconds = currentValue.equals("") ? 0 : Integer.parseInt(currentValue); // an empty duration is 0 s
	        	String duration = Utils.formatIntoHHMMSS(timeInSeconds);
	        	InCallScreen.DURATION = duration;
	        }
	        // This is checked apart from the else-if chain above, so a "balance" element updates
	        // the preference in every case.
	        if (localName.equalsIgnoreCase("balance")){
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("balance", currentValue);
				editor.commit();
	        }
	        if (localName.equalsIgnoreCase("api_timestamp")){
	        	APIBean.getInstance().setTimestamp(currentValue);
	        }
	    }

	    @Override
	    public void characters(char[] ch, int start, int length)
	            throws SAXException {
	        // Chunks are joined because one element's text may arrive in several characters calls.
	        if (currentElement) {
	            currentValue += new String(ch, start, length);
	        }
	    }
}
