/*
 * Reads an authentication response with SAX and stores the text of each session_id element in
 * default SharedPreferences under "session_id", so a later session_id overwrites an earlier one.
 * Element text is buffered between start and end tags and read at the end tag.
 */
package org.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SessionHandler extends DefaultHandler {
    Context context;
    
    public SessionHandler(Context context) {
        this.context = context;
    }

    Boolean currentElement = false;
    String currentValue = null;
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (currentElement) {
            // SAX may split one element's text across several calls, so chunks are appended.
            currentValue += new String(ch, start, length);
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Stops buffering until the next start tag, so text between elements is not added.
        currentElement = false;
    
        if (localName.equalsIgnoreCase("session_id")) {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefEditor = preference.edit();
            prefEditor.putString("session_id", currentValue);
            // commit writes synchronously, so the session id is saved before parsing moves on.
            prefEditor.commit();
        }
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        currentElement = true;
        currentValue = "";
        
        if (localName.equals("authenticate")) {
        }
    } 
}
