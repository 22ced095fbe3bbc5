/*
 * Decodes the login module's outgoing notifications from byte buffers into typed Java objects, one
 * nested class per event kind. LoginBaseEvent is the common base: its unmarshall reads a context
 * string right after ProtoEvent's own header, and each subclass constructor stamps an evtType code
 * that eventType() later reports. Subclasses call the base reader first and then pop their own
 * fields in a fixed wire order, so a field's position in the read sequence, not its declaration
 * order, defines the format. Plain holder classes such as UInfoKeyVal, ChListKeyVal, IMUInfo,
 * SubSidsProps and DynamicToken carry the tag/value collections built by those readers, and
 * proto_login_data is the one type that can also be written back with marshall.
 */
package com.bratevik.outlet;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.bratevik.base.Marshallable;
import com.bratevik.base.ProtoEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录模块对外抛出的事件
 */
public class LoginEvent {

    /**
     * Event codes stamped into mEvtType by each subclass constructor and returned from
     * eventType(); the values are not contiguous (no 21 or 24, and separate high values such as
     * 999, 1000, 10002 and 10004), so they must be matched by name and never iterated as a range.
     */
    public static class evtType {
        public final static int EVENT_LOGIN_RES = 1; // 登录结果
        public final static int EVENT_LOGOUT = 2;   // 登出
        public final static int EVENT_UAUTH_UPDATE = 3;  // 通行证鉴权信息更新通知
        public final static int ETLOGIN_SESS_RELOGIN = 4; // 登录过程中，会话失败需要重新登录
        public final static int ETLOGIN_HTTPDATA_SEND = 5; // 发送数据到http services
        public final static int ETLOGIN_WRITE_LOG = 6; // write log file
        public final static int ETLOGIN_DC_CHANGED = 7; // DC数据更新通知
        public final static int ETLOGIN_SERVICE_ACK = 8; // service ack notify
        public final static int ETLOGIN_USERINFO = 9; // userinfo
        public final static int ETLOGIN_UINFO_KEYVAL = 10; // userinfo
        public final static int ETLOGIN_MYINFO = 11; //my info
        public final static int ETLOGIN_LIST = 12; // multi list props
        public final static int ETLOGIN_UINFO_LOGO = 13; // user logo info
        public final static int ETLOGIN_PICCODE = 14; // req piccode
        public final static int ETLOGIN_IMUINFO = 15; // multi uinfo
        public final static int ETLOGIN_UINFO_MOD_RES = 16; // uid info mod res
        public final static int ETLOGIN_ADD_SLIST_RES = 17; // add slist res
        public final static int ETLOGIN_REMOVE_SLIST_RES = 18; // remove slist res
        public final static int ETLOGIN_KICK_OFF_NTF = 19; // kick off notify
        public final static int ETLOGIN_LINK_CONN_ERR = 20; // link connect error
        public final static int ETLOGIN_MULTI_CHANNEL_INFO = 22; // group channel infos
        public final static int ETLOGIN_LEAVE_GUILD_RES = 23; // leave guild res
        public final static int ETLOGIN_AUTH2_GETSMS_RES = 32; // call sms code res after setting left 0.
        public final static int ETLOGIN_AUTH2_LOGINRES = 33;  // call login res after all steps got done.
        public final static int ETLOGIN_AUTH2_REFRESH_PICCODE_RES = 34; // after checking pic code ,fresh pic code again.
        public final static int ETLOGIN_DBG_STATUS = 1000; // 调试信息
        public final static int ETLOGIN_WAN_IPINFO = 999; // 公网ip信息
        public final static int ETLOGIN_TRANSMIT_DATA = 10002;
        public final static int ETLOGIN_SPECAP_TYPE = 10004; // 特殊接入点检测接口调用结果
        public final static int ETLOGIN_NEED_DYNAMIC_TOKEN = 26;
        public final static int ETLOGIN_DYNAMIC_TOKEN_ERR = 27;
        public final static int ETLOGIN_SMSCODE_RES = 28;
        public final static int ETLOGIN_MYINFO_ANONYM = 29;
        public final static int ETLOGIN_ANONYM_LOGIN_RES = 30;
        public final static int ETLOGIN_MYCHAN_LIST = 31;
        public final static int ETLOGIN_REFRESH_PICCODE = 25; // after checking pic code ,fresh pic code again.
    }

    /**
     * 返回登录结果信息
     *
     */
    public static class LoginResEvent extends LoginBaseEvent {
        /**
         * Result codes for rescode; small values (0 to 3, 21), 200 for success and the large
         * 1000xxx/1100xxx values all share this one field, and they form a separate number space
         * from the udbRes codes below.
         */
        public static final int RES_NETBROKEN = 0;  //网络中断，LongLink 掉线
        public static final int RES_KICKOFF = 1; //Login使用ConnID1重复登录，后踢前
        public static final int RES_TIMEOUT = 2; //登录接口调用超时
        public static final int RES_PICCODE_FAIL = 3; //验证码检测失败
        public static final int RES_USERNOEXIST = 1000508;  // 用户不存在
        public static final int RES_PASSWDERROR = 1000403;  // 密码错误
        public static final int LSER_NO_WEB_LOGIN_AUTH = 21; // lser用户无登录Auth权限
        public static final int RES_USERBAN = 1100001;  //YY账号封号
        public static final int RES_SUCCESS = 200;  //登录接口登陆成功
        public static final int AUTHE_FAIL = 1100004; // 鉴权失败
        public static final int AUTHRES_LOGIN_DATA_ERR = 1100005; // 鉴权服务返回的数据有问题  // 登录有问题  请重新登录(当前用户禁止正常登录)
        public static final int RECEIVE_UDB_RES = 1100006;  // udb 认证的回包没有收到  请重新登录 (当前用户禁止正常登录
        public static final int RECEIVE_SMSCODE_FAIL = 1100007;  // SMSCODE认证不成功  请重新登录UACT
        public static final int UDB_REJECT_ANONYM_LOGIN = 1100008; //当前认证通道拒绝用户匿名登录接口

        // udb错误码
        public static final int UDB_SUCCESS = 0;
        public static final int UDB_NEED_PICCODE_VERIFY = 1;
        public static final int UDB_NEED_NEXT_VERIFY = 2;
        public static final int UDB_PWD_ERR = 3;
        public static final int UDB_TICKET_ERR = 4;
        /**
         * The anonymous-login codes reuse numbers already taken above (0, 3, 4 and 5 also mean
         * UDB_SUCCESS, UDB_PWD_ERR, UDB_TICKET_ERR and UDB_LOCKED), so a udbRes value alone cannot
         * say which list applies; the reader has to pick the list from outside the number.
         */
        public static final int UDB_ANONYM_LOGIN_SUCC = 0;//匿名登录成功，上层收到该错误码后需要把匿名成功后的数据发给协议层登录成功
        public static final int UDB_ANONYM_LOGIN_TOO_MUCH = 4;//匿名登录人数达到上限，上层需要显示提示ui
        public static final int UDB_ANONYM_REQUEST_TOO_MUCH = 3;//匿名登录冒泡过多，需要做退避，暂时不能登录
        public static final int UDB_ANONYM_BAN_IP = 5;//匿名登录ip被ban
        public static final int UDB_LOCKED = 5; //用户连续5次输入密码错误，锁定账号
        public static final int UDB_FROZEN = 6; //帐号处于冻结或者删除状态
        public static final int UDB_REJECT = 7;  //ticket验证不成功
        public static final int UDB_MOB_TOKEN_ERR = 8; //动态密保验证码错误
        public static final int UDB_HW_TOKEN_ERR = 9; //硬件令牌验证不成功
        public static final int UDB_PICCODE_ERR = 10; // 验证码错误或已失效
        public static final int UDB_SEC_QUESTION_ERR = 11; // 验证问题错误
        public static final int UDB_SMS_CODE_ERR = 12;  // 短信验证码验证错误
        public static final int UDB_YID_LOGIN_LIMIT = 13; // 使用passport登录和YY ID登陆有差别
        public static final int UDB_NO_LOGIN_AUTH = 14; //尚未分配用户使用虚拟身份登录权限
        public static final int UDB_ACCTINFO_ERR = 15; //用户ID错误
        public static final int LRES_OTP_ERR = 16; // 密保验证不成功
        public static final int UDB_SMS_VERIFY_LIMIT =17;  // 短信验证受到频率限制
        public static final int UDB_SERVER_BANNED = 18; // 无法完成非法用户登录

        /**
         * Boxed Boolean, so it stays null until unmarshall fills it; unboxing it before that
         * throws a NullPointerException.
         */
        public Boolean isAnonymous;  // 是否匿名登录
        public int rescode;  //登录结果
        public int udbRes; // udb返回的结果码
        public byte[] udbDescription; // udb提示语
        public int myIp; // ip地址

        /**
         * Every subclass sets mEvtType in its constructor, which is how eventType() can return a
         * per-class code while LoginBaseEvent holds the only field.
         */
        public LoginResEvent() {
            mEvtType = evtType.EVENT_LOGIN_RES;
        }

        @Override
        public void unmarshall(byte[] buf) {
            // The base call must come first: it consumes the header and context string, leaving
            // the buffer positioned at rescode.
            super.unmarshall(buf);
            // Wire order is rescode, isAnonymous, udbRes, udbDescription, myIp; each pop advances
            // the shared buffer, so reordering these lines misreads every later field.
            this.rescode = popInt();
            this.isAnonymous = popBool();
            this.udbRes = popInt();
            this.udbDescription = popBytes();
            this.myIp = popInt();
        }
    }

    /*
    * 匿名登录结果
    * */
    public static class AnonymLoginResEvent extends LoginBaseEvent {
        public int rescode;// 登录结果码

        public AnonymLoginResEvent() {
            mEvtType = evtType.ETLOGIN_ANONYM_LOGIN_RES;
        }

        @Override
        public void unmarshall(byte[] buf) {
            // Reads the base header and context, then a single int, so the payload after the
            // context is exactly four bytes of result code.
            super.unmarshall(buf);
            this.rescode = popInt();
        }
    }

    //通行证鉴权信息过期
    public static class LoginUauthUpdate extends LoginBaseEvent {

        public byte[] ticket;  //ticket

        public byte[] passwd;  //密码

        public byte[] passport;  //用户通行证

        public LoginUauthUpdate() {
            mEvtType = evtType.EVENT_UAUTH_UPDATE;
        }

        @Override
        public void unmarshall(byte[] buf) {
            // The read order is passport, passwd, ticket, the reverse of the field declarations;
            // the sender's order governs, not the layout of this class.
            super.unmarshall(buf);
            this.passport = popBytes();
            this.passwd = popBytes();
            this.ticket = popBytes();
        }

    }

    /**
     * The only type here that both reads and writes; marshall pushes the same four fields in the
     * same order unmarshal pops them, so a change to one order must be mirrored in the other.
     */
    public static class proto_login_data extends Marshallable {
        public long _yyInternalUid;
        public long _yyInternalId;
        public byte[] _passport = null;
        public byte[] _credit = null;

        /**
         * Takes a ByteBuffer instead of a byte array, which lets an enclosing event hand over its
         * own buffer and have these fields consumed in the middle of its read sequence.
         */
        public void unmarshal(ByteBuffer buffer) {
            super.unmarshall(buffer);

            // Two 64-bit values are read first, then two length-prefixed byte arrays; the byte
            // fields start as null and stay null only if popBytes yields null.
            this._yyInternalUid = popInt64();
            this._yyInternalId = popInt64();
            this._passport = popBytes();
            this._credit = popBytes();
        }

        /**
         * Pushes uid, id, passport and credit, then lets Marshallable.marshall assemble the pushed
         * values into the returned array, so the pushes must happen before the super call.
         */
        @Override
        public byte[] marshall() {
            pushInt64(this._yyInternalUid);
            pushInt64(this._yyInternalId);
            pushBytes(this._passport);
            pushBytes(this._credit);

            return super.marshall();
        }
    }

    public static class ETLoginAuth2GetSMSRes extends LoginBaseEvent {
        public int _srvResCode;
        public int _proto_ver;
        public byte[] _context = null;
        public int _errcode;
        public byte[] _errmsg = null;
        public byte[] _description = null;
        public byte[] _session_data = null;

        public ETLoginAuth2GetSMSRes() {
            mEvtType = evtType.ETLOGIN_AUTH2_GETSMS_RES;
        }

        /**
         * This is a method named unmarshal, separate from the inherited unmarshall(byte[]), so a
         * caller that wants these seven fields must invoke it by this exact name; the inherited
         * one would read only the context.
         */
        public void unmarshal(byte[] buffer) {
            super.unmarshall(buffer);

            // Seven fields follow the context in this order: server code, protocol version,
            // context bytes, error code, message, description and session data.
            this._srvResCode = popInt();
            this._proto_ver = popInt();
            this._context = popBytes();
            this._errcode = popInt();
            this._errmsg = popBytes();
            this._description = popBytes();
            this._session_data = popBytes();
        }
    }

    public static class ETLoginAuth2Res extends LoginBaseEvent {
        public int _srvResCode;
        public int _udbResCode;
        public byte[] _errmsg = null;
        public byte[] _description = null;
        public int _strategy;
        public byte[] _pic = null;
        /**
         * Created eagerly so that unmarshal can fill it in place; it is never null, even before
         * any data is read.
         */
        public proto_login_data _login_data = new proto_login_data();
        public byte[] _ticket = null;
        public byte[] _cookies = null;
        public byte[] _session_data = null;
        public int _myIp;

        public ETLoginAuth2Res() {
            mEvtType = evtType.ETLOGIN_AUTH2_LOGINRES;
        }

        /**
         * Same naming as the other auth2 readers: unmarshal, not an override of unmarshall, so it
         * runs only when called by this name.
         */
        public void unmarshal(byte[] buffer) {
            super.unmarshall(buffer);

            this._srvResCode = popInt();
            this._udbResCode = popInt();
            this._errmsg = popBytes();
            this._description = popBytes();
            this._strategy = popInt();
            this._pic = popBytes();
            // Passes this event's own buffer, so the nested struct's two longs and two byte arrays
            // are consumed from the same stream, sitting on the wire between _pic and _ticket; the
            // fields after it depend on that read consuming exactly those four values.
            this._login_data.unmarshal(mBuffer);
            this._ticket = popBytes();
            this._cookies = popBytes();
            this._session_data = popBytes();
            this._myIp = popInt();
        }

        /**
         * Both codes must pass: the server code may be 200 or 0, and the UDB code must be 0. For
         * example, server 200 with UDB 0 gives true, server 0 with UDB 0 gives true, and server
         * 200 with UDB 1 gives false.
         */
        public boolean isSuccess(){
            return ((LoginResEvent.RES_SUCCESS == _srvResCode)||(0 == _srvResCode))
                    && (LoginResEvent.UDB_SUCCESS == _udbResCode);
        }
    }

    public static class ETLoginAuth2RefreshPicCodeRes extends LoginBaseEvent {
        public int _srvResCode;
        public int _errcode;
        public byte[] _errmsg = null;
        public byte[] _pic = null;
        public byte[] _session_data = null;

        public ETLoginAuth2RefreshPicCodeRes() {
            mEvtType = evtType.ETLOGIN_AUTH2_REFRESH_PICCODE_RES;
        }

        /**
         * Reads server code, error code, message, picture bytes and session data, in that order,
         * after the base header and context.
         */
        public void unmarshal(byte[] buffer) {
            super.unmarshall(buffer);

            this._srvResCode = popInt();
            this._errcode = popInt();
            this._errmsg = popBytes();
            this._pic = popBytes();
            this._session_data = popBytes();
        }
    }


    /**
     * 返回login相关联的信息
     *
     */
    public static class LoginBaseEvent extends ProtoEvent {

        /**
         * Package-private state shared by all subclasses: mContext is filled by unmarshall, and
         * mEvtType is set by each subclass constructor and stays 0 for a bare LoginBaseEvent.
         */
        String mContext;
        int mEvtType;

        /**
         * Returns the fixed value 0 for every login event, so consumers can only tell these events
         * apart through eventType().
         */
        @Override
        public int modType() {
            return 0;
        }

        @Override
        public int eventType() {
            return mEvtType;
        }

        public String getCtx() {
            return mContext;
        }

        /**
         * Every subclass reader calls this first; it chains to ProtoEvent.unmarshall and then
         * takes the context string, which is therefore the first login-specific item in every
         * payload.
         */
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // The context is read with popString16UTF8, while LoginWriteLog and the IM tags use
            // popString16, so the two string readers are not interchangeable.
            mContext = popString16UTF8();
        }
    }

    /**
     *login提供给SendHttpPacket请求的数据，用户处理完数据后需要把结果以fnChsnResponse回调方式返回给Login模块
     *
     */
    public static class LoginSendHttpData extends LoginBaseEvent {
        public byte[] url;
        public byte[] data;

        public LoginSendHttpData() {
            mEvtType = evtType.ETLOGIN_HTTPDATA_SEND;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // The URL comes before the body on the wire; both are kept as raw bytes, and no
            // charset is applied here.
            url = popBytes();
            data = popBytes();
        }

    }

    /**
     * 日志写入文件通知
     *
     */
    public static class LoginWriteLog extends LoginBaseEvent {
        public String msg;
        public LoginWriteLog() {
            mEvtType = evtType.ETLOGIN_WRITE_LOG;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // The message uses popString16, not the UTF-8 variant used for the context, so it is
            // decoded differently from mContext.
            msg = popString16();
        }
    }

    /**
     * DC(服务)配置更新
     *
     */
    public static class LoginDCChanged extends LoginBaseEvent {
        public static final int UINFO_CHANGED = 0; // 用户属性信息变更
        public static final int SLIST_CHANGED = 1; // SList变更
        public static final int QLIST_CHANGED = 2; // QList变更
        public static final int GUILD_CHANGED = 3; // 群组变更

        /**
         * Compared against the four constants above, which are listed from 0 to 3.
         */
        public int type; // 变更类型

        public LoginDCChanged() {
            mEvtType = evtType.ETLOGIN_DC_CHANGED;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            type = popInt();
        }

    }

    /**
     * 服务应答通知
     *
     */
    public static class LoginSvcData extends LoginBaseEvent {
        public int mTopSid;
        public int mSvcType;
        public byte[] mData;

        public LoginSvcData() {
            mEvtType = evtType.ETLOGIN_SERVICE_ACK;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            mTopSid = popInt();
            mSvcType = popInt();
            // Read with popBytes32 rather than popBytes, so this payload uses a different
            // length-prefix reader from the other byte fields in this file.
            mData = popBytes32();
        }
    }

    /**
     * 用户信息更新应答
     *
     */
    public static class ETUserInfoRes extends LoginBaseEvent {
        public int[] uids;

        public ETUserInfoRes() {
            mEvtType = evtType.ETLOGIN_USERINFO;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // The whole uid list comes from one popIntArray call, so its count prefix and element
            // layout are whatever that reader expects.
            uids = popIntArray();
        }
    }

    /**
     * Holds one user's properties split by value type: integer tags under 100 and string tags from
     * 100 up, as the constants show. Both maps stay null until one of the event readers assigns
     * them.
     */
    public static class UInfoKeyVal {
        public static final int UINFO_UID            = 1;
        public static final int UINFO_YYID           = 2;
        public static final int UINFO_SEX            = 3;
        public static final int UINFO_IP             = 4;
        public static final int UINFO_PORT           = 5;

        public static final int UINFO_NICK           = 100;
        public static final int UINFO_SIGN           = 101;
        public static final int UINFO_UDB            = 102;
        public static final int UINFO_COOKIE         = 103;
        public static final int UINFO_PASSPORT       = 104;
        public static final int UINFO_EXT            = 105;

        public static final int UINFO_ROLE           = 106;
        public static final int UINFO_VIP            = 107;

        public static final int       UINFO_INVALID_VALUE = -1;
        public static final String    UINFO_INVALID_STR   = "";

        public SparseIntArray intVal; //值为UInt32; uid,yyid,sex,ip,port,role,vip
        public SparseArray<byte[]> strVal; // 值为string, 使用utf8编码; nick, sign, udb, cookie, passport, ext为string

        /**
         * A tag that is absent returns -1 instead of SparseIntArray's usual 0, so a stored 0 can
         * be told apart from a missing tag; intVal must already be assigned or this throws.
         */
        public int getIntVal(final int key){
            return intVal.get(key, UINFO_INVALID_VALUE);
        }

        /**
         * A missing tag yields the bytes of UINFO_INVALID_STR, a new array from getBytes on each
         * call, never null; string values that arrived as null were never stored, so they land
         * here too.
         */
        public byte[] getStrVal(final int key){
            return strVal.get(key, UINFO_INVALID_STR.getBytes());
        }
    }

    /**
     * 用户信息更新应答，结构化格式数据
     *
     */
    public static class ETUInfoKeyVal extends LoginBaseEvent {
        public UInfoKeyVal[] uinfos;

        public ETUInfoKeyVal() {
            mEvtType = evtType.ETLOGIN_UINFO_KEYVAL;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // The layout is a record count, then for each record an int count with (int tag, int
            // value) pairs, then an int count with (int tag, bytes) pairs. For example, len 2 with
            // counts 3 and 1 in the first record reads 6 ints, then 1 tag and 1 byte array, before
            // starting the second record.
            int len = popInt(); // 返回的uinfo集合

            uinfos = new UInfoKeyVal[len];

            for (int i = 0; i < len; i++) {
                uinfos[i] = new UInfoKeyVal();
                uinfos[i].intVal = new SparseIntArray();
                // The same local size is reused for both halves of a record; it is reassigned
                // before the string loop, so the two counts are independent.
                int size = popInt(); // uidinfo size;
                for (int j = 0; j < size; j++) {
                    int tag = popInt();
                    int value = popInt();
                    // SparseIntArray.put replaces, so if a tag appears twice in one record the
                    // later value wins.
                    uinfos[i].intVal.put(tag, value);
                }

                size = popInt(); // uidinfo size;
                uinfos[i].strVal = new SparseArray<byte []>();
                for (int j = 0; j < size; j++) {
                    int tag = popInt();
                    byte[] value = popBytes();
                    // A null value is skipped rather than stored, so getStrVal later returns the
                    // default for that tag instead of null.
                    if (value != null) {
                        uinfos[i].strVal.put(tag, value);
                    }
                }
            }
        }
    }

    /**
     * 我的用户信息更新应答，结构化格式数据
     *
     */
    public static class ETMyInfo extends LoginBaseEvent {
        public UInfoKeyVal uinfo;

        public ETMyInfo() {
            mEvtType = evtType.ETLOGIN_MYINFO;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // Same per-record layout as one entry of ETUInfoKeyVal, but with no outer record
            // count, because exactly one record is read.
            uinfo = new UInfoKeyVal();
            uinfo.intVal = new SparseIntArray();
            int size = popInt(); // uidinfo size;
            for (int j = 0; j < size; j++) {
                int tag = popInt();
                int value = popInt();
                uinfo.intVal.put(tag, value);
            }

            size = popInt(); // uidinfo size;
            uinfo.strVal = new SparseArray<byte []>();
            for (int j = 0; j < size; j++) {
                int tag = popInt();
                byte[] value = popBytes();
                if (value != null) {
                    uinfo.strVal.put(tag, value);
                }
            }
        }
    }

    /*
    * My info for anonym user
    * */
    public static class ETMyInfoAnonym extends LoginBaseEvent{
        public UInfoKeyVal uinfo;

        public ETMyInfoAnonym(){
            mEvtType = evtType.ETLOGIN_MYINFO_ANONYM;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // Identical layout to ETMyInfo; only the event code differs, so the two can share a
            // consumer once the type is checked.
            uinfo = new UInfoKeyVal();
            uinfo.intVal = new SparseIntArray();
            int size = popInt(); // uidinfo size;
            for (int j = 0; j < size; j++) {
                int tag = popInt();
                int value = popInt();
                uinfo.intVal.put(tag, value);
            }

            size = popInt(); // uidinfo size;
            uinfo.strVal = new SparseArray<byte []>();
            for (int j = 0; j < size; j++) {
                int tag = popInt();
                byte[] value = popBytes();
                if (value != null) {
                    uinfo.strVal.put(tag, value);
                }
            }
        }
    }



    /*
    * 我的频道id集合列表
    * */
    public static class ETMyChanList extends LoginBaseEvent{
        public SparseIntArray chId;
        public ETMyChanList(){
            mEvtType = evtType.ETLOGIN_MYCHAN_LIST;
        }
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // The payload after the context is a count followed by that many (key, value) int
            // pairs; duplicate keys keep the last value, so the map can hold fewer entries than
            // size.
            int size = popInt();
            chId = new SparseIntArray();
            for(int j = 0; j < size; ++j){
                int key = popInt();
                int val = popInt();
                chId.put(key,val);
            }

        }
    }


    /**
     * list多属性应答，结构化格式数据
     *
     */
    public static class ETListKeyVal extends LoginBaseEvent {

        public static final int SLIST                 = 0;
        public static final int QLIST                 = 1;
        public static final int GUILDLIST             = 2;
        public static final int USERGUILDLIST         = 3;

        public int   mType;
        public int   mUid;
        public ChListKeyVal[] chLists;

        public ETListKeyVal() {
            mEvtType = evtType.ETLOGIN_LIST;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // mType and mUid come before the list count, and each list entry then uses the same
            // two-part int/string tag layout as the user-info readers, filling ChListKeyVal
            // objects.
            mType = popInt();
            mUid = popInt();
            int len = popInt(); // 返回的chlist集合
            chLists = new ChListKeyVal[len];
            for (int i = 0; i < len; i++) {
                chLists[i] = new ChListKeyVal();
                chLists[i].intVal = new SparseIntArray();
                int size = popInt(); // chlist size;
                for (int j = 0; j < size; j++) {
                    int tag = popInt();
                    int value = popInt();
                    chLists[i].intVal.put(tag, value);
                }

                size = popInt(); // cplists size;
                chLists[i].strVal = new SparseArray<byte []>();
                for (int j = 0; j < size; j++) {
                    int tag = popInt();
                    byte[] value = popBytes();
                    if (value != null) {
                        chLists[i].strVal.put(tag, value);
                    }
                }
            }
        }
    }


    /**
     * 用户logo变更通知
     * 通过返回码标识更新结果
     *
     */
    public static class ETUInfoLogo extends LoginBaseEvent {
        public static final int LOGO_RES_SUCCESS = 0; // 成功
        public static final int LOGO_RES_DB_ERR = 1;
        public static final int LOGO_RES_INVLID_REQ = 2;

        /**
         * These defaults hold only until unmarshall, which overwrites all four fields from the
         * buffer.
         */
        public int resCode = LOGO_RES_SUCCESS; // 返回码
        public int uid = 0;
        public int logType = 0;
        public byte[] logoInfo = null;

        public ETUInfoLogo() {
            mEvtType = evtType.ETLOGIN_UINFO_LOGO;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            resCode = popInt();
            uid = popInt();
            logType = popInt();
            logoInfo = popBytes();
        }
    }

    /**
     * Keyed by string, unlike the int-tagged holders; val stays null until ETIMUInfoKeyVal fills
     * it.
     */
    public static class IMUInfo {
        public Map<String,byte[]> val;

        /**
         * Plain HashMap.get, so a missing key returns null here, unlike the default-returning
         * getters on UInfoKeyVal and ChListKeyVal.
         */
        public byte[] getStrVal(String key) {
            return val.get(key);
        }
    }


    /**
     * uinfo多属性应答，结构化格式数据
     *
     */
    public static class ETIMUInfoKeyVal extends LoginBaseEvent {
        public int resCode; //返回值
        public IMUInfo[] uinfos;

        public ETIMUInfoKeyVal() {
            mEvtType = evtType.ETLOGIN_IMUINFO;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // resCode precedes the record count, and each record holds one count followed by
            // (string tag, bytes) pairs.
            resCode = popInt();
            int len = popInt(); // 返回的uinfo集合
            uinfos = new IMUInfo[len];

            for (int i = 0; i < len; i++) {
                uinfos[i] = new IMUInfo();
                int size = popInt(); // uidinfo size;
                uinfos[i].val= new HashMap<String,byte[]>();
                for (int j = 0; j < size; j++) {
                    String tag = popString16();
                    byte[] value = popBytes();
                    // Pairs with either part null are dropped, so a record's map may end up
                    // smaller than its size count.
                    if (value != null && tag != null) {
                        uinfos[i].val.put(tag, value);
                    }
                }
            }
        }
    }

    /**
     * uinfo更新回来的结果
     * 通过返回码标识更新结果
     *
     */
    public static class ETUInfoModRes extends LoginBaseEvent {

        public int resCode; // 返回码
        public byte[] limit_end_time;// 查询获得的endTime
        public SparseArray<byte []> props;

        public ETUInfoModRes() {
            mEvtType = evtType.ETLOGIN_UINFO_MOD_RES;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // Reads result code and end-time bytes, then a count of property pairs.
            resCode = popInt();
            limit_end_time = popBytes();
            props = new SparseArray<byte []>();
            int size = popInt(); // props size;
            for (int i = 0;i< size;i++){
                // Property tags are read with popShort here, not popInt as in the list and
                // user-info readers, so each tag takes fewer bytes on the wire.
                int tag = popShort();
                byte[] value = popBytes();
                // Unlike the other readers, this stores the value even when popBytes returns null,
                // so props.get can yield null for a tag that was present.
                props.put(tag,value);
            }
        }
    }

    /**
     * add slist异步调用返回
     * asid，pid 等配置信息在由SERVICE_ACK 推送
     *
     */
    public static class ETAddSListRes extends LoginBaseEvent {
        public int    sid;
        public int    asid;
        public byte[] nick;
        public int    pid;
        public int    ownerid;
        public boolean bLimit;

        public ETAddSListRes() {
            mEvtType = evtType.ETLOGIN_ADD_SLIST_RES;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // The wire order is sid, asid, pid, nick, ownerid, bLimit; pid is read before nick,
            // the reverse of their declaration order.
            sid = popInt();
            asid = popInt();
            pid = popInt();
            nick = popBytes();
            ownerid = popInt();
            bLimit = popBool();
        }
    }

    /**
     * remove slist异步调用返回
     *
     */
    public static class ETRemoveSListRes extends LoginBaseEvent {
        public int sid;
        public int pid;

        public ETRemoveSListRes() {
            mEvtType = evtType.ETLOGIN_REMOVE_SLIST_RES;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            sid = popInt();
            pid = popInt();
        }
    }

    /**
     * Kick Off异步通知
     *
     */
    public static class ETLoginKickoff extends LoginBaseEvent {
        public int uReason; // 原因

        public byte[] strReason; // 描述性的原因

        public ETLoginKickoff() {
            mEvtType = evtType.ETLOGIN_KICK_OFF_NTF;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // The text reason is read before the numeric one, the reverse of the field order
            // above.
            strReason = popBytes();
            uReason = popInt();
        }
    }

    /**
     * Link conn Err 异步通知
     *
     */
    public static class ETLoginLinkConnErr extends LoginBaseEvent {

        public ETLoginLinkConnErr() {
            mEvtType = evtType.ETLOGIN_LINK_CONN_ERR;
        }

        @Override
        public void unmarshall(byte[] buf) {
            // Carries no payload beyond the base header and context; the event code alone is the
            // signal.
            super.unmarshall(buf);
        }
    }

    /**
     * Logout成功异步通知
     *
     */
    public static class ETLogout extends LoginBaseEvent {

        public ETLogout() {
            mEvtType = evtType.EVENT_LOGOUT;
        }

        @Override
        public void unmarshall(byte[] buf) {
            // No fields beyond the context; the override only delegates to the base reader.
            super.unmarshall(buf);
        }
    }

    /**
     *获取公网ip接口
     *公网地址信息结构体
     *
     *@brief 公网地址信息
     */
    public static class ETWanIPInfoEvent extends LoginBaseEvent {
        public int mIsp;
        public int mArea;
        public int mWanip;

        public ETWanIPInfoEvent() {
            mEvtType = evtType.ETLOGIN_WAN_IPINFO;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // Three ints in the order isp, area, wanip; mWanip is kept as a raw int with no
            // byte-order conversion done here.
            mIsp = popInt();
            mArea = popInt();
            mWanip = popInt();
        }
    }

    /**
     * 以子组为单位的查询结果
     *
     */
    public static class SubSidsProps {
        /**
         * Status values for resCode; the comment below notes that 404 means the top-level id does
         * not exist in the group structure.
         */
        public static final int SUCCESS              = 200;
        public static final int NO_EXIST             = 404;
        public static final int DB_TIMEOUT           = 408;
        public static final int SERVER_BUSY           = 504;

        // 结果码，见上, 404表示主组架构中并不存在该topsid
        public int resCode;

        /**
         * subSid -> (属性id -> 属性值)
         */
        public SparseArray<SparseArray<byte []>> subSid2props;

        public SubSidsProps() {
            // The map is created eagerly, so a SubSidsProps with no sub ids still exposes an empty
            // map instead of null.
            subSid2props = new SparseArray<SparseArray<byte []>>();
        }
    }

    /**
     * 获取groups channel info异步应答
     *
     */
    public static class ETMultiReqChannelInfoRes extends LoginBaseEvent {
        /**
         *@brief 需要查询的topsid,此处结果以subsid分开
         *
         * topSid -> SubSidsProps(查询结果, subSid -> (属性id -> 属性值))
         */
        public SparseArray<SubSidsProps> topSid2SubSidsProps;

        public ETMultiReqChannelInfoRes() {
            mEvtType = evtType.ETLOGIN_MULTI_CHANNEL_INFO;
            // Created in the constructor rather than in unmarshal, so calling unmarshal twice on
            // one object merges both results, with a repeated topSid replaced by the newer entry.
            topSid2SubSidsProps = new SparseArray<SubSidsProps>();
        }

        /**
         * A three-level read: a count of top ids; for each, topSid, resCode and a count of sub
         * ids; for each sub id, its id, a property count and (short id, bytes) pairs. For example,
         * len 1 with subLen 2 and propLen 3 each reads 6 property pairs into two inner maps.
         */
        public void unmarshal(byte[] buf) {
            super.unmarshall(buf);
            int len = popInt();
            for(int i = 0; i < len; i++) {
                int topSid = popInt();
                int resCode = popInt();
                SubSidsProps prop = new SubSidsProps();
                prop.resCode = resCode;    // 将查询结果的resCode赋值给subSidsProps的资源码
                int subLen = popInt();
                for(int j = 0; j < subLen; j++) {
                    int subSid = popInt();
                    SparseArray<byte []> subProp = new SparseArray<byte []>();
                    int propLen = popInt();
                    for(int k=0; k < propLen; k++) {
                        // Property ids are read as shorts, matching ETUInfoModRes, and a null
                        // value is skipped so it never enters the inner map.
                        int propId = popShort();
                        byte [] propVal = popBytes();
                        if(propVal != null) {
                            subProp.put(propId, propVal);
                        }
                    }
                    // A sub id is stored even when it had no properties, giving an empty inner map
                    // that shows the id was returned.
                    prop.subSid2props.put(subSid, subProp);
                }
                topSid2SubSidsProps.put(topSid, prop);
            }
        }
    }

    /**
     * 退出topsid主组异步应答
     *
     */
    public static class ETLeaveGuildRes extends LoginBaseEvent {

        public int sid;
        public ETLeaveGuildRes() {
            mEvtType = evtType.ETLOGIN_LEAVE_GUILD_RES;
        }

        /**
         * A single int after the context; as with the other unmarshal-named readers, it runs only
         * when called by this name.
         */
        public void unmarshal(byte[] buf) {
            super.unmarshall(buf);
            sid = popInt();
        }
    }


    /**
     * 特殊声级接入点信息
     *
     */
    public static class ETSpecApType extends LoginBaseEvent {
        public int type;

        public ETSpecApType() {
            mEvtType = evtType.ETLOGIN_SPECAP_TYPE;
        }

        /**
         * Reads one int into type after the context; the meaning of its values is not defined in
         * this class.
         */
        public void unmarshal(byte[] buf) {
            super.unmarshall(buf);
            type = popInt();
        }

    }

    public static class ETLoginTransmitData extends LoginBaseEvent{
        public int uri;
        public byte[] payload;

        public ETLoginTransmitData(){
            mEvtType = evtType.ETLOGIN_TRANSMIT_DATA;
        }

        public void unmarshal(byte[] buf) {
            super.unmarshall(buf);
            uri = popInt();
            // Uses popBytes32 like LoginSvcData, so this payload's length prefix differs from the
            // popBytes fields elsewhere.
            payload = popBytes32();

        }
    }

    /**
     * 调试状态信息
     *
     */
    public static class ETDebugStatus extends LoginBaseEvent {
        public static final int DBG_STATUS_INIT = 0;
        public static final int DBG_STATUS_LBS_LINK_CONNECTING = 1;
        public static final int DBG_STATUS_LBS_LINK_CONNECTED = 2;
        public static final int DBG_STATUS_LBS_LOGIN_SUCCESS = 3;
        public static final int DBG_STATUS_LBS_ERR = 4;
        public static final int DBG_STATUS_LINKD_CONNECTING = 11;
        public static final int DBG_STATUS_LINKD_CONNECTED = 12;
        public static final int DBG_STATUS_LINKD_LOGIND = 13;
        public static final int DBG_STATUS_LINKD_RECONNECTING = 14;
        public static final int DBG_STATUS_LINKD_RELOGNNING = 15;
        public static final int DBG_STATUS_LINKD_RELOGIND = 16;
        public static final int DBG_STATUS_LINKD_ERR = 17;

        public static final int DBG_STATUS_JOIN_SUCCESS  = 20;
        public static final int DBG_STATUS_REJOIN_SUCCESS  = 21;
        public static final int DBG_STATUS_LEAVE  = 22;

        public static final int DBG_STATUS_NETWORK_DISCONNET = 100;
        public static final int DBG_STATUS_NETWORK_WIFI = 101;
        public static final int DBG_STATUS_NETWORK_MOBILE = 102;

        public int status; // 状态码

        public ETDebugStatus() {
            mEvtType = evtType.ETLOGIN_DBG_STATUS;
        }

        /**
         * status is expected to match one of the constants above, which are grouped as 0 to 4, 11
         * to 17, 20 to 22 and 100 to 102.
         */
        public void unmarshal(byte[] buf) {
            super.unmarshall(buf);
            status = popInt();
        }
    }



    /**
     * 短信验证码结果
     * 
     *
     */
    public static class ETSmsCodeRes extends LoginBaseEvent {

        /*
         * 短信验证码result定义
         */
        public final static int SSRES_SUCCESS = 0;
        /**
         * The result codes are not in numeric order (5, 6 and 7 are listed after 100, and 3 is
         * unused), so compare against the names rather than ranges.
         */
        public final static int SSRES_PWD_ERR = 1;
        public final static int SSRES_TICKET_ERR = 2;
        public final static int SSRES_OTP_ERR = 4;
        public final static int SSRES_USER_NOT_EXIST = 97;
        public final static int SSRES_RETRY = 99;
        public final static int SSRES_PARAM_ERR = 100;
        public final static int SSRES_BIND_NO_MOBILE = 5;
        public final static int SSRES_REJECT = 6;
        public final static int SSRES_SMSCODE_FAIL = 7;
        
        public int rescode;
        public byte[] reason;
        public byte[] description;
        public byte[] extension;
        public byte[] context;
        
        public ETSmsCodeRes() {
            mEvtType = evtType.ETLOGIN_SMSCODE_RES;
        }

        /**
         * Reads rescode, reason, description, extension and context, in that order; this context
         * bytes field is separate from mContext, which the base reader already filled.
         */
        public void unmarshal(byte[] buf) {
            super.unmarshall(buf);
            rescode = popInt();
            reason = popBytes();
            description = popBytes();
            extension = popBytes();
            context = popBytes();
        }
    }
    
    public static class ETDynamicTokenErr extends LoginBaseEvent {
    	  
    	/**
    	 * These are static but not final, so they can be reassigned at run time; their values
    	 * equal UDB_MOB_TOKEN_ERR, UDB_HW_TOKEN_ERR, UDB_SEC_QUESTION_ERR and UDB_SMS_CODE_ERR in
    	 * LoginResEvent.
    	 */
    	public static int LRES_MOB_TOKEN_ERR = 8;//ETLoginReasonCode
    	public static int LRES_HW_TOKEN_ERR = 9;
    	public static int LRES_SEC_QUESTION_ERR = 11;
    	public static int LRES_SMS_CODE_ERR = 12;
    	
        public int tokenTypeErr;
        public byte[] callBack;
        
        public  ETDynamicTokenErr(){
            mEvtType = evtType.ETLOGIN_DYNAMIC_TOKEN_ERR;
        }
    	 
        public void unmarshal(byte[] buf) {
            super.unmarshall(buf);
            // The error type is read before the callback bytes; ETDynamicToken reads its callBack
            // first, so the two layouts differ.
            tokenTypeErr = popInt();	
            callBack = popBytes();
        }
    }
    
    public static class DynamicToken{
    	
    	/**
    	 * Distinct powers of two from 2 to 16, with 0 for none; all of them fit in the byte
    	 * tokenType field.
    	 */
    	public static int VFY_NONE = 0;
    	public static int VFY_MOBTOKEN = 2;
    	public static int VFY_HWTOKEN = 4;
    	public static int VFY_SMSCODE = 8;
    	public static int VFY_SEC_QESTION = 16;
    	 
        public byte tokenType ;
        public byte[] verificationSelectionTitle;
        public byte[] verificationTitle;
        public byte[] tokenData;
        
     
    }
    
    public static class ETDynamicToken extends LoginBaseEvent {
    	public DynamicToken[] tokens;
    	public byte[] callBack;
        
        public  ETDynamicToken(){
            mEvtType = evtType.ETLOGIN_NEED_DYNAMIC_TOKEN;
        }
    	 
        public void unmarshal(byte[] buf) {
            super.unmarshall(buf);
            // The callback bytes come before the token count; each token then takes one byte of
            // type and three length-prefixed byte arrays.
            callBack =  popBytes();
            int len = popInt();
            tokens = new DynamicToken[len];
            int tmpToken = 0;
            for (int i = 0; i < len; i++) {
            	tokens[i] = new DynamicToken();            	
            	// popByte is stored in an int and then narrowed back to byte, so the stored
            	// tokenType equals the byte that was read.
            	tmpToken = popByte();
            	tokens[i].tokenType = (byte)tmpToken;	
            	tokens[i].verificationSelectionTitle = popBytes();
            	tokens[i].verificationTitle = popBytes();
            	tokens[i].tokenData = popBytes();            	
        	}
        }
    }
    
    public static class ETRefreshPicCode extends LoginBaseEvent {

        public static final int RES_REQUEST_PICCODE       = 0;
        public static final int RES_REFRESH_PICCODE_FAIL  = 1;
        
        public int resCode; // 返回码
        public byte[] strSeq; // 验证码序列标识
        public byte[] picId; // 验证码标识符
        public byte[] picCode; // 验证码
        
        public  ETRefreshPicCode(){
            mEvtType = evtType.ETLOGIN_REFRESH_PICCODE;
        }
    	 
        public void unmarshal(byte[] buf) {
            super.unmarshall(buf);
            // The fixed order is resCode, sequence id, picture id and picture data, all read right
            // after the context.
            resCode  = popInt();
            strSeq = popBytes();
            picId = popBytes();
            picCode = popBytes();
           
        }
    }

    /**
     * 登录验证码请求
     *
     */
    public static class ETPicCode extends LoginBaseEvent {

        public static final int RES_REQUEST_PICCODE       = 0;
        public static final int RES_VERIFY_PICCODE_FAIL  = 1;

        public int resCode; // 返回码
        public byte[] picId; // 验证码标识符
        public byte[] picCode; // 验证码
        public byte[] reason; // 返回的原因，用来显示到picviewer
        public List<byte[]> wrapContext; // 验证码上下文
        public ETPicCode() {
            mEvtType = evtType.ETLOGIN_PICCODE;
        }

        /**
         * Unlike ETRefreshPicCode, resCode is not first: the three byte fields and the whole
         * context list are read before it, so it is the last value in the payload.
         */
        public void unmarshal(byte[] buf) {
            super.unmarshall(buf);
            picId = popBytes();
            picCode = popBytes();
            reason = popBytes();

            // wrapContext is rebuilt on every call, and entries are added even when popBytes
            // returns null, so the list length always equals len.
            int len = popInt(); // wrapContext的长度
            wrapContext = new ArrayList<byte[]>();
            for (int i = 0; i < len; i++) {
                byte[] tmp = popBytes();
                wrapContext.add(tmp);
            }

            resCode  = popInt();
        }
    }

    /**
     * list多属性应答，结构化格式数据
     *
     */
    public static class ChListKeyVal {

        /**
         * Int tags run from 1 to 8 and string tags start at 100, mirroring the split between
         * intVal and strVal.
         */
        public static final int CHLIST_SID           = 1;
        public static final int CHLIST_ASID          = 2;
        public static final int CHLIST_PID           = 3;
        public static final int CHLIST_USERS         = 4;
        public static final int CHLIST_OWNER         = 5;
        public static final int CHLIST_SEX           = 6;
        public static final int CHLIST_ROLER         = 7;
        public static final int CHLIST_TYPE          = 8;
        public static final int CHLIST_SNICK             = 100;
        public static final int CHLIST_LOGO           = 101;

        public static final int       UINFO_INVALID_VALUE = -1;
        public static final String    UINFO_INVALID_STR   = "";

        public SparseIntArray intVal; //值为UInt32; sid,asid,pid,users,owner,sex,roler,type
        public SparseArray<byte[]> strVal; // 值为string, 使用utf8编码; snick, logo

        /**
         * Returns -1 for an absent tag, so callers can tell a missing sid or owner from a stored
         * 0; intVal must already be filled by ETListKeyVal.
         */
        public int getIntVal(final int key){
            return intVal.get(key, UINFO_INVALID_VALUE);
        }

        /**
         * Falls back to the bytes of UINFO_INVALID_STR rather than null; string values that
         * arrived as null were skipped in ETListKeyVal and so also return this default.
         */
        public byte[] getStrVal(final int key){
            return strVal.get(key, UINFO_INVALID_STR.getBytes());
        }
    }

}
