/*
 * SAX handler for a destination lookup that puts the rate and destination name into static
 * InCallScreen fields and passes api_timestamp to APIBean. Text is buffered between each start tag
 * and its end tag.
 */
package org.dralario.parser;

import android.content.Context;

import org.obvelia.sipua.ui.InCallScreen;
import org.dralario.util.APIBean;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *         Parser class for destination.
 */
public class DestinationParser extends DefaultHandler {

    Context context;
    Boolean currentElement = false;
    String currentValue = null;

    public DestinationParser(Context context) {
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
        // The api_timestamp, api_code and api_message elements take the empty branch, so a status
        // element can never overwrite the rate or name. Only api_timestamp is then used below.
        if (localName.equalsIgnoreCase("api_timestamp") || localName.equalsIgnoreCase("api_code")
                || localName.equalsIgnoreCase("api_message")) {

        } else {
            if (localName.equalsIgnoreCase("value")) {
                // The text of any "value" element becomes the rate, and the last one in the
                // document wins.
                InCallScreen.DESTINATION_RATE = currentValue;

            } else if (localName.equalsIgnoreCase("destination_name")) {
                InCallScreen.DESTINATION = currentValue;
            }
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
