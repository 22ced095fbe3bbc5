/*
 * Fans protocol-layer events and in-app notifications out to registered UI handlers as Android
 * Messages. One shared instance, reached through instance(), holds a copy-on-write set of
 * YYHandler objects that add() and remove() change. onEvent() turns each incoming ProtoEvent into
 * an integer message code, chosen by its module type and event type. notify2UIThread() then sends
 * one Message carrying that code to every registered handler that says it can handle it. Payloads
 * travel as the varargs Object array in Message.obj, so receivers unpack index 0 to get the event
 * or one field of it.
 */
package com.yy.mobile;

import android.os.Message;
import android.util.Log;

import com.duowan.mobile.utils.YLog;
import com.bratevik.base.ISessWatcher;
import com.bratevik.base.IWatcher;
import com.bratevik.base.ProtoEvent;
import com.bratevik.outlet.LoginEvent;
import com.bratevik.outlet.ReportEvent;
import com.bratevik.outlet.SessEvent;
import com.bratevik.outlet.SessMicEvent;
import com.bratevik.outlet.SvcEvent;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * YY界面消息句柄管理，管理的句柄接收两类消息
 * 1.协议层事件，见onEvent()
 * 2.同界面模块间消息，见notify2UIThread()
 */
public class YYHandlerMgr implements IWatcher, ISessWatcher {
    /**
     * Created lazily by instance(). The handler set beside it is a CopyOnWriteArraySet so that
     * onEvent, which may run on protocol worker threads, can iterate while UI code adds or removes
     * handlers. Each iteration sees a snapshot, and adding a handler that is already present
     * leaves the set unchanged.
     */
    private static YYHandlerMgr m_instance = null;

    /**
     * 正在使用的界面
     */
    private CopyOnWriteArraySet<YYHandler> mHandlers = new CopyOnWriteArraySet<>();
    /**
     * Returns the one shared manager, creating it on the first call. The method is static
     * synchronized, so the null check and the assignment happen under one lock. Two threads racing
     * on the first call therefore cannot each create a manager and leave handlers split across two
     * separate sets.
     */
    public static synchronized YYHandlerMgr instance()
    {
        if (m_instance == null)
        {
            m_instance = new YYHandlerMgr();
        }
        return m_instance;
    }

    /**
     * Registers a handler for future notifications. The set compares by equals, so registering the
     * same handler twice still gives one delivery per notification, and a single later remove()
     * takes it out completely.
     */
    public void add(YYHandler handler)
    {
        mHandlers.add(handler);
    }

    /**
     * Unregisters a handler; removing one that was never added does nothing. A notification
     * already looping over the earlier snapshot may still reach this handler once after the call
     * returns, because the copy-on-write iterator does not see the removal.
     */
    public void remove(YYHandler handler)
    {
        mHandlers.remove(handler);
    }


    /**
     * 同界面模块间消息通知
     *
     * @param msgType 消息类型
     * @return true
     */

    public boolean notify2UIThread(int msgType)
    {
        // The cast makes the varargs array itself null, not a one-element array holding null.
        // Receivers of a message sent through this overload therefore find Message.obj equal to
        // null. Report event 6 uses this form and sends code 30006 with no payload.
        return notify2UIThread(msgType, (Object[])null);
    }
    /**
     * Broadcasts one message code to every registered handler that accepts it. The extra arguments
     * arrive as one Object array that is stored in Message.obj. For example,
     * notify2UIThread(20006, et) gives each accepting handler a Message whose what is 20006 and
     * whose obj is an array of length 1 with et at index 0. Every message from one call shares
     * that same array instance.
     */
    public boolean notify2UIThread(int msgType, Object... param)
    {
        // The loop runs over the snapshot of the set taken at this point. A handler that a
        // receiver adds during the loop is not visited until the next call.
        for (YYHandler handler: mHandlers)
        {
            // Filtering happens per handler through canHandleMessage. A code that no handler
            // accepts is simply not sent, and nothing reports that the message went unclaimed.
            if (handler.canHandleMessage(msgType))
            {
                // Each handler gets its own fresh Message instead of one shared by all handlers,
                // because an Android Message that is already queued cannot be sent again.
                Message msg = handler.obtainMessage();
                msg.what = msgType;
                msg.obj = param;
                handler.sendMessage(msg);
            }
        }
        // The result is constant, so callers cannot learn from it whether any handler accepted the
        // code.
        return true;
    }

    /**
     * 实现onEvent()接口，可从子线程接收协议层事件回调。
     *
     * @param evt 协议层事件
     */
    @Override
    public void onEvent(ProtoEvent evt) {
        // 登录模块事件
        if (evt.modType() == 0) {
            // Login module (type 0). Most login events map to 10000 plus the event type, so event
            // 11 becomes code 10011. A few do not follow this: event 10002 goes to 10020, event
            // 1000 to 11000, and events 32 and 33 to 110001 and 110002. Each case casts the event
            // to its concrete class before sending. An event whose class does not match its event
            // type fails here with a ClassCastException on the caller's thread.
            switch (evt.eventType()) {
                case 1:
                {
                    // The login result is forwarded whole under 10001. The remaining cases of this
                    // switch use the same cast-then-send shape.
                    LoginEvent.LoginResEvent et = (LoginEvent.LoginResEvent)evt;
                    notify2UIThread(10001, et);

                    break;
                }
                case 7:
                {
                    LoginEvent.LoginDCChanged et = (LoginEvent.LoginDCChanged)evt;
                    // Only the type field is forwarded, not the event object, so receivers of
                    // 10007 find that value at index 0 of the payload array.
                    notify2UIThread(10007, et.type);

                    break;
                }

                case 8:
                {
                    LoginEvent.LoginSvcData et = (LoginEvent.LoginSvcData)evt;
                    notify2UIThread(10008, et);

                    break;
                }
                case 11:
                {
                    LoginEvent.ETMyInfo et = (LoginEvent.ETMyInfo)evt;
                    notify2UIThread(10011, et);

                    break;
                }
                case 12:
                {
                    LoginEvent.ETListKeyVal et = (LoginEvent.ETListKeyVal)evt;
                    notify2UIThread(10012, et);
                    break;
                }
                case 13:
                {
                    LoginEvent.ETUInfoLogo et = (LoginEvent.ETUInfoLogo)evt;
                    notify2UIThread(10013, et);

                    break;
                }
                case 14:
                {
                    LoginEvent.ETPicCode et = (LoginEvent.ETPicCode)evt;
                    notify2UIThread(10014, et);

                    break;
                }
                case 15:
                {
                    LoginEvent.ETIMUInfoKeyVal et = (LoginEvent.ETIMUInfoKeyVal)evt;
                    notify2UIThread(10015, et);

                    break;
                }

                case 16:
                {
                    LoginEvent.ETUInfoModRes et = (LoginEvent.ETUInfoModRes)evt;
                    notify2UIThread(10016, et);

                    break;
                }


                case 17:
                {
                    LoginEvent.ETAddSListRes et = (LoginEvent.ETAddSListRes)evt;
                    notify2UIThread(10017, et);
                    YLog.info("LORLATOR", "ETLOGIN_ADD_SLIST_RES sid="+et.sid+" nick="+new String(et.nick));
                    break;
                }
                case 18:
                {
                    LoginEvent.ETRemoveSListRes et = (LoginEvent.ETRemoveSListRes)evt;
                    notify2UIThread(10018, et);
                    YLog.info("LORLATOR", "ETLOGIN_REMOVE_SLIST_RES sid="+ et.sid);
                    break;
                }
                case 19:
                {
                    LoginEvent.ETLoginKickoff et = (LoginEvent.ETLoginKickoff)evt;
                    notify2UIThread(10019, et);
                    YLog.info("LORLATOR", "ETLoginKickoff reason="+ new String(et.strReason) + " uReason="+et.uReason);
                    break;
                }
                case 10002:
                {
                    // Event 10002 breaks this module's 10000-plus pattern. It is sent as 10020,
                    // which sits between 10019 and 10021, the codes used by events 19 and 20.
                    LoginEvent.ETLoginTransmitData et = (LoginEvent.ETLoginTransmitData)evt;
                    notify2UIThread(10020, et);
                    YLog.info("LORLATOR", "ETLOGIN_TRANSMIT_DATA uri="+et.uri);
                    break;
                }
                case 20:
                {
                    LoginEvent.ETLoginLinkConnErr et = (LoginEvent.ETLoginLinkConnErr)evt;
                    notify2UIThread(10021, et);

                    break;
                }
                case 1000:
                {
                    LoginEvent.ETDebugStatus et = (LoginEvent.ETDebugStatus)evt;
                    // Only the status field is sent for the debug-status event, under 11000, so
                    // index 0 holds that value rather than the event.
                    notify2UIThread(11000, et.status);
                    break;
                }
                case 22:
                {
                    LoginEvent.ETMultiReqChannelInfoRes et = (LoginEvent.ETMultiReqChannelInfoRes) evt;
                    notify2UIThread(10022, et);
                    break;
                }
                case 23:
                {
                    LoginEvent.ETLeaveGuildRes et = (LoginEvent.ETLeaveGuildRes) evt;
                    notify2UIThread(10023, et);
                    break;
                }
                case 25:
                {
                    LoginEvent.ETRefreshPicCode et = (LoginEvent.ETRefreshPicCode) evt;
                    notify2UIThread(10025, et);
                    break;
                }
                case 26:
                {
                    LoginEvent.ETDynamicToken et = (LoginEvent.ETDynamicToken) evt;
                    notify2UIThread(10026, et);
                    break;
                }
                case 27:
                {
                    LoginEvent.ETDynamicTokenErr et = (LoginEvent.ETDynamicTokenErr) evt;
                    notify2UIThread(10027, et);
                    break;
                }
                case 28:
                {
                    LoginEvent.ETSmsCodeRes et = (LoginEvent.ETSmsCodeRes) evt;
                    notify2UIThread(10028, et);
                    break;
                }
                case 29:
                {
                    LoginEvent.ETMyInfoAnonym et = (LoginEvent.ETMyInfoAnonym) evt;
                    notify2UIThread(10029, et);
                    break;
                }
                case 30: {
                    LoginEvent.AnonymLoginResEvent et =(LoginEvent.AnonymLoginResEvent)evt;
                    notify2UIThread(10030,et);
                    break;
                }
                case 31:
                {
                    LoginEvent.ETMyChanList et = (LoginEvent.ETMyChanList) evt;
                    notify2UIThread(10031, et);
                    break;
                }
                case 32:
                {
                    LoginEvent.ETLoginAuth2GetSMSRes et = (LoginEvent.ETLoginAuth2GetSMSRes) evt;
                    // Events 32 and 33 use a separate six-digit range, 110001 and 110002, rather
                    // than 10032 and 10033.
                    notify2UIThread(110001, et);
                    break;
                }
                case 33:
                {
                    LoginEvent.ETLoginAuth2Res et = (LoginEvent.ETLoginAuth2Res) evt;
                    notify2UIThread(110002, et);
                    break;
                }
                default:
                    break;
            }
        // 会话模块事件
        } else if (evt.modType() == 1) {
            // Session module (type 1). Events numbered from 10001 map to 20000 plus their last
            // digits, so 10006 becomes 20006 and 10058 becomes 20058. The low-numbered events 3
            // and 39 map to 20003 and 20039. Event 10002 is the microphone-queue event and is
            // filtered again by sub-type further down.
            switch (evt.eventType()) {
                case 	10001:
                {
                    SessEvent.ETSessJoinRes et = (SessEvent.ETSessJoinRes)evt;
                    // Join results are forwarded whole under 20001, so receivers get the full
                    // result event at index 0.
                    notify2UIThread(20001, et);
                    break;
                }
                case 10003:
                {
                    SessEvent.ETSessMediaProxyInfo et = (SessEvent.ETSessMediaProxyInfo)evt;
                    break;
                }
                case 	10004:
                {
                    SessEvent.ETSessVideoProxyInfo et = (SessEvent.ETSessVideoProxyInfo)evt;
                    break;
                }

                case 10006:
                {
                    SessEvent.ETSessOnlineCount et = (SessEvent.ETSessOnlineCount)evt;
                    notify2UIThread(20006, et);
                    break;
                }

                case 10011:
                {
                    SessEvent.ETGetChInfoKeyVal et = (SessEvent.ETGetChInfoKeyVal)evt;
                    notify2UIThread(20011, et);
                    break;
                }
                case 	10012:
                {
                    SessEvent.ETSessUInfo et = (SessEvent.ETSessUInfo)evt;
                    notify2UIThread(20012, et);
                    break;
                }
                case 	10013:
                {
                    SessEvent.ETSessUInfoPage et = (SessEvent.ETSessUInfoPage)evt;
                    notify2UIThread(20013, et);
                    break;
                }
                case 	10014:
                {
                    SessEvent.ETSessTuoRen et = (SessEvent.ETSessTuoRen)evt;
                    YLog.debug("LORLATOR", "get tuoren msg uid "+et.uid+" admin"+et.admin+" to"+et.pid);
                    notify2UIThread(20014, et);
                    break;
                }
                case 10015:
                {
                    SessEvent.ETGetSubChInfoKeyVal et = (SessEvent.ETGetSubChInfoKeyVal)evt;

                    YLog.info("LORLATOR", "kelvin onGetSubChInfo subCh size="+et.chInfos.length);
                    notify2UIThread(20015, et);
                    break;
                }
                case 	3:
                {
                    SessEvent.ETSessOnText et = (SessEvent.ETSessOnText)evt;
                    notify2UIThread(20003, et);
                    break;
                }
                case 	10016:
                {
                    SessEvent.ETSessKickoff et = (SessEvent.ETSessKickoff)evt;
                    notify2UIThread(20016, et);
                    YLog.debug("LORLATOR", "get sess kickoff uid"+et.uid+
                            " sid"+et.sid+" amdin"+et.admin+" toCh"+et.toCh+" reason"+(new String(et.reason))
                    );
                    break;
                }
                case 	10017:
                {
                    SessEvent.ETSessMultiKick et = (SessEvent.ETSessMultiKick)evt;
                    YLog.info("LORLATOR", "ETSessMultiKick sid="+et.mSid +" context="+et.mKickContext);
                    notify2UIThread(20017, et);
                    break;
                }
                case    10018:
                {
                    SessEvent.ETSessMultiKickNtf et = (SessEvent.ETSessMultiKickNtf)evt;
                    YLog.info("LORLATOR", "ETSessMultiKickNtf uid="+et.mUid+" sid="+et.mSid
                            + " toCh="+et.mToCh +" reason="+(new String(et.mReason)));
                    notify2UIThread(20018, et);
                    break;
                }

                case	10002:
                {
                    SessMicEvent.ETSessMic et = (SessMicEvent.ETSessMic)evt;
                    // The mic sub-type is logged for every mic event before the filter, so
                    // sub-types that are dropped still appear in the log.
                    Log.i("LORLATOR","EVENT_SESS_MIC MicEvtType="+et.micEvtType());
                    // 只转发以下麦序事件
                    switch (et.micEvtType()) {
                        // Sub-types 3 through 21 and 23 all share code 20002, so receivers must
                        // read micEvtType() from the forwarded event to tell them apart. Sub-type
                        // 22, values below 3 and values above 23 fall to default and are not sent.
                        case	3:
                        case	4:
                        case	5:
                        case 	6:
                        case 	7:
                        case 	8:
                        case 	9:
                        case 	10:
                        case 	11:
                        case 	12:
                        case 	13:
                        case 	14:
                        case 	15:
                        case 	16:
                        case 	17:
                        case 	18:
                        case 	19:
                        case 	20:
                        case 	21:
                        case 	23: {
                            notify2UIThread(20002, et);
                            break;
                        }
                        default:
                            break;
                    }
                    // This break leaves the outer session switch; the break inside the inner
                    // switch only ends the sub-type dispatch.
                    break;
                }

                case 10030:
                {
                    SessEvent.ETTextChatSvcResultRes et = (SessEvent.ETTextChatSvcResultRes)evt;
                    notify2UIThread(20030, et);
                    break;
                }

                case 10032: // 参加人信息改变
                {
                    SessEvent.ETSessPInfoChanged et = (SessEvent.ETSessPInfoChanged)evt;
                    notify2UIThread(20032, et);
                    break;
                }
                case 10040:
                {
                    SessEvent.ETSessUserChatCtrl et = (SessEvent.ETSessUserChatCtrl)evt;
                    notify2UIThread(20040, et);
                    break;
                }
                case 10041: //频道全员全麦文字禁言
                {
                    SessEvent.ETSessDisableVoiceText  et = (SessEvent.ETSessDisableVoiceText )evt;
                    notify2UIThread(20041, et);
                    break;
                }
                case 10042:
                {
                    SessEvent.ETSessSetChannelText et = (SessEvent.ETSessSetChannelText)evt;
                    notify2UIThread(20042, et);
                    break;
                }
                case 10043: // 发言权限变化通知
                {
                    SessEvent.ETSessSetUserSpeakable et = (SessEvent.ETSessSetUserSpeakable)evt;
                    notify2UIThread(20043, et);
                    break;
                }
                case 10044:
                {
                    SessEvent.ETSessUpdateChanelMember et = (SessEvent.ETSessUpdateChanelMember)evt;
                    notify2UIThread(20044, et);
                    break;
                }
                case 10045: //频道角色信息
                {
                    SessEvent.ETSessChannelRolers et = (SessEvent.ETSessChannelRolers)evt;
                    notify2UIThread(20045, et);
                    break;
                }
                case 	10046:
                {
                    SessEvent.ETOneChatText et = (SessEvent.ETOneChatText)evt;
                    notify2UIThread(20046, et);
                    break;
                }
                case 	10047:
                {
                    SessEvent.ETOneChatAuth et = (SessEvent.ETOneChatAuth)evt;
                    notify2UIThread(20047, et);
                    break;
                }
                case 	10048:
                {
                    SessEvent.ETAdminList et = (SessEvent.ETAdminList)evt;
                    notify2UIThread(20048, et);
                    break;
                }
                case 	10049:
                {
                    SessEvent.EUpdateChInfo et = (SessEvent.EUpdateChInfo)evt;
                    notify2UIThread(20049, et);
                    break;
                }
                case 	10050:
                {
                    SessEvent.EKickToSubChannel et = (SessEvent.EKickToSubChannel)evt;
                    notify2UIThread(20050, et);
                    break;
                }

                case 	10051:
                {
                    SessEvent.EKickOffChannel et = (SessEvent.EKickOffChannel)evt;
                    notify2UIThread(20051, et);
                    break;
                }
                case 	10052:
                {
                    SessEvent.ERequestOperRes et = (SessEvent.ERequestOperRes)evt;
                    notify2UIThread(20052, et);
                    break;
                }
                case 	10053:
                {
                    SessEvent.ERecvImg et = (SessEvent.ERecvImg)evt;
                    notify2UIThread(20053, et);
                    break;
                }
                case 	10054:
                {
                    SessEvent.ETPushOnlineUser et = (SessEvent.ETPushOnlineUser)evt;
                    notify2UIThread(20054, et);
                    break;
                }
                case 	10055:
                {
                    SessEvent.ETAddSubChannel et = (SessEvent.ETAddSubChannel)evt;
                    notify2UIThread(20055, et);
                    break;
                }
                case 	10056:
                {
                    SessEvent.ETRemoveSubChannel et = (SessEvent.ETRemoveSubChannel)evt;
                    notify2UIThread(20056, et);

                    break;
                }
                case 	10057:
                {
                    SessEvent.ETPushChannelAdmin et = (SessEvent.ETPushChannelAdmin)evt;
                    notify2UIThread(20057, et);

                    break;
                }
                case 	10058:
                {

                    SessEvent.ETSubChAdminList et = (SessEvent.ETSubChAdminList)evt;
                    notify2UIThread(20058, et);

                    break;
                }
                case 39: //换区频道更新
                {
                    SessEvent.ETChangeFolderRes et = (SessEvent.ETChangeFolderRes)evt;
                    notify2UIThread(20039, et);
                    break;
                }
                default:
                    break;
            }

        // 服务模块事件
        } else if (evt.modType() == 4) {
            // Service module (type 4). These codes are small and do not use a module offset like
            // the other modules. Event 1 is sent as 1, event 4 as 3, and event 5 as 5.
            switch (evt.eventType()) {
                case 1:
                {
                    SvcEvent.ETSvcData et = (SvcEvent.ETSvcData)evt;
                    notify2UIThread(1, et);
                    break;
                }

                case 4:
                {
                    SvcEvent.ETSvcChannelState et = (SvcEvent.ETSvcChannelState)evt;
                    notify2UIThread(3, et);
                    break;
                }

                case 5:
                {
                    SvcEvent.ETSvcOperateRes et = (SvcEvent.ETSvcOperateRes)evt;
                    notify2UIThread(5, et);
                    break;
                }
                default:
                    break;
            }

        // 上报模块事件
        } else if (evt.modType() == 3) {
            // Report module (type 3), where event n maps to 30000 plus n, so event 4 becomes
            // 30004. A module type of 2, or any other value besides 0, 1, 3 and 4, matches none of
            // the branches, so such events are ignored without any notification.
            switch (evt.eventType()) {
                case 1:
                {
                    ReportEvent.ETCrashSig et = (ReportEvent.ETCrashSig)evt;
                    // Only the signal value is forwarded under 30001, so receivers find it at
                    // index 0 rather than the crash event itself. The log line runs after the
                    // message has been queued.
                    notify2UIThread(30001, et.signal);
                    Log.i("LORLATOR", "ETREPORT_CRASH_SIG signal="+et.signal);
                    break;
                }
                case 4:
                {
                    ReportEvent.ETReportTimeout et = (ReportEvent.ETReportTimeout)evt;
                    notify2UIThread(30004, et);
                    YLog.info("LORLATOR", "ETREPORT_PROTO_TO context="+et.context);

                    break;
                }

                case 6:
                {
                    ReportEvent.ETReportLinkNotReady et = (ReportEvent.ETReportLinkNotReady)evt;
                    // Sent with no payload, so handlers of 30006 see a null Message.obj and can
                    // react only to the code arriving.
                    notify2UIThread(30006);
                    YLog.info("LORLATOR", "ETREPORT_LINK_NOT_READY");
                    break;
                }

                case 3: {
                    ReportEvent.ETStatus et = (ReportEvent.ETStatus)evt;
                    // Only the status field travels under 30003, so receivers read it at index 0
                    // of the payload array.
                    notify2UIThread(30003, et.status);
                    YLog.info("LORLATOR", "ETREPORT_STATUS status="+et.status);
                    break;
                }

                case 7:
                {
                    ReportEvent.ETReportUserActiveStats et = (ReportEvent.ETReportUserActiveStats)evt;
                    // The whole activity-stats event is forwarded under 30007, unlike the crash
                    // and status cases, which pass a single field.
                    notify2UIThread(30007, et);
                    YLog.info("LORLATOR", "onUserActiveStats");

                    break;
                }

                default:
                    break;
            }

        }
        // 重要：不能在这里进行复杂的业务处理，所有消息都要转发到界面线程从界面线程中进行处理。
    }

}
