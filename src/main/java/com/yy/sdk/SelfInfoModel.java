/*
 * Reads and changes the signed-in user's profile through numbered calls to Core.call. Each getter
 * sends one operation id with no arguments and pops a single value of the matching type from the
 * reply; when the reply is null it falls back to 0 or null. Changes are collected in an UpdateInfo
 * builder, whose map updateSelfInfo sends whole. The void methods send a request and ignore any
 * reply, and separate getters read the favourite and guild lists.
 */
package com.yy.sdk;

import com.yy.sdk.TypeInfo.ChangeMyInfoType;
import com.yy.sdk.TypeInfo.FavoriteChannel;
import com.yy.sdk.TypeInfo.Gender;
import com.yy.sdk.TypeInfo.ModelCallResult;
import com.yy.sdk.TypeInfo.MyChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static front for the signed-in user's own information, favourite channels and guilds. Requests
 * go to Core.callNative under the operation ids below; answers that are not in the reply come as
 * SelfInfoCallback events.
 */
public class SelfInfoModel {

    /**
     * Has no Java body and is bound through JNI, so calling it before the native library is loaded
     * throws UnsatisfiedLinkError.
     */
    public native static void init();

    /**
     * The fields to change in updateSelfInfo; only those set here are sent.
     */
    public static class UpdateInfo {
        /**
         * Keyed by change type, so calling the same setter twice keeps only the last value.
         * HashMap gives the entries no fixed order when the map is iterated for sending.
         */
        private final Map<ChangeMyInfoType, Object> fields = new HashMap<ChangeMyInfoType, Object>();

        public UpdateInfo updateNickName(String nickName) {
            fields.put(ChangeMyInfoType.NickName, nickName);
            return this;
        }

        public UpdateInfo updateGender(Gender gender) {
            fields.put(ChangeMyInfoType.Gender, gender);
            return this;
        }

        public UpdateInfo updateBirthday(String birthday) {
            fields.put(ChangeMyInfoType.Birthday, birthday);
            return this;
        }

        public UpdateInfo updateProvince(int province) {
            fields.put(ChangeMyInfoType.Province, province);
            return this;
        }

        public UpdateInfo updateCity(int city) {
            fields.put(ChangeMyInfoType.City, city);
            return this;
        }

        public UpdateInfo updateSignature(String signature) {
            fields.put(ChangeMyInfoType.Signature, signature);
            return this;
        }
    }

    public static long uid() {
        UnPackHelper reply = Core.call(40001);
        // A null reply also gives 0, so a uid of 0 cannot be told apart from a call that returned
        // nothing.
        return reply == null ? 0 : reply.popLong();
    }

    public static long imid() {
        UnPackHelper reply = Core.call(40002);
        return reply == null ? 0 : reply.popLong();
    }

    public static String nickName() {
        UnPackHelper reply = Core.call(40003);
        return reply == null ? null : reply.popString();
    }

    public static Gender gender() {
        UnPackHelper reply = Core.call(40004);
        // Gender.valueOf(int) returns null for any number outside 0..1, so a null result can mean
        // either no reply or an unknown code.
        return reply == null ? null : Gender.valueOf(reply.popInt());
    }

    public static String birthday() {
        UnPackHelper reply = Core.call(40005);
        return reply == null ? null : reply.popString();
    }

    public static int province() {
        UnPackHelper reply = Core.call(40006);
        return reply == null ? 0 : reply.popInt();
    }

    public static int city() {
        UnPackHelper reply = Core.call(40007);
        return reply == null ? 0 : reply.popInt();
    }

    public static String signature() {
        UnPackHelper reply = Core.call(40008);
        return reply == null ? null : reply.popString();
    }

    public static int fans() {
        UnPackHelper reply = Core.call(40009);
        return reply == null ? 0 : reply.popInt();
    }

    public static long pid() {
        UnPackHelper reply = Core.call(40010);
        return reply == null ? 0 : reply.popLong();
    }

    public static long experience() {
        UnPackHelper reply = Core.call(40011);
        return reply == null ? 0 : reply.popLong();
    }

    // 网页登录凭证
    public static String webToken() {
        UnPackHelper reply = Core.call(40012);
        return reply == null ? null : reply.popString();
    }

    public static String getMyProtrait1x1() {
        UnPackHelper reply = Core.call(40013);
        return reply == null ? null : reply.popString();
    }

    // 系统头像编号
    public static long myPortraitValue() {
        UnPackHelper reply = Core.call(40014);
        return reply == null ? 0 : reply.popLong();
    }

    // key: 头像尺寸, value: 地址
    public static Map<Long, String> myPortraitMap() {
        UnPackHelper reply = Core.call(40015);
        return reply == null ? null : reply.popMap(Long.class, String.class);
    }

    public static ModelCallResult updateSelfInfo(UpdateInfo info) {
        // A null info throws NullPointerException at info.fields before any call is made. An
        // UpdateInfo with no setters called passes an empty map.
        UnPackHelper reply = Core.call(40016, info.fields);
        // The reply's int maps to ModelCallResult: 0 gives ModelCallResultOk, 1 gives
        // ModelCallResultFail, and any other number gives null.
        return reply == null ? null : ModelCallResult.valueOf(reply.popInt());
    }

    // 上传高清头像, 结果为SelfInfoCallback.HdLogo.onUpdateHdLogo
    public static void updateHdLogo(String path) {
        Core.call(40017, path);
    }

    //--------------------- 收藏与公会 ------------------------------//

    public static void queryFavorite() {
        // Only sends the request; whatever Core.call returns is dropped.
        Core.call(40020);
    }

    public static List<FavoriteChannel> favorites() {
        // A null reply gives null rather than an empty list.
        UnPackHelper reply = Core.call(40021);
        return reply == null ? null : reply.popList(FavoriteChannel.class);
    }

    public static void addFavorite(FavoriteChannel channel) {
        // The channel goes as an object whose fields follow in declared order: sid, asid,
        // description, url.
        Core.call(40022, channel);
    }

    public static void removeFavorite(long sid) {
        Core.call(40023, sid);
    }

    public static void queryGuild() {
        Core.call(40024);
    }

    public static List<MyChannel> guild() {
        UnPackHelper reply = Core.call(40025);
        return reply == null ? null : reply.popList(MyChannel.class);
    }
}
