/*
 * Defines the enums and plain value classes passed between the app and the SDK core. Most enums
 * number their constants by position and map numbers back through the shared byValue lookup;
 * KickOffReason carries its own codes and searches for them. Value classes are packed field by
 * field in declaration order, so their fields' order, types and count form the wire layout.
 * Adding, removing, reordering or retyping a field changes what the other side must read. Field
 * initialisers set the values a new instance carries when the caller changes nothing.
 */
package com.yy.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The value types that the SDK core and the app exchange. Enums travel as their getValue()
 * number and come back through valueOf(int); the classes travel field by field in the order
 * they are declared here (see PackHelper and UnPackHelper).
 */
public class TypeInfo {

    /** The constant whose getValue() is the given number, or null when there is none. */
    static <E extends Enum<E>> E byValue(E[] values, int value) {
        // Indexes the array directly, which is correct only while getValue() equals ordinal(). For
        // Gender, 1 gives FEMALE, while 2 and -1 give null. So the -1 that PackHelper writes for a
        // null enum reads back as null instead of throwing.
        return value >= 0 && value < values.length ? values[value] : null;
    }

    public enum Bool {
        No, Yes;

        /**
         * Bool is an enum, so a Bool field packs as a 4-byte int, unlike a boolean field, which
         * packs as a single byte.
         */
        public int getValue() { return ordinal(); }

        /**
         * Overloads the generated valueOf(String); an int argument selects this one, which returns
         * null rather than throwing for an unknown number.
         */
        public static Bool valueOf(int value) { return byValue(values(), value); }
    }

    public enum ProtocolType {
        ProxyAProtocol, ProxyBProtocol;

        public int getValue() { return ordinal(); }

        public static ProtocolType valueOf(int value) { return byValue(values(), value); }
    }

    public enum ClientType {
        ClientTypePC, ClientTypeMobile, ClientTypeWeb, ClientTypePad;

        public int getValue() { return ordinal(); }

        public static ClientType valueOf(int value) { return byValue(values(), value); }
    }

    public enum ClientShowType {
        ClientShowTypeMobile, ClientShowTypePad;

        public int getValue() { return ordinal(); }

        public static ClientShowType valueOf(int value) { return byValue(values(), value); }
    }

    public enum LoginResult {
        /**
         * The fourteen results are numbered 0 to 13 by position, e.g. LoginResultTimeout is 7.
         * Moving or inserting a constant renumbers every one after it.
         */
        LoginResultSucceeded, LoginResultPasswdError, LoginResultUserNonexist, LoginResultUserFreeze, LoginResultUserGlobalban, LoginResultUserKick, LoginResultAccountNotAvailable, LoginResultTimeout, LoginResultNoNetwork, LoginResultServerError, LoginResultServerUnreachable, LoginResultLbsError, LoginResultLinkdClosed, LoginResultLoginLinkConnErr;

        public int getValue() { return ordinal(); }

        public static LoginResult valueOf(int value) { return byValue(values(), value); }
    }

    public enum LinkState {
        LinkStateDisconnected, LinkStateConnecting, LinkStateConnected;

        public int getValue() { return ordinal(); }

        public static LinkState valueOf(int value) { return byValue(values(), value); }
    }

    public enum OnLineStatus {
        /**
         * Position decides the code: OnLineStatusOffline is 0 and OnlineStatusOnline, the
         * LoginOption default, is 1.
         */
        OnLineStatusOffline, OnlineStatusOnline, OnLineStatusHide, OnLineStatusBusy, OnLineStatusLeave, OnLineStatusGaming;

        public int getValue() { return ordinal(); }

        public static OnLineStatus valueOf(int value) { return byValue(values(), value); }
    }

    public enum ModelCallResult {
        ModelCallResultOk, ModelCallResultFail;

        public int getValue() { return ordinal(); }

        public static ModelCallResult valueOf(int value) { return byValue(values(), value); }
    }

    public enum KickOffReason {
        // the kick codes the screens read (LOGIN_EVENT_NOTIFY_KICKOUT, _FREEZE_KICK, _GLOBALBAN_KICK)
        KickOffReasonMultiLogin(4), KickOffReasonFreeze(5), KickOffReasonGlobalBan(3);

        /**
         * Holds the code that getValue() returns and valueOf(int) matches. It differs from the
         * ordinal: KickOffReasonGlobalBan has code 3 but ordinal 2.
         */
        private final int value;

        KickOffReason(int value) { this.value = value; }

        /**
         * PackHelper.enumValue finds this method by reflection and falls back to ordinal() if it
         * is missing. Renaming it would therefore send KickOffReasonGlobalBan as 2 instead of 3.
         */
        public int getValue() { return value; }

        /**
         * Searches by code instead of using byValue because the codes are not positions.
         * valueOf(3) returns KickOffReasonGlobalBan, whereas byValue would see index 3 past the
         * end of a three-element array and return null. A code matching no constant returns null.
         */
        public static KickOffReason valueOf(int value) {
            for (KickOffReason reason : values()) {
                if (reason.value == value) {
                    return reason;
                }
            }
            return null;
        }
    }

    public enum JoinChannelResult {
        JoinChannelResultSuccess, JoinChannelResultFail, JoinChannelResultNonexistent, JoinChannelResultProxyANonExistent, JoinChannelResultKickOff, JoinChannelResultBannedId, JoinChannelResultBannedIp, JoinChannelResultBannedPc;

        public int getValue() { return ordinal(); }

        public static JoinChannelResult valueOf(int value) { return byValue(values(), value); }
    }

    public enum ChannelKickOffReason {
        ChannelEventKickOut, ChannelEventKickUp, ChannelEventKickMultiClient, ChannelEventBanId, ChannelEventBanPc, ChannelEventBanIp;

        public int getValue() { return ordinal(); }

        public static ChannelKickOffReason valueOf(int value) { return byValue(values(), value); }
    }

    public enum SubChannelChangedResult {
        SubChannelChangedResultSuccess, SubChannelChangedResultUnknownError, SubChannelChangedResultInvalidReq, SubChannelChangedResultServerFailure, SubChannelChangedResultSubFull, SubChannelChangedResultAccessDenied, SubChannelChangedResultPasswordError, SubChannelChangedResultChangeRequired, SubChannelChangedResultForbiddenGuestInSub, SubChannelChangedResultForbiddenGuestInTop;

        public int getValue() { return ordinal(); }

        public static SubChannelChangedResult valueOf(int value) { return byValue(values(), value); }
    }

    public enum ChannelRole {
        /**
         * The fifteen roles are numbered 0 to 14 by position, e.g. ChannelRoleVip is 6 and
         * ChannelRoleSA is 14.
         */
        ChannelRoleUnknown, ChannelRoleNulRole, ChannelRoleVisitor, ChannelRoleNormal, ChannelRoleDeleted, ChannelRoleTmpVip, ChannelRoleVip, ChannelRoleMember, ChannelRoleCManager, ChannelRolePManager, ChannelRoleManager, ChannelRoleViceOwner, ChannelRoleOWner, ChannelRoleKefu, ChannelRoleSA;

        public int getValue() { return ordinal(); }

        public static ChannelRole valueOf(int value) { return byValue(values(), value); }
    }

    public enum ChannelSpeakStyle {
        ChannelSpeakStyleFree, ChannelSpeakStyleChairman, ChannelSpeakStyleMicqueue;

        public int getValue() { return ordinal(); }

        public static ChannelSpeakStyle valueOf(int value) { return byValue(values(), value); }
    }

    public enum ChannelTextStatus {
        ChannelTextEnableAll, ChannelTextDisableVisitor, ChannelTextDisableAll;

        public int getValue() { return ordinal(); }

        public static ChannelTextStatus valueOf(int value) { return byValue(values(), value); }
    }

    public enum ChannelTextReject {
        ChannelTextRejectNone, ChannelTextRejectGlobalBlackList, ChannelTextRejectBindPhoneLimit, ChannelTextRejectFilterLimited;

        public int getValue() { return ordinal(); }

        public static ChannelTextReject valueOf(int value) { return byValue(values(), value); }
    }

    public enum ChannelWhisperAuth {
        ChannelWhisperAuthAllow, ChannelWhisperAuthDeny;

        public int getValue() { return ordinal(); }

        public static ChannelWhisperAuth valueOf(int value) { return byValue(values(), value); }
    }

    public enum ChannelChorusListChangeType {
        ChannelChorusListAdd, ChannelChorusListRemove, ChannelChorusListClear;

        public int getValue() { return ordinal(); }

        public static ChannelChorusListChangeType valueOf(int value) { return byValue(values(), value); }
    }

    public enum SessionUserCapability {
        SessionUserNone, SessionUserDisableText, SessionUserDisableVoice;

        public int getValue() { return ordinal(); }

        public static SessionUserCapability valueOf(int value) { return byValue(values(), value); }
    }

    public enum MicQueueResult {
        MicQueueResultOk, MicQueueResultDisabled, MicQueueResultNoRight, MicQueueResultNotInChannel;

        public int getValue() { return ordinal(); }

        public static MicQueueResult valueOf(int value) { return byValue(values(), value); }
    }

    public enum MicqueueEventType {
        MicqueueAck, MicqueueNotify, MicqueueTimeout, MicqueueTimerStart, MicqueueTimerStop, MicqueueDoubleTime;

        public int getValue() { return ordinal(); }

        public static MicqueueEventType valueOf(int value) { return byValue(values(), value); }
    }

    public enum SendTextResult {
        SendTextResultOk, SendTextResultFail, SendTextResultDisabled, SendTextResultTooFast, SendTextResultWaitTime, SendTextResultDisbaleGuest, SendTextResultDisableAll, SendTextResultMaxLengthErr, SendTextResultForbiddenByAdmin, SendTextResultTimeLimit;

        public int getValue() { return ordinal(); }

        public static SendTextResult valueOf(int value) { return byValue(values(), value); }
    }

    public enum Gender {
        MALE, FEMALE;

        public int getValue() { return ordinal(); }

        public static Gender valueOf(int value) { return byValue(values(), value); }
    }

    public enum MsgNotifyMode {
        MsgNotifyModeFlash, MsgNotifyModeNumTips, MsgNotifyModeNoDisplay;

        public int getValue() { return ordinal(); }

        public static MsgNotifyMode valueOf(int value) { return byValue(values(), value); }
    }

    public enum GroupJoinRes {
        GroupJoinResOk, GroupJoinResRejected, GroupJoinResFull, GroupJoinResNotExist;

        public int getValue() { return ordinal(); }

        public static GroupJoinRes valueOf(int value) { return byValue(values(), value); }
    }

    public enum BuddyVerifyType {
        BuddyVerifyTypeNone, BuddyVerifyTypeRejectAll, BuddyVerifyTypeCheckExp, BuddyVerifyTypeCheckQuestion;

        public int getValue() { return ordinal(); }

        public static BuddyVerifyType valueOf(int value) { return byValue(values(), value); }
    }

    public enum AddBuddyResponse {
        AddBuddyResponseAccepted, AddBuddyResponseRejected, AddBuddyResponseExpError, AddBuddyResponseAnswerError;

        public int getValue() { return ordinal(); }

        public static AddBuddyResponse valueOf(int value) { return byValue(values(), value); }
    }

    public enum RecentContactItemType {
        ContactTypeBuddy, ContactTypeFolder;

        public int getValue() { return ordinal(); }

        public static RecentContactItemType valueOf(int value) { return byValue(values(), value); }
    }

    public enum YYFeedbackStatus {
        Success_All, Success_Content, Failed;

        public int getValue() { return ordinal(); }

        public static YYFeedbackStatus valueOf(int value) { return byValue(values(), value); }
    }

    public enum ChangeMyInfoType {
        /**
         * These are the keys of SelfInfoModel.UpdateInfo's map, so each key is sent as its
         * position: NickName as 0 through Signature as 5.
         */
        NickName, Gender, Birthday, Province, City, Signature;

        public int getValue() { return ordinal(); }

        public static ChangeMyInfoType valueOf(int value) { return byValue(values(), value); }
    }

    /**
     * Packs as the int 1, then name, password, uid, imid, portraitUrl, autoLogin, savePassword and
     * loginTime. Strings are length-prefixed UTF-8, longs take 8 bytes and booleans take 1.
     */
    public static class AccountInfo {
        public String name;
        public String password;
        public long uid;
        public long imid;
        public String portraitUrl;
        public boolean autoLogin;
        public boolean savePassword;
        public long loginTime;
    }

    public static class LoginOption {
        /**
         * A LoginOption made with new starts online, with savePassword true and autoLogin false,
         * and sends those values unless the caller changes them.
         */
        public OnLineStatus onlineStatus = OnLineStatus.OnlineStatusOnline;
        public boolean autoLogin;
        public boolean savePassword = true;
    }

    public static class UserBaseInfo {
        public long uid;
        public String nick;
        /**
         * Starts as MALE, so a fresh UserBaseInfo packs gender 0 rather than the -1 that a null
         * enum field gets from PackHelper.pushNull.
         */
        public Gender gender = Gender.MALE;
    }

    public static class UserPortrait {
        public long uid;
        public long valueID;
        public String portraitUrl;
    }

    public static class UserInfo {
        /**
         * When baseInfo is null, PackHelper writes only the int -1 in its place, so a reader sees
         * -1 where the marker 1 and the nested fields would be.
         */
        public UserBaseInfo baseInfo;
        public long imId;
        public long pid;
        public long exp;
        public int fansCount;
        public String signature;
    }

    public static class UserDetailInfo {
        public UserInfo userInfo;
        public String birthday;
        public int province;
        public int city;
    }

    public static class UserSubSession {
        public long uid;
        public long sid;
        public long subSid;
        public String description;
    }

    public static class BuddyGroup {
        public long groupId;
        public String groupName;
        /**
         * Starts empty, so an untouched group packs a count of 0 rather than -1; each id then
         * follows as an 8-byte long.
         */
        public List<Long> buddies = new ArrayList<Long>();
    }

    public static class BuddyInfo {
        public UserInfo userInfo;
        public UserPortrait portrait;
        public String remark;
        public UserStatus status;
        public UserSubSession channelData;
        public VipInfo vipInfo;
    }

    /**
     * Has no fields, so a non-null instance packs as the marker int 1 alone, as do MyBuddyVerify,
     * GroupProperty and ChannelChatUserExtInfo.
     */
    public static class BuddyVerify {
    }

    public static class MyBuddyVerify {
    }

    public static class ImMsg {
        public ImMsgIdentifier id;
        public String msgText;
        public long sendTime;
        public long state;
    }

    public static class ImMsgIdentifier {
        public long fromId;
        public long toId;
        public long msgId;
        public long seqId;
    }

    public static class GroupMsg {
        public long groupId;
        public long folderId;
        public long msgId;
        public long fromUid;
        public String nickName;
        public String msgText;
        public long sendTime;
    }

    public static class GroupFullProps {
        public long groupId;
        public long aliasId;
        public String groupName;
        public String groupDesc;
        public String groupBulletin;
        public String logoUrl;
        public long memberCount;
        public long ownerUid;
    }

    public static class GFolderFullProps {
        public long groupId;
        public long folderId;
        public String folderName;
        public String folderDesc;
        public String folderBulletin;
    }

    public static class GSearchResult {
        public long groupId;
        public long groupNum;
        public String groupName;
        public String gownerName;
        public long authMode;
        public String logoUrl;
    }

    public static class GroupProperty {
    }

    public static class RecentContactItem {
        public RecentContactItemType contactType;
        public long uid;
        public long groupId;
        public long folderId;
    }

    public static class ChannelGuestLimit {
        /**
         * These flags are Bool rather than boolean, so each packs as a 4-byte int and starts as
         * No, which is 0.
         */
        public Bool isGuestLimit = Bool.No;
        public Bool guestCannotEnter = Bool.No;
        public long guestWaitTime;
        public long guestMaxTextLength;
    }

    public static class SubChannelInfo {
        public long sid;
        public long pid;
        public String name;
        public String description;
        public long templateId;
        public long onlineCount;
        public Bool isProtected = Bool.No;
        public ChannelSpeakStyle style = ChannelSpeakStyle.ChannelSpeakStyleFree;
        /**
         * Starts as a new ChannelGuestLimit, so a fresh SubChannelInfo packs the marker 1 and the
         * limit's four fields here rather than -1.
         */
        public ChannelGuestLimit guestLimit = new ChannelGuestLimit();
        public long childrenCount;
        /**
         * A map of the same class, so packing recurses once per nesting level. A null map writes a
         * single -1 and an empty map a count of 0. One child packs as count 1, its key as an
         * 8-byte long, then 1 and the child's fields.
         */
        public Map<Long, SubChannelInfo> children;
    }

    public static class ChannelOnlineCount {
        public long sid;
        public long count;
    }

    public static class ChannelUserRole {
        public long sid;
        public ChannelRole role;
    }

    public static class ChannelUserInformation {
        public long sid;
        public UserBaseInfo userInfo;
        /**
         * Starts empty, so an instance with no roles packs a count of 0.
         */
        public List<ChannelUserRole> roles = new ArrayList<ChannelUserRole>();
    }

    public static class ChannelChatUserExtInfo {
    }

    public static class SendTextResultInfo {
        /**
         * Null until set; a null enum field packs as -1, which SendTextResult.valueOf reads back
         * as null.
         */
        public SendTextResult result;
        public long waitingSecondsLeft;
    }

    public static class MicQueueEvent {
        public MicqueueEventType type;
        public long uid;
        public long time;
    }

    public static class VideoStream {
        public long userGroupId;
        public long streamId;
        public long appId;
        public long subSid;
        public long uid;
        public long timestamp;
        /**
         * These two are ints and take 4 bytes each, where the other fields are longs taking 8.
         */
        public int width;
        public int height;
    }

    public static class HistoryChannelInfo {
        public long channelID;
        public long asid;
        public String strName;
        public String strIconUrl;
        public long visitTime;
    }

    public static class FavoriteChannel {
        public long sid;
        public long asid;
        public String description;
        public String url;
    }

    public static class MyChannel {
        public long sid;
        public long asid;
        public String description;
        public String url;
    }

    public static class UserStatus {
        public long uid;
        public OnLineStatus status;
    }

    public static class VipInfo {
        /**
         * The only field, so a VipInfo packs as the marker 1 followed by one 4-byte int. A null
         * vipInfo in BuddyInfo packs as -1 alone.
         */
        public int grade;
    }
}
