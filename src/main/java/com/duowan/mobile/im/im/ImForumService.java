/*
 * Turns forum calls from IMService into protos written through it, keeps an outbox for outgoing
 * forum messages, and registers dispatcher handlers for forum replies and notices. Most handlers
 * first write the change through the ForumManager singleton and notify IMService's receivers only
 * in the listener's onDone, so the event follows the stored update. start starts ForumManager and,
 * only for an online, non-guest connection, the outbox. stop stops both and clears the forum nicks
 * that the card-nick handler collects.
 */
package com.duowan.mobile.im.im;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.IMService.CallbackMessage;
import com.duowan.mobile.im.db.ForumManager;
import com.duowan.mobile.im.model.ForumInfo;
import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ImProtoNative;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.parser.ImProtoParser.ImForumBaseAck;
import com.duowan.mobile.parser.ImProtoParser.YYImProto;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Forums (group chats) of the IM model: requests to the server, the outbox of forum messages,
 * and the handlers that store what the server sends and tell IMService's receivers.
 */
public class ImForumService {
    /** readState of a forum message the server took, and of one it refused. */
    private static final int STATE_SENT = 2;
    private static final int STATE_FAILED = -1;

    /**
     * Used both to write protos and to raise events, and shared with the outbox, which is built
     * with the same service.
     */
    private final IMService mService;
    private final ImForumMessageOutBox mOutBox;

    public ImForumService(IMService service) {
        mService = service;
        mOutBox = new ImForumMessageOutBox(service);
    }

    public void start() {
        ForumManager.getInstance().start();
        // The outbox sends only for a signed-in user who is online.
        if (YService.getConnectManager().isOnline() && !YService.getConnectManager().isGuestLogin()) {
            mOutBox.start();
        }
    }

    public void stop() {
        // Called even when start skipped the outbox.
        mOutBox.stop();
        ForumManager.getInstance().stop();
        // Drops the nicks added by the IM_FORUM_CARD_NICK_NOTIFY handler, so none carry over to a
        // later start.
        MessageUtils.clearForumNick();
    }

    public void sendMessage(ForumMessage msg) {
        mOutBox.sendMessage(msg);
    }

    /** Tells the server, and so the user's other devices, that the forum is read up to its newest message. */
    public void syncForumReadStatus(int forumId) {
        ForumMessage latest = ForumManager.getInstance().getLatestMessage(forumId);
        // A forum with no stored message reports seq 0.
        mService.writeProto(ImProtoNative.toImForumMsgSyncRead(forumId, latest == null ? 0 : latest.seqId));
        // The local unread count is zeroed at once without waiting for the server, and with a null
        // listener no event is raised.
        ForumManager.getInstance().updateForumUnreadMsgCount(forumId, 0, null);
    }

    public void queryGetForumDisplayModeReq() {
        mService.writeProto(ImProtoNative.toGetForumDisplayModeReq());
    }

    public void saveForumDisplayMode(int forumId, ImProtoParser.ForumDisplayMode mode) {
        mService.writeProto(ImProtoNative.toSaveForumDisplayModeReq(forumId, mode.value()));
        // Stores the change locally as two one-element lists, the same shape the
        // GET_FORUM_DISPLAY_MODE_ACK handler passes on, but raises no event for it.
        ForumManager.getInstance().updateForumDisplayMode(FP.toList(forumId), FP.toList(mode.value()), null);
    }

    public void queryImForumGetUnreadMsgReq(int forumId) {
        mService.writeProto(ImProtoNative.toImForumGetUnreadMsgReq(forumId));
    }

    public void updateForumChatWindowStateReq(boolean open, int forumId) {
        mService.writeProto(ImProtoNative.toUpdateForumChatWindowStateReq(open, forumId));
    }

    public void sendAddForumReqAck(int forumId, int uid, boolean accepted) {
        mService.writeProto(ImProtoNative.toImForumAddForumReqRes(forumId, uid, accepted));
    }

    public void searchForumByForumNumber(int forumNum) {
        mService.writeProto(ImProtoNative.toSearchForumByIDReq(forumNum));
    }

    public void joinForumReq(int forumId, String authMsg) {
        mService.writeProto(ImProtoNative.toJoinForumReq(forumId, authMsg));
    }

    public void queryImGetForumPropertyReq(List<Integer> forumIds) {
        mService.writeProto(ImProtoNative.toImGetForumPropertyReq(FP.toArray(forumIds)));
    }

    public void quitForum(int groupId, int folderId) {
        mService.writeProto(ImProtoNative.toQuitForumReq(groupId, folderId));
    }

    public void setMemberCard(int groupId, int uid, String name) {
        mService.writeProto(ImProtoNative.toSetMemberCard(groupId, uid, name));
    }

    public void getGroupProps(List<Integer> groupIds) {
        mService.writeProto(ImProtoNative.toGetGroupProps(FP.toArray(groupIds)));
    }

    public void getFolderProps(int groupId, List<Integer> folderIds) {
        mService.writeProto(ImProtoNative.toGetFolderProps(groupId, FP.toArray(folderIds)));
    }

    /** The handlers of forum protos; a forum quit is handled by ImUserMessageService. */
    public void setProtoHandlers(Dispatcher dp) {
        dp.addHandler(YYImProto.Type.IM_FORUM_MSG_SEND_ACK, new IProtoHandler() {
            public void onProto(IProto proto) {
                // Send results go to onSendAck, which updates the outbox and the message state.
                onSendAck((ImProtoParser.ImForumMsgSendAck) proto);
            }
        });
        dp.addHandler(YYImProto.Type.IM_FORUM_MSG_RECEIVED_REQ, new IProtoHandler() {
            public void onProto(IProto proto) {
                ImProtoParser.ImForumMsgReceivedReq req = (ImProtoParser.ImForumMsgReceivedReq) proto;
                // The receipt is acknowledged before the message is stored, with the message's seq
                // id in both seq positions.
                mService.writeProto(ImProtoNative.toImForumMsgReceivedAck(req.forum_id, req.seq_id, req.seq_id));
                // A single pushed message is wrapped in a list so that it takes the same
                // saveReceived path as an unread batch.
                List<ForumMessage> msgs = FP.toList(MessageUtils.convertImForumReceivedMsg(req.forum_id, req.seq_id, req.msg));
                saveReceived(req.forum_id, msgs);
            }
        });
        dp.addHandler(YYImProto.Type.IM_FORUM_GET_UNREAD_MSG_ACK, new IProtoHandler() {
            public void onProto(IProto proto) {
                ImProtoParser.ImForumGetUnreadMsgAck ack = (ImProtoParser.ImForumGetUnreadMsgAck) proto;
                // A failed or empty fetch stores nothing and raises no FORUM_UNREAD_MSG_NOTIFY.
                if (ack.result == ImProtoParser.ImForumGetUnreadMsgAck.Result.SUCCESS && !FP.empty(ack.msg_list)) {
                    saveReceived(ack.forum_id, MessageUtils.convertImForumReceivedMsg(ack.forum_id, ack.msg_list));
                }
            }
        });
        dp.addHandler(YYImProto.Type.IM_FORUM_UNREAD_MSG_COUNT_NOTIFY, new IProtoHandler() {
            public void onProto(IProto proto) {
                final ImProtoParser.ImForumUnreadMsgCountNotify n = (ImProtoParser.ImForumUnreadMsgCountNotify) proto;
                ForumManager.getInstance().updateForumUnreadMsgCount(n.forum_id, n.msg_count, new OnSqlOpListener() {
                    public void onDone(int code) {
                        mService.notifyEvent(CallbackMessage.FORUM_UNREAD_MSG_COUNT_NOTIFY, n.forum_id, n.msg_count);
                    }
                });
            }
        });
        dp.addHandler(YYImProto.Type.IM_FORUM_ID_NOTIFY, new IProtoHandler() {
            public void onProto(IProto proto) {
                final ImProtoParser.ImForumIdNotify n = (ImProtoParser.ImForumIdNotify) proto;
                // The event carries the server's id list and is raised once ForumManager reports
                // the sync done.
                ForumManager.getInstance().syncForumIdList(n.forum_id_list, new OnSqlOpListener() {
                    public void onDone(int code) {
                        mService.notifyEvent(CallbackMessage.FORUM_ID_NOTIFY, n.forum_id_list);
                    }
                });
            }
        });
        dp.addHandler(YYImProto.Type.FORUM_INFO_NOTIFY, new IProtoHandler() {
            public void onProto(IProto proto) {
                onForumInfo((ImProtoParser.ForumInfoNotify) proto);
            }
        });
        dp.addHandler(YYImProto.Type.IM_GET_FORUM_PROPERTY_ACK, new IProtoHandler() {
            public void onProto(IProto proto) {
                final ImProtoParser.ImGetForumPropertyAck ack = (ImProtoParser.ImGetForumPropertyAck) proto;
                // Runs only for a successful ack with a non-empty list; otherwise nothing is
                // stored and no event is raised.
                if (ack.result == ImProtoParser.ImGetForumPropertyAck.Result.SUCCESS && !FP.empty(ack.property_list)) {
                    ForumManager.getInstance().updateForumProperty(ack.property_list, new OnSqlOpListener() {
                        public void onDone(int code) {
                            mService.notifyEvent(CallbackMessage.FORUM_PROPERTY_ACK, ack.property_list);
                        }
                    });
                }
            }
        });
        dp.addHandler(YYImProto.Type.GET_FORUM_DISPLAY_MODE_ACK, new IProtoHandler() {
            public void onProto(IProto proto) {
                final ImProtoParser.GetForumDisplayModeAck ack = (ImProtoParser.GetForumDisplayModeAck) proto;
                if (ack.result == ImProtoParser.GetForumDisplayModeAck.Result.SUCCESS) {
                    // The forum and display lists are passed through as the server sent them.
                    ForumManager.getInstance().updateForumDisplayMode(ack.forum_list, ack.display_list, new OnSqlOpListener() {
                        public void onDone(int code) {
                            mService.notifyEvent(CallbackMessage.FORUM_DISPLAY_MODE, ack.forum_list, ack.display_list);
                        }
                    });
                }
            }
        });
        dp.addHandler(YYImProto.Type.SEARCH_FORUM_BY_ID_ACK, new IProtoHandler() {
            public void onProto(IProto proto) {
                // Nothing is stored; receivers get the whole proto.
                mService.notifyEvent(CallbackMessage.SEARCH_FORUM_BY_NUM_ACK, proto);
            }
        });
        dp.addHandler(YYImProto.Type.JOIN_FORUM_ACK, new IProtoHandler() {
            public void onProto(IProto proto) {
                ImProtoParser.JoinForumAck ack = (ImProtoParser.JoinForumAck) proto;
                mService.notifyEvent(CallbackMessage.JOIN_FORUM_REQ_SEND_RESULT, ack.result, ack.forum_id);
            }
        });
        dp.addHandler(YYImProto.Type.IM_NEW_FORUM_NOTIFY, new IProtoHandler() {
            public void onProto(IProto proto) {
                ImProtoParser.ImNewForumNotify n = (ImProtoParser.ImNewForumNotify) proto;
                // This notice and the next two only raise events and store nothing.
                mService.notifyEvent(CallbackMessage.FORUM_NEW_NOTIFY, n.forum_id, n.forum_name);
            }
        });
        dp.addHandler(YYImProto.Type.IM_REJECT_ADD_FORUM_NOTIFY, new IProtoHandler() {
            public void onProto(IProto proto) {
                ImProtoParser.ImRejectAddForumNotify n = (ImProtoParser.ImRejectAddForumNotify) proto;
                mService.notifyEvent(CallbackMessage.FORUM_ADD_REJECT, n.forum_id, n.forum_name);
            }
        });
        dp.addHandler(YYImProto.Type.IM_FORUM_ADD_FORUM_REQ, new IProtoHandler() {
            public void onProto(IProto proto) {
                ImProtoParser.ImForumAddForumReq req = (ImProtoParser.ImForumAddForumReq) proto;
                mService.notifyEvent(CallbackMessage.IM_FORUM_ADD_FORUM_REQ, req.forum_id, req.requestor_uid, req.auth_msg);
            }
        });
        dp.addHandler(YYImProto.Type.IM_FORUM_KICKOUT_NOTIFY, new IProtoHandler() {
            public void onProto(IProto proto) {
                ImProtoParser.ImForumKickoutNotify n = (ImProtoParser.ImForumKickoutNotify) proto;
                // A kick-out removes the forum record and leaves its messages. A delete notice
                // also clears the messages first.
                removeForum(n.forum_id, CallbackMessage.FORUM_KICKOUT);
            }
        });
        dp.addHandler(YYImProto.Type.IM_FORUM_DELETE_NOTIFY, new IProtoHandler() {
            public void onProto(IProto proto) {
                ImProtoParser.ImForumDeleteNotify n = (ImProtoParser.ImForumDeleteNotify) proto;
                // The message delete has a null listener, and removeForum does not wait for it.
                ForumManager.getInstance().deleteMsgs(n.forum_id, null);
                removeForum(n.forum_id, CallbackMessage.FORUM_DELETED);
            }
        });
        dp.addHandler(YYImProto.Type.IM_FORUM_SYNC_READ_NOTIFY, new IProtoHandler() {
            public void onProto(IProto proto) {
                ImProtoParser.ImForumSyncReadNotify n = (ImProtoParser.ImForumSyncReadNotify) proto;
                // With an empty list nothing is changed and no event is raised. Each count is
                // zeroed with a null listener, so FORUM_MSG_READ can be raised before those writes
                // finish.
                if (!FP.empty(n.forum_id_list)) {
                    for (Integer forumId : n.forum_id_list) {
                        ForumManager.getInstance().updateForumUnreadMsgCount(forumId, 0, null);
                    }
                    mService.notifyEvent(CallbackMessage.FORUM_MSG_READ, n.forum_id_list);
                }
            }
        });
        dp.addHandler(YYImProto.Type.IM_FORUM_CARD_NICK_NOTIFY, new IProtoHandler() {
            public void onProto(IProto proto) {
                ImProtoParser.ImForumCardNickNotify n = (ImProtoParser.ImForumCardNickNotify) proto;
                // Only pairs present in both lists are used. For example, with 3 forums and 2
                // nicks, the third forum gets no nick.
                for (int i = 0; i < Math.min(FP.size(n.forum_list), FP.size(n.nick_list)); i++) {
                    MessageUtils.addForumNick(n.forum_list.get(i), n.nick_list.get(i));
                }
            }
        });
        // These three acks are not parsed here; each is forwarded whole under its matching event
        // code.
        dp.addHandler(ImForumBaseAck.Type.IM_QUIT_FORUM_ACK, new BaseAckHandler(CallbackMessage.IM_QUIT_FORUM_ACK));
        dp.addHandler(ImForumBaseAck.Type.IM_GET_GROUP_PROPS_ACK, new BaseAckHandler(CallbackMessage.IM_GET_GROUP_PROPS_ACK));
        dp.addHandler(ImForumBaseAck.Type.IM_GET_FOLDER_PROPS_ACK, new BaseAckHandler(CallbackMessage.IM_GET_FOLDER_PROPS_ACK));
    }

    /**
     * Forwards any proto unchanged under the fixed event code it was built with.
     */
    private class BaseAckHandler implements IProtoHandler {
        private final int mMsg;

        BaseAckHandler(int msg) {
            mMsg = msg;
        }

        public void onProto(IProto proto) {
            mService.notifyEvent(mMsg, proto);
        }
    }

    private void onSendAck(final ImProtoParser.ImForumMsgSendAck ack) {
        final int forumId = ack.forum_id;
        final int seqId = ack.seq_id;
        // Sent messages are stored under the sender's own uid, so the state and time updates below
        // look them up by forum, own uid and seq.
        final int myUid = LoginInfo.getInstance().getMyUid();
        final boolean ok = ack.result == ImProtoParser.ImForumMsgSendAck.Result.SUCCESS;
        YLog.debug(this, "forum msg send ack, forum %d, seq %d, result %s", forumId, seqId, ack.result);
        // The outbox is told of every ack, success or failure, keyed by the forum and seq combined
        // into one long by MessageUtils.makeLong.
        mOutBox.onMessageSendAck(MessageUtils.makeLong(forumId, seqId));
        // The server time is stored only for a successful ack that carries one, and that write is
        // not waited on.
        if (ok && ack.send_time != null) {
            ForumManager.getInstance().updateServerTime(forumId, myUid, seqId, ack.send_time, null);
        }
        // For example, a SUCCESS result for seq 7 in forum 10 gives state 2 and the event (10, 7,
        // 2). Any other result gives -1.
        final int state = ok ? STATE_SENT : STATE_FAILED;
        ForumManager.getInstance().updateMsgState(forumId, myUid, seqId, state, new OnSqlOpListener() {
            public void onDone(int code) {
                mService.notifyEvent(CallbackMessage.FORUM_MSG_STATE_UPDATE, forumId, seqId, state);
            }
        });
    }

    private void saveReceived(final int forumId, final List<ForumMessage> msgs) {
        // An empty or missing list ends here without an event.
        if (FP.empty(msgs)) {
            return;
        }
        ForumManager.getInstance().saveForumMsg(msgs, true, new OnSqlOpListener() {
            public void onDone(int code) {
                // The event carries the same list that was saved.
                mService.notifyEvent(CallbackMessage.FORUM_UNREAD_MSG_NOTIFY, forumId, msgs);
            }
        });
    }

    /** Stores each forum's name and parent, keeping what is already stored of it. */
    private void onForumInfo(final ImProtoParser.ForumInfoNotify n) {
        if (FP.empty(n.forum_info)) {
            return;
        }
        List<ForumInfo> infos = new ArrayList<ForumInfo>();
        for (ImProtoParser.ForumInfoNotify.ForumInfo fi : n.forum_info) {
            ForumInfo info = ForumManager.getInstance().getForumInfo(fi.forum_id);
            // A forum not yet stored starts from a new record holding only its id.
            if (info == null) {
                info = new ForumInfo();
                info.forumId = fi.forum_id;
            }
            info.forumName = fi.forum_name;
            // A notice without a parent id stores parentForumId 0.
            info.parentForumId = fi.parent_id == null ? 0 : fi.parent_id;
            infos.add(info);
        }
        ForumManager.getInstance().saveForumInfo(infos, new OnSqlOpListener() {
            public void onDone(int code) {
                // The event carries the raw notice entries, not the merged ForumInfo records.
                mService.notifyEvent(CallbackMessage.FORUM_INFO_NOTIFY, n.forum_info);
            }
        });
    }

    private void removeForum(final Integer forumId, final int event) {
        // A null id removes nothing and raises no event. Kick-out and delete reach here with
        // different event codes.
        if (forumId == null) {
            return;
        }
        ForumManager.getInstance().removeForum(forumId, new OnSqlOpListener() {
            public void onDone(int code) {
                mService.notifyEvent(event, forumId);
            }
        });
    }
}
