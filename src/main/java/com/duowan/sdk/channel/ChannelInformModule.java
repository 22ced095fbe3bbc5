/*
 * Turns certain system messages into stored informs. It keeps only messages with app id 2000, type
 * 0 and class 2, pulls the text of the first aid element out of the message's XML body, and
 * fetches the JSON activity info for that id over HTTP. It parses the JSON with Gson and puts the
 * result at the front of the shared Properties.informs list, raising the unread count and sending
 * InformReceived. A successful login empties the list and zeroes the count, so informs do not
 * carry over between sessions.
 */
package com.duowan.sdk.channel;

import android.util.Xml;

import com.duowan.ark.module.Module;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Event_Biz;
import com.duowan.sdk.def.Json;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.util.HttpService;
import com.google.gson.Gson;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.callback.ImCallback;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class ChannelInformModule extends Module implements ImCallback.SystemMsg {

    /**
     * The aid is appended to this prefix as is, with no URL encoding.
     */
    private String URL_PREFIX = "http://service.example/api/a/actBaseinfo?aid=";
    private String URL_LIVE_INFO = "http://service.example/api/liveinfo";

    public ChannelInformModule() {
        mName = E_Const_Biz.moduleName("yy.channel.inform");
        // The handler is passed by name as a string, so renaming onLoginSuccessful also needs this
        // string changed.
        ModuleCenter.addEventTo(E_Event_Biz.E_LoginSuccessful, this, "onLoginSuccessful");
        NotificationCenter.INSTANCE.addObserver(this);
    }

    @SuppressWarnings("UnusedParameters")
    public void onLoginSuccessful(Integer event, Object[] args) {
        Properties.unreadInformsCount.set(0);
        Properties.informs.clear();
    }

    @Override
    public void onSystemMsgInfo(long uid, long appId, long msgType, long msgClass, long waitTime, String msg) {
        // All three fields must match; any other system message is ignored.
        if (appId == 2000 && msgType == 0 && msgClass == 2) {
            String aid = getAidFromInformMessage(msg);
            // A null aid means the body had no aid element or could not be parsed as XML.
            if (aid != null) {
                downloadInformChannelInfos(aid);
            }
        }
    }

    private void downloadInformChannelInfos(String aid) {
        HttpService.get(URL_PREFIX + aid, new HttpService.OnDownloadListener() {
            @Override
            public void onDownloadDone(byte[] data, String url) {
                // A failed download reaches the empty onDownloadFailed, so nothing is stored and
                // no retry is made.
                Json.Inform inform = analysisInform(data);
                if (inform != null) {
                    addInform(inform);
                }
            }

            @Override
            public void onDownloadFailed(String url) {

            }

        });
    }

    /**
     * Returns null if the JSON is malformed or the parse throws for any reason. The bytes are
     * decoded with the platform default charset.
     */
    private Json.Inform analysisInform(byte[] bytes) {
        Json.Inform inform = null;
        try {
            Gson gson = new Gson();
            Json.InformData informData = gson.fromJson(new String(bytes), Json.InformData.class);
            inform = informData.activityView;
        } catch (Exception e) {
        }
        return inform;
    }

    /**
     * Walks the pull-parser events and returns the text of the first element named aid, so
     * "<m><aid>42</aid></m>" gives "42". Any parse error is logged and yields null.
     */
    private String getAidFromInformMessage(String content) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(content));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String aid = "aid";
                        if (parser.getName().equals(aid)) {
                            // nextText throws if the element holds child tags, and the catch below
                            // then turns that into null.
                            return parser.nextText();
                        }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @SuppressWarnings("UnusedDeclaration")
    private Json.Live parseLiveInfo(String result) {
        Json.Live liveInfo = null;
        try {
            Gson gson = new Gson();
            Json.LiveData liveData = gson.fromJson(result, Json.LiveData.class);
            liveInfo = liveData.info;
        } catch (Exception e) {

        }
        return liveInfo;
    }

    private void addInform(Json.Inform inform) {
        // Index 0 keeps the list newest-first. The event is sent only after the list and the count
        // are updated, so listeners see the new state.
        Properties.informs.add(0, inform);
        Properties.unreadInformsCount.set(Properties.unreadInformsCount.get() + 1);
        Event_Biz.InformReceived.send(inform);
    }


}
