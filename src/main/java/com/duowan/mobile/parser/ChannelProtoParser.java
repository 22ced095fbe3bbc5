/*
 * Defines the message types for the channel protocol and the hook that turns a raw packet into one
 * of them: doDataParser hands the byte array to ChannelProtoNative.parseProto and returns whatever
 * IProto that builds. The messages are nested subclasses of ChannelProto, and their getUri
 * overrides return a constant of ChannelProto.Type. A consumer reads getUri to pick the concrete
 * class, then narrows with that class's static from where one exists; from returns a fresh default
 * instance for null and casts otherwise. Integer codes are turned into enums by per-enum
 * valueOf(int) helpers, which return either null or a fallback constant for unknown codes, and
 * getNumber turns them back into integers. SessionDetail, ChannelInfo, SessionRole and AppType are
 * shared by several messages, SessionDetail can combine partial updates through merge and
 * overwrite, and three video messages can travel through an Android Parcel.
 */
package com.duowan.mobile.parser;

import android.os.Parcel;
import android.os.Parcelable;

import com.duowan.mobile.protocol.IProto;

import java.util.ArrayList;
import java.util.List;

/**
 * Only doDataParser is overridden here; everything else in this class is a nested message or value
 * type that the native decoder fills in and callers read through public fields.
 */
public class ChannelProtoParser extends BaseNativeParser {

    /**
     * Passes the whole byte array unchanged to the native parser and returns its result as is. No
     * length or null check is made here, so the outcome for null, empty or truncated input depends
     * entirely on ChannelProtoNative.
     */
    @Override
    public IProto doDataParser(byte[] data) {
        return ChannelProtoNative.parseProto(data);
    }

    /**
     * Base of every channel message in this file. A plain ChannelProto, or a subclass that does
     * not override getUri, reports INVALID_PROTOCOL, so dispatch code that switches on getUri
     * treats it as unrecognised.
     */
    public static class ChannelProto implements IProto {
        /**
         * Tag space for channel messages. The subclasses below each return one of these constants
         * from getUri. Renaming or removing a constant breaks every override that names it, and
         * consumers use the tag to decide which from or cast is valid.
         */
        public enum Type {
            INVALID_PROTOCOL,
            JOIN_SESSION_REAL,
            JOIN_SESSION_ACK,
            SUB_SESSION_CHANGED,
            QUIT_SESSION_ACK,
            SESSION_FACE_ACK,
            SUBSESSION_DETAIL_ACK,
            SUBSESSION_DETAIL_CHANGED,
            SUBSESSION_USER_LIST_ACK,
            SUBSESSION_LIST_ALL_ACK,
            SUBSESSION_NAMES_ACK,
            SESSION_EVENT,
            SEARCH_CHANNEL_BY_NAME_ACK,
            FAVORITE_ACK,
            SESSION_TEXT_LIMIT_MODE_CHANGED,
            GUILD_ACK,
            SESSION_LEAVE_GUILD_ACK,
            GUILD_LIST_ACK,
            SINGER_PHOTO_ACK,
            SESSION_USER_INFO_ACK,
            SESSION_USER_CAPABILITY_CHANGED,
            SESSION_USER_ROLE_CHANGED,
            SESSION_ONLINE_COUNT_ACK,

            SESSION_MICQUEUE_STATUS_ACK,
            SESSION_MICQUEUE_NOTIFY,
            SESSION_MICQUEUE_TOP,
            SESSION_MICQUEUE_DISABLE,
            SESSION_MICQUEUE_DRAG,
            SESSION_MICQUEUE_LEAVE,
            SESSION_MICQUEUE_JOIN,
            SESSION_MICQUEUE_KICK,
            SESSION_MICQUEUE_KICK_ALL,
            SESSION_MICQUEUE_DOUBLE_TIME,
            SESSION_MICQUEUE_MUTE,
            SESSION_MICQUEUE_MOVE,
            SESSION_MICQUEUE_TURN,
            SESSION_MICQUEUE_TIMEOUT,

            APP_ADDED_NOTIFY,
            APP_REMOVED_NOTIFY,

            FLOWER_SYNC_MY_DATA,
            FLOWER_CHANNEL_CONFIG_NOTIFY,
            FLOWER_CONFIG_NOTIFY,
            FLOWER_GIFT_NOTIFY,
            USER_FLOWER_QUERY_ACK,

            TEXT_CHAT_NOTIFY,
            SESSION_VIDEO_STREAM_NOTIFY,
            SESSION_VIDEO_INFO_CHANGED,
            SESSION_VIDEO_CONFIG_NOTIFY,
            BIND_VIDEO_ROOM_ACK,
            QUERY_VIDEO_ROOM_ACK,
            UPDATE_VIDEO_DESCRIPTION_ACK,
            VIDEO_START_ACK,
            VIDEO_STOP_ACK,
            VIDEO_PUNISH_NOTIFY,
            UPDATE_VIDEO_RECORD_CONFIG_ACK,
            VIDEO_QUEUE_POSITION_NOTIFY,
            SESSION_NOBLE_NOTIFY,
            PROPS_GIFT_NOTIFY,
            PROPS_CONFIG_NOTIFY,
            CARD_MICQUEUE_NOTIFY,
            APP_INFO_ACK,
            SESSION_CARD_ACK,
            SESSION_TEMPLATE_ACK,
            EDUCATION_CLASS_NOTIFY,
            EDUCATION_CLASS_TYPE_NOTIFY,
            EDUCATION_CLASS_BEGIN_NOTIFY,
            EDUCATION_CLASS_END_NOTIFY,

            SESSION_VIP_LIST,
            SUBSCRIBE_SESSION_PUSH_ACK,
            SESSION_MEDIA_INFO_CHANGED,
            ADD_REMOVE_FAVORITE_ACK,

            SINGER_CARD_PUSH,

            VIDEO_RECORD_ACK,
            VIDEO_RECORD_STOP_ACK,
        }

        /**
         * Fallback tag for the base class; subclasses replace it with their own constant.
         */
        @Override
        public Type getUri() {
            return Type.INVALID_PROTOCOL;
        }
    }

    //关闭录像
    public static class VideoRecordStopAck extends ChannelProto {

        //程序ID
        public String program_id;

        //响应码
        public ResponseCode resp_code;


        /**
         * Tag checked by consumers before they cast an IProto to VideoRecordStopAck. This class
         * has no from helper, so the cast is done directly.
         */
        @Override
        public Type getUri() {
            return Type.VIDEO_RECORD_STOP_ACK;
        }
    }
    

    //启动录像
    public static class VideoRecordAck extends ChannelProto {

        //应用ID
        public Integer app_id;

        //上下文
        public Integer context;

        //节目ID
        public String program_id;

        //录像结果
        public Result result;


        //响应码
        public ResponseCode resp_code;

        /**
         * Tag for the start-recording reply; like VideoRecordStopAck it has no from helper, so
         * callers cast after checking this value.
         */
        @Override
        public Type getUri() {
            return Type.VIDEO_RECORD_ACK;
        }

        /**
         * Recording result codes. The integer mapping here is SERVER_ERROR = 1 and INVALID_REQ =
         * 2, the reverse of AddRemoveFavoriteAck.Result, so a raw code must always be decoded with
         * the enum of the message it came in.
         */
        public enum Result {
            SUCCESS, //成功
            SERVER_ERROR, //服务器错误，请求失败 
            INVALID_REQ, //无效的请求，请求参数错误 

            ;

            /**
             * Overloads the compiler-generated valueOf(String) with an integer lookup. For
             * example, 1 gives SERVER_ERROR and 3 gives null. Any unknown code yields null rather
             * than a fallback constant, so callers must null-check before switching on the result.
             */
            public static Result valueOf(int value) {
                switch (value) {
                    case 0:
                        return SUCCESS;
                    case 1:
                        return SERVER_ERROR;
                    case 2:
                        return INVALID_REQ;
                }

                // Reached for every code outside 0 to 2, including negative values.
                return null;
            }
        }

    }

    /**
     * Plain holder with boxed fields and no defaults; both fields stay null until set.
     */
    public static class VideoRecordPerformerInfo {
        //UID
        public Integer uid;
        //name
        public String name;
    }

    /**
     * Response codes shared at the top level by the video-recording replies. The codes run from 0
     * to 7 in declaration order, so each constant's code equals its ordinal.
     */
    public static enum ResponseCode {
        RESP_OK, //OK
        RESP_BUSY, //服务忙
        RESP_SYSTEM_ERR, //系统错误
        RESP_SYSTEM_UPGRADE, //系统升级
        RESP_NO_ROOM, //无房间
        RESP_PERMISSION_DENIED, //禁止访问
        RESP_NOT_FOUND, //房间不存在
        RESP_EXIST, //已经存在

        ;

        /**
         * Maps a wire code to a constant. For example, 5 gives RESP_PERMISSION_DENIED, while 8 or
         * -1 give null. Callers that switch on resp_code therefore need to handle null first, or
         * the switch throws NullPointerException.
         */
        public static ResponseCode valueOf(int value) {
            switch (value) {
                case 0:
                    return RESP_OK;
                case 1:
                    return RESP_BUSY;
                case 2:
                    return RESP_SYSTEM_ERR;
                case 3:
                    return RESP_SYSTEM_UPGRADE;
                case 4:
                    return RESP_NO_ROOM;
                case 5:
                    return RESP_PERMISSION_DENIED;
                case 6:
                    return RESP_NOT_FOUND;
                case 7:
                    return RESP_EXIST;
            }

            return null;
        }
    }


    /**
     * Singer profile push. All fields start null, including gallery, so readers must check each
     * field before using it. There is no from helper, so callers cast after checking getUri.
     */
    public static class SingerCardPush extends ChannelProto {

        //头衔周榜
        public Integer ticket;

        //总榜周榜
        public Integer flower;

        //热度周榜
        public Integer singer;

        //等级
        public Integer level;

        //封号
        public String title;

        //画册
        public List<String> gallery;

        @Override
        public Type getUri() {
            return Type.SINGER_CARD_PUSH;
        }
    }


    public static class FlowerGiftNotify extends ChannelProto {

        /**
         * Created eagerly so a notification that carries no items still yields an empty list
         * instead of null.
         */
        public List<GiftItem> gift_items = new ArrayList<GiftItem>();


        @Override
        public Type getUri() {
            return Type.FLOWER_GIFT_NOTIFY;
        }

        /**
         * One recipient entry of a flower gift notification; both fields are nullable boxed
         * integers with no defaults.
         */
        public static class GiftItem {

            //UID
            public Integer peer_uid;

            //数量
            public Integer count;


            /**
             * Formats both fields for logs. For example, peer_uid 42 and count 3 give "peer_uid:42
             * count:3". String.format prints the word null for a null Integer instead of throwing.
             */
            @Override
            public String toString() {
                return String.format("peer_uid:%d count:%d", peer_uid, count);
            }
        }
    }


    /**
     * Reply to an add-favourite or remove-favourite request. It combines the outcome, the
     * operation echoed back as a FavoriteOp, and the channel id; all three start null.
     */
    public static class AddRemoveFavoriteAck extends ChannelProto {

        /**
         * Outcome codes for this reply. Here 1 means INVALID_REQ and 2 means SERVER_ERROR, which
         * is the reverse of VideoRecordAck.Result, so the two enums are not interchangeable.
         */
        public enum Result {
            SUCCESS, // 执行成功
            INVALID_REQ, //无效的请求
            SERVER_ERROR, //服务器错误
            FAIL, //其它原因失败

            ;

            /**
             * Integer lookup from 0 to 3 in declaration order. For example, 2 gives SERVER_ERROR,
             * and anything else, such as 4, gives null.
             */
            public static Result valueOf(int value) {
                switch (value) {
                    case 0:
                        return SUCCESS;
                    case 1:
                        return INVALID_REQ;
                    case 2:
                        return SERVER_ERROR;
                    case 3:
                        return FAIL;
                }

                return null;
            }
        }

        public Result result;

        /**
         * Uses the top-level FavoriteOp, so the same enum describes both the request and its
         * acknowledgement.
         */
        public FavoriteOp type;

        public Integer sid;




        @Override
        public Type getUri() {
            return Type.ADD_REMOVE_FAVORITE_ACK;
        }

    }

    /**
     * Favourite operation with explicit wire values 1 and 2. These differ from the ordinals 0 and
     * 1, so code that encodes an operation must call value() and not ordinal().
     */
    public enum FavoriteOp {
        ADD(1),
        REMOVE(2)
        ;

        /**
         * Wire value fixed at construction; each constant is built once by the enum machinery.
         */
        private int mValue;

        private FavoriteOp(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        /**
         * Linear search over the two constants. For example, 2 gives REMOVE, while 0 or 3 give
         * null, so callers must handle null.
         */
        public static FavoriteOp valueOf(int value) {
            for(FavoriteOp op : FavoriteOp.values()) {
                if (op.value() == value) {
                    return op;
                }
            }
            return null;
        }
    }


    /**
     * Media proxy list update. Its nested Type shadows ChannelProto.Type inside this class, which
     * is why getUri below spells out ChannelProto.Type in full.
     */
    public static class SessionMediaInfoChanged extends ChannelProto {
        public enum Type {
            REMOVE,
            RENEW,
            ADD,
            
            ;
            
            /**
             * Maps -1 to REMOVE, 0 to RENEW and 1 to ADD, and returns null for anything else.
             * SessionVideoInfoChanged.Type reads the same three codes but falls back to REMOVE.
             */
            public static Type valueOf(int value) {
                switch (value) {
                    case -1:
                        return REMOVE;
                    case 0:
                        return RENEW;
                    case 1:
                        return ADD;
                }

                return null;
            }
        }

        //操作
        public Type type;

        //媒体代理列表
        public List<LoginProtoParser.ServerInfo> media_server_list;

        //时间戳
        public Integer time_stamp;

        /**
         * The return type must be written as ChannelProto.Type because the bare name Type here
         * refers to the nested operation enum.
         */
        @Override
        public ChannelProto.Type getUri() {
            return ChannelProto.Type.SESSION_MEDIA_INFO_CHANGED;
        }
    }


    /**
     * Reply to a push-subscription request; only the result is carried.
     */
    public static class SubscribeSessionPushAck extends ChannelProto {

        public enum Result {
            SUCCESS,                  //成功
            INVALID_REQ,              //无效的请求
            NOT_LOGIN,                //用户未登录
            ;

            /**
             * Codes 0 to 2 map in declaration order; any other code gives null. Because that null
             * would replace the INVALID_REQ default, a caller that assigns the lookup straight to
             * result can end up with a null field.
             */
            public static Result valueOf(int value) {
                switch (value) {
                    case 0:
                        return SUCCESS;
                    case 1:
                        return INVALID_REQ;
                    case 2:
                        return NOT_LOGIN;
                }

                return null;
            }
        }

        /**
         * Starts as INVALID_REQ, so an instance that was never filled reads as a rejected request
         * rather than a success.
         */
        public Result result = Result.INVALID_REQ;

        @Override
        public Type getUri() {
            return Type.SUBSCRIBE_SESSION_PUSH_ACK;
        }
    }

    /**
     * VIP member list for one sub-channel. The list is created eagerly while subsession_id starts
     * null.
     */
    public static class SessionVipList extends ChannelProto {

        /**
         * Sub-channel that the VIP list belongs to; it is null until set.
         */
        public Integer subsession_id;
        //会员列表
        public List<UserVipInfo> user_vip_infos = new ArrayList<UserVipInfo>();

        @Override
        public Type getUri() {
            return Type.SESSION_VIP_LIST;
        }
    }

    /**
     * One VIP entry. All three fields are nullable boxed integers with no defaults, and grade and
     * type are kept as raw integers without an enum.
     */
    public static class UserVipInfo {
        //uid
        public Integer uid;
        public Integer grade;
        
        public Integer type;
    }

    /**
     * Carries no payload. Only the getUri tag matters to a consumer.
     */
    public static class EducationClassEndNotify extends ChannelProto {

        @Override
        public Type getUri() {
            return Type.EDUCATION_CLASS_END_NOTIFY;
        }
    }

    /**
     * Class-start notification. Its only field keeps its identifier as it stands and starts null.
     */
    public static class EducationClassBeginNotify extends ChannelProto {
        public Integer techer;

        @Override
        public Type getUri() {
            return Type.EDUCATION_CLASS_BEGIN_NOTIFY;
        }
    }

    public static class EducationClassTypeNotify extends ChannelProto {
        /**
         * Class display mode. This enum is separate from EducationClassNotify.ClassType even
         * though the constants are the same, so a value of one type cannot be assigned to a field
         * of the other without converting it.
         */
        public enum ClassType {
            NONE,
            WHITE_BOARD,
            DESKTOP,

            ;

            /**
             * Maps 0, 1 and 2 in declaration order, and returns null for anything else, such as 3.
             */
            public static ClassType valueOf(int value) {
                switch (value) {
                    case 0:
                        return NONE;
                    case 1:
                        return WHITE_BOARD;
                    case 2:
                        return DESKTOP;
                }

                return null;
            }
        }
        public ClassType class_type;

        @Override
        public Type getUri() {
            return Type.EDUCATION_CLASS_TYPE_NOTIFY;
        }

        /**
         * Narrowing helper. Null gives a new instance whose class_type is null, and a non-null
         * argument is cast directly, so passing any other message type throws ClassCastException.
         * Check getUri first.
         */
        public static EducationClassTypeNotify from(IProto p) {
            if (p == null) {
                return new EducationClassTypeNotify();
            } else {
                return (EducationClassTypeNotify) p;
            }
        }
    }

    /**
     * Combines the class mode and the teacher id in one notification. Both fields start null,
     * unlike most defaulted messages in this file.
     */
    public static class EducationClassNotify extends ChannelProto {
        public enum ClassType {
            NONE,
            WHITE_BOARD,
            DESKTOP,

            ;

            /**
             * Same mapping as EducationClassTypeNotify.ClassType.valueOf: 0 to 2 map in order and
             * other codes give null.
             */
            public static ClassType valueOf(int value) {
                switch (value) {
                    case 0:
                        return NONE;
                    case 1:
                        return WHITE_BOARD;
                    case 2:
                        return DESKTOP;
                }

                return null;
            }
        }
        public ClassType class_type;
        public Integer techer;

        @Override
        public Type getUri() {
            return Type.EDUCATION_CLASS_NOTIFY;
        }

        /**
         * Null gives a fresh instance with null fields; anything else is cast, so it must already
         * be an EducationClassNotify.
         */
        public static EducationClassNotify from(IProto p) {
            if (p == null) {
                return new EducationClassNotify();
            } else {
                return (EducationClassNotify) p;
            }
        }
    }

    // 模板类型
    //	通用 = 0；
    //	教育 = 1；
    //	游戏直播 = 2；
    //	娱乐直播 = 3；
    //	语音直播 = 4；
    //	PC直播 = 5；

    public enum TemplateType {
        TEMPLATE_NONE,
        TEMPLATE_EDUCATION,
        TEMPLATE_GAME_VIDEO,
        TEMPLATE_ENTERTAINMENT,
        TEMPLATE_LIVE_VIDEO,
        TEMPLATE_PC_VIDEO,

        ;

        /**
         * Maps codes 0 to 5 to the template kinds in declaration order, and returns null for
         * anything else. SessionTemplateAck.getTemplateType uses the same table but falls back to
         * TEMPLATE_NONE.
         */
        public static TemplateType valueOf(int value) {
            switch (value) {
                case 0:
                    return TEMPLATE_NONE;
                case 1:
                    return TEMPLATE_EDUCATION;
                case 2:
                    return TEMPLATE_GAME_VIDEO;
                case 3:
                    return TEMPLATE_ENTERTAINMENT;
                case 4:
                    return TEMPLATE_LIVE_VIDEO;
                case 5:
                    return TEMPLATE_PC_VIDEO;
            }

            return null;
        }
    }

    /**
     * Template reply for one sub-channel. It keeps the raw template code, which getTemplateType
     * turns into a TemplateType.
     */
    public static class SessionTemplateAck extends ChannelProto {
        public Integer sub_sid;
        /**
         * Defaults to 0 so that getTemplateType, which unboxes this Integer in its switch, does
         * not throw on an instance that was never filled; a null here would throw
         * NullPointerException there.
         */
        public Integer template_id = 0;

        @Override
        public Type getUri() {
            return Type.SESSION_TEMPLATE_ACK;
        }

        /**
         * Repeats the TemplateType table inline but never returns null. For example, 4 gives
         * TEMPLATE_LIVE_VIDEO, while 9 or -1 give TEMPLATE_NONE, so an unknown template reads as
         * the general one.
         */
        public TemplateType getTemplateType() {
            switch (template_id) {
                case 0:
                    return TemplateType.TEMPLATE_NONE;
                case 1:
                    return TemplateType.TEMPLATE_EDUCATION;
                case 2:
                    return TemplateType.TEMPLATE_GAME_VIDEO;
                case 3:
                    return TemplateType.TEMPLATE_ENTERTAINMENT;
                case 4:
                    return TemplateType.TEMPLATE_LIVE_VIDEO;
                case 5:
                    return TemplateType.TEMPLATE_PC_VIDEO;
            }

            return TemplateType.TEMPLATE_NONE;
        }

        /**
         * Null gives an instance whose template code is 0, so getTemplateType returns
         * TEMPLATE_NONE; other arguments are cast unchecked.
         */
        public static SessionTemplateAck from(IProto p) {
            if (p == null) {
                return new SessionTemplateAck();
            } else {
                return (SessionTemplateAck) p;
            }
        }
    }

    /**
     * Session card reply. It holds a list of per-user photo cards, created empty.
     */
    public static class SessionCardAck extends ChannelProto {
        public List<SessionCard> card_list = new ArrayList<SessionCard>();

        @Override
        public Type getUri() {
            return Type.SESSION_CARD_ACK;
        }

        /**
         * Null gives an empty card list; a non-null argument of another message type throws
         * ClassCastException on the cast.
         */
        public static SessionCardAck from(IProto p) {
            if (p == null) {
                return new SessionCardAck();
            } else {
                return (SessionCardAck) p;
            }
        }

        /**
         * One user's card. The uid defaults to 0 and the photo list is created empty, so neither
         * field is null on a fresh instance.
         */
        public static class SessionCard {
            public Integer uid = 0;
            public List<String> photo_list = new ArrayList<String>();
        }
    }

    /**
     * Mic-queue card update pairing one queue member with that user's flower count; both fields
     * default to 0.
     */
    public static class CardMicqueueNotify extends ChannelProto {
        //话筒队列用户UID
        public Integer micqueue_uid = 0;
        //用户鲜花数
        public Integer flower_count = 0;
        @Override
        public Type getUri() {
            return Type.CARD_MICQUEUE_NOTIFY;
        }
    }

    /**
     * Props configuration notification. The URL fields start as empty strings while bin_data
     * starts null, so readers must null-check the binary data but can compare the URLs with equals
     * directly.
     */
    public static class PropsConfigNotify extends ChannelProto {
        //道具配置(直接HTTP访问地址) v4
        public String props_url_v4="";
        //道具配置(直接HTTP访问地址) normal
        public String props_url_normal="";
        //道具配置(直接HTTP访问地址) special
        public String props_url_special="";
        //道具配置(直接HTTP访问地址) free
        public String props_url_free="";
        //道具配置(直接HTTP访问地址) web2014
        public String props_url_web2014="";
        //道具配置二进制数据
        public byte[] bin_data;
        @Override
        public Type getUri() {
            return Type.PROPS_CONFIG_NOTIFY;
        }
    }

    /**
     * Gift notification holding a gift category and a list of individual gifts.
     */
    public static class PropsGiftNotify extends ChannelProto {
        //类型
        public static enum GiftType {
            PROPS_PAID,
            PROPS_FREE,

            ;

            /**
             * Maps 0 to PROPS_PAID and 1 to PROPS_FREE, and returns null for anything else.
             */
            public static GiftType valueOf(int value) {
                switch (value) {
                    case 0:
                        return PROPS_PAID;
                    case 1:
                        return PROPS_FREE;
                }

                return null;
            }
        }
        /**
         * Defaults to PROPS_FREE, which stays in place when no category has been set.
         */
        public GiftType type = GiftType.PROPS_FREE;
        public List<PropsGift> items = new ArrayList<PropsGift>();

        /**
         * One gift transfer. Every field has a non-null default (0 or ""), so toString and
         * comparisons work on an entry that was never filled.
         */
        public static class PropsGift {
            //类型
            public Integer type=0;
            //数量
            public Integer num=0;
            //User ID
            public Integer from_uid=0;
            //Uid
            public Integer to_uid=0;
            //User名称
            public String from_name="";
            //用户名称
            public String to_name="";

            /**
             * Prefixes Object's default toString (class name and identity hash) and then lists the
             * fields. For example, a gift of type 2 and num 5 from uid 1 to uid 3 renders as
             * "...@hash:type:2, num:5, from_uid:1, to_uid:3, ...".
             */
            public String toString() {
                return String.format("%s:type:%d, num:%d, from_uid:%d, to_uid:%d, from_name:%s, to_name:%s"
                        , super.toString(), type, num, from_uid, to_uid, from_name, to_name);
            }
        }

        @Override
        public Type getUri() {
            return Type.PROPS_GIFT_NOTIFY;
        }
    }

    /**
     * Noble membership changes in a channel. Newly ennobled users are described by three lists,
     * and users whose status was removed are listed separately.
     */
    public static class SessionNobleNotify extends ChannelProto {
        public static enum NobelType {
            NOBLE_UNKNOWN,
            NOBLE_KING,
            NOBLE_DUKE,
            NOBLE_MARQUIS,
            NOBLE_COUNT,
            NOBLE_VISCOUNT,
            NOBLE_BARON,

            ;

            /**
             * The default label is grouped with case 0, so every unknown code falls back to
             * NOBLE_UNKNOWN and this method never returns null. For example, 3 gives
             * NOBLE_MARQUIS, and 7 or -1 give NOBLE_UNKNOWN.
             */
            public static NobelType valueOf(int value) {
                switch (value) {
                    default:
                    case 0:
                        return NOBLE_UNKNOWN;
                    case 1:
                        return NOBLE_KING;
                    case 2:
                        return NOBLE_DUKE;
                    case 3:
                        return NOBLE_MARQUIS;
                    case 4:
                        return NOBLE_COUNT;
                    case 5:
                        return NOBLE_VISCOUNT;
                    case 6:
                        return NOBLE_BARON;
                }
            }

            /**
             * Inverse of valueOf for all seven constants. For example, NOBLE_COUNT gives 4 and
             * valueOf(4) gives NOBLE_COUNT again. Switching on a null argument throws
             * NullPointerException before any label is reached, so the default label does not
             * cover null.
             */
            public static int value(NobelType r) {
                switch(r) {
                    default:
                    case NOBLE_UNKNOWN:
                        return 0;
                    case NOBLE_KING:
                        return 1;
                    case NOBLE_DUKE:
                        return 2;
                    case NOBLE_MARQUIS:
                        return 3;
                    case NOBLE_COUNT:
                        return 4;
                    case NOBLE_VISCOUNT:
                        return 5;
                    case NOBLE_BARON:
                        return 6;
                }
            }
        }

        //头像的新成为贵族的新增
        public List<Integer> new_uid = new ArrayList<Integer>();
        //新贵族的用户贵族等级，一一对应
        public List<NobelType> new_grade = new ArrayList<NobelType>();
        //新贵族的用户昵称
        public List<String> new_nick = new ArrayList<String>();
        //谁的贵族被移除的用户UID
        public List<Integer> remove_uid = new ArrayList<Integer>();

        /**
         * Tag for the noble notification; there is no from helper, so callers cast after checking
         * this value.
         */
        @Override
        public Type getUri() {
            return Type.SESSION_NOBLE_NOTIFY;
        }
    }

    //视频排位信息
    public static class VideoQueuePositionNotify extends ChannelProto {
        //排位
        public Integer position = 0;
        //排列满了
        public Boolean is_full = false;

        @Override
        public Type getUri() {
            return Type.VIDEO_QUEUE_POSITION_NOTIFY;
        }

        /**
         * Unlike most from helpers here, this one takes a ChannelProto rather than an IProto, so
         * callers holding an IProto must cast to ChannelProto first. Null yields position 0 and
         * is_full false.
         */
        public static VideoQueuePositionNotify from(ChannelProto p) {
            if (p == null) {
                return new VideoQueuePositionNotify();
            } else {
                return (VideoQueuePositionNotify)p;
            }
        }
    }

    //更新视频录制配置结果
    public static class UpdateVideoRecordConfigAck extends ChannelProto{

        /**
         * Result enum with explicit codes equal to the ordinals. The same three-constant shape is
         * repeated in several video replies below, each as its own type.
         */
        public static enum Result {
            SUCCESS(0),
            SERVER_ERROR(1),
            INVALID_REQ(2),

            ;

            /**
             * Converts a constant to its code and treats null as INVALID_REQ. For example, null
             * gives 2 and SUCCESS gives 0.
             */
            public static int getNumber(Result r) {
                return r == null ? INVALID_REQ.value : r.value;
            }


            public int value;

            Result(int v) {
                this.value = v;
            }

            /**
             * Looks up a code by scanning values(). Unknown codes, for example 5, fall back to
             * INVALID_REQ, so an unrecognised reply cannot be told apart from a genuine
             * invalid-request result.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return INVALID_REQ;
            }
        }
        //结果
        public Result result = Result.INVALID_REQ;

        /**
         * Top and sub channel ids the configuration applies to; both default to 0.
         */
        public Integer top_sid = 0;
        public Integer sub_sid = 0;

        @Override
        public Type getUri() {
            return Type.UPDATE_VIDEO_RECORD_CONFIG_ACK;
        }

        public static UpdateVideoRecordConfigAck from(ChannelProto p) {
            if (p == null) {
                return new UpdateVideoRecordConfigAck();
            } else {
                return (UpdateVideoRecordConfigAck)p;
            }
        }
    }

    //视频惩罚
    public static class VideoPunishNotify extends ChannelProto {
        //惩罚类型
        public Integer type = 0;

        //惩罚内容
        public String msg = "";

        //是否要结束
        public Boolean must_stop = true;

        @Override
        public Type getUri() {
            return Type.VIDEO_PUNISH_NOTIFY;
        }

        /**
         * Null gives type 0, an empty message and must_stop true, so a caller that reads a missing
         * notification still gets the stop flag set.
         */
        public static VideoPunishNotify from(ChannelProto p) {
            if (p == null) {
                return new VideoPunishNotify();
            } else {
                return (VideoPunishNotify)p;
            }
        }
    }
    //停止视频
    public static class VideoStopAck extends ChannelProto{

        /**
         * Same codes and fallbacks as UpdateVideoRecordConfigAck.Result: 0 to 2, with null and
         * unknown codes both treated as INVALID_REQ.
         */
        public static enum Result {
            SUCCESS(0),
            SERVER_ERROR(1),
            INVALID_REQ(2),

            ;

            public static int getNumber(Result r) {
                return r == null ? INVALID_REQ.value : r.value;
            }


            public int value;

            Result(int v) {
                this.value = v;
            }

            /**
             * For example, 1 gives SERVER_ERROR and 9 gives INVALID_REQ.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return INVALID_REQ;
            }
        }
        //结果
        public Result result = Result.INVALID_REQ;

        @Override
        public Type getUri() {
            return Type.VIDEO_STOP_ACK;
        }

        /**
         * Accepts only a ChannelProto. Null yields a reply whose result is INVALID_REQ.
         */
        public static VideoStopAck from(ChannelProto p) {
            if (p == null) {
                return new VideoStopAck();
            } else {
                return (VideoStopAck)p;
            }
        }
    }

    //启动视频
    public static class VideoStartAck extends ChannelProto{

        /**
         * Start-video outcome codes 0 to 7, each equal to its ordinal. Codes from 3 upward give
         * reasons specific to starting a video.
         */
        public static enum Result {
            SUCCESS(0),
            SERVER_ERROR(1),
            INVALID_REQ(2),
            NOT_BIND_VIDEO_ROME(3),
            USER_FREEZE(4),
            CREATE_SESSION_ERROR(5),
            MICQUEUE_NOT_EMPTY(6),
            NOT_ENOUGH_SPACE(7),

            ;

            /**
             * Null is encoded as INVALID_REQ, that is 2.
             */
            public static int getNumber(Result r) {
                return r == null ? INVALID_REQ.value : r.value;
            }


            public int value;

            Result(int v) {
                this.value = v;
            }

            /**
             * Linear scan. For example, 6 gives MICQUEUE_NOT_EMPTY and 8 gives INVALID_REQ, so any
             * code this build does not know reads as an invalid request.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return INVALID_REQ;
            }
        }
        //结果
        public Result result = Result.INVALID_REQ;

        //视频房间TOP ID
        public Integer top_sid = 0;
        //视频房间SUB ID
        public Integer sub_sid = 0;
        //视频ID
        public String program_id = "";
        //最大观看人数
        public Integer max_viewer_count = 1;
        //最大IM 邀请人数
        public Integer im_invite_max_count = 1;
        //邀请间隔
        public Integer im_invite_min_interval = Integer.MAX_VALUE;

        //应用ID
        public Integer app_id = 0;

        //房间类型
        public Integer room_type = 0;

        @Override
        public Type getUri() {
            return Type.VIDEO_START_ACK;
        }

        /**
         * Null yields the defaults declared above: result INVALID_REQ, a viewer limit of 1, an
         * invite limit of 1, and an invite interval of Integer.MAX_VALUE.
         */
        public static VideoStartAck from(ChannelProto p) {
            if (p == null) {
                return new VideoStartAck();
            } else {
                return (VideoStartAck)p;
            }
        }
    }

    //更改视频描述
    public static class UpdateVideoDescriptionAck extends ChannelProto{

        /**
         * Unlike the other three-code video results, both getNumber and valueOf here fall back to
         * SERVER_ERROR instead of INVALID_REQ.
         */
        public static enum Result {
            SUCCESS(0),
            SERVER_ERROR(1),
            INVALID_REQ(2),

            ;

            /**
             * Null is encoded as SERVER_ERROR, that is 1.
             */
            public static int getNumber(Result r) {
                return r == null ? SERVER_ERROR.value : r.value;
            }


            public int value;

            Result(int v) {
                this.value = v;
            }

            /**
             * For example, 2 gives INVALID_REQ and 7 gives SERVER_ERROR.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return SERVER_ERROR;
            }
        }
        //结果
        public Result result = Result.SERVER_ERROR;

        
        @Override
        public Type getUri() {
            return Type.UPDATE_VIDEO_DESCRIPTION_ACK;
        }

        /**
         * Null yields a reply whose result is SERVER_ERROR, matching the field default.
         */
        public static UpdateVideoDescriptionAck from(ChannelProto p) {
            if (p == null) {
                return new UpdateVideoDescriptionAck();
            } else {
                return (UpdateVideoDescriptionAck)p;
            }
        }
    }

    //查询视频房间信息
    public static class QueryVideoRoomAck extends ChannelProto{

        /**
         * Has only two codes. Code 2, which means INVALID_REQ in the sibling enums, is unknown
         * here and valueOf turns it into SERVER_ERROR.
         */
        public static enum Result {
            SUCCESS(0),
            SERVER_ERROR(1),

            ;

            public static int getNumber(Result r) {
                return r == null ? SERVER_ERROR.value : r.value;
            }


            public int value;

            Result(int v) {
                this.value = v;
            }

            /**
             * For example, 0 gives SUCCESS, and both 1 and 2 give SERVER_ERROR.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return SERVER_ERROR;
            }
        }
        //结果
        public Result result = Result.SERVER_ERROR;

        //根TID
        public Integer top_sid = 0;

        @Override
        public Type getUri() {
            return Type.QUERY_VIDEO_ROOM_ACK;
        }

        /**
         * Null yields SERVER_ERROR with top_sid 0.
         */
        public static QueryVideoRoomAck from(ChannelProto p) {
            if (p == null) {
                return new QueryVideoRoomAck();
            } else {
                return (QueryVideoRoomAck)p;
            }
        }
    }

    //绑定视频房间
    public static class BindVideoRoomAck extends ChannelProto{

        /**
         * Same three codes as VideoStopAck.Result, with INVALID_REQ as the fallback for null and
         * unknown codes.
         */
        public static enum Result {
            SUCCESS(0),
            SERVER_ERROR(1),
            INVALID_REQ(2),

            ;

            public static int getNumber(Result r) {
                return r == null ? INVALID_REQ.value : r.value;
            }


            public int value;

            Result(int v) {
                this.value = v;
            }

            /**
             * For example, 0 gives SUCCESS and 3 gives INVALID_REQ.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return INVALID_REQ;
            }
        }
        //结果
        public Result result = Result.INVALID_REQ;
        //根TID
        public Integer top_sid = 0;
        @Override
        public Type getUri() {
            return Type.BIND_VIDEO_ROOM_ACK;
        }

        /**
         * Null yields result INVALID_REQ and top_sid 0.
         */
        public static BindVideoRoomAck from(ChannelProto p) {
            if (p == null) {
                return new BindVideoRoomAck();
            } else {
                return (BindVideoRoomAck)p;
            }
        }
    }

    //视频配置通知
    public static class SessionVideoConfigNotify extends ChannelProto implements Parcelable {
        //应用ID
        public Integer appid = 0;

        //视频流标识
        public VideoConfig video_config = new VideoConfig();
        
        @Override
        public Type getUri() {
            return Type.SESSION_VIDEO_CONFIG_NOTIFY;
        }

        /**
         * The no-argument constructor keeps the field defaults: appid 0 and a VideoConfig with
         * front flag 0.
         */
        public SessionVideoConfigNotify() {
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them, appid and then the
         * front flag. Reordering either side shifts every later value. video_group_id is not
         * parcelled, so it is null after a round trip.
         */
        public SessionVideoConfigNotify(Parcel in) {
            appid = in.readInt();
            video_config = new VideoConfig(in.readInt());
        }

        /**
         * Accepts any IProto. Null yields defaults and other types throw ClassCastException on the
         * cast.
         */
        public static SessionVideoConfigNotify from(IProto p) {
            if (p == null) {
                return new SessionVideoConfigNotify();
            } else {
                return (SessionVideoConfigNotify)p;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes only appid and video_config.video_front_flag. Both are unboxed, so a null appid,
         * a null video_config or a null front flag throws NullPointerException here.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {

            out.writeInt(appid);
            out.writeInt(video_config.video_front_flag);
        }

        /**
         * Android looks up this static CREATOR by name to rebuild instances, so it must stay
         * public static final and keep this name.
         */
        public static final Creator<SessionVideoConfigNotify> CREATOR = new Creator<SessionVideoConfigNotify>() {
            @Override
            public SessionVideoConfigNotify createFromParcel(Parcel in) {
                return new SessionVideoConfigNotify(in);
            }

            @Override
            public SessionVideoConfigNotify[] newArray(int size) {
                return new SessionVideoConfigNotify[size];
            }
        };
    }

    //房间视频流通知
    public static class SessionVideoStreamNotify extends ChannelProto implements Parcelable {
        /**
         * Stream id and application id pair that can be parcelled on its own so the enclosing
         * notification can write it as a typed list.
         */
        public static class VideoStream implements Parcelable {
            public Long streamid = 0L;
            public Integer appid = 0;

            @Override
            public String toString() {
                // For example, stream 42 in app 7 gives "42-7".
                return String.format("%d-%d", streamid, appid);
            }

            public VideoStream() {
            }

            /**
             * Reads the long before the int, mirroring writeToParcel; the two reads have different
             * widths, so swapping them would corrupt both values.
             */
            public VideoStream(Parcel in) {
                streamid = in.readLong();
                appid = in.readInt();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Unboxes both fields, so neither may be null when the stream is written.
             */
            @Override
            public void writeToParcel(Parcel out, int flags) {

                out.writeLong(streamid);
                out.writeInt(appid);
            }

            public static final Creator<VideoStream> CREATOR = new Creator<VideoStream>() {
                @Override
                public VideoStream createFromParcel(Parcel in) {
                    return new VideoStream(in);
                }

                @Override
                public VideoStream[] newArray(int size) {
                    return new VideoStream[size];
                }
            };
        }
        //流信息
        public List<VideoStream> video_stream = new ArrayList<VideoStream>();

        //房间根ID
        public Integer sid = 0;

        @Override
        public Type getUri() {
            return Type.SESSION_VIDEO_STREAM_NOTIFY;
        }

        public SessionVideoStreamNotify() {
        }

        /**
         * Field initialisers run before a constructor body, so video_stream is already an empty
         * list when readTypedList fills it. The list is read before sid because writeToParcel
         * writes it first.
         */
        public SessionVideoStreamNotify(Parcel in) {
            in.readTypedList(video_stream, VideoStream.CREATOR);
            sid = in.readInt();
        }

        public static SessionVideoStreamNotify from(IProto p) {
            if (p == null) {
                return new SessionVideoStreamNotify();
            } else {
                return (SessionVideoStreamNotify)p;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the stream list through each VideoStream's own writeToParcel, then the unboxed
         * sid.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {

            out.writeTypedList(video_stream);
            out.writeInt(sid);
        }

        public static final Creator<SessionVideoStreamNotify> CREATOR = new Creator<SessionVideoStreamNotify>() {
            @Override
            public SessionVideoStreamNotify createFromParcel(Parcel in) {
                return new SessionVideoStreamNotify(in);
            }

            @Override
            public SessionVideoStreamNotify[] newArray(int size) {
                return new SessionVideoStreamNotify[size];
            }
        };
    }

    //房间视频变化通知
    public static class SessionVideoInfoChanged extends ChannelProto implements Parcelable {
        /**
         * Video proxy operation with explicit codes -1, 0 and 1. Inside this class it shadows
         * ChannelProto.Type, which is why getUri below qualifies the name.
         */
        public static enum Type {
            REMOVE(-1),
            RENEW(0),
            ADD(1),

            ;

            /**
             * Reads the field directly, so a null argument throws NullPointerException, unlike the
             * null-tolerant getNumber methods elsewhere in this file.
             */
            public static int getNumber(Type t) {
                return t.value;
            }


            public int value;

            Type(int v) {
                this.value = v;
            }

            /**
             * Scans values(). For example, 1 gives ADD and 5 gives REMOVE, because unknown codes
             * fall back to REMOVE rather than null.
             */
            public static Type valueOf(int v) {
                for(Type t : Type.values()) {
                    if (t.value == v) {
                        return t;
                    }
                }
                return REMOVE;
            }
        }
        //操作类型
        public Type type = Type.REMOVE;

        //视频代理
        public List<LoginProtoParser.ServerInfo> video_proxy = new ArrayList<LoginProtoParser.ServerInfo>();

        //房间视频流标识
        public VideoConfig video_config = new VideoConfig();

        //应用ID
        public Integer appid = 0;

        //用户组ID
        public Long user_group_id = 0L;

        //时间戳
        public Integer time_stamp = 0;

        @Override
        public ChannelProto.Type getUri() {
            return ChannelProto.Type.SESSION_VIDEO_INFO_CHANGED;
        }


        public SessionVideoInfoChanged() {
        }

        /**
         * Reads six values in the same order writeToParcel writes them. The type goes through
         * valueOf, so an unexpected code comes back as REMOVE. As with the config notification,
         * only the front flag of video_config survives a round trip.
         */
        public SessionVideoInfoChanged(Parcel in) {
            type = Type.valueOf(in.readInt());
            in.readTypedList(video_proxy, LoginProtoParser.ServerInfo.CREATOR);
            video_config = new VideoConfig(in.readInt());
            appid = in.readInt();
            user_group_id = in.readLong();
            time_stamp = in.readInt();
        }

        /**
         * Null gives a REMOVE operation with an empty proxy list and zeroed ids.
         */
        public static SessionVideoInfoChanged from(IProto p) {
            if (p == null) {
                return new SessionVideoInfoChanged();
            } else {
                return (SessionVideoInfoChanged)p;
            }
            
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes type.value first, then the proxy list, the front flag, appid, the long group id
         * and the time stamp. Every boxed field is unboxed here, so none of them may be null.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {

            out.writeInt(type.value);
            out.writeTypedList(video_proxy);
            out.writeInt(video_config.video_front_flag);
            out.writeInt(appid);
            out.writeLong(user_group_id);
            out.writeInt(time_stamp);
        }

        public static final Creator<SessionVideoInfoChanged> CREATOR = new Creator<SessionVideoInfoChanged>() {
            @Override
            public SessionVideoInfoChanged createFromParcel(Parcel in) {
                return new SessionVideoInfoChanged(in);
            }

            @Override
            public SessionVideoInfoChanged[] newArray(int size) {
                return new SessionVideoInfoChanged[size];
            }
        };
    }

    //视频流标识
    public static class VideoConfig {
        //视频场景
        public Integer video_front_flag = 0;

        //视频组编号
        public Integer video_group_id;

        /**
         * Leaves the front flag at 0 and video_group_id null.
         */
        public VideoConfig() {

        }

        /**
         * Used by the parcel constructors, which rebuild a config from the single flag they carry.
         */
        public VideoConfig(int f) {
            this.video_front_flag = f;
        }
    }

    //话筒队列加入
    public static class SessionMicqueueJoin extends ChannelProto {
        
        //频道ID
        public Integer channel_id = 0;

        /**
         * User ids that joined the queue in this event, created empty.
         */
        public List<Integer> uids = new ArrayList<Integer>();

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_JOIN;
        }

        public static SessionMicqueueJoin from(IProto p) {
            if (p == null) {
                return new SessionMicqueueJoin();
            } else {
                return (SessionMicqueueJoin)p;
            }
        }
    }
    //话筒队列置顶
    public static class SessionMicqueueTop extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;

        public Integer uid = 0;

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_TOP;
        }

        public static SessionMicqueueTop from(IProto p) {
            if (p == null) {
                return new SessionMicqueueTop();
            } else {
                return (SessionMicqueueTop)p;
            }
        }
    }
    //话筒队列列表
    public static class SessionMicqueueListNotify extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;

        /**
         * Created eagerly so readers can reach the queue state without a null check.
         */
        public SessionMicqueueInfo micqueue_info = new SessionMicqueueInfo();

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_NOTIFY;
        }

        public static SessionMicqueueListNotify from(IProto p) {
            if (p == null) {
                return new SessionMicqueueListNotify();
            } else {
                return (SessionMicqueueListNotify)p;
            }
        }
    }

    //话筒队列
    public static class SessionMicqueueInfo {
        /**
         * Queue-wide mute and disable flags, both false by default.
         */
        public Boolean is_mute = false;
        public Boolean is_disable = false;

        /**
         * Time counters for the current speaker; both default to 0 and no unit is fixed in this
         * code.
         */
        public Integer spend_time = 0;
        public Integer total_time = 0;
        /**
         * Queue members as user ids; whether the list order carries meaning is left to the
         * producer.
         */
        public List<Integer> uids = new ArrayList<Integer>();
    }

    //话筒队列离开
    public static class SessionMicqueueLeave extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;

        /**
         * User ids that left the queue in this event.
         */
        public List<Integer> uids = new ArrayList<Integer>();

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_LEAVE;
        }

        public static SessionMicqueueLeave from(IProto p) {
            if (p == null) {
                return new SessionMicqueueLeave();
            } else {
                return (SessionMicqueueLeave)p;
            }
        }
    }

    //话筒队列加时
    public static class SessionMicqueueDoubleTime extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;

        /**
         * Distinguishes the admin who granted extra time from the user who received it.
         */
        public Integer admin_uid = 0;
        public Integer uid = 0;

        public Integer time = 0;

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_DOUBLE_TIME;
        }

        public static SessionMicqueueDoubleTime from(IProto p) {
            if (p == null) {
                return new SessionMicqueueDoubleTime();
            } else {
                return (SessionMicqueueDoubleTime)p;
            }
        }
    }

    //话筒队列全体下麦
    public static class SessionMicqueueKickAll extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;

        /**
         * The admin who cleared the whole queue; no per-user ids are carried.
         */
        public Integer admin_uid = 0;

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_KICK_ALL;
        }

        public static SessionMicqueueKickAll from(IProto p) {
            if (p == null) {
                return new SessionMicqueueKickAll();
            } else {
                return (SessionMicqueueKickAll)p;
            }
        }
    }

    //话筒队列超时踢
    public static class SessionMicqueueTimeout extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;

        /**
         * The user removed from the queue for running out of time.
         */
        public Integer uid = 0;

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_TIMEOUT;
        }

        public static SessionMicqueueTimeout from(IProto p) {
            if (p == null) {
                return new SessionMicqueueTimeout();
            } else {
                return (SessionMicqueueTimeout)p;
            }
        }
    }

    //话筒队列轮麦
    public static class SessionMicqueueTurn extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;

        /**
         * The user whose turn is affected; it pairs with the time field that follows.
         */
        public Integer uid = 0;

        //超过多长时间
        public Integer time = 0;

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_TURN;
        }

        public static SessionMicqueueTurn from(IProto p) {
            if (p == null) {
                return new SessionMicqueueTurn();
            } else {
                return (SessionMicqueueTurn)p;
            }
        }
    }

    //话筒队列上下移
    public static class SessionMicqueueMove extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;

        public Integer uid = 0;

        /**
         * Direction flag: true moves the user down and false moves them up.
         */
        public Boolean is_down = false;

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_MOVE;
        }

        public static SessionMicqueueMove from(IProto p) {
            if (p == null) {
                return new SessionMicqueueMove();
            } else {
                return (SessionMicqueueMove)p;
            }
        }
    }

    //话筒队列禁音
    public static class SessionMicqueueMute extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;

        public Integer uid = 0;

        /**
         * Mute toggle for one queue member, carried together with a duration in time.
         */
        public Boolean is_mute = false;

        public Integer time = 0;

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_MUTE;
        }

        public static SessionMicqueueMute from(IProto p) {
            if (p == null) {
                return new SessionMicqueueMute();
            } else {
                return (SessionMicqueueMute)p;
            }
        }
    }

    //话筒队列下麦
    public static class SessionMicqueueKick extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;

        /**
         * The admin who kicked the user and the user who was removed are carried separately.
         */
        public Integer admin_uid = 0;

        public Integer uid = 0;

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_KICK;
        }

        public static SessionMicqueueKick from(IProto p) {
            if (p == null) {
                return new SessionMicqueueKick();
            } else {
                return (SessionMicqueueKick)p;
            }
        }
    }

    //话筒队列拖拽
    public static class SessionMicqueueDrag extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;

        /**
         * Same admin and target pair as the kick event, used here for a drag within the queue.
         */
        public Integer admin_uid = 0;

        public Integer uid = 0;

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_DRAG;
        }

        public static SessionMicqueueDrag from(IProto p) {
            if (p == null) {
                return new SessionMicqueueDrag();
            } else {
                return (SessionMicqueueDrag)p;
            }
        }
    }

    //话筒队列禁麦
    public static class SessionMicqueueDisable extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;

        public Integer admin_uid = 0;

        /**
         * True disables the queue and false re-enables it.
         */
        public Boolean is_disable = false;

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_DISABLE;
        }

        public static SessionMicqueueDisable from(IProto p) {
            if (p == null) {
                return new SessionMicqueueDisable();
            } else {
                return (SessionMicqueueDisable)p;
            }
        }
    }

    //话筒状态
    public static class SessionMicqueueStatusAck extends ChannelProto {
        //频道ID
        public Integer sid = 0;

        /**
         * One sub-channel's queue head. The parent reply carries a list of these for a top channel
         * sid.
         */
        public static class MicqueueStatus {
            //频道ID
            public Integer sub_sid = 0;
            //队列顶端用户ID
            public Integer top_uid = 0;

            @Override
            public String toString() {
                // For example, sub-channel 12 with head user 5 gives "12:5".
                return String.format("%d:%d", sub_sid, top_uid);
            }
        }

        /**
         * Created eagerly so a reply with no queues iterates as an empty list.
         */
        public List<MicqueueStatus> micqueue_list = new ArrayList<MicqueueStatus>();

        @Override
        public Type getUri() {
            return Type.SESSION_MICQUEUE_STATUS_ACK;
        }

        public static SessionMicqueueStatusAck from(IProto p) {
            if (p == null) {
                return new SessionMicqueueStatusAck();
            } else {
                return (SessionMicqueueStatusAck)p;
            }
        }
    }

    /**
     * One chat message. The text is kept as raw bytes and no character set is fixed here, so
     * decoding is left to the reader. The user-attribute fields after nick start null.
     */
    public static class TextChatNotify extends ChannelProto {
        //UID
        public Integer uid = 0;

        public Integer sub_sid = 0;
        //消息内容
        public byte[] text = new byte[0];

        // Nick
        public String nick;
        /**
         * Left null by default like the other user attributes of this message.
         */
        public Integer vip_liangno;
        //VIP类型
        public Integer vip_type;
        //性别
        public Integer gender;
        /**
         * Nullable like the other user attributes; it has no default.
         */
        public Integer imid;
        //用户角色
        public Integer role;

        @Override
        public Type getUri() {
            return Type.TEXT_CHAT_NOTIFY;
        }

        /**
         * Null gives uid 0, sub_sid 0 and an empty byte array, while nick and the other attributes
         * stay null.
         */
        public static TextChatNotify from(IProto p) {
            if (p == null) {
                return new TextChatNotify();
            } else {
                return (TextChatNotify) p;
            }
        }
    }

    //应用鲜花配置
    public static class FlowerConfigNotify extends ChannelProto {
        /**
         * Flower quota counters; all three default to 0.
         */
        public Integer max_count = 0;
        public Integer current_count = 0;
        public Integer grown_period = 0;

        @Override
        public Type getUri() {
            return Type.FLOWER_CONFIG_NOTIFY;
        }

        public static FlowerConfigNotify from(IProto p) {
            if (p == null) {
                return new FlowerConfigNotify();
            } else {
                return (FlowerConfigNotify)p;
            }
        }
    }

    //应用鲜花频道配置
    public static class FlowerChannelConfigNotify extends ChannelProto {
        //频道ID
        public Integer channel_id = 0;
        /**
         * Defaults to allowing flowers, so a notification that was never filled does not block the
         * feature.
         */
        public Boolean is_allowed = true;

        @Override
        public Type getUri() {
            return Type.FLOWER_CHANNEL_CONFIG_NOTIFY;
        }

        public static FlowerChannelConfigNotify from(IProto p) {
            if (p == null) {
                return new FlowerChannelConfigNotify();
            } else {
                return (FlowerChannelConfigNotify)p;
            }
        }
    }

    //应用鲜花数据
    public static class FlowerSyncMyData extends ChannelProto {
        //现在持有的鲜花数
        public Integer current_count = 0;

        //剩余时间
        public Integer remain_time = 0;

        @Override
        public Type getUri() {
            return Type.FLOWER_SYNC_MY_DATA;
        }

        public static FlowerSyncMyData from(IProto p) {
            if (p == null) {
                return new FlowerSyncMyData();
            } else {
                return (FlowerSyncMyData)p;
            }
        }
    }

    //App 移除通知
    public static class AppRemovedNotify extends ChannelProto {
        //应用类型
        public AppType app_type = AppType.APP_INVALID;

        @Override
        public Type getUri() {
            return Type.APP_REMOVED_NOTIFY;
        }

        /**
         * Null gives a notification whose app_type is APP_INVALID.
         */
        public static AppRemovedNotify from(IProto p) {
            if (p == null) {
                return new AppRemovedNotify();
            } else {
                return (AppRemovedNotify)p;
            }
        }
    }

    //App 新增通知
    public static class AppAddedNotify extends ChannelProto {
        //应用类型
        public AppType app_type = AppType.APP_INVALID;

        @Override
        public Type getUri() {
            return Type.APP_ADDED_NOTIFY;
        }

        public static AppAddedNotify from(IProto p) {
            if (p == null) {
                return new AppAddedNotify();
            } else {
                return (AppAddedNotify)p;
            }
        }
    }

    /**
     * Online counts for several channels at once, together with an outcome.
     */
    public static class SessionOnlineCountAck extends ChannelProto {

        public static class SessionOnlineCount {
            //频道ID
            public Integer sid = 0;
            //频道人数
            public Integer count = 0;

            /**
             * For example, channel 100 with 25 users gives "100:25".
             */
            @Override
            public String toString() {
                return String.format("%d:%d", sid, count);
            }
        }

        /**
         * Outcome codes 0 to 2. This shape recurs in several replies below, each declared as its
         * own enum type.
         */
        public enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            ;

            public int value;

            /**
             * Treats null as UNKNOWN_ERROR, that is 1.
             */
            public static int getNumber(Result r) {
                return r==null? UNKNOWN_ERROR.value : r.value;
            }

            Result(int v) {
                this.value = v;
            }

            /**
             * Scans values(). For example, 2 gives INVALID_REQ and 3 gives UNKNOWN_ERROR, so
             * anything this build does not know reads as an unknown error.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }

        public Result result = Result.UNKNOWN_ERROR;

        public List<SessionOnlineCount> count_list = new ArrayList<SessionOnlineCount>();

        @Override
        public Type getUri() {
            return Type.SESSION_ONLINE_COUNT_ACK;
        }

        public static SessionOnlineCountAck from(IProto p) {
            if (p == null) {
                return new SessionOnlineCountAck();
            } else {
                return (SessionOnlineCountAck)p;
            }
        }
    }

    /**
     * Reply with names and flags for a set of sub-channels.
     */
    public static class SubSessionNamesAck extends ChannelProto {
        public enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            ;

            public int value;

            public static int getNumber(Result r) {
                return r==null? UNKNOWN_ERROR.value : r.value;
            }

            Result(int v) {
                this.value = v;
            }

            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }

        /**
         * One sub-channel's display data. All four fields have non-null defaults; sort holds a raw
         * ordering value.
         */
        public static class SessionName {
            //频道ID
            public Integer sid = 0;
            //名称
            public String session_name = "";
            //是否有密码
            public Boolean has_password = false;
            //排序
            public Integer sort = 0;
        }

        public Result result = Result.UNKNOWN_ERROR;

        public List<SessionName> session_names = new ArrayList<SessionName>();

        @Override
        public Type getUri() {
            return Type.SUBSESSION_NAMES_ACK;
        }

        public static SubSessionNamesAck from(IProto p) {
            if (p == null) {
                return new SubSessionNamesAck();
            } else {
                return (SubSessionNamesAck)p;
            }
        }
    }

    /**
     * Channel tree reply given as flat pairs of child and parent ids; a caller builds the tree by
     * linking each sid to its pid.
     */
    public static class SubSessionListAllAck extends ChannelProto {
        public enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            ;

            public int value;

            public static int getNumber(Result r) {
                return r==null? UNKNOWN_ERROR.value : r.value;
            }

            Result(int v) {
                this.value = v;
            }

            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }

        /**
         * One edge of the channel tree: sid is the child and pid its parent.
         */
        public static class SidPidPair {
            //频道ID
            public Integer sid = 0;
            //父频道ID
            public Integer pid = 0;
        }

        public Result result = Result.UNKNOWN_ERROR;

        public List<SidPidPair> id_list = new ArrayList<SidPidPair>();

        @Override
        public Type getUri() {
            return Type.SUBSESSION_LIST_ALL_ACK;
        }

        public static SubSessionListAllAck from(IProto p) {
            if (p == null) {
                return new SubSessionListAllAck();
            } else {
                return (SubSessionListAllAck)p;
            }
        }
    }

    /**
     * Paged user list for one sub-channel. count holds the total, which can exceed the number of
     * entries in user_info_list.
     */
    public static class SubSessionUserListAck extends ChannelProto {
        public enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            ;

            public int value;

            public static int getNumber(Result r) {
                return r==null? UNKNOWN_ERROR.value : r.value;
            }

            Result(int v) {
                this.value = v;
            }

            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }

        public Result result = Result.UNKNOWN_ERROR;
        //频道ID
        public Integer subsession_id = 0;
        //用户信息列表
        public List<SessionUserInfo> user_info_list = new ArrayList<SessionUserInfo>();
        //用户总数量
        public Integer count = 0;

        @Override
        public Type getUri() {
            return Type.SUBSESSION_USER_LIST_ACK;
        }

        /**
         * Null gives UNKNOWN_ERROR, subsession id 0, an empty list and a count of 0.
         */
        public static SubSessionUserListAck from(IProto p) {
            if (p == null) {
                return new SubSessionUserListAck();
            } else {
                return (SubSessionUserListAck)p;
            }
        }
    }

    /**
     * Role change for one user in one channel; role defaults to NUL_ROLE.
     */
    public static class SessionUserRoleChanged extends ChannelProto {
        public Integer uid = 0;
        public Integer sid = 0;
        public SessionRole role = SessionRole.NUL_ROLE;

        @Override
        public Type getUri() {
            return Type.SESSION_USER_ROLE_CHANGED;
        }

        public static SessionUserRoleChanged from(IProto p) {
            if (p == null) {
                return new SessionUserRoleChanged();
            } else {
                return (SessionUserRoleChanged)p;
            }
        }
    }

    /**
     * Per-user text and voice permissions with codes 0 to 3, plus NONE at -1 for null and unknown
     * codes.
     */
    public enum SessionUserCapability {
        ENABLE_TEXT(0),
        DISABLE_TEXT(1),
        ENABLE_VOICE(2),
        DISABLE_VOICE(3),
        NONE(-1);

        public int value;

        /**
         * Null is encoded as -1.
         */
        public static int getNumber(SessionUserCapability r) {
            return r==null? NONE.value : r.value;
        }

        SessionUserCapability(int v) {
            this.value = v;
        }

        /**
         * For example, 3 gives DISABLE_VOICE, and 4 or -5 give NONE.
         */
        public static SessionUserCapability valueOf(int v) {
            for(SessionUserCapability cap : SessionUserCapability.values()) {
                if (cap.value == v) {
                    return cap;
                }
            }
            return NONE;
        }
    }

    /**
     * Capability change for one user. It defaults to NONE, so an instance that was never filled
     * reports no change.
     */
    public static class SessionUserCapabilityChanged extends ChannelProto {
        public Integer uid = 0;
        public Integer sid = 0;
        public SessionUserCapability capability = SessionUserCapability.NONE;

        @Override
        public Type getUri() {
            return Type.SESSION_USER_CAPABILITY_CHANGED;
        }

        public static SessionUserCapabilityChanged from(IProto p) {
            if (p == null) {
                return new SessionUserCapabilityChanged();
            } else {
                return (SessionUserCapabilityChanged)p;
            }
        }
    }

    /**
     * User details for a set of users, together with an outcome.
     */
    public static class SessionUserInfoAck extends ChannelProto {
        public enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            ;

            public int value;

            public static int getNumber(Result r) {
                return r==null? UNKNOWN_ERROR.value : r.value;
            }

            Result(int v) {
                this.value = v;
            }

            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }

        public Result result = Result.UNKNOWN_ERROR;
        //会话信息列表
        public List<SessionUserInfo> user_info_list = new ArrayList<SessionUserInfo>();


        @Override
        public Type getUri() {
            return Type.SESSION_USER_INFO_ACK;
        }

        public static SessionUserInfoAck from(IProto p) {
            if (p == null) {
                return new SessionUserInfoAck();
            } else {
                return (SessionUserInfoAck)p;
            }
        }
    }

    /**
     * One user's profile and that user's roles across channels. The user_info object is created
     * through its no-argument constructor so the profile is never null on a fresh instance.
     */
    public static class SessionUserInfo {
        public UserProtoParser.UserInfo user_info = new UserProtoParser.UserInfo();

        /**
         * Role held in one specific channel, so one user can hold different roles in different
         * channels.
         */
        public static class UserRole {
            //会话ID
            public Integer sid = 0;
            //角色Id
            public SessionRole role = SessionRole.NUL_ROLE;
            /**
             * True when either half is missing. A fresh instance has sid 0 and NUL_ROLE, so it
             * returns false; only fields explicitly set to null make it true.
             */
            public boolean empty() {
                return sid == null || role == null;
            }

            @Override
            public String toString() {
                // For example, sid 30 with role VIP gives "sid 30,VIP".
                return "sid "+sid + ","+ role;
            }
        }

        public List<UserRole> roles = new ArrayList<UserRole>();
    }

    /**
     * Leave-guild reply whose result and sid both start null, unlike most replies here, which
     * default their result.
     */
    public static class SessionLeaveGuildAck extends ChannelProto {
        public enum Result {
            SUCCESS(0),
            INVALID_REQ(1),
            SERVER_ERROR(2),
            ;

            public int value;

            /**
             * Reads the field directly, so a null argument throws NullPointerException.
             */
            public static int getNumber(Result r) {
                return r.value;
            }

            Result(int v) {
                this.value = v;
            }

            /**
             * Codes 0 to 2 map in declaration order, and unknown codes give null.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return null;
            }
        }
        public Result result;
        public Integer sid;

        @Override
        public Type getUri() {
            return Type.SESSION_LEAVE_GUILD_ACK;
        }
    }

    /**
     * Flower counts looked up per user, returned as two separate lists.
     */
    public static class UserFlowerQueryAck extends ChannelProto {
        public List<Integer> uid  = new ArrayList<Integer>();
        public List<Integer> count = new ArrayList<Integer>();

        public static UserFlowerQueryAck from(IProto p) {
            if (p == null) {
                return new UserFlowerQueryAck();
            } else {
                return (UserFlowerQueryAck)p;
            }
        }

        @Override
        public Type getUri() {
            return Type.USER_FLOWER_QUERY_ACK;
        }
    }

    /**
     * Photo data for a set of singers; the list field keeps its name as it stands.
     */
    public static class SingerPhotoAck extends ChannelProto {
        /**
         * One singer: a single URL plus a photo list, both non-null by default.
         */
        public static class PhotoInfo {
            public Integer uid = 0;
            public String photo_url = "";
            public List<String> photo_list = new ArrayList<String>();
        }

        public List<PhotoInfo> singner_list = new ArrayList<PhotoInfo>();

        public static SingerPhotoAck from(IProto p) {
            if (p == null) {
                return new SingerPhotoAck();
            } else {
                return (SingerPhotoAck)p;
            }
        }

        @Override
        public Type getUri() {
            return Type.SINGER_PHOTO_ACK;
        }
    }

    /**
     * Channel event pushed to the user. The codes start at 1, and there is no constant for 0.
     */
    public static class SessionEvent extends ChannelProto {
        public enum Event {
            UNKNOWN_ERROR(1),
            KICK_OUT(2),
            BAN_ID(3),
            BAN_IP(4),
            KICK_UP(5),
            ;

            public int value;
            Event(int v) {
                this.value = v;
            }

            /**
             * Null is encoded as 1.
             */
            public static int getNumber(Event r) {
                return r==null ? Event.UNKNOWN_ERROR.value : r.value;
            }

            /**
             * For example, 4 gives BAN_IP, while 0 or 6 give UNKNOWN_ERROR.
             */
            public static Event valueOf(int v) {
                for (Event e : Event.values()) {
                    if (e.value == v) {
                        return e;
                    }
                }

                return Event.UNKNOWN_ERROR;
            }
        }
        //通知事件
        public Event event = Event.UNKNOWN_ERROR;
        //当前频道ID
        public Integer sid = 0;

        @Override
        public Type getUri() {
            return Type.SESSION_EVENT;
        }

        public static SessionEvent from(IProto p) {
            if (p == null) {
                return new SessionEvent();
            } else {
                return (SessionEvent)p;
            }
        }
    }

    /**
     * Application info reply. Here null and unknown result codes fall back to SUCCESS, not to an
     * error.
     */
    public static class AppInfoAck extends ChannelProto {
        public enum Result {
            SUCCESS(0),
            INVALID_REQ(1),
            SERVER_ERROR(2),
            ;

            public int value;

            /**
             * Null is encoded as 0, which is SUCCESS.
             */
            public static int getNumber(Result r) {
                return r==null? SUCCESS.value : r.value;
            }

            Result(int v) {
                this.value = v;
            }

            /**
             * For example, 2 gives SERVER_ERROR and 9 gives SUCCESS, so an unrecognised code
             * cannot be told apart from success.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return SUCCESS;
            }
        }

        public Result result = Result.SUCCESS;

        //应用类型
        public AppType app_type = AppType.APP_INVALID;

        //应用版本
        public Integer app_version = 0;

        @Override
        public Type getUri() {
            return Type.APP_INFO_ACK;
        }

        public static AppInfoAck from(IProto p) {
            if (p == null) {
                return new AppInfoAck();
            } else {
                return (AppInfoAck)p;
            }
        }
    }

    /**
     * Guild list reply for a given user. Its result adds CACHE at -1 alongside the server codes 0
     * to 2.
     */
    public static class GuildListAck extends ChannelProto {
        public enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            CACHE(-1),
            ;

            public int value;

            public static int getNumber(Result r) {
                return r==null? UNKNOWN_ERROR.value : r.value;
            }

            Result(int v) {
                this.value = v;
            }

            /**
             * Scans all four constants, so -1 gives CACHE while other unknown codes, such as 3,
             * give UNKNOWN_ERROR.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }
        public Result result = Result.UNKNOWN_ERROR;
        public List<GuildItem> guild_list = new ArrayList<GuildItem>();
        //查询用户的UID
        public Integer uid = 0;

        @Override
        public Type getUri() {
            return Type.GUILD_LIST_ACK;
        }

        public static GuildListAck from(IProto p) {
            if (p == null) {
                return new GuildListAck();
            } else {
                return (GuildListAck)p;
            }
        }
    }

    /**
     * Has the same shape and codes as GuildListAck, including CACHE at -1; only the getUri tag
     * differs.
     */
    public static class GuildAck extends ChannelProto {
        public enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            CACHE(-1),
            ;

            public int value;

            public static int getNumber(Result r) {
                return r==null? UNKNOWN_ERROR.value : r.value;
            }

            Result(int v) {
                this.value = v;
            }

            /**
             * For example, -1 gives CACHE and 0 gives SUCCESS.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }
        public Result result = Result.UNKNOWN_ERROR;
        public List<GuildItem> guild_list = new ArrayList<GuildItem>();
        //查询用户的UID
        public Integer uid = 0;

        @Override
        public Type getUri() {
            return Type.GUILD_ACK;
        }

        public static GuildAck from(IProto p) {
            if (p == null) {
                return new GuildAck();
            } else {
                return (GuildAck)p;
            }
        }
    }

    /**
     * One guild entry. The fields have non-null defaults, and exp starts at -1 rather than 0.
     */
    public static class GuildItem {
        //频道ID
        public Integer sid = 0;
        //父频道ID
        public Integer asid = 0;
        //频道名称
        public String description = "";
        /**
         * Role of the queried user in this guild; it defaults to NUL_ROLE.
         */
        public SessionRole role = SessionRole.NUL_ROLE;
        //经验
        public Integer exp = -1;
        //用户数
        public Integer users = 0;
        //频道图片URL
        public String logo_url = "";


        /**
         * Projects onto the smaller ChannelInfo shape: description becomes name and logo_url
         * becomes url, while role, exp and users are dropped. Each call builds a new ChannelInfo.
         */
        public ChannelInfo toChannelInfo() {
            ChannelInfo i = new ChannelInfo();
            i.name = description;
            i.sid = sid;
            i.asid = asid;
            i.url = logo_url;
            return i;
        }


        @Override
        public String toString() {
            // For example, description "Hall" with 12 users and an empty logo gives "Hall(12),
            // logo:".
            return String.format("%s(%d), logo:%s", description, users, logo_url);
        }
    }


    /**
     * Channel roles with sparse explicit codes from 0 to 1000. The declaration order matches
     * ascending code, so ordinal order and compareTo rank roles the same way as their codes, as
     * long as new constants are inserted in code order.
     */
    public enum SessionRole {
        NUL_ROLE (0),
        VISITOR (20),
        NORMAL (25),
        DELETED (50),
        TMPVIP (66),
        VIP (88),
        MEMBER (100),
        CMANAGER (150),
        PMANAGER (175),
        MANANGER (200),
        VICE_OWNER (230),
        OWNER (255),
        KEFU (300),
        SA (1000),
        ;

        public int value;
        SessionRole(int v) {
            this.value = v;
        }

        /**
         * Exact-match scan. For example, 88 gives VIP, and 89 or any other code not listed gives
         * NUL_ROLE.
         */
        public static SessionRole valueOf(int v) {
            for (SessionRole r : SessionRole.values()) {
                if (r.value == v) {
                    return r;
                }
            }

            return NUL_ROLE;
        }

        /**
         * Null is encoded as 0, the code of NUL_ROLE.
         */
        public static int getNumber(SessionRole r) {
            return r==null ? NUL_ROLE.value : r.value;
        }
    }

    /**
     * Channel application kinds with codes 0 to 9 equal to their ordinals; APP_INVALID serves as
     * the fallback.
     */
    public static enum AppType {
        APP_INVALID (0),
        APP_FLOWER (1),
        APP_CARD (2),
        APP_COMBO (3),
        APP_EDUCATION (4),
        APP_JOB (5),
        APP_VIDEO (6),
        APP_COMBO_MINI (7),
        APP_GAME (8),
        APP_CUSTOM_SERVICE (9),
        ;

        public int value;
        AppType(int v) {
            this.value = v;
        }

        /**
         * For example, 6 gives APP_VIDEO and 10 gives APP_INVALID.
         */
        public static AppType valueOf(int v) {
            for (AppType r : AppType.values()) {
                if (r.value == v) {
                    return r;
                }
            }

            return APP_INVALID;
        }

        public static int getNumber(AppType r) {
            return r==null ? APP_INVALID.value : r.value;
        }
    }

    /**
     * Text chat restriction mode for one channel. Its codes start at 1, so they differ from the
     * ordinals by one.
     */
    public static class SessionTextLimitModeChanged extends ChannelProto {
        public static enum TextLimitMode {
            ENABLE_ALL(1),
            DISABLE_ALL(2),
            DISABLE_GUEST(3),
            ;

            /**
             * Package-private, unlike the public value fields of the other enums, so code outside
             * this package must go through getNumber.
             */
            int value;
            TextLimitMode(int v) {
                this.value = v;
            }

            public static int getNumber(TextLimitMode limitMode) {
                return limitMode == null ? ENABLE_ALL.value : limitMode.value;
            }

            /**
             * For example, 3 gives DISABLE_GUEST, while 0 or 4 give ENABLE_ALL, so an unknown mode
             * lifts the restriction.
             */
            public static TextLimitMode valueOf(int value) {
                for(TextLimitMode l : TextLimitMode.values()) {
                    if (l.value == value) {
                        return l;
                    }
                }
                return ENABLE_ALL;
            }
        }
        public Integer sid = 0;

        //textChat模式
        public TextLimitMode text_limit_mode = TextLimitMode.ENABLE_ALL;

        @Override
        public Type getUri() {
            return Type.SESSION_TEXT_LIMIT_MODE_CHANGED;
        }

        public static SessionTextLimitModeChanged from(IProto p) {
            if (p == null) {
                return new SessionTextLimitModeChanged();
            } else {
                return (SessionTextLimitModeChanged)p;
            }
        }
    }

    /**
     * Favourite channel list reply. Like the guild replies, its result includes CACHE at -1.
     */
    public static class FavoriteAck extends ChannelProto {
        public enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            CACHE(-1),

            ;

            public int value;

            public static int getNumber(Result r) {
                return r == null ? UNKNOWN_ERROR.value : r.value;
            }

            Result(int v) {
                this.value = v;
            }

            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }
        /**
         * One favourite channel with non-null defaults on every field.
         */
        public static class SessionItem {
            public Integer sid = 0;
            public Integer asid = 0;
            public String description = "";
            public String url = "";

            /**
             * Copies the four fields one-to-one into a new ChannelInfo, with description becoming
             * name.
             */
            public ChannelInfo toChannelInfo() {
                ChannelInfo i = new ChannelInfo();
                i.name = description;
                i.sid = sid;
                i.asid = asid;
                i.url = url;
                return i;
            }
        }
        public Result result = Result.UNKNOWN_ERROR;
        public List<SessionItem> favorite_list = new ArrayList<SessionItem>();

        @Override
        public Type getUri() {
            return Type.FAVORITE_ACK;
        }

        public static FavoriteAck from(IProto p) {
            if (p == null) {
                return new FavoriteAck();
            } else {
                return (FavoriteAck)p;
            }
        }
    }

    /**
     * Channel search reply. FAIL is both the default and the fallback result.
     */
    public static class SearchChannelByNameAck extends ChannelProto {
        public static enum Result {
            SUCCESS(0),
            FAIL(1),
            INVALID_REQ(2),
            ;

            /**
             * Null is encoded as 1, the code of FAIL.
             */
            public static int getNumber(Result r) {
                return r == null ? FAIL.value : r.value;
            }


            public int value;

            Result(int v) {
                this.value = v;
            }

            /**
             * For example, 2 gives INVALID_REQ and 3 gives FAIL.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return FAIL;
            }
        }

        public Result result = Result.FAIL;

        public List<ChannelInfo> channel_infos = new ArrayList<ChannelInfo>();

        /**
         * The search keyword echoed back; it defaults to "".
         */
        public String keyword = "";

        /**
         * Total match count. It can be larger than channel_infos when the reply holds only part of
         * the matches.
         */
        public Integer total = 0;

        @Override
        public Type getUri() {
            return Type.SEARCH_CHANNEL_BY_NAME_ACK;
        }

        public static SearchChannelByNameAck from(IProto p) {
            if (p == null) {
                return new SearchChannelByNameAck();
            } else {
                return (SearchChannelByNameAck)p;
            }
        }
    }

    /**
     * Minimal channel reference shared by search results and the toChannelInfo conversions above.
     */
    public static class ChannelInfo {
        public String name = "";
        //频道ID
        public Integer sid = 0;
        //父频道ID
        public Integer asid = 0;
        public String url = "";

        @Override
        public String toString() {
            // For example, sid 10, asid 20 and name "a" give "10:20:a".
            return String.format("%d:%d:%s", sid, asid, name);
        }
    }

    /**
     * Full detail for one sub-channel. The session_detail object is created with sid 0 and every
     * other field null.
     */
    public static class SubSessionDetailAck extends ChannelProto {
        public enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            ;

            public int value;

            public static int getNumber(Result r) {
                return r==null? UNKNOWN_ERROR.value : r.value;
            }

            Result(int v) {
                this.value = v;
            }

            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }

        public Result result = Result.UNKNOWN_ERROR;
        //频道信息
        public SessionDetail session_detail = new SessionDetail();

        @Override
        public Type getUri() {
            return Type.SUBSESSION_DETAIL_ACK;
        }

        public static SubSessionDetailAck from(IProto p) {
            if (p == null) {
                return new SubSessionDetailAck();
            } else {
                return (SubSessionDetailAck)p;
            }
        }
    }

    /**
     * Pushed detail change. Because fields start null, an update can be applied with
     * SessionDetail.overwrite so that only the fields actually sent replace stored ones.
     */
    public static class SubSessionDetailChanged extends ChannelProto {
        //频道信息
        public SessionDetail session_detail = new SessionDetail();

        @Override
        public Type getUri() {
            return Type.SUBSESSION_DETAIL_CHANGED;
        }

        public static SubSessionDetailChanged from(IProto p) {
            if (p == null) {
                return new SubSessionDetailChanged();
            } else {
                return (SubSessionDetailChanged)p;
            }
        }
    }

    /**
     * Channel front-page reply combining the top channel detail, the guest room detail and two
     * lists of sub-channels with text disabled.
     */
    public static class SessionFaceAck extends ChannelProto {
        public enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            ;

            public int value;

            public static int getNumber(Result r) {
                return r==null? UNKNOWN_ERROR.value : r.value;
            }

            Result(int v) {
                this.value = v;
            }

            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }

        //返回代码
        public Result result = Result.UNKNOWN_ERROR;

        //顶频道ID
        public Integer top_sid = 0;

        //封面图片URL
        public String url = "";

        //频道信息
        public SessionDetail top_detail = new SessionDetail();

        //来宾频道信息
        public SessionDetail guest_room_detail = new SessionDetail();
        
        /**
         * Sub-channel ids with text chat disabled; the next list holds the same for guests only.
         */
        public List<Integer> text_disabled_subsession_list = new ArrayList<Integer>();

        public List<Integer> guest_text_disabled_subsession_list = new ArrayList<Integer>();

        @Override
        public Type getUri() {
            return Type.SESSION_FACE_ACK;
        }

        public static SessionFaceAck from(IProto p) {
            if (p == null) {
                return new SessionFaceAck();
            } else {
                return (SessionFaceAck)p;
            }
        }
    }

    /**
     * Detail of one channel. Every field except sid starts null, and merge and overwrite rely on
     * that null to mean not sent.
     */
    public static class SessionDetail {

        /**
         * Voice codec settings with codes -1 to 9. CODEC_NODE at -1 is the fallback for null and
         * unknown codes.
         */
        public static enum CodecRate {
            CODEC_NODE(-1),
            SPEEX_MID(0),
            AACPLUS_MID(1),
            VOICE_HIGHER(2),
            VOICE_HIGH(3),
            VOICE_HIGHER_JITTER(4),
            AACPLUS_MID_JITTER(5),
            ASSEMBLE_CODEC_TYPE_BASE(6),
            SPEEX_MID_AND_AACPLUS_MID(7),
            VOICE_HIGH_AND_AACPLUS_MID(8),
            VOICE_HIGHER_AND_AACPLUS_MID(9),
            ;

            public int value;

            public static int getNumber(CodecRate r) {
                return r == null ? CODEC_NODE.value : r.value;
            }


            CodecRate(int v) {
                this.value = v;
            }

            /**
             * For example, 1 gives AACPLUS_MID and 12 gives CODEC_NODE.
             */
            public static CodecRate valueOf(int v) {
                for(CodecRate r : CodecRate.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return CODEC_NODE;
            }
        }

        /**
         * Speaking style of a channel with codes 0 to 2; FREE is the fallback.
         */
        public static enum Style {
            FREE(0),        //无队列模式
            CHAIRMAN(1),    //主席模式
            MICQUEUE(2),    //麦序模式
            ;

            public int value;

            public static int getNumber(Style r) {
                return r == null ? FREE.value : r.value;
            }

            Style(int v) {
                this.value = v;
            }

            /**
             * For example, 2 gives MICQUEUE and 5 gives FREE.
             */
            public static Style valueOf(int v) {
                for(Style r : Style.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return FREE;
            }
        }


        /**
         * The only field with a non-null default. merge and overwrite never copy it, so the target
         * keeps its own id.
         */
        public Integer sid = 0;
        //频道名称
        public String description;
        //语音编码
        public CodecRate codec;
        /**
         * Speaking style; null means not yet known.
         */
        public Style style;
        //父频道ID
        public Integer pid;
        //是否只允许主频道成员进入
        public Boolean is_protect;
        /**
         * Ordering value; null until set.
         */
        public Integer sort;
        /**
         * Nullable like the other flags, so merge and overwrite can tell that it was not sent.
         */
        public Boolean sub_member_only;
        //是否限制文字发言
        public Boolean is_text_limit;
        //文字限制间隔
        public Integer text_limit_intervel;
        //文字发言是否只限制游客
        public Boolean text_limit_guest_only;
        //是否开启游客限制进入麦序频道
        public Boolean is_guest_limit;
        //游客进入麦序频道等候时长/分钟
        public Integer guest_wait_time;
        //游客发言长度
        public Integer guest_max_text;
        //游客可进入麦序
        public Boolean guest_join_mic_queue;
        //游客不可以发言
        public Boolean guest_no_speak;
        //游客不可加入没有服务的子频道(无卖点模式)
        public Boolean guest_no_enter;
        //游客是否可看顶频道
        public Boolean top_access_limit;

        //帧传输模式
        public Integer frame_trans_mode;
        //低连续性
        public Integer frame_num_of_low;
        //高连续性
        public Integer frame_num_of_high;

        /**
         * Delegates to the int constructor so sid is 0 and every other field is null.
         */
        public SessionDetail() {
            this(0);
        }

        /**
         * Sets only sid and leaves every other field null, ready to be filled by merge or
         * overwrite.
         */
        public SessionDetail(int id) {
            sid = id;
        }

        /**
         * Copies every field, including the three frame fields that merge and overwrite skip, into
         * a new instance. The values are boxed numbers, enum constants and Strings, so the copy
         * shares no mutable state with the original.
         */
        public SessionDetail copy() {
            SessionDetail s = new SessionDetail();
            s.sid = sid;

            s.description = description;
            s.codec = codec;
            s.style = style;
            s.pid = pid;
            s.is_protect = is_protect;
            s.sort = sort;
            s.sub_member_only = sub_member_only;
            s.is_text_limit = is_text_limit;
            s.text_limit_intervel = text_limit_intervel;
            s.text_limit_guest_only = text_limit_guest_only;
            s.is_guest_limit = is_guest_limit;
            s.guest_wait_time = guest_wait_time;
            s.guest_max_text = guest_max_text;
            s.guest_join_mic_queue = guest_join_mic_queue;
            s.guest_no_speak = guest_no_speak;
            s.guest_no_enter = guest_no_enter;
            s.top_access_limit = top_access_limit;
            
            s.frame_trans_mode = frame_trans_mode;
            s.frame_num_of_low = frame_num_of_low;
            s.frame_num_of_high = frame_num_of_high;
            return s;
        }

        /**
         * Builds a fully populated detail with no null fields. text_limit_intervel and
         * guest_max_text are set to Integer.MAX_VALUE and the other numbers to 0, so it can be
         * passed to merge to fill every remaining gap.
         */
        public static SessionDetail getDefault() {
            SessionDetail s = new SessionDetail();
            s.description = "";
            s.codec = CodecRate.CODEC_NODE;
            s.style = Style.FREE;
            s.pid = 0;
            s.is_protect = false;
            s.sort = 0;
            s.sub_member_only = false;
            s.is_text_limit = false;
            s.text_limit_intervel = Integer.MAX_VALUE;
            s.text_limit_guest_only = false;
            s.is_guest_limit = false;
            s.guest_wait_time = 0;
            s.guest_max_text = Integer.MAX_VALUE;
            s.guest_join_mic_queue = false;
            s.guest_no_speak = false;
            s.guest_no_enter = false;
            s.top_access_limit = false;
            s.frame_trans_mode = 0;
            s.frame_num_of_low = 0;
            s.frame_num_of_high = 0;
            return s;
        }

        /**
         * Fills only the fields that are still null here from s, so values already held always
         * win. For example, if this.style is CHAIRMAN and s.style is FREE, CHAIRMAN stays. A null
         * s changes nothing. sid and the frame fields are never copied. Returns this for chaining.
         */
        public SessionDetail merge(SessionDetail s) {
            if (s != null) {
                if (s.description != null && description == null) {
                    description = s.description;
                }

                if (s.codec != null && codec == null) {
                    codec = s.codec;
                }

                if (s.style != null && style == null) {
                    style = s.style;
                }

                // A parent id equal to the source's own sid is ignored. For example, s.sid 100
                // with s.pid 100 is skipped, while s.pid 50 is taken if pid is still null. If
                // s.sid is null, equals returns false and the pid is taken.
                if (s.pid != null && !s.pid.equals(s.sid) && pid == null) {
                    pid = s.pid;
                }

                if (s.is_protect != null && is_protect == null) {
                    is_protect = s.is_protect;
                }

                if (s.sort != null && sort == null) {
                    sort = s.sort;
                }

                if (s.sub_member_only != null && sub_member_only == null) {
                    sub_member_only = s.sub_member_only;
                }

                if (s.is_text_limit != null && is_text_limit == null) {
                    is_text_limit = s.is_text_limit;
                }

                if (s.text_limit_intervel != null && text_limit_intervel == null) {
                    text_limit_intervel = s.text_limit_intervel;
                }

                if (s.text_limit_guest_only != null && text_limit_guest_only == null) {
                    text_limit_guest_only = s.text_limit_guest_only;
                }

                if (s.is_guest_limit != null && is_guest_limit == null) {
                    is_guest_limit = s.is_guest_limit;
                }

                if (s.guest_wait_time != null && guest_wait_time == null) {
                    guest_wait_time = s.guest_wait_time;
                }

                if (s.guest_max_text != null && guest_max_text == null) {
                    guest_max_text = s.guest_max_text;
                }

                if (s.guest_join_mic_queue != null && guest_join_mic_queue == null) {
                    guest_join_mic_queue = s.guest_join_mic_queue;
                }

                if (s.guest_no_speak != null && guest_no_speak == null) {
                    guest_no_speak = s.guest_no_speak;
                }

                if (s.guest_no_enter != null && guest_no_enter == null) {
                    guest_no_enter = s.guest_no_enter;
                }

                if (s.top_access_limit != null && top_access_limit == null) {
                    top_access_limit = s.top_access_limit;
                }
            }
            return this;
        }

        /**
         * The reverse priority of merge: every non-null field of s replaces the value here, and
         * null fields in s leave the current value alone. sid and the frame fields are never
         * touched, and a null s is a no-op. Returns this.
         */
        public SessionDetail overwrite(SessionDetail s) {
            if (s != null) {
                if (s.description != null) {
                    description = s.description;
                }

                if (s.codec != null) {
                    codec = s.codec;
                }

                if (s.style != null) {
                    style = s.style;
                }

                // Applies the same self-parent rule as merge. For example, s.sid 7 with s.pid 7
                // leaves pid unchanged, while s.pid 3 replaces it.
                if (s.pid != null && !s.pid.equals(s.sid)) {
                    pid = s.pid;
                }

                if (s.is_protect != null) {
                    is_protect = s.is_protect;
                }

                if (s.sort != null) {
                    sort = s.sort;
                }

                if (s.sub_member_only != null) {
                    sub_member_only = s.sub_member_only;
                }

                if (s.is_text_limit != null) {
                    is_text_limit = s.is_text_limit;
                }

                if (s.text_limit_intervel != null) {
                    text_limit_intervel = s.text_limit_intervel;
                }

                if (s.text_limit_guest_only != null) {
                    text_limit_guest_only = s.text_limit_guest_only;
                }

                if (s.is_guest_limit != null) {
                    is_guest_limit = s.is_guest_limit;
                }

                if (s.guest_wait_time != null) {
                    guest_wait_time = s.guest_wait_time;
                }

                if (s.guest_max_text != null) {
                    guest_max_text = s.guest_max_text;
                }

                if (s.guest_join_mic_queue != null) {
                    guest_join_mic_queue = s.guest_join_mic_queue;
                }

                if (s.guest_no_speak != null) {
                    guest_no_speak = s.guest_no_speak;
                }

                if (s.guest_no_enter != null) {
                    guest_no_enter = s.guest_no_enter;
                }

                if (s.top_access_limit != null) {
                    top_access_limit = s.top_access_limit;
                }
            }
            return this;
        }
    }

    /**
     * Result of a sub-channel switch. Its codes run from 0 to 6 with a gap up to TOP_DENIED at
     * 100.
     */
    public static class SubSessionChanged extends ChannelProto {

        public static enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            SERVER_FAILURE(3),
            SUB_FULL(4),
            ACCESS_DENIED(5),
            NEED_PWD(6),
            TOP_DENIED(100),

            ;

            public static int getNumber(Result r) {
                return r == null ? UNKNOWN_ERROR.value : r.value;
            }


            public int value;

            Result(int v) {
                this.value = v;
            }

            /**
             * For example, 6 gives NEED_PWD and 100 gives TOP_DENIED, while 7 or 99 give
             * UNKNOWN_ERROR.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }
        public Result result = Result.UNKNOWN_ERROR;
        //频道ID
        public Integer new_sid = 0;

        @Override
        public Type getUri() {
            return Type.SUB_SESSION_CHANGED;
        }

        public static SubSessionChanged from(IProto p) {
            if (p == null) {
                return new SubSessionChanged();
            } else {
                return (SubSessionChanged)p;
            }
        }
    }

    /**
     * Leave-channel reply. NEVER_JOINED at code 3 is separate from the generic errors.
     */
    public static class QuitSessionAck extends ChannelProto {

        public static enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            NEVER_JOINED(3),
            ;

            public static int getNumber(Result r) {
                return r == null ? UNKNOWN_ERROR.value : r.value;
            }


            public int value;

            Result(int v) {
                this.value = v;
            }

            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }
        //离开结果
        public Result result = Result.UNKNOWN_ERROR;

        //root 频道ID
        public Integer top_sid = 0;

        @Override
        public Type getUri() {
            return Type.QUIT_SESSION_ACK;
        }

        /**
         * Accepts only a ChannelProto. Null gives UNKNOWN_ERROR with top_sid 0.
         */
        public static QuitSessionAck from(ChannelProto p) {
            if (p == null) {
                return new QuitSessionAck();
            } else {
                return (QuitSessionAck)p;
            }
        }
    }

    /**
     * Reply to joining a channel. It carries the outcome, the ids involved, the media proxies,
     * frame defaults and the text chat route.
     */
    public static class JoinSessionAck extends ChannelProto {

        /**
         * Route for text chat with codes 0 to 3; TEXT_CHAT_VIA_MEDIA is the fallback for null and
         * unknown codes.
         */
        public static enum TextChat {
            TEXT_CHAT_VIA_MEDIA(0),
            TEXT_CHAT_VIA_MEDIA_AND_PROXY(1),
            TEXT_CHAT_VIA_PROXY(2),
            TEXT_CHAT_VIA_MEDIA_HUGE(3),
            ;

            public static int getNumber(TextChat r) {
                return r == null ? TEXT_CHAT_VIA_MEDIA.value : r.value;
            }


            public int value;

            TextChat(int v) {
                this.value = v;
            }

            /**
             * For example, 2 gives TEXT_CHAT_VIA_PROXY and 4 gives TEXT_CHAT_VIA_MEDIA.
             */
            public static TextChat valueOf(int v) {
                for(TextChat r : TextChat.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return TEXT_CHAT_VIA_MEDIA;
            }
        }

        /**
         * Within JoinSessionAck this nested enum shadows the top-level AppType, so the app_type
         * field below uses these codes, 0 and 3, rather than the channel-application codes.
         */
        public static enum AppType {
            NORMAL(0),
            TEMPORARY_LIVE(3),
            ;

            /**
             * This overload takes a JoinSessionAck.Result, not an AppType, and returns that
             * result's code; only null maps to NORMAL's code 0. For example, TIMEOUT gives -2.
             */
            public static int getNumber(Result r) {
                return r == null ? NORMAL.value : r.value;
            }

            public static int getNumber(AppType r) {
                return r == null ? NORMAL.value : r.value;
            }


            public int value;

            AppType(int v) {
                this.value = v;
            }

            /**
             * For example, 3 gives TEMPORARY_LIVE, while 1 or 2 give NORMAL.
             */
            public static AppType valueOf(int v) {
                for(AppType r : AppType.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return NORMAL;
            }
        }

        /**
         * Join outcomes. Server codes run from 0 to 8, and the negative codes -1 and -2 are also
         * listed; valueOf matches all of them.
         */
        public static enum Result {
            SUCCESS(0),
            UNKNOWN_ERROR(1),
            INVALID_REQ(2),
            NON_EXISTENT(3),
            SESSION_REMOVED(4),
            SESSION_FROZEN(5),
            SESSION_FULL(6),
            SESSION_CONGEST(7),
            NEED_KICK_OTHER_CLIENT(8),
            NETWORK_INVALID(-1),
            TIMEOUT(-2),
            ;

            public static int getNumber(Result r) {
                return r == null ? UNKNOWN_ERROR.value : r.value;
            }


            public int value;

            Result(int v) {
                this.value = v;
            }

            /**
             * For example, -2 gives TIMEOUT, 8 gives NEED_KICK_OTHER_CLIENT, and 9 gives
             * UNKNOWN_ERROR.
             */
            public static Result valueOf(int v) {
                for(Result r : Result.values()) {
                    if (r.value == v) {
                        return r;
                    }
                }
                return UNKNOWN_ERROR;
            }
        }

        //进入结果
        public Result result = Result.UNKNOWN_ERROR;
        //asid, 需要发起join的子频道
        public Integer asid = 0;
        //top sid
        public Integer top_sid = 0;
        //media proxy list
        public List<LoginProtoParser.ServerInfo> media_proxy = new ArrayList<LoginProtoParser.ServerInfo>();
        //时间戳
        public Integer time_stamp = 0;

        /**
         * Refers to the nested JoinSessionAck.AppType, not the top-level AppType used by
         * AppInfoAck and the app notifications.
         */
        public AppType app_type = AppType.NORMAL;

        /**
         * Default frame settings reported by the join reply, separate from the per-channel frame
         * fields in SessionDetail; all three start at 0.
         */
        public Integer default_frame_trans_mode = 0;
        public Integer default_frame_num_of_low = 0;
        public Integer default_frame_num_of_high = 0;

        public TextChat text_chat = TextChat.TEXT_CHAT_VIA_MEDIA;

        /**
         * Raw integer, 0 by default, and not mapped to any enum here.
         */
        public Integer other_client_type = 0;

        @Override
        public Type getUri() {
            return Type.JOIN_SESSION_ACK;
        }

        /**
         * Accepts only a ChannelProto. Null gives UNKNOWN_ERROR, zero ids, an empty proxy list,
         * the NORMAL app type and media text chat.
         */
        public static JoinSessionAck from(ChannelProto p) {
            if (p == null) {
                return new JoinSessionAck();
            } else {
                return (JoinSessionAck)p;
            }
        }
    }

    /**
     * Carries the sub-channel and top-channel ids of the actual join; both default to 0.
     */
    public static class JoinSessionReal extends ChannelProto {
        //当前频道移动的asid
        public Integer asid = 0;
        //顶频道
        public Integer top_sid = 0;
        @Override
        public Type getUri() {
            return Type.JOIN_SESSION_REAL;
        }
        /**
         * Accepts only a ChannelProto. Null gives zero ids, and any other message type fails the
         * cast with ClassCastException.
         */
        public static JoinSessionReal from(ChannelProto p) {
            if (p == null) {
                return new JoinSessionReal();
            } else {
                return (JoinSessionReal)p;
            }
        }
    }
}
