/*
 * Builds the URL and ticket filters already wired to click listeners that act on the map each span
 * reports: a URL opens a view intent, a channel ticket starts the channel screen, and a forum
 * ticket opens a group search. The context is captured and, for tickets, cast to Activity.
 */
package com.duowan.pad.Im.richtext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.duowan.pad.Im.ImSearch;
import com.duowan.pad.YY;
import com.duowan.pad.ui.utils.StartActivity;

import java.util.Map;

public class TextFilterBuilder {

    public static UrlFilter getUrlFilter(final Context context){

        UrlFilter urlFilter = new UrlFilter();
        urlFilter.setListener(new RichTextFilterFactory.IRichTextFilterListener() {
            @Override public void onSpanClicked(Object span, Map<String, Object> parseResult) {
                String url = (String) parseResult.get(UrlFilter.URL_VALUE_KEY);
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        });
        return urlFilter;
    }


    public static YYTicketFilter getYYTicketFilter(final Context context){

        YYTicketFilter yyTicketFilter = new YYTicketFilter();
        yyTicketFilter.setListener(new RichTextFilterFactory.IRichTextFilterListener() {
            @Override
            public void onSpanClicked(Object span, Map<String, Object> parseResult) {
                // These unboxing casts rely on YYTicketSpan storing type as Integer and both ids
                // as Long.
                int type = (Integer) parseResult.get(YYTicketFilter.YY_TICKET_TYPE_VALUE_KEY);
                long sid = (Long) parseResult.get(YYTicketFilter.YY_TICKET_SID_VALUE_KEY);
                long subSid = (Long) parseResult.get(YYTicketFilter.YY_TICKET_SUBID_VALUE_KEY);
                if (type == YYTicketFilter.TICKET_TYPE_CHANNEL) {//channel ticket
						StartActivity.channel((Activity) context,sid,subSid,null,null);
                } else if (type == YYTicketFilter.TICKET_TYPE_FORUM) {//forum ticket
                    if (YY.login(context)) {
                        ImSearch imSearch = ImSearch.getInstance();
                        imSearch.show(((Activity)context).getFragmentManager(),"imsearch");
                        // For forum tickets sid holds the group number from the gaid parameter, as
                        // set by YYTicketInfo.
                        imSearch.groupTicketSearch((Long) parseResult.get(YYTicketFilter.YY_TICKET_SID_VALUE_KEY));
                    }
                }
            }
        });
        return yyTicketFilter;
    }
}
