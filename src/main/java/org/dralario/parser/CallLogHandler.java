/*
 * SAX handler that rebuilds the static call history list BelviRixMain.callLog from a call_history
 * document. The call_history start tag replaces the list, each call start tag creates a fresh
 * CallBean, the child elements fill that bean, and the call end tag appends it. Field elements
 * must sit inside a call, or they write to the previous bean or to none. api_timestamp is passed
 * to APIBean wherever it appears.
 */
package org.dralario.parser;

import android.content.Context;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.belvirix.ui.BelviRixMain;
import org.dralario.bean.CallBean;
import org.dralario.util.APIBean;
import org.dralario.util.Utils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the call history.
 */
public class CallLogHandler extends DefaultHandler {

    Context context;
    Boolean currentElement = false;
    String currentValue = null;
    CallBean bean;

    public CallLogHandler(Context context) {
        this.context = context;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        currentElement = true;
        currentValue = "";
        if (localName.equalsIgnoreCase("call_history")) {
            // The old list is discarded here, so each parse yields only the calls in the current
            // document.
            BelviRixMain.callLog = new ArrayList<CallBean>();
        } else if (localName.equalsIgnoreCase("call")) {
            // A new bean for each call keeps entries from sharing field values.
            bean = new CallBean();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        currentElement = false;
        if (localName.equalsIgnoreCase("time")) {
            // time is given in seconds
        	SimpleDateFormat df  = new SimpleDateFormat("dd-MM-yyyy"); 
        	// Seconds are scaled to milliseconds. Example: 86400 is 02-01-1970 in UTC, but the
        	// format uses the device's default time zone. An empty or non-numeric time throws
        	// NumberFormatException, unlike duration.
        	String date = df.format(new Date(Long.parseLong(currentValue) * 1000)); 
            bean.setDate(date);
        } else if (localName.equalsIgnoreCase("duration")) {
            // Empty text counts as 0 seconds before it is formatted.
            int timeInSeconds = currentValue.equals("") ? 0 : Integer.parseInt(currentValue); // an empty duration is 0 s
        	String duration = Utils.formatIntoHHMMSS(timeInSeconds);
        	
        	bean.setDuration(duration);
        } else if (localName.equalsIgnoreCase("destination_name")) {
            bean.setDestinationName(currentValue);
        } else if (localName.equalsIgnoreCase("destination_number")) {
            bean.setNumber(currentValue);
        } else if (localName.equalsIgnoreCase("cost")) {
            bean.setCost(currentValue);
        } else if (localName.equalsIgnoreCase("call")) {
            // The bean is appended only at the call end tag, so a call element left unclosed is
            // not added.
            BelviRixMain.callLog.add(bean);
        }

        if (localName.equalsIgnoreCase("api_timestamp")) {
            APIBean.getInstance().setTimestamp(currentValue);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (currentElement) {
            currentValue += new String(ch, start, length);
        }
    }
}
