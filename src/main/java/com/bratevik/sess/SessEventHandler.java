/*
 * Decodes session events from the protocol layer and routes them by event type. Most types follow
 * one pattern: build the matching SessEvent, unmarshall the bytes, and pass it to
 * SessionImpl.sendEvent, which delivers it synchronously to the session's watchers. Join results,
 * folder changes, tuo-ren moves and raw protocol packets also update the session's sid or sub-sid
 * and forward the untouched bytes to the media object from IProtoMgr. Mic events go only to
 * SessMicEventHelper.
 */
package com.bratevik.sess;

import android.util.Log;

import com.bratevik.outlet.IProtoMgr;
import com.bratevik.outlet.SessEvent;
import com.bratevik.outlet.SessMicEvent;

import java.util.ArrayList;
import java.util.List;

public class SessEventHandler {
    /**
     * Owning session; handlers write its sid state and deliver events through it, so this must be
     * the same instance that built the handler.
     */
    SessionImpl mSess;
    /**
     * Built once per handler around the same session, so mic events reach watchers through that
     * session as well.
     */
    SessMicEventHelper mMicEvtHelper;

    public SessEventHandler(SessionImpl sess) {
        mSess = sess;
        mMicEvtHelper = new SessMicEventHelper(mSess);
    }

    /**
     * Only eType picks the handler; mType is carried along unread so it can be passed unchanged to
     * the media object. Numbers not listed, such as 10008, reach default and are ignored.
     */
    public void onEvent(int mType, int eType, byte[] data) {
        switch (eType) {
        case 10001:
            onJoinChannelRes(mType, eType, data);
            break;

        case 10002:
            onMicEvent(data);
            break;

        case 35:
            onGetChannelInfo(data);
            break;

        case 10006:
            onlineStat(data);
            break;

        case 3:
            onText(data);
            break;

        case 36:
            onRecvSvcData(data);
            break;

        case 10011:
            onGetChInfoKeyVal(data);
            break;

        case 10007:
            // Arrival is only logged; no event is decoded or sent to watchers.
            Log.i("proto", "rev app add");
            break;

        case 10012:
            onGetUInfo(data);
            break;

        case 39:
            // One of the few types that also changes session state and forwards to media, together
            // with 10001, 10014 and 10031.
            onChangeFolderRes(mType, eType, data);
            break;

        case 10014:
            onTuoRen(mType, eType, data);
            break;

        case 10015:
            onGetSubChInfo(data);
            break;

        case 10013:
            onGetUInfoPage(data);
            break;

        case 10016:
            onSessKickoff(data);
            break;

        case 10017:
            onSessMultiKick(data);
            break;

        case 10018:
            onSessMultiKickNtf(data);
            break;

        case 10032:
            onSessPInfoChanged(data);
            break;

        case 10031:
            onGetRawProtoInfo(mType, eType, data);
            break;

        case 10030:
            // for text chat
            onTextChatSvcResultRes(data);
            break;

        case 10040:
            // for text chat
            onSessUserChatCtrl(data);
            break;
        case 10041:
            onSessDisableVoiceText(data);
            break;
        case 10042:
            onSessSetChannelText(data);
            break;
        case 10043:
            onSessSetUserSpeakable(data);
            break;
        case 10044:
            onUpdateChanelMember(data);
            break;
        case 10045:
            onChannelRolers(data);
            break;
        case 10046:
            onOneChatText(data);
            break;
        case 10047:
            onOneChatAuth(data);
            break;
        case 10048:
            onAdminList(data);
            break;
        case 10049:
            onUpdateChannelInfoFail(data);
            break;
        case 10050:
            onKickToSubChannel(data);
            break;
        case 10051:
            onKickOffChannel(data);
            break;
        case 10052:
            onRequestOperRes(data);
            break;
        case 10053:
            onRecvImg(data);
            break;
        case 10054:
            onPushChannelUser(data);
            break;
        case 10057:
            onPushChannelAdmin(data);
            break;
        case 10055:
            onAddSubChannel(data);
            break;
        case 10056:
            onRemoveSubChannel(data);
            break;
        case 10058:
            onSubChAdminList(data);
            break;

        default:
            break;
        }

    }

    /**
     * The update and the forward happen only on success, and before sendEvent, so a watcher
     * reading getSid or getSubSid from its callback already sees the new channel. A failed join
     * still reaches watchers but leaves the sids as they were.
     */
    public void onJoinChannelRes(int mType, int eType, byte[] data) {
        // there are 2 ops in here:
        // 1. update my sess info
        // 2. delegate event to mediaImpl

        SessEvent.ETSessJoinRes evt = new SessEvent.ETSessJoinRes();
        evt.unmarshall(data);

        if (evt.mSuccess) {
            // update my sess info
            mSess.rebind(evt.mRootSid, evt.mAsid);
            // rebind sets the root and alias ids, and also passes them to the session's
            // AppContext; the sub-sid is set separately from the same reply.
            mSess.setSubSid(evt.mSubSid);

            // delegate event to media impl
            IProtoMgr.instance().getMedia().onSignal2MediaEvent(mType, eType, data);
        }

        // Runs for both success and failure, so watchers must check mSuccess themselves.
        mSess.sendEvent(evt);
    }

    /**
     * Only a result code of exactly 200 moves the session to evt.mSid; with any other code, media
     * is not told and the sub-sid stays, but watchers still get the event.
     */
    public void onChangeFolderRes(int mType, int eType, byte[] data) {
        SessEvent.ETChangeFolderRes evt = new SessEvent.ETChangeFolderRes();
        evt.unmarshall(data);

        if (evt.mRes == 200) {
            // change my sess info here
            mSess.setSubSid(evt.mSid);

            IProtoMgr.instance().getMedia().onSignal2MediaEvent(mType, eType, data);
        }

        mSess.sendEvent(evt);
    }

    /**
     * Widens each short into an int, keeping the sign: a short of -1 becomes Integer -1, not
     * 65535. An empty array gives an empty list.
     */
    private List<Integer> toListInteger(short[] arrays) {
        List<Integer> intList = new ArrayList<Integer>();
        for (int value : arrays) {
            int v = value;
            intList.add(v);
        }
        return intList;
    }

    /**
     * The packet is always forwarded to media, with no check on its content, before watchers are
     * told.
     */
    public void onGetRawProtoInfo(int mType, int eType, byte[] data) {
        SessEvent.ETSessProtoPacket rawProto = new SessEvent.ETSessProtoPacket();
        rawProto.unmarshall(data);

        // let mediaImpl deal with this requst
        IProtoMgr.instance().getMedia().onSignal2MediaEvent(mType, eType, data);

        mSess.sendEvent(rawProto);

    }

    /**
     * The bytes are decoded only to read the mic event type; the helper gets the raw bytes and
     * does its own decoding, and nothing is sent to watchers from here.
     */
    public void onMicEvent(byte[] data) {
        SessMicEvent.ETSessMic evt = new SessMicEvent.ETSessMic();
        evt.unmarshall(data);
        mMicEvtHelper.handle(evt.micEvtType(), data);

    }

    public void onGetChannelInfo(byte[] data) {
        SessEvent.ETonChannelInfo evt = new SessEvent.ETonChannelInfo();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onRecvSvcData(byte[] data) {
        SessEvent.ETSessSvcData evt = new SessEvent.ETSessSvcData();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onText(byte[] data) {
        SessEvent.ETSessOnText evt = new SessEvent.ETSessOnText();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onTextChatSvcResultRes(byte[] data) {
        SessEvent.ETTextChatSvcResultRes evt = new SessEvent.ETTextChatSvcResultRes();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onlineStat(byte[] data) {
        SessEvent.ETSessOnlineCount evt = new SessEvent.ETSessOnlineCount();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onGetChInfoKeyVal(byte[] data) {
        SessEvent.ETGetChInfoKeyVal evt = new SessEvent.ETGetChInfoKeyVal();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onGetUInfo(byte[] data) {
        SessEvent.ETSessUInfo evt = new SessEvent.ETSessUInfo();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onGetUInfoPage(byte[] data) {
        SessEvent.ETSessUInfoPage evt = new SessEvent.ETSessUInfoPage();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onSessPInfoChanged(byte[] data) {
        SessEvent.ETSessPInfoChanged evt = new SessEvent.ETSessPInfoChanged();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    /**
     * Unlike the join and folder results, there is no success check: the session's sub-sid is
     * always set to evt.pid before media and watchers hear of it.
     */
    public void onTuoRen(int mType, int eType, byte[] data) {

        SessEvent.ETSessTuoRen evt = new SessEvent.ETSessTuoRen();
        evt.unmarshall(data);
        mSess.setSubSid(evt.pid);
        IProtoMgr.instance().getMedia().onSignal2MediaEvent(mType, eType, data);

        mSess.sendEvent(evt);
    }

    public void onGetSubChInfo(byte[] data) {
        SessEvent.ETGetSubChInfoKeyVal evt = new SessEvent.ETGetSubChInfoKeyVal();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onSessKickoff(byte[] data) {
        SessEvent.ETSessKickoff evt = new SessEvent.ETSessKickoff();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onSessMultiKick(byte[] data) {
        SessEvent.ETSessMultiKick evt = new SessEvent.ETSessMultiKick();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onSessMultiKickNtf(byte[] data) {
        SessEvent.ETSessMultiKickNtf evt = new SessEvent.ETSessMultiKickNtf();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onSessUserChatCtrl(byte[] data) {
        SessEvent.ETSessUserChatCtrl evt = new SessEvent.ETSessUserChatCtrl();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onSessDisableVoiceText(byte[] data) {
        SessEvent.ETSessDisableVoiceText evt = new SessEvent.ETSessDisableVoiceText();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onSessSetChannelText(byte[] data) {
        SessEvent.ETSessSetChannelText evt = new SessEvent.ETSessSetChannelText();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onSessSetUserSpeakable(byte[] data) {
        SessEvent.ETSessSetUserSpeakable evt = new SessEvent.ETSessSetUserSpeakable();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onUpdateChanelMember(byte[] data) {
        SessEvent.ETSessUpdateChanelMember evt = new SessEvent.ETSessUpdateChanelMember();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onChannelRolers(byte[] data) {
        SessEvent.ETSessChannelRolers evt = new SessEvent.ETSessChannelRolers();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onOneChatText(byte[] data) {
        SessEvent.ETOneChatText evt = new SessEvent.ETOneChatText();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onOneChatAuth(byte[] data) {
        SessEvent.ETOneChatAuth evt = new SessEvent.ETOneChatAuth();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onAdminList(byte[] data) {
        SessEvent.ETAdminList evt = new SessEvent.ETAdminList();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    /**
     * Forwards the raw bytes to media without decoding them and without telling watchers.
     */
    public void onSignal2MediaEvent(int mType, int eType, byte[] data) {
        // let mediaImpl deal with this requst
        IProtoMgr.instance().getMedia().onSignal2MediaEvent(mType, eType, data);
    }

    public void onUpdateChannelInfoFail(byte[] data) {
        SessEvent.EUpdateChInfo evt = new SessEvent.EUpdateChInfo();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onKickToSubChannel(byte[] data) {
        SessEvent.EKickToSubChannel evt = new SessEvent.EKickToSubChannel();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onKickOffChannel(byte[] data) {
        SessEvent.EKickOffChannel evt = new SessEvent.EKickOffChannel();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onRequestOperRes(byte[] data) {
        SessEvent.ERequestOperRes evt = new SessEvent.ERequestOperRes();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onRecvImg(byte[] data) {
        SessEvent.ERecvImg evt = new SessEvent.ERecvImg();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    /**
     * Pushed user updates follow the plain decode-and-deliver pattern with no change to session
     * state, as do the admin, sub-channel and list events below.
     */
    public void onPushChannelUser(byte[] data) {
        SessEvent.ETPushOnlineUser evt = new SessEvent.ETPushOnlineUser();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onPushChannelAdmin(byte[] data) {
        SessEvent.ETPushChannelAdmin evt = new SessEvent.ETPushChannelAdmin();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onAddSubChannel(byte[] data) {
        SessEvent.ETAddSubChannel evt = new SessEvent.ETAddSubChannel();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    public void onRemoveSubChannel(byte[] data) {
        SessEvent.ETRemoveSubChannel evt = new SessEvent.ETRemoveSubChannel();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

    /**
     * Sub-channel admin lists go only to watchers; the session's sub-sid is not touched even
     * though a sub-channel is involved.
     */
    public void onSubChAdminList(byte[] data) {
        SessEvent.ETSubChAdminList evt = new SessEvent.ETSubChAdminList();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }

}
