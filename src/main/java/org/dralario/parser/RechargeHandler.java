/*
 * Reads a recharge response with SAX, saving balance text to default SharedPreferences under
 * "balance" and passing api_timestamp text to APIBean.setTimestamp. startElement empties the
 * buffer, characters appends to it, and endElement acts on the closing element's name.
 */
package org.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.dralario.util.APIBean;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RechargeHandler extends DefaultHandler {
    Context context;
    
    public RechargeHandler(Context context) {
        this.context = context;
        balanceElementCount = 0;
    }
    
    
    Boolean currentElement = false;
    String currentValue = null;
    /**
     * Becomes 1 at the first exact-case balance end tag and is never lowered, so it only gates
     * storing until then.
     */
    int balanceElementCount = 0;
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (currentElement) {
            currentValue += new String(ch, start, length);
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        currentElement = false;
        // The check below runs in the same call, so the first balance end tag is already stored,
        // and a "BALANCE" end tag before any "balance" one is skipped because the counter is still
        // 0.
        if (localName.equals("balance") && balanceElementCount == 0) { 
            balanceElementCount = 1;
        } 
        
        if (localName.equalsIgnoreCase("balance") && balanceElementCount == 1) {
        	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefEditor = preference.edit();
            
            // Each later balance element overwrites the stored value; commit writes it
            // synchronously.
            prefEditor.putString("balance", currentValue);
            prefEditor.commit();
        } 
        
        if (localName.equalsIgnoreCase("api_timestamp")) {
            APIBean.getInstance().setTimestamp(currentValue);
        }
    } 
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        currentElement = true;
        currentValue = "";
    } 
}
