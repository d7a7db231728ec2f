/*
 * Reads an SMS send response with SAX and keeps only api_timestamp text, passed to
 * APIBean.setTimestamp; all other element text is buffered and then dropped.
 */
package org.dralario.parser;

import android.content.Context;

import org.dralario.util.APIBean;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SmsSendHandler extends DefaultHandler {
	
	Context context;
    
    public SmsSendHandler(Context context) {
        this.context = context;
    }
  

    Boolean currentElement = false;
    String currentValue = null;
   

    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (currentElement) {
			// Chunks are appended because SAX may deliver one element's text in several calls.
			currentValue += new String(ch, start, length);   
		}
    }
    
  
    
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentElement = false;
		
		if (localName.equalsIgnoreCase("api_timestamp")) {
			APIBean.getInstance().setTimestamp(currentValue);
		}
			
	}
	
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		currentElement = true;
		// Emptying the buffer on every start tag means the timestamp holds only its own text.
		currentValue = "";
		
		if (localName.equals("sms_send")) {
		} 
		
	}	
}
