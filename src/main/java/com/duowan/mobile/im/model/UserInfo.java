/*
 * Holds one IM user's profile as a serializable record mapped to a database table. Server protobuf
 * data comes in through mergeImUserDetail, which fills location and intro fields and then passes
 * the nested info to mergeImUserInfo for ids, nickname, gender and group. Annotated fields become
 * columns with uid as the primary key; the unannotated ones (sort key, VIP info, counters, group,
 * distance) live only in memory. Getters turn empty text into "", and display name, sort key,
 * online state and channel presence are derived from the stored fields.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;
import com.duowan.mobile.im.utils.PortraitUtil;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.utils.AssertUtil;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.KeywordFilter;
import com.duowan.mobile.utils.ProtoDataConverter;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.T9SearchEngine;
import com.duowan.mobile.utils.YLog;

import java.io.Serializable;
import java.nio.ByteBuffer;

@DBTable
public class UserInfo implements Serializable
{
    private static final long serialVersionUID = -3608167936536560128L;

    private static final int INVALID = Integer.MIN_VALUE;

    public static final int PLATFORM_MOBILE = 0;
    public static final int PLATFORM_PC = 1;

    public static final int INVALID_SID = 0;
    public static final String INVALID_URL = "url_none";

    /**
     * Channel a user is currently in. A sid equal to INVALID_SID means no channel, so
     * getDisplayInfo returns "" instead of "[sid]info"; for example, sid 5 with info "Lobby" gives
     * "[5]Lobby".
     */
    public static class UserChannelInfo implements Serializable {
        private static final long serialVersionUID = -5329123283598976261L;

        public int sid = INVALID_SID;
        public String info;

        public UserChannelInfo(int sid, String info) {
            this.sid = sid;
            this.info = info;
        }
        public String getDisplayInfo() {
            return sid != INVALID_SID ? "["+sid+"]"+info : "";
        }

        @Override
        public UserChannelInfo clone() {
            return new UserChannelInfo(sid, info);
        }
    }

    /**
     * Builds a new PortraitUtil over this user on each call and asks it for the URL of the given
     * custom portrait kind, passing the kind's numeric value.
     */
    public String getExtraPortraitUrl(UserProtoParser.EnumCustomPortraitType type) {
        PortraitUtil portraitUtil = new PortraitUtil(this);
        return portraitUtil.load(type.value());
    }

    @Override
    public String toString() {
        return String.format("uid %d, portrait %s, %s", uid, portraitUrl, portraitFile);
    }

    public UserInfo() {}

    public UserInfo(UserProtoParser.ImUserDetail imUser) {
        mergeImUserDetail(imUser);
    }

    /**
     * A null detail leaves every field untouched. Otherwise area, birthday, city, intro and
     * province are overwritten first, and the nested ImUserInfo is merged last.
     */
    public final void mergeImUserDetail(UserProtoParser.ImUserDetail imUser) {
        if (null == imUser)
            return;

        area = ProtoDataConverter.convert(imUser.area);
        birthday = imUser.birthday;
        city = ProtoDataConverter.convert(imUser.city);
        intro = imUser.intro;
        province = imUser.province;

        mergeImUserInfo(imUser.im_user_info);
    }

    public final void mergeImUserInfo(UserProtoParser.ImUserInfo imUserInfo) {
        if (null == imUserInfo)
            return;

        // exp and imid keep their previous values when the message omits them, but signature is
        // overwritten even with null, which getSignature later turns into "".
        if (null != imUserInfo.exp)
            exp = imUserInfo.exp;
        if (null != imUserInfo.imid)
            imid = imUserInfo.imid;
        signature = imUserInfo.signature;

        UserProtoParser.UserInfo userInfo = imUserInfo.user_info;
        AssertUtil.assertNotNull(userInfo);
        // Without the nested user info nothing further is set, so gender, nickname, uid and
        // groupId keep their old values.
        if (null == userInfo) {
            YLog.error(this, "lcy user info is null : %s", imUserInfo);
            return;
        }
        gender = userInfo.gender.value();
        nickname = userInfo.nickname;
        uid = ProtoDataConverter.convert(userInfo.uid);

        // A missing pid resets the group to 1, the same value the groupId field starts with.
        groupId = null != imUserInfo.pid ? imUserInfo.pid : 1;
    }

    /**
     * uid and imid both start at INVALID_SID (0), and isValid rejects a record while either is
     * still 0.
     */
    @DBColumn(indexType=1, isNotNull=true, isPrimary=true)
    public int uid = INVALID_SID;

    @DBColumn(indexType=1, isNotNull=false, isPrimary=false)
    public int imid = INVALID_SID;

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public String nickname = "";

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public String signature = "";

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public String remark = "";

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public int gender = UserProtoParser.Gender.FEMALE.value();

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public String portraitUrl = "";

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public String portraitFile = "";

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public int state = UserProtoParser.ImUserState.IMOFFLINE.ordinal();

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public String birthday = "";

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public int exp = 0;

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public int area = 0;

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public int province = -1;

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public int city = -1;

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    private String intro = "";

    @DBColumn(indexType={}, isNotNull = false, isPrimary = false)
    public String phoneNumber = "";

    @DBColumn(indexType={}, isNotNull = false, isPrimary = false)
    public UserChannelInfo channelInfo;

    /**
     * platform and network start at Integer.MIN_VALUE, the same value as INVALID.
     */
    @DBColumn(indexType={}, isNotNull = false, isPrimary = false)
    public int platform = Integer.MIN_VALUE;

    @DBColumn(indexType={}, isNotNull = false, isPrimary = false)
    public int network = Integer.MIN_VALUE;

    @DBColumn(indexType={}, isNotNull = false, isPrimary = false)
    public long lastLogoutTime;

    @DBColumn(indexType={}, isNotNull = false, isPrimary = false)
    public String extraPortraits = "";
    
    @DBColumn(indexType={}, isNotNull = false, isPrimary = false)
    public String realName;

    /**
     * Not persisted, and refreshed only when generateSortKey runs, so it can lag behind a changed
     * remark or nickname.
     */
    public String sortKey = "";

    public String pinyin;

    public UserProtoParser.UserVipInfo vipInfo;

    public int portraitResourceId;

    public int groupId = 1;

    public int authState = 2;

    public long timeStamp = 0L;

    public int unreadMessageCount = 0;

    public long accessTime = 0L;

    public long updateTime = 0L;

    public String site;

    public boolean isFriend = false;

    public int distance = -1;

    /**
     * True only for non-forum users whose channel has a positive sid and non-empty info.
     * setChannelInfo already enforces the last two, but channelInfo is public and can be assigned
     * directly.
     */
    public boolean isInChannel() {
        return !isForum() && channelInfo != null && channelInfo.sid > 0 && !FP.empty(channelInfo.info);
    }

    // 论坛标志
    private boolean mIsForum = false;
    private int followers = 0;
    private boolean mIsForumDisplay = true;
    private long mPortraitTimeStamp;

    public boolean isForum() {
        return mIsForum;
    }

    /**
     * This is the only place mIsForum is set, and nothing in the class clears it, so once marked,
     * a user stays a forum and isInChannel returns false from then on.
     */
    public void setForumAttribute(boolean isForumDisplay) {
        mIsForum = true;
        mIsForumDisplay = isForumDisplay;
    }

    public boolean isForumDisplay() {
        return mIsForumDisplay;
    }

    /**
     * A record counts as complete only when uid, imid and exp are non-zero and nickname and
     * portrait URL are non-empty. A user merged from a message that lacked exp therefore fails
     * this check.
     */
    public boolean isValid() {
        return (uid != 0 && imid != 0 &&
                !StringUtils.isNullOrEmpty(nickname) &&
                !StringUtils.isNullOrEmpty(portraitUrl) &&
                exp != 0);
    }

    public void setImid(int id) {
        if (id == 6132843)
            YLog.error(this, "invalid imid");
        imid = id;
    }

    public String getNickname() {
        return StringUtils.isNullOrEmpty(nickname) ? "" : nickname;
    }

    /**
     * KeywordFilter writes its result into out[0]; if it leaves that slot null, the nickname
     * becomes "" rather than null.
     */
    public void setNickname(String name) {
        String[] out = new String[1];
        KeywordFilter.Filter(name, out);
        name = out[0];
        nickname = (name == null ? "" : name);
    }

    public String getSignature() {
        return StringUtils.isNullOrEmpty(signature) ? "" : signature;
    }

    public void setSignature(String sign) {
        String[] out = new String[1];
        KeywordFilter.Filter(sign, out);
        sign = out[0];
        signature = (sign == null ? "" : sign);
    }

    public String getRemark() {
        return StringUtils.isNullOrEmpty(remark) ? "" : remark;
    }

    /**
     * The key follows getDisplayName, so it changes with the remark for other users and with the
     * nickname for the logged-in user.
     */
    public void generateSortKey() {
        String displayName = getDisplayName();
        sortKey = T9SearchEngine.getPinyinSortKeyOfHanziString(displayName);
    }

    /**
     * 获取用户显示名称，优先级：备注-昵称
     *
     * @return 显示的用户名
     */
    public String getDisplayName() {
        String displayName = null;
        // For the logged-in user's own record the nickname is always used, so a remark on oneself
        // is ignored. For others, a remark made only of whitespace falls back to the nickname; for
        // example, remark "  " with nickname "Bob" shows "Bob".
        int myUid = LoginInfo.getInstance().getMyUid();
        if (uid == myUid) {
            displayName = getNickname();
        } else {
            // 目前先优先显示对方备注信息
            String remark = getRemark();
            if (!StringUtils.isNullOrEmpty(remark) && !StringUtils.isAllWhitespaces(remark)) {
                displayName = remark;
            } else {
                displayName = getNickname();
            }
        }
        return displayName;
    }

    // 是否更新过用户头像， false说明用户还没设置过头像，仍然是默认头像或者头像文件不存在
    public boolean isPortraitUpdated() {
        // Either a non-empty URL or any positive timestamp from updatePortraitTime makes this
        // true.
        return !StringUtils.isNullOrEmpty(portraitUrl) || mPortraitTimeStamp > 0;
    }

    public long getPortraitUpdateTime() {
        return mPortraitTimeStamp;
    }

    public void updatePortraitTime(long timeStamp) {
        mPortraitTimeStamp = timeStamp;
    }

    public String getPortraitUrl() {
        return StringUtils.isNullOrEmpty(portraitUrl) ? "" : portraitUrl;
    }

    public UserProtoParser.Gender getGender() {
        return UserProtoParser.Gender.valueOf(gender);
    }

    /**
     * Only a change from online to offline or hidden stamps lastLogoutTime with
     * TimeUtils.curSec(). A hidden-to-offline change or a repeated offline update keeps the
     * earlier stamp.
     */
    public void setState(int newState) {
        if (state == UserProtoParser.ImUserState.IMONLINE.value() &&
            (newState == UserProtoParser.ImUserState.IMOFFLINE.value() ||
                    newState== UserProtoParser.ImUserState.IMHIDE.value())) {
            lastLogoutTime = TimeUtils.curSec();
        }
        state = newState;
    }

    public String getBirthday() {
        return StringUtils.isNullOrEmpty(birthday) ? "" : birthday;
    }

    public String getIntro() {
        return StringUtils.isNullOrEmpty(intro) ? "" : intro;
    }

    public String getPhoneNumber() {
        return StringUtils.isNullOrEmpty(phoneNumber) ? "" : phoneNumber;
    }

    public void setPhoneNumber(String number) {
        phoneNumber = number == null ? "" : number;
    }

    /**
     * A non-positive sid or empty info clears the channel instead of storing a partial one.
     */
    public void setChannelInfo(int sid, String info) {
        if (sid > 0 && !StringUtils.isNullOrEmpty(info)) {
            channelInfo = new UserChannelInfo(sid, info);
        } else {
            channelInfo = null;
        }
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public UserProtoParser.ImUserState getState() {
        return UserProtoParser.ImUserState.valueOf(state);
    }

    public boolean isOnline() {
        return state == UserProtoParser.ImUserState.IMONLINE.value();
    }

    /**
     * Unlike isPortraitUpdated, this also treats the stored placeholder INVALID_URL as having no
     * portrait.
     */
    public boolean hasPortraitUrl() {
        return !StringUtils.isNullOrEmpty(portraitUrl) &&
            !portraitUrl.equals(INVALID_URL);
    }

    /**
     * Writes four zero bytes, then the int in big-endian order, and reads the eight bytes back as
     * a long. The result is the int's unsigned value: -1 becomes 4294967295, and 7 stays 7.
     */
    private long intToLong(int value) {
        // mCastBuffer is transient, so after deserialization it is null until this lazy allocation
        // runs.
        if (mCastBuffer == null)
            mCastBuffer = ByteBuffer.allocate(8);
        // clear resets the position so the two putInt calls fill all eight bytes from the start,
        // and flip lets getLong read them back from position zero.
        mCastBuffer.clear();
        mCastBuffer.putInt(0);
        mCastBuffer.putInt(value);
        mCastBuffer.flip();
        return mCastBuffer.getLong();
    }

    public long getReadableImID() {
        return intToLong(imid);
    }

    public long getreadableGroupID() {
        return intToLong(groupId);
    }

    private transient ByteBuffer mCastBuffer = ByteBuffer.allocate(8);
}
