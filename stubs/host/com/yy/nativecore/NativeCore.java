/*
 * Stand-in for the native SDK core and the servers behind it (login, channels, messaging, own
 * information, flowers, voice notes), which can't be had here. It keeps its world in memory:
 * the signed-in user and uid, account history, users, channels with sub-channels, members,
 * roles, chat and mic queue, buddies, recent contacts, messages, groups (opened on their first
 * search like channels) and own information (a channel of
 * the web services' lives.json has its name and host; each channel's last room is locked with the
 * password "pass" and the room's sid). Each
 * request from the models is read in the order the models pack it and answered with the reply
 * bytes; what the real core reports later is sent as packed events through Core.onEvent, which
 * delivers them on the handler given to Core.init. Any non-empty name and password signs in, each
 * name with its own uid; guests get uids from the guest range, and signing out goes on as a guest.
 * It watches the device's network and goes offline and back with it.
 */
package com.yy.nativecore;

import com.yy.sdk.PackHelper;
import com.yy.sdk.TypeInfo.*;
import com.yy.sdk.UnPackHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

public class NativeCore {

    static final long FIRST_UID = 100001;
    static final long FIRST_GUEST_UID = 2140000000L;
    static final int MAX_FLOWERS = 5;
    static final long FLOWER_GROW_MS = 60000;
    static final long RECONNECT_MS = 1000;

    private static NativeCore instance = new NativeCore();

    static NativeCore get() {
        return instance;
    }

    static void reset() {
        instance = new NativeCore();
    }

    /** A user of the world, signed in now or before, or a channel's host. */
    static class User {
        long uid;
        long imid;
        String name;
        String nick;
        String signature = "";
        String birthday = "19900101"; // yyyyMMdd, the form the app shows and saves
        String portraitUrl = "";
        final List<String> photos = new ArrayList<String>();
        Gender gender = Gender.MALE;
        int province;
        int city;
        int fans;
        int flowers = MAX_FLOWERS;
        long flowerClock;
        final Map<Integer, BuddyGroup> folders = new LinkedHashMap<Integer, BuddyGroup>();
        final Map<Long, String> remarks = new HashMap<Long, String>();
        final List<RecentContactItem> recent = new ArrayList<RecentContactItem>();
        final Map<Long, List<ImMsg>> messages = new HashMap<Long, List<ImMsg>>();
        final List<FavoriteChannel> favorites = new ArrayList<FavoriteChannel>();
        final List<ImMsg> offline = new ArrayList<ImMsg>();
        final Map<Long, List<GroupMsg>> groupMessages = new HashMap<Long, List<GroupMsg>>();
        final List<HistoryChannelInfo> channelHistory = new ArrayList<HistoryChannelInfo>();
    }

    /** A top channel with its sub-channels, members, roles, mic queue, chat and streams. */
    static class Channel {
        SubChannelInfo top;
        final Map<Long, SubChannelInfo> subs = new LinkedHashMap<Long, SubChannelInfo>();
        final Map<Long, Long> memberSub = new LinkedHashMap<Long, Long>();
        final Map<Long, ChannelRole> roles = new HashMap<Long, ChannelRole>();
        final List<Long> micQueue = new ArrayList<Long>();
        final List<String> chat = new ArrayList<String>();
        final List<VideoStream> streams = new ArrayList<VideoStream>();
        final Map<Long, String> passwords = new HashMap<Long, String>();
    }

    private final Map<String, User> usersByName = new HashMap<String, User>();
    private final Map<Long, User> users = new HashMap<Long, User>();
    private final Map<Long, Channel> channels = new HashMap<Long, Channel>();
    private final Map<Long, Long> subToTop = new HashMap<Long, Long>();
    /** Groups by id, each with its owner first among the members; the all-members folder has the group's id. */
    private final Map<Long, GroupFullProps> groups = new HashMap<Long, GroupFullProps>();
    private final Map<Long, List<Long>> groupMembers = new HashMap<Long, List<Long>>();
    private long nextUid = FIRST_UID;
    private long nextGuestUid = FIRST_GUEST_UID;
    private long nextSubSid = 900000001L;
    private long nextStreamId = 1;

    // this client
    private String dataDir;
    private final List<AccountInfo> history = new ArrayList<AccountInfo>();
    private final Map<Integer, Object> appSettings = new HashMap<Integer, Object>();
    private final List<String> keywords = new ArrayList<String>();
    private final List<String> feedback = new ArrayList<String>();
    private User me;
    private boolean guest;
    private LinkState link = LinkState.LinkStateDisconnected;
    private OnLineStatus onlineStatus = OnLineStatus.OnLineStatusOffline;
    private String ticket;
    private Channel channel;
    private long subSid;
    private boolean micOpened;
    private final List<VideoStream> openedStreams = new ArrayList<VideoStream>();
    private String recordingPath;

    void init(byte[] data) {
        UnPackHelper in = reader(data);
        dataDir = in.popString();
        // the core watches the device's network, as the real one does
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                networkChanged(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    byte[] call(int op, byte[] data) {
        UnPackHelper in = reader(data);
        PackHelper out = new PackHelper();
        boolean reply = op < 10000 ? login(op, in, out)
                : op < 30000 ? channel(op, in, out)
                : op < 40000 ? im(op, in, out)
                : op < 50000 ? self(op, in, out)
                : op < 60000 ? ent(op, in, out)
                : op < 80000 ? app(op, in, out)
                : audio(op, in, out);
        return reply ? out.array() : null;
    }

    private static UnPackHelper reader(byte[] data) {
        return new UnPackHelper(ByteBuffer.wrap(data == null ? new byte[0] : data));
    }

    /** Sends one event: the callback type below com.yy.sdk.callback, the method, its arguments. */
    private static void event(String type, String method, Object... args) {
        PackHelper pack = new PackHelper();
        pack.push(type);
        pack.push(method);
        for (Object arg : args) {
            pack.push(arg);
        }
        try {
            Method onEvent = Class.forName("com.yy.sdk.Core").getDeclaredMethod("onEvent", byte[].class);
            onEvent.setAccessible(true);
            onEvent.invoke(null, (Object) pack.array());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    //--------------------- login ------------------------------//

    private boolean login(int op, UnPackHelper in, PackHelper out) {
        switch (op) {
            case 1: // autoLogin: the most recent account that keeps its password
                for (AccountInfo a : history) {
                    if (a.password != null && a.password.length() > 0) {
                        signIn(a.name, a.password, null);
                        break;
                    }
                }
                return false;
            case 2:
            case 3:
                signIn(in.popString(), in.popString(), in.popObject(LoginOption.class));
                return false;
            case 4: {
                String name = in.popString();
                String passport = in.popString();
                String token = in.popString();
                signIn(name, token != null && token.length() > 0 ? token : passport, in.popObject(LoginOption.class));
                return false;
            }
            case 5:
                guestSignIn();
                return false;
            case 6: {
                String name = in.popString();
                LoginOption opt = in.popObject(LoginOption.class);
                AccountInfo a = account(name);
                if (a == null) {
                    event("LoginCallback$Login", "onLogin", name, LoginResult.LoginResultUserNonexist);
                } else {
                    signIn(a.name, a.password, opt);
                }
                return false;
            }
            case 7:
                signOut();
                return false;
            case 8: {
                AccountInfo a = account(in.popString());
                LoginOption opt = in.popObject(LoginOption.class);
                if (a != null && opt != null) {
                    a.autoLogin = opt.autoLogin;
                    a.savePassword = opt.savePassword;
                }
                return false;
            }
            case 9: {
                AccountInfo a = account(in.popString());
                history.remove(a);
                return false;
            }
            case 10:
                out.push(ticket);
                return true;
            case 11:
                out.push(me != null && !guest);
                return true;
            case 12:
            case 14:
                out.push(me != null && link == LinkState.LinkStateConnected);
                return true;
            case 13:
                out.push(false);
                return true;
            case 15:
                out.push(onlineStatus.getValue());
                return true;
            case 16:
                out.push(link.getValue());
                return true;
            case 17:
                out.push(history);
                return true;
            case 18:
                for (AccountInfo a : in.popList(AccountInfo.class)) {
                    if (account(a.name) == null) history.add(a);
                }
                return false;
            case 19:
                out.push(ticket == null ? null : "linkd-" + ticket);
                return true;
            case 20:
                return false;
            case 21:
                out.push(0x7F000001); // 127.0.0.1: the core runs on this machine
                return true;
            case 22:
                out.push(0);
                return true;
            case 23:
                out.push((me != null ? ModelCallResult.ModelCallResultOk : ModelCallResult.ModelCallResultFail).getValue());
                return true;
            default: // 24-26: no image code or dkey check is ever asked, so an answer is refused
                out.push(ModelCallResult.ModelCallResultFail.getValue());
                return true;
        }
    }

    private AccountInfo account(String name) {
        for (AccountInfo a : history) {
            if (a.name != null && a.name.equals(name)) return a;
        }
        return null;
    }

    private void signIn(String name, String password, LoginOption opt) {
        if (name == null || name.length() == 0) {
            event("LoginCallback$Login", "onLogin", name, LoginResult.LoginResultUserNonexist);
            return;
        }
        if (password == null || password.length() == 0) {
            event("LoginCallback$Login", "onLogin", name, LoginResult.LoginResultPasswdError);
            return;
        }
        leaveSession();
        User user = usersByName.get(name);
        if (user == null) {
            user = newUser(nextUid++, name);
            usersByName.put(name, user);
        }
        startSession(user, false, opt == null ? OnLineStatus.OnlineStatusOnline : opt.onlineStatus);
        AccountInfo a = account(name);
        history.remove(a);
        if (a == null) a = new AccountInfo();
        a.name = name;
        a.uid = user.uid;
        a.imid = user.imid;
        a.portraitUrl = user.portraitUrl;
        a.autoLogin = opt == null || opt.autoLogin;
        a.savePassword = opt == null || opt.savePassword;
        a.password = a.savePassword ? password : "";
        a.loginTime = System.currentTimeMillis() / 1000;
        history.add(0, a);
        event("LoginCallback$CurLinkState", "onLinkStatusChanged", link);
        event("LoginCallback$Login", "onLogin", name, LoginResult.LoginResultSucceeded);
        event("ImCallback$ImLogin", "onImLoginAck", LoginResult.LoginResultSucceeded, user.uid);
        event("SelfInfoCallback$SelfInfo", "onSelfInfoReady");
        event("SelfInfoCallback$Favorite", "onFavoriteReady");
        event("SelfInfoCallback$Guild", "onGuildReady");
        event("ImCallback$BuddyInfo", "onBuddyList", user.folders);
        // messages that came while the user was away, one event per sender
        Map<Long, List<ImMsg>> bySender = new LinkedHashMap<Long, List<ImMsg>>();
        for (ImMsg m : user.offline) {
            if (!bySender.containsKey(m.id.fromId)) bySender.put(m.id.fromId, new ArrayList<ImMsg>());
            bySender.get(m.id.fromId).add(m);
        }
        user.offline.clear();
        for (Map.Entry<Long, List<ImMsg>> e : bySender.entrySet()) {
            event("ImCallback$ImMsg", "onImLoginOfflineMsg", e.getKey(), e.getValue());
        }
    }

    private void guestSignIn() {
        leaveSession();
        User user = newUser(nextGuestUid++, null);
        user.nick = "Guest" + (user.uid % 100000);
        startSession(user, true, OnLineStatus.OnlineStatusOnline);
        event("LoginCallback$CurLinkState", "onLinkStatusChanged", link);
        event("LoginCallback$Login", "onGuestLogin", LoginResult.LoginResultSucceeded);
    }

    private User newUser(long uid, String name) {
        User user = new User();
        user.uid = uid;
        user.imid = uid + 10000000L;
        user.name = name;
        user.nick = name;
        user.flowerClock = System.currentTimeMillis();
        user.folders.put(0, folder(0, "Blacklist"));
        user.folders.put(1, folder(1, "My friends"));
        users.put(uid, user);
        return user;
    }

    private static BuddyGroup folder(int id, String name) {
        BuddyGroup g = new BuddyGroup();
        g.groupId = id;
        g.groupName = name;
        return g;
    }

    private void startSession(User user, boolean asGuest, OnLineStatus status) {
        me = user;
        guest = asGuest;
        onlineStatus = status;
        link = LinkState.LinkStateConnected;
        ticket = Long.toHexString(user.uid) + "-" + Long.toHexString(System.nanoTime());
        // the sign-in library beside the core makes service tokens (pay) from this ticket
        com.duowan.mobile.uauth.UAuth.setTicket(user.name, null, ticket.getBytes());
    }

    private void leaveSession() {
        if (channel != null) {
            long sid = channel.top.sid;
            leaveChannel();
            event("ChannelCallback$JoinQuitChannel", "onQuitChannel", true, sid);
        }
    }

    /**
     * The session goes offline with the network; when the network returns, the same user signs in
     * again a moment later (the servers are reached again), with the events of a sign-in.
     */
    private void networkChanged(boolean up) {
        if (me == null) return;
        if (!up && link == LinkState.LinkStateConnected) {
            link = LinkState.LinkStateDisconnected;
            onlineStatus = OnLineStatus.OnLineStatusOffline;
            event("LoginCallback$CurLinkState", "onLinkStatusChanged", link);
        } else if (up && link == LinkState.LinkStateDisconnected) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (me == null || link == LinkState.LinkStateConnected) return;
                    startSession(me, guest, OnLineStatus.OnlineStatusOnline);
                    event("LoginCallback$CurLinkState", "onLinkStatusChanged", link);
                    if (guest) {
                        event("LoginCallback$Login", "onGuestLogin", LoginResult.LoginResultSucceeded);
                    } else {
                        event("LoginCallback$Login", "onLogin", me.name, LoginResult.LoginResultSucceeded);
                        event("ImCallback$ImLogin", "onImLoginAck", LoginResult.LoginResultSucceeded, me.uid);
                    }
                }
            }, RECONNECT_MS);
        }
    }

    /** A user who signs out goes on as a new guest, as the app expects of the core. */
    private void signOut() {
        leaveSession();
        me = null;
        guest = false;
        ticket = null;
        com.duowan.mobile.uauth.UAuth.setTicket(null, null, null);
        onlineStatus = OnLineStatus.OnLineStatusOffline;
        link = LinkState.LinkStateDisconnected;
        event("LoginCallback$CurLinkState", "onLinkStatusChanged", link);
        guestSignIn();
    }

    //--------------------- channels ------------------------------//

    private boolean channel(int op, UnPackHelper in, PackHelper out) {
        switch (op) {
            case 10001: {
                long sid = in.popLong();
                long sub = in.popLong();
                join(sid, sub);
                return false;
            }
            case 10002:
                if (channel != null) {
                    long sid = channel.top.sid;
                    leaveChannel();
                    event("ChannelCallback$JoinQuitChannel", "onQuitChannel", true, sid);
                }
                return false;
            case 10003:
                changeSub(in.popLong(), in.popString());
                return false;
            case 10004:
                out.push(channel == null ? 0L : channel.top.sid);
                return true;
            case 10005:
                out.push(subSid);
                return true;
            case 10006:
                out.push(channel == null ? null : channel.subs.get(subSid));
                return true;
            case 10007: {
                long sid = in.popLong();
                Channel c = channelOf(sid);
                out.push(c == null ? null : c.subs.get(sid));
                return true;
            }
            case 10008: {
                long sid = in.popLong();
                Channel c = channelOf(sid);
                SubChannelInfo info = c == null ? null : c.subs.get(sid);
                out.push(info == null || info.children == null ? new ArrayList<SubChannelInfo>()
                        : new ArrayList<SubChannelInfo>(info.children.values()));
                return true;
            }
            case 10009: {
                long sid = in.popLong();
                if (channelOf(sid) != null) event("ChannelCallback$SubChannel", "onSubChannelDetailChanged", sid);
                return false;
            }
            case 10010: {
                long sid = in.popLong();
                long pos = in.popLong();
                long num = in.popLong();
                List<ChannelUserInformation> all = members(sid);
                int from = (int) Math.min(pos, all.size());
                int to = (int) Math.min(pos + num, all.size());
                event("ChannelCallback$SubChannel", "onSubChannelUserPage", sid, num == 0 ? 0L : pos / num,
                        new ArrayList<ChannelUserInformation>(all.subList(from, to)));
                return false;
            }
            case 10011: {
                List<ChannelUserInformation> found = new ArrayList<ChannelUserInformation>();
                for (Long uid : in.popList(Long.class)) {
                    ChannelUserInformation info = member(uid);
                    if (info != null) found.add(info);
                }
                event("ChannelCallback$ChannelUserInfo", "onChannelUserInfo", found);
                return false;
            }
            case 10012:
                out.push(member(in.popLong()));
                return true;
            case 10013:
                out.push(me == null ? -1 : role(me.uid).getValue());
                return true;
            case 10014:
                out.push(role(in.popLong()).getValue());
                return true;
            case 10015:
                in.popLong();
                out.push(0);
                return true;
            case 10016: {
                long sid = in.popLong();
                String text = in.popString();
                SendTextResultInfo res = new SendTextResultInfo();
                if (channel == null || me == null || sid != subSid || text == null || text.length() == 0) {
                    res.result = SendTextResult.SendTextResultFail;
                } else {
                    res.result = SendTextResult.SendTextResultOk;
                    channel.chat.add(me.uid + ":" + text);
                    event("ChannelCallback$ChannelText", "onTextArrived", me.uid, me.nick, sid, text,
                            System.currentTimeMillis() / 1000, new ChannelChatUserExtInfo(), new HashMap<String, String>());
                }
                out.push(res);
                return true;
            }
            case 10017:
                out.push(ChannelTextStatus.ChannelTextEnableAll.getValue());
                return true;
            case 10018:
                return false;
            case 10019:
                out.push(me == null ? new ArrayList<HistoryChannelInfo>() : me.channelHistory);
                return true;
            case 10020:
                if (me != null) {
                    long sid = in.popLong();
                    for (HistoryChannelInfo h : new ArrayList<HistoryChannelInfo>(me.channelHistory)) {
                        if (h.channelID == sid) me.channelHistory.remove(h);
                    }
                }
                return false;
            case 10021:
                out.push(channel != null && me != null && !guest);
                return true;
            case 10030:
                out.push(channel == null ? new ArrayList<Long>() : channel.micQueue);
                return true;
            case 10031:
                out.push((channel == null ? MicQueueResult.MicQueueResultNotInChannel
                        : guest ? MicQueueResult.MicQueueResultNoRight : MicQueueResult.MicQueueResultOk).getValue());
                return true;
            case 10032:
                if (channel != null && me != null && !guest && !channel.micQueue.contains(me.uid)) {
                    channel.micQueue.add(me.uid);
                    micEvent(MicqueueEventType.MicqueueNotify);
                }
                return false;
            case 10033:
                if (channel != null && me != null && channel.micQueue.remove(me.uid)) {
                    micOpened = false;
                    micEvent(MicqueueEventType.MicqueueNotify);
                }
                return false;
            case 10034:
            case 10035:
                out.push(false);
                return true;
            case 10036:
                out.push(canSpeak());
                return true;
            case 10037:
                micOpened = canSpeak();
                event("ChannelCallback$Audio", "onMicStateInfoEvent");
                out.push(micOpened);
                return true;
            case 10038:
                micOpened = false;
                event("ChannelCallback$Audio", "onMicStateInfoEvent");
                out.push(true);
                return true;
            case 10039:
                out.push(micOpened);
                return true;
            case 10050:
                out.push(streams().size());
                return true;
            case 10051:
                out.push(streams());
                return true;
            case 10052: {
                VideoStream vs = stream(in.popObject(VideoStream.class));
                if (vs != null) {
                    if (!openedStreams.contains(vs)) openedStreams.add(vs);
                    event("ChannelCallback$Video", "onVideoStart", vs);
                }
                return false;
            }
            case 10053: {
                VideoStream vs = stream(in.popObject(VideoStream.class));
                if (vs != null && openedStreams.remove(vs)) {
                    event("ChannelCallback$Video", "onVideoStop", Collections.singletonList(vs));
                }
                return false;
            }
            case 10054:
                out.push(openedStreams.contains(stream(in.popObject(VideoStream.class))));
                return true;
            case 10055: {
                long streamId = in.popLong();
                long uid = in.popLong();
                boolean active = false;
                for (VideoStream vs : streams()) {
                    if (vs.streamId == streamId && vs.uid == uid) active = true;
                }
                out.push(active);
                return true;
            }
            case 10060: // no mp3 decoder in this core
                out.push(false);
                return true;
            case 10062:
                out.push((byte[]) null);
                return true;
            default: // 10061, 10063
                return false;
        }
    }

    private Channel channelOf(long sid) {
        Long top = subToTop.get(sid);
        return top == null ? null : channels.get(top);
    }

    /** Every positive sid names a channel; it opens with a host and three sub-channels. */
    private Channel open(long sid) {
        Channel c = channels.get(sid);
        if (c != null) return c;
        c = new Channel();
        JsonObject live = liveOf(sid);
        c.top = subChannel(sid, 0, live == null ? "Channel " + sid : live.get("liveName").getAsString());
        c.top.style = ChannelSpeakStyle.ChannelSpeakStyleMicqueue;
        c.top.children = new LinkedHashMap<Long, SubChannelInfo>();
        c.subs.put(sid, c.top);
        subToTop.put(sid, sid);
        for (int i = 1; i <= 3; i++) {
            SubChannelInfo sub = subChannel(nextSubSid++, sid, "Room " + i);
            c.top.children.put(sub.sid, sub);
            c.subs.put(sub.sid, sub);
            subToTop.put(sub.sid, sid);
        }
        // the last room is locked: its password is "pass" and its sid
        c.top.children.get(nextSubSid - 1).isProtected = Bool.Yes;
        c.passwords.put(nextSubSid - 1, "pass" + (nextSubSid - 1));
        c.top.childrenCount = c.top.children.size();
        User host = newUser(live == null ? nextUid++ : live.get("uid").getAsLong(), "host" + sid);
        host.nick = live == null ? "Host of " + sid : live.get("nick").getAsString();
        // the host's photo is the channel's picture, which the web services serve
        host.photos.add(live == null ? "http://img.media-host.example/thumb/" + sid + ".png" : live.get("thumb").getAsString());
        c.memberSub.put(host.uid, sid);
        c.roles.put(host.uid, ChannelRole.ChannelRoleOWner);
        c.micQueue.add(host.uid);
        VideoStream vs = new VideoStream();
        vs.userGroupId = sid;
        vs.streamId = nextStreamId++;
        vs.appId = 1;
        vs.subSid = sid;
        vs.uid = host.uid;
        vs.timestamp = System.currentTimeMillis() / 1000;
        vs.width = 640;
        vs.height = 480;
        c.streams.add(vs);
        channels.put(sid, c);
        return c;
    }

    /** The web services' entry of the channel (its name and host), so both stand-ins tell of one world. */
    private static JsonObject liveOf(long sid) {
        try (Reader r = new InputStreamReader(NativeCore.class.getResourceAsStream("/webservices/lives.json"), "UTF-8")) {
            for (JsonElement e : JsonParser.parseReader(r).getAsJsonArray()) {
                if (e.getAsJsonObject().get("sid").getAsLong() == sid) return e.getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            // no such file: the channel gets a plain name and host
        }
        return null;
    }

    private static SubChannelInfo subChannel(long sid, long pid, String name) {
        SubChannelInfo info = new SubChannelInfo();
        info.sid = sid;
        info.pid = pid;
        info.name = name;
        info.description = name;
        return info;
    }

    private void join(long sid, long sub) {
        if (me == null || sid <= 0) {
            event("ChannelCallback$JoinQuitChannel", "onJoinChannel", JoinChannelResult.JoinChannelResultFail, sid, sid);
            return;
        }
        if (channel != null) leaveChannel();
        channel = open(sid);
        subSid = channel.subs.containsKey(sub) ? sub : sid;
        channel.memberSub.put(me.uid, subSid);
        if (!channel.roles.containsKey(me.uid)) {
            channel.roles.put(me.uid, guest ? ChannelRole.ChannelRoleVisitor : ChannelRole.ChannelRoleNormal);
        }
        HistoryChannelInfo h = new HistoryChannelInfo();
        h.channelID = sid;
        h.asid = sid;
        h.strName = channel.top.name;
        h.strIconUrl = "";
        h.visitTime = System.currentTimeMillis() / 1000;
        for (HistoryChannelInfo old : new ArrayList<HistoryChannelInfo>(me.channelHistory)) {
            if (old.channelID == sid) me.channelHistory.remove(old);
        }
        me.channelHistory.add(h);
        event("ChannelCallback$JoinQuitChannel", "onJoinChannel", JoinChannelResult.JoinChannelResultSuccess, sid, sid);
        event("ChannelCallback$ChannelInfo", "onChannelFullInfo", sid);
        event("ChannelCallback$SubChannel", "onSubChannelChange", SubChannelChangedResult.SubChannelChangedResultSuccess, subSid);
        enteredSub();
        event("ChannelCallback$MicQueue", "onMicQueue", micQueueEvent(MicqueueEventType.MicqueueNotify));
    }

    /** What a room tells on entering it (on a join and on a sub-channel change), its detail among it. */
    private void enteredSub() {
        event("ChannelCallback$SpeakStyle", "onChannelSpeakStyel", channel.subs.get(subSid).style);
        event("ChannelCallback$SubChannel", "onSubChannelDetailChanged", subSid);
        event("ChannelCallback$SubChannel", "onSubChannelOnLineCount", onlineCounts());
        event("ChannelCallback$ChannelUserInfo", "onChannelUserInfo", members(subSid));
        event("ChannelCallback$Video", "onVideoStreamChange", subSid);
    }

    private void changeSub(long sub, String password) {
        if (channel == null || !channel.subs.containsKey(sub)) {
            event("ChannelCallback$SubChannel", "onSubChannelChange", SubChannelChangedResult.SubChannelChangedResultInvalidReq, sub);
            return;
        }
        if (channel.passwords.containsKey(sub) && !channel.passwords.get(sub).equals(password)) {
            event("ChannelCallback$SubChannel", "onSubChannelChange", SubChannelChangedResult.SubChannelChangedResultPasswordError, sub);
            return;
        }
        subSid = sub;
        channel.memberSub.put(me.uid, sub);
        openedStreams.clear();
        event("ChannelCallback$SubChannel", "onSubChannelChange", SubChannelChangedResult.SubChannelChangedResultSuccess, sub);
        enteredSub();
    }

    private void leaveChannel() {
        channel.memberSub.remove(me.uid);
        channel.micQueue.remove(me.uid);
        channel = null;
        subSid = 0;
        micOpened = false;
        openedStreams.clear();
    }

    private List<ChannelOnlineCount> onlineCounts() {
        List<ChannelOnlineCount> counts = new ArrayList<ChannelOnlineCount>();
        for (SubChannelInfo info : channel.subs.values()) {
            ChannelOnlineCount c = new ChannelOnlineCount();
            c.sid = info.sid;
            c.count = Collections.frequency(channel.memberSub.values(), info.sid);
            info.onlineCount = c.count;
            counts.add(c);
        }
        return counts;
    }

    private List<ChannelUserInformation> members(long sub) {
        List<ChannelUserInformation> list = new ArrayList<ChannelUserInformation>();
        if (channel != null) {
            for (Map.Entry<Long, Long> e : channel.memberSub.entrySet()) {
                if (e.getValue() == sub) list.add(member(e.getKey()));
            }
        }
        return list;
    }

    private ChannelUserInformation member(long uid) {
        if (channel == null || !channel.memberSub.containsKey(uid)) return null;
        User u = users.get(uid);
        ChannelUserInformation info = new ChannelUserInformation();
        info.sid = channel.memberSub.get(uid);
        info.userInfo = new UserBaseInfo();
        info.userInfo.uid = uid;
        info.userInfo.nick = u.nick;
        info.userInfo.gender = u.gender;
        ChannelUserRole r = new ChannelUserRole();
        r.sid = channel.top.sid;
        r.role = role(uid);
        info.roles.add(r);
        return info;
    }

    private ChannelRole role(long uid) {
        ChannelRole r = channel == null ? null : channel.roles.get(uid);
        return r == null ? ChannelRole.ChannelRoleNulRole : r;
    }

    private boolean canSpeak() {
        if (channel == null || me == null) return false;
        SubChannelInfo sub = channel.subs.get(subSid);
        if (sub.style != ChannelSpeakStyle.ChannelSpeakStyleMicqueue) return !guest;
        return !channel.micQueue.isEmpty() && channel.micQueue.get(0) == me.uid;
    }

    private MicQueueEvent micQueueEvent(MicqueueEventType type) {
        MicQueueEvent e = new MicQueueEvent();
        e.type = type;
        e.uid = me == null ? 0 : me.uid;
        return e;
    }

    private void micEvent(MicqueueEventType type) {
        event("ChannelCallback$MicQueue", "onMicQueue", micQueueEvent(type));
    }

    private List<VideoStream> streams() {
        List<VideoStream> list = new ArrayList<VideoStream>();
        if (channel != null) {
            for (VideoStream vs : channel.streams) {
                if (vs.subSid == subSid) list.add(vs);
            }
        }
        return list;
    }

    private VideoStream stream(VideoStream asked) {
        if (asked == null) return null;
        for (VideoStream vs : streams()) {
            if (vs.streamId == asked.streamId && vs.userGroupId == asked.userGroupId) return vs;
        }
        return null;
    }

    //--------------------- messaging ------------------------------//

    private boolean im(int op, UnPackHelper in, PackHelper out) {
        if (me == null) {
            return false;
        }
        switch (op) {
            case 30001:
                out.push(me.folders);
                return true;
            case 30002:
                out.push(buddyInfo(in.popLong()));
                return true;
            case 30003: {
                User u = users.get(in.popLong());
                out.push(u == null ? null : userInfo(u));
                return true;
            }
            case 30004:
                out.push(folderOf(me, in.popLong()) > 0);
                return true;
            case 30005: {
                List<UserPortrait> list = new ArrayList<UserPortrait>();
                for (Long uid : in.popList(Long.class)) {
                    User u = users.get(uid);
                    if (u != null) list.add(portrait(u));
                }
                event("ImCallback$UserPortrait", "onUserPortrait1x1Ack", list);
                return false;
            }
            case 30006: {
                long uid = in.popLong();
                User u = users.get(uid);
                if (u == null) {
                    event("ImCallback$UserDetail", "onUserDetailFail", uid);
                } else {
                    event("ImCallback$UserDetail", "onUserDetail", detail(u));
                }
                return false;
            }
            case 30007: {
                Map<Long, Long> map = new LinkedHashMap<Long, Long>();
                for (Long uid : in.popList(Long.class)) {
                    User u = users.get(uid);
                    if (u != null) map.put(uid, u.imid);
                }
                event("ImCallback$BuddyInfo", "onUserImid", map);
                return false;
            }
            case 30008: {
                long imid = in.popLong();
                User found = null;
                for (User u : users.values()) {
                    if (u.imid == imid) found = u;
                }
                event("ImCallback$SearchUser", "onSearchUidByImidRes", found == null ? 1L : 0L,
                        found == null ? 0L : found.uid, 0L, "", (byte[]) null, 0L);
                return false;
            }
            case 30009: {
                long uid = in.popLong();
                event("ImCallback$BuddyVerify", "onGetBuddyVerifyRes", uid, BuddyVerifyType.BuddyVerifyTypeNone, 0L, "", "", (byte[]) null);
                return false;
            }
            case 30010: {
                Map<Long, List<String>> map = new LinkedHashMap<Long, List<String>>();
                for (Long uid : in.popList(Long.class)) {
                    User u = users.get(uid);
                    map.put(uid, u == null ? new ArrayList<String>() : u.photos);
                }
                event("ImCallback$MphotoListEx", "onGetMphonePhotoListExRes", map);
                return false;
            }
            case 30011:
            case 30012:
            case 30013: {
                long uid = in.popLong();
                User u = users.get(uid);
                if (u == null || u == me || guest) {
                    event("ImCallback$AddBuddy", "onAddBuddy", uid, AddBuddyResponse.AddBuddyResponseRejected, "");
                } else {
                    befriend(me, u, 1);
                    befriend(u, me, 1);
                    event("ImCallback$AddBuddy", "onAddBuddy", uid, AddBuddyResponse.AddBuddyResponseAccepted, "");
                    event("ImCallback$AddBuddy", "onBuddyAdded", userInfo(u));
                    event("ImCallback$BuddyInfo", "onBuddyList", me.folders);
                }
                return false;
            }
            case 30014: {
                long uid = in.popLong();
                boolean accept = in.popBool();
                String msg = in.popString();
                String invite = in.popString();
                int fid = in.popInt();
                String remark = in.popString();
                User u = users.get(uid);
                if (accept && u != null) {
                    befriend(me, u, fid > 0 && me.folders.containsKey(fid) ? fid : 1); // 0 asks for the default folder, not the blacklist
                    befriend(u, me, 1);
                    if (remark != null) me.remarks.put(uid, remark);
                }
                event("ImCallback$AddBuddy", "onAddBuddyResponseAck", uid, u != null, msg, invite, remark, (long) fid);
                event("ImCallback$BuddyInfo", "onBuddyList", me.folders);
                return false;
            }
            case 30015: {
                in.popInt();
                long uid = in.popLong();
                boolean both = in.popBool();
                for (BuddyGroup g : me.folders.values()) g.buddies.remove(uid);
                User u = users.get(uid);
                if (both && u != null) {
                    for (BuddyGroup g : u.folders.values()) g.buddies.remove(me.uid);
                }
                event("ImCallback$MoveUser", "onRemoveBuddy", uid);
                event("ImCallback$BuddyInfo", "onBuddyList", me.folders);
                return false;
            }
            case 30020:
                out.push(me.recent);
                return true;
            case 30021: {
                RecentContactItem item = new RecentContactItem();
                item.contactType = RecentContactItemType.ContactTypeBuddy;
                item.uid = in.popLong();
                addRecent(me, item);
                return false;
            }
            case 30022: {
                RecentContactItem item = new RecentContactItem();
                item.contactType = RecentContactItemType.ContactTypeFolder;
                item.groupId = in.popLong();
                item.folderId = in.popLong();
                addRecent(me, item);
                return false;
            }
            case 30023: {
                RecentContactItem item = in.popObject(RecentContactItem.class);
                if (item != null && removeRecent(me, item)) {
                    event("ImCallback$RecentList", "onRecentListChanged");
                }
                return false;
            }
            case 30030: {
                long uid = in.popLong();
                int held = (int) in.popLong();
                int count = in.popInt();
                List<ImMsg> all = conversation(me, uid);
                int end = Math.max(0, all.size() - held);
                out.push(new ArrayList<ImMsg>(all.subList(Math.max(0, end - count), end)));
                return true;
            }
            case 30032: {
                long uid = in.popLong();
                long msgId = in.popLong();
                List<ImMsg> all = conversation(me, uid);
                for (ImMsg m : new ArrayList<ImMsg>(all)) {
                    if (msgId == 0 || m.id.msgId == msgId) all.remove(m);
                }
                return false;
            }
            case 30034: {
                List<ImMsgIdentifier> ids = in.popList(ImMsgIdentifier.class);
                long state = in.popLong();
                for (ImMsgIdentifier id : ids) {
                    long peer = id.fromId == me.uid ? id.toId : id.fromId;
                    for (ImMsg m : conversation(me, peer)) {
                        if (m.id.msgId == id.msgId) m.state = state;
                    }
                }
                return false;
            }
            case 30036:
            case 30037:
            case 30038: {
                long uid = in.popLong();
                long msgId = in.popLong();
                String text = in.popString();
                // a file goes up to its address; the message carries it the way the app shows its own copy
                String url = "file://" + text;
                if (op == 30037) text = "[dyimg]" + url + "[/dyimg]";
                if (op == 30038) text = in.popString() + "[dyimg][dysnd]" + url + "[/dysnd][/dyimg]";
                sendMessage(uid, msgId, text, op, url);
                return false;
            }
            case 30041:
                out.push("file://" + in.popString());
                return true;
            case 30031: {
                long groupId = in.popLong();
                in.popLong();
                int held = (int) in.popLong();
                int count = in.popInt();
                List<GroupMsg> all = groupConversation(me, groupId);
                int end = Math.max(0, all.size() - held);
                out.push(new ArrayList<GroupMsg>(all.subList(Math.max(0, end - count), end)));
                return true;
            }
            case 30033: {
                long groupId = in.popLong();
                in.popLong();
                in.popLong();
                long msgId = in.popLong();
                List<GroupMsg> all = groupConversation(me, groupId);
                for (GroupMsg m : new ArrayList<GroupMsg>(all)) {
                    if (msgId == 0 || m.msgId == msgId) all.remove(m);
                }
                return false;
            }
            case 30039:
            case 30040: {
                long groupId = in.popLong();
                long folderId = in.popLong();
                long msgId = in.popLong();
                String text = in.popString();
                GroupMsg msg = new GroupMsg();
                msg.groupId = groupId;
                msg.folderId = folderId;
                msg.msgId = msgId;
                msg.fromUid = me.uid;
                msg.nickName = in.popString();
                msg.msgText = op == 30040 ? "[dyimg]file://" + text + "[/dyimg]" : text;
                msg.sendTime = System.currentTimeMillis() / 1000;
                List<Long> members = groupMembers.get(groupId);
                if (members == null || !members.contains(me.uid)) return false;
                for (long uid : members) groupConversation(users.get(uid), groupId).add(msg);
                if (op == 30040) event("ImCallback$GroupMsg", "onOnGroupImageUploadResult", true, msgId, groupId, "file://" + text);
                event("ImCallback$GroupMsg", "onGroupMsgSend", me.uid, groupId, folderId, msgId, msgId);
                return false;
            }
            case 30050: {
                List<Long> mine = new ArrayList<Long>();
                for (Map.Entry<Long, List<Long>> e : groupMembers.entrySet()) {
                    if (e.getValue().contains(me.uid)) mine.add(e.getKey());
                }
                out.push(mine);
                return true;
            }
            case 30051: {
                long groupId = in.popLong();
                out.push(groups.containsKey(groupId) ? Collections.singletonList(groupId) : new ArrayList<Long>());
                return true;
            }
            case 30052:
                out.push(groups.get(in.popLong()));
                return true;
            case 30053: {
                long groupId = in.popLong();
                long folderId = in.popLong();
                out.push(groups.containsKey(groupId) && folderId == groupId ? allMembers(groupId) : null);
                return true;
            }
            case 30054: {
                List<Long> members = groupMembers.get(in.popLong());
                out.push(members != null && members.contains(me.uid));
                return true;
            }
            case 30055: {
                List<GroupFullProps> list = new ArrayList<GroupFullProps>();
                for (Long groupId : in.popList(Long.class)) {
                    if (groups.containsKey(groupId)) list.add(groups.get(groupId));
                }
                event("ImCallback$GroupInfo", "onUpdateGroupList", list);
                return false;
            }
            case 30056: {
                long groupId = in.popLong();
                List<GFolderFullProps> list = new ArrayList<GFolderFullProps>();
                for (Long folderId : in.popList(Long.class)) {
                    if (groups.containsKey(groupId) && folderId == groupId) list.add(allMembers(groupId));
                }
                event("ImCallback$GroupInfo", "onUpdateGFolder", groupId, list);
                return false;
            }
            case 30057: {
                GroupFullProps g = group(in.popLong());
                GSearchResult r = new GSearchResult();
                if (g != null) {
                    r.groupId = g.groupId;
                    r.groupNum = g.aliasId;
                    r.groupName = g.groupName;
                    r.gownerName = users.get(g.ownerUid).nick;
                    r.logoUrl = g.logoUrl;
                }
                event("ImCallback$SearchGroup", "onGroupSearchRes", Collections.singletonList(r));
                return false;
            }
            case 30058: {
                long groupId = in.popLong();
                long folderId = in.popLong();
                GroupFullProps g = groups.get(groupId);
                if (g == null || guest) {
                    event("ImCallback$JoinGroup", "onJoinGroupFailed", groupId, folderId,
                            g == null ? GroupJoinRes.GroupJoinResNotExist : GroupJoinRes.GroupJoinResRejected);
                    return false;
                }
                List<Long> members = groupMembers.get(groupId);
                if (!members.contains(me.uid)) members.add(me.uid);
                g.memberCount = members.size();
                event("ImCallback$JoinGroup", "onGroupAddedRes", groupId, folderId, g.ownerUid);
                event("ImCallback$GroupInfo", "onUpdateGroupList", Collections.singletonList(g));
                return false;
            }
            case 30060: {
                long groupId = in.popLong();
                in.popLong();
                MsgNotifyMode mode = MsgNotifyMode.valueOf(in.popInt());
                event("ImCallback$GroupDisplayMode", "onSetGroupDisplayMode", 1L, groupId, mode);
                return false;
            }
            case 30059: { // a member answers another user's request to join
                long groupId = in.popLong();
                long folderId = in.popLong();
                long uid = in.popLong();
                boolean accept = in.popBool();
                List<Long> members = groupMembers.get(groupId);
                if (members == null || !members.contains(me.uid) || !users.containsKey(uid)) {
                    event("ImCallback$JoinGroup", "onAddGroupAck", 1L, groupId, folderId, uid);
                    return false;
                }
                if (accept && !members.contains(uid)) {
                    members.add(uid);
                    groups.get(groupId).memberCount = members.size();
                    event("ImCallback$JoinGroup", "onGroupNewMember", groupId, folderId, me.uid, uid);
                    event("ImCallback$GroupInfo", "onUpdateGroupMemberSum", groupId, (long) members.size());
                }
                event("ImCallback$JoinGroup", "onAddGroupAck", 0L, groupId, folderId, uid);
                return false;
            }
            case 30061: { // the invitation of a member is taken
                long groupId = in.popLong();
                long folderId = in.popLong();
                long inviter = in.popLong();
                List<Long> members = groupMembers.get(groupId);
                if (members == null || !members.contains(inviter) || guest) {
                    event("ImCallback$JoinGroup", "onJoinGroupFailed", groupId, folderId,
                            members == null ? GroupJoinRes.GroupJoinResNotExist : GroupJoinRes.GroupJoinResRejected);
                    return false;
                }
                if (!members.contains(me.uid)) members.add(me.uid);
                GroupFullProps g = groups.get(groupId);
                g.memberCount = members.size();
                event("ImCallback$GroupInfo", "onUpdateGroupList", Collections.singletonList(g));
                event("ImCallback$GroupInvite", "onAcceptedInvitationToGroupRes", groupId, folderId, inviter, me.uid);
                return false;
            }
            default: // 30035: read marks
                return false;
        }
    }

    /** The group of that id, opened on first use like a channel: named after its id, owned by a user of its own, free to join. */
    private GroupFullProps group(long groupId) {
        if (groupId <= 0) return null;
        GroupFullProps g = groups.get(groupId);
        if (g == null) {
            User owner = newUser(nextUid++, "owner" + groupId);
            owner.nick = "Owner of group " + groupId;
            g = new GroupFullProps();
            g.groupId = groupId;
            g.aliasId = groupId;
            g.groupName = "Group " + groupId;
            g.groupDesc = "";
            g.groupBulletin = "";
            g.logoUrl = "";
            g.ownerUid = owner.uid;
            g.memberCount = 1;
            groups.put(groupId, g);
            groupMembers.put(groupId, new ArrayList<Long>(Collections.singletonList(owner.uid)));
        }
        return g;
    }

    /** The folder of all members; the app names it itself when its name is empty. */
    private static GFolderFullProps allMembers(long groupId) {
        GFolderFullProps f = new GFolderFullProps();
        f.groupId = groupId;
        f.folderId = groupId;
        f.folderName = "";
        f.folderDesc = "";
        f.folderBulletin = "";
        return f;
    }

    private static List<GroupMsg> groupConversation(User owner, long groupId) {
        List<GroupMsg> list = owner.groupMessages.get(groupId);
        if (list == null) {
            list = new ArrayList<GroupMsg>();
            owner.groupMessages.put(groupId, list);
        }
        return list;
    }

    private BuddyInfo buddyInfo(long uid) {
        User u = users.get(uid);
        if (u == null) return null;
        BuddyInfo b = new BuddyInfo();
        b.userInfo = userInfo(u);
        b.portrait = portrait(u);
        b.remark = me.remarks.get(uid);
        b.status = new UserStatus();
        b.status.uid = uid;
        b.status.status = u == me ? onlineStatus : OnLineStatus.OnLineStatusOffline;
        for (Channel c : channels.values()) {
            Long sub = c.memberSub.get(uid);
            if (sub != null) {
                b.channelData = new UserSubSession();
                b.channelData.uid = uid;
                b.channelData.sid = c.top.sid;
                b.channelData.subSid = sub;
                b.channelData.description = c.top.name;
            }
        }
        return b;
    }

    private static UserInfo userInfo(User u) {
        UserInfo info = new UserInfo();
        info.baseInfo = new UserBaseInfo();
        info.baseInfo.uid = u.uid;
        info.baseInfo.nick = u.nick;
        info.baseInfo.gender = u.gender;
        info.imId = u.imid;
        info.fansCount = u.fans;
        info.signature = u.signature;
        return info;
    }

    private static UserPortrait portrait(User u) {
        UserPortrait p = new UserPortrait();
        p.uid = u.uid;
        p.portraitUrl = u.portraitUrl;
        return p;
    }

    private static UserDetailInfo detail(User u) {
        UserDetailInfo d = new UserDetailInfo();
        d.userInfo = userInfo(u);
        d.birthday = u.birthday;
        d.province = u.province;
        d.city = u.city;
        return d;
    }

    private static int folderOf(User owner, long uid) {
        for (BuddyGroup g : owner.folders.values()) {
            if (g.buddies.contains(uid)) return (int) g.groupId;
        }
        return -1;
    }

    private static void befriend(User owner, User buddy, int folder) {
        if (folderOf(owner, buddy.uid) < 0) owner.folders.get(folder).buddies.add(buddy.uid);
    }

    private static List<ImMsg> conversation(User owner, long peer) {
        List<ImMsg> list = owner.messages.get(peer);
        if (list == null) {
            list = new ArrayList<ImMsg>();
            owner.messages.put(peer, list);
        }
        return list;
    }

    private void addRecent(User owner, RecentContactItem item) {
        removeRecent(owner, item);
        owner.recent.add(0, item);
        if (owner == me) event("ImCallback$RecentList", "onRecentListChanged");
    }

    private static boolean removeRecent(User owner, RecentContactItem item) {
        for (RecentContactItem r : new ArrayList<RecentContactItem>(owner.recent)) {
            if (r.contactType == item.contactType && r.uid == item.uid && r.groupId == item.groupId && r.folderId == item.folderId) {
                return owner.recent.remove(r);
            }
        }
        return false;
    }

    private void sendMessage(long uid, long msgId, String text, int op, String url) {
        ImMsgIdentifier id = new ImMsgIdentifier();
        id.fromId = me.uid;
        id.toId = uid;
        id.msgId = msgId;
        id.seqId = msgId;
        User peer = users.get(uid);
        if (peer == null) {
            event("ImCallback$ImMsg", "onMsgSendAck", Collections.singletonList(id), false);
            return;
        }
        ImMsg msg = new ImMsg();
        msg.id = id;
        msg.msgText = text;
        msg.sendTime = System.currentTimeMillis() / 1000;
        conversation(me, uid).add(msg);
        conversation(peer, me.uid).add(msg);
        peer.offline.add(msg);
        RecentContactItem item = new RecentContactItem();
        item.contactType = RecentContactItemType.ContactTypeBuddy;
        item.uid = me.uid;
        addRecent(peer, item);
        if (op == 30037) event("ImCallback$ImMsg", "onOnImageUploadResult", true, msgId, uid, url);
        if (op == 30038) event("ImCallback$ImMsg", "onOnVoiceUploadResult", true, msgId, uid, url);
        event("ImCallback$ImMsg", "onMsgSendAck", Collections.singletonList(id), true);
        event("ImCallback$ImMsg", "onMsgReachedServer", Collections.singletonList(id));
    }

    //--------------------- own information ------------------------------//

    private boolean self(int op, UnPackHelper in, PackHelper out) {
        User u = me;
        switch (op) {
            case 40001: out.push(u == null ? 0L : u.uid); return true;
            case 40002: out.push(u == null ? 0L : u.imid); return true;
            case 40003: out.push(u == null ? null : u.nick); return true;
            case 40004: out.push(u == null ? Gender.MALE.getValue() : u.gender.getValue()); return true;
            case 40005: out.push(u == null ? "" : u.birthday); return true;
            case 40006: out.push(u == null ? 0 : u.province); return true;
            case 40007: out.push(u == null ? 0 : u.city); return true;
            case 40008: out.push(u == null ? "" : u.signature); return true;
            case 40009: out.push(u == null ? 0 : u.fans); return true;
            case 40010:
            case 40011:
            case 40014: out.push(0L); return true;
            case 40012: out.push(ticket == null ? null : "web-" + ticket); return true;
            case 40013: out.push(u == null ? "" : u.portraitUrl); return true;
            case 40015: { // by size, smallest first, the high-definition one fourth; all are the uploaded file here
                Map<Long, String> map = new LinkedHashMap<Long, String>();
                for (long size : new long[]{40, 60, 100, 640}) {
                    if (u != null && u.portraitUrl.length() > 0) map.put(size, u.portraitUrl);
                }
                out.push(map);
                return true;
            }
            case 40016: {
                Map<ChangeMyInfoType, Object> fields = new HashMap<ChangeMyInfoType, Object>();
                int n = in.popInt();
                for (int i = 0; i < n; i++) {
                    ChangeMyInfoType type = ChangeMyInfoType.valueOf(in.popInt());
                    fields.put(type, type == ChangeMyInfoType.Gender ? Gender.valueOf(in.popInt())
                            : type == ChangeMyInfoType.Province || type == ChangeMyInfoType.City ? (Object) in.popInt()
                            : in.popString());
                }
                boolean ok = u != null && !guest;
                if (ok) {
                    for (Map.Entry<ChangeMyInfoType, Object> e : fields.entrySet()) {
                        switch (e.getKey()) {
                            case NickName: u.nick = (String) e.getValue(); break;
                            case Gender: u.gender = (Gender) e.getValue(); break;
                            case Birthday: u.birthday = (String) e.getValue(); break;
                            case Province: u.province = (Integer) e.getValue(); break;
                            case City: u.city = (Integer) e.getValue(); break;
                            default: u.signature = (String) e.getValue(); break;
                        }
                    }
                    event("SelfInfoCallback$SelfInfo", "onUpdateMyInfo", true);
                }
                out.push((ok ? ModelCallResult.ModelCallResultOk : ModelCallResult.ModelCallResultFail).getValue());
                return true;
            }
            case 40017: {
                String path = in.popString();
                if (u != null && !guest && path != null && new File(path).isFile()) {
                    u.portraitUrl = "file://" + path;
                    event("SelfInfoCallback$HdLogo", "onUpdateHdLogo", 200L, u.portraitUrl);
                    event("ImCallback$UserPortrait", "onUserPortrait1x1Change", portrait(u));
                } else {
                    event("SelfInfoCallback$HdLogo", "onUpdateHdLogo", 1L, "");
                }
                return false;
            }
            case 40020:
                if (u != null) event("SelfInfoCallback$Favorite", "onFavoriteReady");
                return false;
            case 40021:
                out.push(u == null ? null : u.favorites);
                return true;
            case 40022: {
                FavoriteChannel fc = in.popObject(FavoriteChannel.class);
                boolean ok = u != null && !guest && fc != null;
                if (ok) {
                    removeFavorite(u, fc.sid);
                    u.favorites.add(fc);
                }
                event("SelfInfoCallback$Favorite", "onAddFavorite", ok, fc == null ? 0L : fc.sid);
                return false;
            }
            case 40023: {
                long sid = in.popLong();
                event("SelfInfoCallback$Favorite", "onRemoveFavorite", u != null && removeFavorite(u, sid), sid);
                return false;
            }
            case 40024:
                if (u != null) event("SelfInfoCallback$Guild", "onGuildReady");
                return false;
            default: // 40025: guilds are channels the user owns; users own none here
                out.push(new ArrayList<MyChannel>());
                return true;
        }
    }

    private static boolean removeFavorite(User u, long sid) {
        for (FavoriteChannel f : new ArrayList<FavoriteChannel>(u.favorites)) {
            if (f.sid == sid) return u.favorites.remove(f);
        }
        return false;
    }

    //--------------------- flowers ------------------------------//

    private boolean ent(int op, UnPackHelper in, PackHelper out) {
        User u = me;
        if (u != null) growFlowers(u);
        switch (op) {
            case 50002:
                event("EntCallback$Flower", "onFlowerInfoUpdate");
                return false;
            case 50003:
                out.push(u == null ? 0L : (long) u.flowers);
                return true;
            case 50004: {
                long left = u == null || u.flowers >= MAX_FLOWERS ? 0
                        : (FLOWER_GROW_MS - (System.currentTimeMillis() - u.flowerClock)) / 1000;
                out.push(left);
                return true;
            }
            case 50005: {
                long to = in.popLong();
                long count = in.popLong();
                boolean ok = u != null && channel != null && channel.memberSub.containsKey(to) && u.flowers >= count && count > 0;
                if (ok) {
                    if (u.flowers == MAX_FLOWERS) u.flowerClock = System.currentTimeMillis();
                    u.flowers -= count;
                    event("EntCallback$Flower", "onFlowerInfoUpdate");
                }
                out.push(ok);
                return true;
            }
            default: // 50001
                return false;
        }
    }

    private static void growFlowers(User u) {
        long now = System.currentTimeMillis();
        while (u.flowers < MAX_FLOWERS && now - u.flowerClock >= FLOWER_GROW_MS) {
            u.flowers++;
            u.flowerClock += FLOWER_GROW_MS;
        }
        if (u.flowers >= MAX_FLOWERS) u.flowerClock = now;
    }

    //--------------------- application ------------------------------//

    private boolean app(int op, UnPackHelper in, PackHelper out) {
        switch (op) {
            case 70001: case 70003: case 70005: case 70022:
                appSettings.put(op, in.popString());
                return false;
            case 70002: case 70004: case 70006: {
                Object v = appSettings.get(op - 1);
                out.push(v == null ? null : ((String) v).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                return true;
            }
            case 70007:
                appSettings.put(op, in.popLong());
                return false;
            case 70008: {
                Object v = appSettings.get(70007);
                out.push(v == null ? 0L : (Long) v);
                return true;
            }
            case 70014:
                keywords.clear();
                readKeywords(in.popString());
                return false;
            case 70016: {
                String word = in.popString();
                boolean hit = false;
                for (String k : keywords) {
                    if (word != null && word.contains(k)) hit = true;
                }
                out.push(hit);
                return true;
            }
            case 70023: {
                String text = in.popString();
                boolean withLog = in.popBool();
                feedback.add(text);
                event("AppCallback$Feedback", "onFeedback",
                        withLog ? YYFeedbackStatus.Success_All : YYFeedbackStatus.Success_Content);
                return false;
            }
            default: // settings the core only keeps: servers, IM use, client type, log level ...
                return false;
        }
    }

    private void readKeywords(String path) {
        if (path == null || !new File(path).isFile()) return;
        try {
            BufferedReader r = new BufferedReader(new FileReader(path));
            try {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    if (line.trim().length() > 0) keywords.add(line.trim());
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            keywords.clear();
        }
    }

    //--------------------- voice notes ------------------------------//

    private boolean audio(int op, UnPackHelper in, PackHelper out) {
        switch (op) {
            case 90001: {
                String path = in.popString();
                boolean ok = recordingPath == null && path != null;
                if (ok) {
                    try {
                        File f = new File(path);
                        if (f.getParentFile() != null) f.getParentFile().mkdirs();
                        ok = f.createNewFile() || f.isFile();
                    } catch (IOException e) {
                        ok = false;
                    }
                }
                if (ok) recordingPath = path;
                out.push(ok);
                return true;
            }
            case 90002:
                if (recordingPath != null) {
                    event("AudioProxyCallback$AudioRecorder", "onAudioRecorderStopped", recordingPath);
                    recordingPath = null;
                }
                return false;
            default: { // 90003
                String path = in.popString();
                if (path != null && new File(path).isFile()) {
                    event("AudioProxyCallback$AudioPlayer", "onAudioPlayerFinished", path);
                } else {
                    event("AudioProxyCallback$AudioPlayer", "onAudioPlayerStopped", path);
                }
                return false;
            }
        }
    }
}
