/*
 * Defines the typed results of the user protocol: replies and notices that each extend YYUserProto
 * and name their kind through getUri, plus the value classes and enums they carry. doDataParser
 * passes the raw bytes to UserProtoNative.nativeParse and returns whatever IProto that call
 * builds. Each subclass overrides getUri with its own Type constant, and no two share one, so a
 * Type value points to exactly one subclass. Most enums decode wire integers through a static
 * valueOf(int) switch that returns null for any code it does not list, so enum fields can be null
 * after parsing.
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

import java.util.List;

//用户协议
public class UserProtoParser extends BaseNativeParser {

  /**
   * Base of every user-protocol message here; by itself it reports INVALID_PROTOCOL_VALUE, and
   * each subclass replaces that with its own constant.
   */
  public static class YYUserProto implements IProto {

    /**
     * Apart from INVALID_PROTOCOL_VALUE, each constant is returned by the getUri of exactly one
     * subclass below, for example IM_LOGIN_ACK only by ImLoginAck.
     */
    public static enum Type {
      INVALID_PROTOCOL_VALUE,
      MY_INFO_ACK,
      UPDATE_MY_INFO_ACK,
      CHANGE_PASSWORD_ACK,
      REGISTER_ACK,
      GET_BIND_MOBILE_ACK,
      QUERY_USER_PASS_ACK,
      IM_LOGIN_ACK,
      IM_USER_INFO_ACK,
      IM_USER_INFO_FROM_IMID_ACK,
      IM_NEIGHBORS_ACK,
      IM_USERS_LOCATION_ACK,
      IM_USER_IMID_ACK,
      IM_USER_DETAIL_ACK,
      IM_USER_INFO_CHANGED,
      IM_VIP_LIST,
      IM_USER_VIP_CHANGE_NOTIFY,
      IM_USER_STATUS_ACK,
      IM_USER_STATUS_CHANGE,
      IM_USER_PORTRAIT1x1_ACK,
      IM_UPDATE_MY_PORTRAIT1x1_ACK,
      IM_USER_PORTRAIT1x1_CHANGED,
      LAST_LOGOUT_QUERY_ACK,

      /**
       * 配置协议
       */
      CLIENT_CONFIG_ACK,

      /**
       * 在线状态
       */
      GET_ONLINE_STATUS_ACK,
      KICK_SOME_CLIENT_ACK,
      IM_USER_INFO_CHANGED_NOTIFY,
      IM_USER_CHANNEL_CHANGED,
      IM_QUERY_USER_CHANNEL_ACK,
      FRIEND_USER_PICTURES_ACK,
      FOLLOW_NOTICE,
      FRIEND_REMOVE_MY_PICTURE_ACK,
      IM_BUDDY_REMARK_ACK,
      IM_UPDATE_REMARK_ACK,
        GET_DATA_LINKD_ACK;
    }

    /**
     * Any subclass that does not override this is reported as invalid rather than as some real
     * message kind.
     */
    @Override
    public Type getUri() {
      return Type.INVALID_PROTOCOL_VALUE;
    }
  }

  /**
   * Shared result codes used by every ack that declares no Result of its own, such as
   * ImUserInfoAck, ImNeighborsAck and MyInfoAck; a nested Result hides this one inside its class.
   */
  public static enum Result {
    SUCCESS,
    UNKNOWN_ERROR, //未知错误
    INVALID_REQ;

    /**
     * Overloads the compiler-made valueOf(String): Result.valueOf(0) decodes the wire code to
     * SUCCESS, while Result.valueOf("SUCCESS") still looks the constant up by name.
     */
    public static Result valueOf(int value) {
      switch (value) {
        case 0: {
          return Result.SUCCESS;
        }
        case 1: {
          return Result.UNKNOWN_ERROR;
        }
        case 2: {
          return Result.INVALID_REQ;
        }
      }
      // Any code outside 0 to 2, for example 3 or -1, ends here, so a result field filled from it
      // is null and a switch on it throws NullPointerException.
      return null;
    }
  }

  //登陆im服务器
  public static class ImLoginAck extends YYUserProto {

    /**
     * Hides the outer Result inside ImLoginAck and decodes only 0 and 1; code 2, which the outer
     * table maps to INVALID_REQ, gives null here.
     */
    public static enum Result {
      SUCCESS,
      UNKNOWN_ERROR; //未知错误

      public static Result valueOf(int value) {
        switch (value) {
          case 0: {
            return Result.SUCCESS;
          }
          case 1: {
            return Result.UNKNOWN_ERROR;
          }
        }
        return null;
      }
    }

    /**
     * Typed by the nested ImLoginAck.Result, not the shared one, so its constants cannot be
     * compared with UserProtoParser.Result values.
     */
    public Result result;
    /**
     * Boxed, so it stays null when the reply carries no value.
     */
    public Integer imid;

    @Override
    public Type getUri() {
      return Type.IM_LOGIN_ACK;
    }
  }

  public static class ImUserInfoAck extends YYUserProto {

    /**
     * No nested Result is declared in this class, so this is the shared UserProtoParser.Result
     * with codes 0 to 2.
     */
    public Result result;
    //用户信息
    public List<ImUserInfo> info_list;

    @Override
    public Type getUri() {
      return Type.IM_USER_INFO_ACK;
    }
  }

  //根据im号获取
  public static class ImUserInfoFromImidAck extends YYUserProto {

    /**
     * Extends the shared codes with three more: 3, 4 and 5 map to NON_EXISTENT, SEARCH_TOO_OFTEN
     * and SEARCH_SELF, and anything above 5 gives null.
     */
    public static enum Result {
      SUCCESS,
      UNKNOWN_ERROR, //未知错误
      INVALID_REQ,   //参数有误
      NON_EXISTENT,  //不存在的im号码
      SEARCH_TOO_OFTEN,//搜索过于频繁
      SEARCH_SELF; //查看自己的用户信息

      public static Result valueOf(int value) {
        switch (value) {
          case 0: {
            return Result.SUCCESS;
          }
          case 1: {
            return Result.UNKNOWN_ERROR;
          }
          case 2: {
            return Result.INVALID_REQ;
          }
          case 3: {
            return Result.NON_EXISTENT;
          }
          case 4: {
            return Result.SEARCH_TOO_OFTEN;
          }
          case 5: {
            return Result.SEARCH_SELF;
          }
        }
        return null;
      }
    }

    public Result result;
    //用户信息
    public ImUserInfo user_info;

    @Override
    public Type getUri() {
      return Type.IM_USER_INFO_FROM_IMID_ACK;
    }
  }

  public static class QueryUserPassAck extends YYUserProto {

    /**
     * Unlike most tables here the codes are set explicitly and some are negative, so ordinal and
     * code differ: INVALID_KEY has ordinal 3 but code -8.
     */
    public static enum Result {
      SUCCESS(0x00),
      DUPLICATE_NAME(0x01), //重名
      EXPIRED_KEY(-0x04), //过期的密钥
      INVALID_KEY(-0x08), //无效的密钥
      SERVER_FAILURE(-0x01); //服务器失败

      private int mValue;

      Result(int value) {
        mValue = value;
      }

      /**
       * Returns the code given to the constructor, which is the inverse of valueOf(int) for all
       * five constants, for example EXPIRED_KEY.value() is -4 and valueOf(-4) is EXPIRED_KEY.
       */
      public int value() {
        return mValue;
      }

      /**
       * The hex literals are plain ints, so -0x04 matches -4 and -0x01 matches -1; an unlisted
       * code such as 2 or -2 falls through to null.
       */
      public static Result valueOf(int value) {
        switch (value) {
          case 0x00: {
            return Result.SUCCESS;
          }
          case 0x01: {
            return Result.DUPLICATE_NAME;
          }
          case -0x04: {
            return Result.EXPIRED_KEY;
          }
          case -0x08: {
            return Result.INVALID_KEY;
          }
          case -0x01: {
            return Result.SERVER_FAILURE;
          }
        }
        return null;
      }
    }

    public Result result;

    public String name;

    public String password;

    public String mobile;

    @Override
    public Type getUri() {
      return Type.QUERY_USER_PASS_ACK;
    }

    @Override
    public String toString() {
      // Prints only result and mobile, leaving the name and password fields out of the text; a
      // null result prints as "null".
      return String.format("QueryUserPassAck result %s, mobile %s", result, mobile);
    }
  }

  public static class GetBindMobileAck extends YYUserProto {

    /**
     * Codes 0 to 2 map by position to SUCCESS, NOT_FOUND and SERVER_FAILURE; any other int gives
     * null.
     */
    public static enum Result {
      SUCCESS,
      NOT_FOUND,
      SERVER_FAILURE;

      public static Result valueOf(int value) {
        switch (value) {
          case 0: {
            return Result.SUCCESS;
          }
          case 1: {
            return Result.NOT_FOUND;
          }
          case 2: {
            return Result.SERVER_FAILURE;
          }
        }
        return null;
      }
    }

    public Result result;

    public String user;
    public String password;

    public String mobile;

    @Override
    public Type getUri() {
      return Type.GET_BIND_MOBILE_ACK;
    }
  }

  public static class RegisterAck extends YYUserProto {

    /**
     * Seven codes from 0 to 6; note that SERVER_FAILURE is code 3 here, while GetBindMobileAck
     * uses 2 and ChangePasswordAck uses 1, so each table has to be decoded by its own valueOf.
     */
    public static enum Result {
      SUCCESS,
      INVALID_NAME, //无效的用户名
      INVALID_PASSWORD,//无效密码
      SERVER_FAILURE,  //服务器错误
      VERIFY_FAILED,
      DUPLICATE_NAME,
      BIND_ALREADY; //已经绑定了手机号码

      public static Result valueOf(int value) {
        switch (value) {
          case 0: {
            return Result.SUCCESS;
          }
          case 1: {
            return Result.INVALID_NAME;
          }
          case 2: {
            return Result.INVALID_PASSWORD;
          }
          case 3: {
            return Result.SERVER_FAILURE;
          }
          case 4: {
            return Result.VERIFY_FAILED;
          }
          case 5: {
            return Result.DUPLICATE_NAME;
          }
          case 6: {
            return Result.BIND_ALREADY;
          }
        }
        return null;
      }
    }

    /**
     * A null here means either that no result was set or that valueOf met a code outside 0 to 6.
     */
    public Result result;
    public Boolean is_new;
    public String shadow_user;
    public String shadow_pass;
    public Integer life;
    public String user;

    public String password;

    public String mobile;

    @Override
    public Type getUri() {
      return Type.REGISTER_ACK;
    }
  }

  //改密码反馈
  public static class ChangePasswordAck extends YYUserProto {

    /**
     * Five codes from 0 to 4; VERIFY_FAILED is 2 here but 4 in RegisterAck, so the same name does
     * not mean the same wire value across classes.
     */
    public static enum Result {
      SUCCESS,
      SERVER_FAILURE,
      VERIFY_FAILED,
      INVALID_PASSWORD,
      INVALID_USERNAME;

      public static Result valueOf(int value) {
        switch (value) {
          case 0: {
            return Result.SUCCESS;
          }
          case 1: {
            return Result.SERVER_FAILURE;
          }
          case 2: {
            return Result.VERIFY_FAILED;
          }
          case 3: {
            return Result.INVALID_PASSWORD;
          }
          case 4: {
            return Result.INVALID_USERNAME;
          }
        }
        return null;
      }
    }

    public Result result;

    @Override
    public Type getUri() {
      return Type.CHANGE_PASSWORD_ACK;
    }
  }

  //获取用户上一次登出、登入的时间
  public static class LastLogoutQueryAck extends YYUserProto {

    /**
     * Holds one UserLog per entry, each with a uid and two Integer fields for login and logout.
     */
    public List<UserLog> logs;

    @Override
    public Type getUri() {
      return Type.LAST_LOGOUT_QUERY_ACK;
    }
  }

  //配置协议
  public static class ClientConfigAck extends YYUserProto {

    /**
     * Pairs an app name with its list of configuration strings; simple_app_config holds a list of
     * these.
     */
    public static class SimpleAppConfig {
      public String app;
      public List<String> config;
    }

    /**
     * Every field is boxed or a reference, so any of them may be null when the reply leaves it
     * out.
     */
    public String cmcc;
    public String ctl;
    public List<String> gallery_download;
    public List<String> gallery_remove;
    public List<String> gallery_upload;
    public List<String> recording_download;
    public List<String> recording_upload;
    public List<SimpleAppConfig> simple_app_config;
    public String unicom;
    public String vip_emoticon_key;
    public List<String> vip_emoticon_url;

    @Override
    public Type getUri() {
      return Type.CLIENT_CONFIG_ACK;
    }
  }

  //在线状态
  public static class GetOnlineStatusAck extends YYUserProto {
    public List<String> desc_list;
    public List<Integer> timestamp_list;
    public List<Integer> type_list;

    @Override
    public Type getUri() {
      return Type.GET_ONLINE_STATUS_ACK;
    }
  }

  public static class KickSomeClientAck extends YYUserProto {

    /**
     * Codes 0 to 4 map by position to the five constants; anything else gives null.
     */
    public static enum Result {
      SUCCESS,
      ALREADY_OFFLINE,
      CURRENT_TYPE,
      FAIL,
      INVALID_REQ;

      public static Result valueOf(int value) {
        switch (value) {
          case 0: {
            return Result.SUCCESS;
          }
          case 1: {
            return Result.ALREADY_OFFLINE;
          }
          case 2: {
            return Result.CURRENT_TYPE;
          }
          case 3: {
            return Result.FAIL;
          }
          case 4: {
            return Result.INVALID_REQ;
          }
        }
        return null;
      }
    }

    public Result result;

    @Override
    public Type getUri() {
      return Type.KICK_SOME_CLIENT_ACK;
    }
  }

  //查询附近邻居
  public static class ImNeighborsAck extends YYUserProto {
    /**
     * Uses the shared Result, since no Result is declared in this class.
     */
    public Result result;
    public List<UserLocation> user_location_list;

    @Override
    public Type getUri() {
      return Type.IM_NEIGHBORS_ACK;
    }
  }

  //获取地址位置信息
  public static class ImUsersLocationAck extends YYUserProto {
    public Result result;
    public List<UserLocation> user_location_list;

    @Override
    public Type getUri() {
      return Type.IM_USERS_LOCATION_ACK;
    }
  }

  public static class ImUserImidAck extends YYUserProto {
    /**
     * One uid matched to one imid; id_list carries the whole mapping for the reply.
     */
    public static class UidImidPair {
      public Integer imid;
      public Integer uid;
    }

    public Result result;
    public List<UidImidPair> id_list;

    @Override
    public Type getUri() {
      return Type.IM_USER_IMID_ACK;
    }
  }

  public static class ImUserDetailAck extends YYUserProto {
    /**
     * Same codes and names as the shared Result, but a separate type, so
     * ImUserDetailAck.Result.SUCCESS is not equal to UserProtoParser.Result.SUCCESS.
     */
    public static enum Result {
      SUCCESS,
      UNKNOWN_ERROR,
      INVALID_REQ;

      public static Result valueOf(int value) {
        switch (value) {
          case 0: {
            return Result.SUCCESS;
          }
          case 1: {
            return Result.UNKNOWN_ERROR;
          }
          case 2: {
            return Result.INVALID_REQ;
          }
        }
        return null;
      }
    }

    public Result result;
    public ImUserDetail user_detail;

    @Override
    public Type getUri() {
      return Type.IM_USER_DETAIL_ACK;
    }
  }

  //用户信息更改
  public static class ImUserInfoChanged extends YYUserProto {
    public ImUserInfo user_info;

    @Override
    public Type getUri() {
      return Type.IM_USER_INFO_CHANGED;
    }
  }

  //用户vip身份
  public static class ImVipList extends YYUserProto {
    /**
     * List form of UserVipInfo; ImUserVipChangeNotify carries a single entry of the same type.
     */
    public List<UserVipInfo> user_vip_infos;

    @Override
    public Type getUri() {
      return Type.IM_VIP_LIST;
    }
  }

  //用户vip信息更改通知
  public static class ImUserVipChangeNotify extends YYUserProto {
    public UserVipInfo user_vip_info;

    @Override
    public Type getUri() {
      return Type.IM_USER_VIP_CHANGE_NOTIFY;
    }
  }

  //用户状态更改通知
  //和user_status_ack差不多
  public static class ImUserStatusChange extends YYUserProto {
    /**
     * A single UserStatus, where ImUserStatusAck carries a list of them.
     */
    public UserStatus new_status;

    @Override
    public Type getUri() {
      return Type.IM_USER_STATUS_CHANGE;
    }
  }

  //获取用户状态
  public static class ImUserStatusAck extends YYUserProto {
    public List<UserStatus> status_list;

    @Override
    public Type getUri() {
      return Type.IM_USER_STATUS_ACK;
    }
  }

  //头像图片的变化
  public static class ImUserPortrait1x1Changed extends YYUserProto {
    public ImUserPortrait portrait;

    @Override
    public Type getUri() {
      return Type.IM_USER_PORTRAIT1x1_CHANGED;
    }
  }

  //更改本人头像反馈
  public static class ImUpdateMyPortrait1x1Ack extends YYUserProto {
    /**
     * Uses the shared Result codes 0 to 2.
     */
    public Result result;

    @Override
    public Type getUri() {
      return Type.IM_UPDATE_MY_PORTRAIT1x1_ACK;
    }
  }

  //获取头像返回值
  public static class ImUserPortrait1x1Ack extends YYUserProto {
    public Result result;
    public List<ImUserPortrait> portrait_list;

    @Override
    public Type getUri() {
      return Type.IM_USER_PORTRAIT1x1_ACK;
    }
  }

  public static class MyInfoAck extends YYUserProto {

    /**
     * Shared Result; need_portrait and my_detail come alongside it in the same reply.
     */
    public Result result;

    //是否需要重新获取头像
    public Boolean need_portrait;

    //当前用户的详细信息
    public ImUserDetail my_detail;

    @Override
    public Type getUri() {
      return Type.MY_INFO_ACK;
    }
  }

  public static class UpdateMyInfoAck extends YYUserProto {

    public Result result;

    @Override
    public Type getUri() {
      return Type.UPDATE_MY_INFO_ACK;
    }
  }


  //后台给前台发送的提示信息
  public static class ImUserInfoChangedNotify extends YYUserProto {
    /**
     * Only uids are carried; the changed details themselves are not part of this notice.
     */
    public List<Integer> changed_uids;

    @Override
    public Type getUri() {
      return Type.IM_USER_INFO_CHANGED_NOTIFY;
    }
  }

  //返回用户频道信息
  public static class ImUserChannelChanged extends YYUserProto {

    public Boolean kick;
    public Integer sid;
    public String description;
    public Integer uid;

    @Override
    public Type getUri() {
      return Type.IM_USER_CHANNEL_CHANGED;
    }
  }

  public static class ImQueryUserChannelAck extends YYUserProto {

    /**
     * Two codes: 0 is SUCCESS, 1 is FAIL, and any other value gives null.
     */
    public static enum Result {
      SUCCESS,
      FAIL;

      public static Result valueOf(int value) {
        switch (value) {
          case 0: {
            return Result.SUCCESS;
          }
          case 1: {
            return Result.FAIL;
          }
        }
        return null;
      }
    }

    public static class ChannelData {

      public String description;
      public Integer sid;
      public Integer uid;

      public String data2;
    }

    /**
     * Uses the nested two-value Result, not the shared three-value one.
     */
    public Result result;
    public List<ChannelData> channel_data;

    @Override
    public Type getUri() {
      return Type.IM_QUERY_USER_CHANNEL_ACK;
    }
  }

  public static class FriendUserPicturesAck extends YYUserProto {
    /**
     * Uses the shared Result; invalid_uid_list is a separate list of uids next to info_list.
     */
    public Result result;
    public String context;
    public List<FriendPictureInfo> info_list;
    public List<Integer> invalid_uid_list;

    @Override
    public Type getUri() {
      return Type.FRIEND_USER_PICTURES_ACK;
    }
  }

  public static class FollowNotice extends YYUserProto {
    public Integer type;
    public String payload;

    @Override
    public Type getUri() {
      return Type.FOLLOW_NOTICE;
    }

  }

  public static class FriendRemoveMyPictureAck extends YYUserProto {
    public Result result;
    public Integer picture_id;

    @Override
    public Type getUri() {
      return Type.FRIEND_REMOVE_MY_PICTURE_ACK;
    }
  }

  public static class ImBuddyRemarkAck extends YYUserProto {
    public Result result;
    public List<ImUserRemark> remark_list;
    @Override
    public Type getUri() {
        return Type.IM_BUDDY_REMARK_ACK;
    }
  }

  public static class ImUpdateRemarkAck extends YYUserProto {
    public Result result;
    public Integer uid;

    @Override
    public Type getUri() {
      return Type.IM_UPDATE_REMARK_ACK;
    }
  }

  public static class GetDataLinkdAck extends YYUserProto {
    /**
     * Reuses the ServerInfo type declared by LoginProtoParser instead of defining its own.
     */
    public List<LoginProtoParser.ServerInfo> data_linkd;

    @Override
    public Type getUri() {
      return Type.GET_DATA_LINKD_ACK;
    }

  }


  /**
   * The code passed to each constant equals its ordinal, so value() and ordinal() agree, for
   * example OP_REBIND gives 2 from both.
   */
  public static enum Operate {
    OP_BOTH(0),

    OP_SHADOW(1),

    OP_REBIND(2);

    /**
     * Decodes 0, 1 and 2; any other int gives null.
     */
    public static Operate valueOf(int value) {
      switch (value) {
        case 0: {
          return OP_BOTH;
        }
        case 1: {
          return OP_SHADOW;
        }
        case 2: {
          return OP_REBIND;
        }
      }
      return null;
    }

    private int mValue;

    Operate(int value) {
      mValue = value;
    }

    public int value() {
      return mValue;
    }
  }


  /**
   * Wraps the basic UserInfo and adds signature, pid, imid and exp; ImUserDetail nests one of
   * these inside its own fields.
   */
  public static class ImUserInfo {
    public UserInfo user_info;
    public String signature;
    public Integer pid;
    public Integer imid;
    public Integer exp;
  }

  public static class ImUserDetail {
    public Integer province;
    public Integer version;
    public ImUserInfo im_user_info;
    public String intro;
    public String birthday;
    public Integer city;
    public Integer area;
  }

  public static class UserInfo {
    public Integer uid;
    public String nickname;
    public Gender gender;
  }

  //头像类型
  public static enum EnumCustomPortraitType {
    ENUM_PORTRAIT_BASIC(0),//基本大小
    ENUM_PORTRAIT_100_100(1),
    ENUM_PORTRAIT_144_144(2),
    ENUM_PORTRAIT_640_640(3);

    private int mValue;

    EnumCustomPortraitType(int value) {
      mValue = value;
    }

    /**
     * This enum has only the encoding side; there is no valueOf(int), and CustomPortraitItem and
     * UserPortrait keep portrait_type as a raw Integer, so compare it with value().
     */
    public int value() {
      return mValue;
    }
  }

  public static class CustomPortraitItem {
    public Integer portrait_type;
    public String portrait_url;
  }

  public static class UserLog {
    public Integer uid;
    public Integer login;
    public Integer logout;
  }

  public static class Location {
    public String longitude;
    public String latitude;
    public String site;
  }

  public static class UserLocation {
    /**
     * A new instance starts with uid 1 rather than null until a parser sets it.
     */
    public Integer uid = 1;
    public Integer distance;
    public Location location;
  }

  public static class ImUserPortrait {
    public Integer uid;
    public String portrait_url;
    public List<UserPortrait> portrait;
  }

  public static class ImUserRemark {
    public Integer uid;
    public String remark;
  }


  public static class UserPortrait {
    public Integer portrait_type;
    public String portrait_url;
  }

  public static class UserVipInfo {
    public Integer uid;
    public Integer grade;
    public Integer type;
    @Override
    public UserVipInfo clone() {
      UserVipInfo result = new UserVipInfo();
      result.uid = this.uid;
      result.grade = this.grade;
      result.type = this.type;
      return result;
    }
  }

  public static class FriendPictureInfo {
    public Integer uid;
    public List<FriendPictureItem> item_list;
  }

  public static class FriendPictureItem {

    /**
     * Codes 0 to 2 follow declaration order, so getValue() equals ordinal().
     */
    public static enum VerificationStatus {
      VERIFICATION_PROCESSING(0),
      VERIFICATION_PASS(1),
      VERIFICATION_FAIL(2)
      ;
      private int mValue;

      public int getValue() {
        return mValue;
      }

      public static VerificationStatus valueOf(int value) {
        switch (value) {
          case 0:
            return VerificationStatus.VERIFICATION_PROCESSING;
          case 1:
            return VerificationStatus.VERIFICATION_PASS;
          case 2:
            return VerificationStatus.VERIFICATION_FAIL;
          // Any status code other than 0, 1 or 2 gives null, leaving verification_status null.
          default:
            return null;
        }
      }

      VerificationStatus(int value) {
        mValue = value;
      }
    }

    public Integer picture_id;
    public VerificationStatus verification_status;
  }

  /**
   * Codes 0 to 2 equal the ordinals: online, hidden and offline in that order.
   */
  public static enum ImUserState {
    IMONLINE(0),//在线
    IMHIDE(1),//隐身
    IMOFFLINE(2);//离线

    private int mValue;

    ImUserState(int value) {
      mValue = value;
    }

    public int value() {
      return mValue;
    }

    public static ImUserState valueOf(int value) {
      switch (value) {
        case 0: {
          return ImUserState.IMONLINE;
        }
        case 1: {
          return ImUserState.IMHIDE;
        }
        case 2: {
          return ImUserState.IMOFFLINE;
        }
      }
      // Unlisted states, for example 3, decode to null.
      return null;
    }
  }

  //在线所在平台
  public static class UserStatus {
    public Integer uid;
    public Net net;
    public UserStateDetail user_state_detail;
    public Platform platform;
    public ImUserState im_state;

    /**
     * Codes start at 1, so each code is its ordinal plus one: NET_WIFI has ordinal 0 but value 1,
     * and valueOf(0) returns null.
     */
    public static enum Net {
      NET_WIFI(1),
      NET_2G(2),
      NET_3G(3),
      NET_LEGACY(4);


      public static Net valueOf(int value) {
        switch (value) {
          case 1: {
            return Net.NET_WIFI;
          }
          case 2: {
            return Net.NET_2G;
          }
          case 3: {
            return Net.NET_3G;
          }
          case 4: {
            return Net.NET_LEGACY;
          }

        }
        return null;
      }

      private int mValue;

      Net(int value) {
        mValue = value;
      }

      public int value() {
        return mValue;
      }
    }

    /**
     * Also numbered from 1: WINDOWS is 1 and WINPHONE is 5, so ordinal() and value() differ by one
     * and 0 decodes to null.
     */
    public static enum Platform {
      WINDOWS(1),
      ANDROID(2),
      IOS(3),
      SYMBIAN(4),
      WINPHONE(5);

      public static Platform valueOf(int value) {
        switch (value) {
          case 1: {
            return Platform.WINDOWS;
          }
          case 2: {
            return Platform.ANDROID;
          }
          case 3: {
            return Platform.IOS;
          }
          case 4: {
            return Platform.SYMBIAN;
          }
          case 5: {
            return Platform.WINPHONE;
          }
        }
        return null;
      }

      private int mValue;

      Platform(int value) {
        mValue = value;
      }

      public int value() {
        return mValue;
      }

    }

  }

  /**
   * Codes equal ordinals: 0 FEMALE, 1 MALE, 2 UNKNOWN; any other int gives null, not UNKNOWN.
   */
  public static enum Gender {
    FEMALE(0),
    MALE(1),
    UNKNOWN(2);

    public static Gender valueOf(int value) {
      switch (value) {
        case 0: {
          return Gender.FEMALE;
        }
        case 1: {
          return Gender.MALE;
        }
        case 2: {
          return Gender.UNKNOWN;
        }
      }
      return null;
    }

    private int mValue;

    Gender(int value) {
      mValue = value;
    }

    public int value() {
      return mValue;
    }
  }

  /**
   * A standalone int, not tied to UserStatus.Platform, where ANDROID carries code 2.
   */
  public static final int ANDROID = 1;

  @Override
  public IProto doDataParser(byte[] data) {
    // All decoding happens in native code; this method adds no check or wrapping, so the caller
    // gets the native return value exactly as it comes back.
    return UserProtoNative.nativeParse(data);
  }
}
