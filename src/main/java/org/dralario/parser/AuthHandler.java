/*
 * SAX handler that saves the digest challenge fields nonce, realm, qop and stale from an auth
 * response into default SharedPreferences. HttpManager later reads nonce, realm and qop from there
 * when it signs URLs. Text is buffered between a start tag and its end tag, and each matching end
 * tag commits its value at once.
 */
package org.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AuthHandler extends DefaultHandler {
	
	Context context;
	Boolean currentElement = false;
	String currentValue = null;
	
	public AuthHandler(Context context){
	    this.context = context;
	}

	@Override
	public void startElement(String uri, String localName,
			String name, Attributes attributes) throws SAXException {
		 // Resetting at each start tag means a parent element keeps only the text after its last
		 // child.
		 currentElement = true;
		 currentValue = "";
	    }

	    @Override
	    public void endElement(String uri, String localName, String name)
	            throws SAXException {
	        // Text that arrives after an end tag and before the next start tag is ignored.
	        currentElement = false;
	        // Tags are matched by local name, ignoring case, and the value is stored exactly as
	        // buffered, including any whitespace.
	        if (localName.equalsIgnoreCase("nonce")){
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("nonce", currentValue);
				editor.commit();
	        }
	        else if (localName.equalsIgnoreCase("realm")){
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("realm", currentValue);
				editor.commit();
	        }
	        else if (localName.equalsIgnoreCase("qop")){
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("qop", currentValue);
				editor.commit();
	        }
	        else if (localName.equalsIgnoreCase("stale")){
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("stale", currentValue);
				editor.commit();
	        }
	    }

	    @Override
	    public void characters(char[] ch, int start, int length)
	            throws SAXException {
	        if (currentElement) {
	            // SAX may deliver one element's text in several chunks, so the pieces are
	            // concatenated.
	            currentValue += new String(ch, start, length);
	        }
	    }
}
