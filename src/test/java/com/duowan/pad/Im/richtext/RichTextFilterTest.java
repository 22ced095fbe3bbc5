/*
 * Checks three pieces of rich-text handling under Robolectric. A RichTextWrapper, given a factory
 * holding a ticket filter and a URL filter, turns a sentence into clickable spans, and each span
 * hands its parsed values to the listener when clicked. DefaultSmile replaces the smiley keys it
 * knows with ImageSpans and returns how many it replaced. UrlInfo.parse finds nothing in plain
 * text. Each test builds what it needs and shares no state with the others.
 */
package com.duowan.pad.Im.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.duowan.pad.base.smile.DefaultSmile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RichTextFilterTest {

    @Test
    public void linksAndTicketsInATextBecomeSpansThatReportTheirTap() {
        // A created Activity serves as the Context that the TextView needs.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        TextView tv = new TextView(activity);
        RichTextWrapper wrapper = new RichTextWrapper(tv);
        // The listener copies each click's parse result into this map, so the asserts read what
        // the last span reported; the ticket click adds its keys to those the URL click left.
        final Map<String, Object> clicked = new HashMap<String, Object>();
        RichTextFilterFactory.IRichTextFilterListener listener = new RichTextFilterFactory.IRichTextFilterListener() {
            @Override
            public void onSpanClicked(Object span, Map<String, Object> parseResult) {
                clicked.putAll(parseResult);
            }
        };
        // The factory and the listener are both set before setText, and the spans are then read
        // back from getText.
        wrapper.setRichTextFilterFactory(new RichTextFilterFactory(new YYTicketFilter(), new UrlFilter()));
        wrapper.setRichTextFilterListener(listener);

        String text = "see www.example.com/a or yy://12345 now";
        wrapper.setText(text);
        Spannable sp = wrapper.getText();

        UrlFilter.UrlSpan[] urls = sp.getSpans(0, sp.length(), UrlFilter.UrlSpan.class);
        assertEquals(1, urls.length);
        assertEquals(text.indexOf("www"), sp.getSpanStart(urls[0]));
        assertEquals(text.indexOf(" or"), sp.getSpanEnd(urls[0]));
        // Calling onClick directly runs the span's tap handling, which must reach the listener
        // with the URL text under URL_VALUE_KEY.
        urls[0].onClick(tv);
        assertEquals("www.example.com/a", clicked.get(UrlFilter.URL_VALUE_KEY));

        YYTicketFilter.YYTicketSpan[] tickets = sp.getSpans(0, sp.length(), YYTicketFilter.YYTicketSpan.class);
        assertEquals(1, tickets.length);
        assertEquals(text.indexOf("yy://"), sp.getSpanStart(tickets[0]));
        tickets[0].onClick(tv);
        // The number after the scheme must come back as a long: assertEquals on Objects would find
        // an Integer 12345 unequal to 12345L.
        assertEquals(12345L, clicked.get(YYTicketFilter.YY_TICKET_SID_VALUE_KEY));
        assertEquals(YYTicketFilter.TICKET_TYPE_CHANNEL, clicked.get(YYTicketFilter.YY_TICKET_TYPE_VALUE_KEY));
    }

    @Test
    public void knownSmileyKeysAreShownAsImages() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        SpannableString text = new SpannableString("hi /{wx}/{zz} /{ku}");
        // Only two of the three bracketed keys are counted, and the return value is that count.
        assertEquals(2, DefaultSmile.matchText(activity, text));
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        // The first span covers "/{wx}" from 3 to 8: "hi " is three characters and a key is five
        // long.
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(8, text.getSpanEnd(spans[0]));
        assertTrue(DefaultSmile.getAllKeys(activity).contains("/{ku}"));
    }

    @Test
    public void plainTextGetsNoSpans() {
        // The text names the ticket scheme with nothing after it and holds no address, and parse
        // must give an empty result for it.
        assertTrue(UrlInfo.parse("no address here, nor yy:// ticket").isEmpty());
    }
}
