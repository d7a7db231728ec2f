/*
 * SAX handler for caller-ID status that writes the caller ID and two flags into static
 * BelviRixMain fields and passes api_timestamp to APIBean. Each value is decided when its element
 * closes.
 */
package org.dralario.parser;

import android.content.Context;
import android.util.Log;

import org.belvirix.ui.BelviRixMain;
import org.dralario.util.APIBean;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CIDGetHandler extends DefaultHandler {

	Context context;
	Boolean currentElement = false;
	String currentValue = null;

	public CIDGetHandler(Context context) {
		this.context = context;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
	    currentElement = false;

	    if (localName.equalsIgnoreCase("callerid")) {
	    	BelviRixMain.strCallerId = currentValue;
	    }
	    
	    if (localName.equalsIgnoreCase("request")) {
	    	// Any non-empty text counts as requested, even whitespace alone.
	    	if(!("".equals(currentValue))) {
	    		Log.d("CIDTEST", "requested currentValue: (" + currentValue + ")");
	    		BelviRixMain.bCallerIdRequested = true;
	    	}else {
	    		BelviRixMain.bCallerIdRequested = false;
	    	}
	    }
	    
	    if (localName.equalsIgnoreCase("activated")) {
	    	// Activated only when the text is longer than 5 characters: "active" (6) gives true,
	    	// while "yes" (3) or "" gives false.
	    	if(currentValue.length()>5) { 
	    		Log.d("CIDTEST", "activated currentValue: (" + currentValue + ")");
	    		BelviRixMain.bCallerIdActivated = true;
	    	}else {
	    		BelviRixMain.bCallerIdActivated = false;
	    	}

	    }

	    if (localName.equalsIgnoreCase("api_timestamp")) {
	        APIBean.getInstance().setTimestamp(currentValue);
	    }

	    // The buffer is also cleared after every end tag, not just at the next start tag.
	    currentValue = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
	    if (currentElement) {
	        currentValue += new String(ch, start, length);
	    }
	}
}
