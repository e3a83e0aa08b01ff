/*
 * Serializes a QueryIQ and parses it back through QueryProvider, requiring equal item maps. The
 * values include markup characters and quotes, Cyrillic text with the ^^^ and ::: separators, and
 * an empty string.
 */
package com.norvaro.pica.app.im.plugin.xmpp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class QueryIQTest {

    @Test
    public void itemsSurviveTheWireWithMarkupAndEmptyValues() throws Exception {
        XmppConnection.QueryIQ out = new XmppConnection.QueryIQ();
        out.items.put("name", "<Club & \"Co\">");
        out.items.put("groupinfo", "1^^^Хүн^^^a:::2^^^b^^^c");
        out.items.put("error", "");

        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(out.getChildElementXML()));
        // Moves the parser onto the query start tag, where parseIQ expects to begin.
        parser.next();
        XmppConnection.QueryIQ in = (XmppConnection.QueryIQ) new XmppConnection.QueryProvider().parseIQ(parser);
        assertEquals(out.items, in.items);
    }
}
