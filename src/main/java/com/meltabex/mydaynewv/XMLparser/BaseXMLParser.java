package com.meltabex.mydaynewv.XMLparser;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Walks the response once and hands every element, empty ones included, to getTagContent in
 * document order. An element is reported at its first child or at its end tag, whichever comes
 * first, with the text read up to there. A parse error, or an exception from getTagContent, ends
 * the walk quietly; what was reported before stays reported.
 */
public class BaseXMLParser {

    private String response;
    private GetTagContent getTagContent;

    public BaseXMLParser(String response, GetTagContent getTagContent) {
        this.response = response;
        this.getTagContent = getTagContent;
    }

    public void parse() {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(response));
            String tag = null;
            String text = "";
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.TEXT) {
                    text += xpp.getText();
                } else if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) {
                    if (tag != null)
                        getTagContent.getTagContent(tag, text);
                    tag = eventType == XmlPullParser.START_TAG ? xpp.getName() : null;
                    text = "";
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Log.e("xmlparserlog", "parse stopped: " + e.getMessage());
        }
    }
}
