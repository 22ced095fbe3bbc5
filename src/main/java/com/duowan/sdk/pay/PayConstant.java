/*
 * Turns the return strings of balance, recharge and order-verify responses into int result codes,
 * and holds those codes plus a product-list set for callers. Three private string tables supply
 * the keys, a static block loads one HashMap per operation, and getBalanceCode, getRechargeCode
 * and getVerifyCode look a string up in their map, falling back to that operation's CODE_UNKNOWN.
 * Each operation numbers its codes on its own, so a code has meaning only beside the table it came
 * from.
 */
package com.duowan.sdk.pay;

import java.util.HashMap;

public class PayConstant {
    /**
     * Each map takes a response string to one operation's int code, and the same string lands on
     * different numbers per map: "CODE_FAIL" gives -1 here, -2 in sRechargeMap and -3 in
     * sVerifyMap.
     */
    private static HashMap<String, Integer> sBalanceMap = new HashMap<>();
    private static HashMap<String, Integer> sRechargeMap = new HashMap<>();
    /**
     * The static block fills all three maps when the class is initialised, so they are complete
     * before any lookup runs; no method here changes them afterward.
     */
    private static HashMap<String, Integer> sVerifyMap = new HashMap<>();

    static {
        // balance
        sBalanceMap.put(BalanceRetStr.CODE_SUCCESS,BalanceCode.CODE_SUCCESS);
        sBalanceMap.put(BalanceRetStr.CODE_FAIL, BalanceCode.CODE_FAIL);
        sBalanceMap.put(BalanceRetStr.CODE_SECURE_ERROR, BalanceCode.CODE_SECURE_ERROR);

        // recharge
        sRechargeMap.put(RechargeRetStr.CODE_SUCCESS, RechargeCode.CODE_SUCCESS);
        sRechargeMap.put(RechargeRetStr.CODE_PENDING, RechargeCode.CODE_PENDING);
        sRechargeMap.put(RechargeRetStr.CODE_FAIL, RechargeCode.CODE_FAIL);
        sRechargeMap.put(RechargeRetStr.CODE_UNKNOWN, RechargeCode.CODE_UNKNOWN);
        sRechargeMap.put(RechargeRetStr.CODE_SECURE_ERROR, RechargeCode.CODE_SECURE_ERROR);
        sRechargeMap.put(RechargeRetStr.CODE_APP_INFO_ERROR, RechargeCode.CODE_APP_INFO_ERROR);
        sRechargeMap.put(RechargeRetStr.CODE_DATA_ERROR, RechargeCode.CODE_DATA_ERROR);
        sRechargeMap.put(RechargeRetStr.CODE_DATA_FORMAT_ERROR, RechargeCode.CODE_DATA_FORMAT_ERROR);
        sRechargeMap.put(RechargeRetStr.CODE_CHANNEL_INFO_ERROR, RechargeCode.CODE_CHANNEL_INFO_ERROR);
        sRechargeMap.put(RechargeRetStr.CODE_INTERNAL_ERROR, RechargeCode.CODE_INTERNAL_ERROR);

        //verify
        sVerifyMap.put(VerifyRetStr.CODE_SUCCESS, VerifyCode.CODE_SUCCESS);
        sVerifyMap.put(VerifyRetStr.CODE_PENDING, VerifyCode.CODE_PENDING);
        sVerifyMap.put(VerifyRetStr.CODE_UNKNOWN, VerifyCode.CODE_UNKNOWN);
        sVerifyMap.put(VerifyRetStr.CODE_FAIL, VerifyCode.CODE_FAIL);
        sVerifyMap.put(VerifyRetStr.CODE_ORDER_NOT_FUND, VerifyCode.CODE_ORDER_NOT_FUND);
        sVerifyMap.put(VerifyRetStr.CODE_APP_INFO_ERROR, VerifyCode.CODE_APP_INFO_ERROR);
        sVerifyMap.put(VerifyRetStr.CODE_DATA_ERROR, VerifyCode.CODE_DATA_ERROR);
        sVerifyMap.put(VerifyRetStr.CODE_DATA_FORMAT_ERROR, VerifyCode.CODE_DATA_FORMAT_ERROR);
        sVerifyMap.put(VerifyRetStr.CODE_CHANNEL_INFO_ERROR, VerifyCode.CODE_CHANNEL_INFO_ERROR);
        sVerifyMap.put(VerifyRetStr.CODE_INTERNAL_ERROR, VerifyCode.CODE_INTERNAL_ERROR);
    }

    /**
     * Checks containsKey before get, so the Integer is unboxed only when an entry exists. A null
     * retCode is never a key and also yields CODE_UNKNOWN. Example: "CODE_SECURE_ERROR" gives -2,
     * while "code_fail" gives -3 because keys match case-sensitively.
     */
    static int getBalanceCode(String retCode) {
        return  sBalanceMap.containsKey(retCode) ? sBalanceMap.get(retCode) : BalanceCode.CODE_UNKNOWN;
    }

    /**
     * Same pattern over sRechargeMap: "CODE_PENDING" gives -1, any unlisted string gives -3.
     */
    static int getRechargeCode(String retCode) {
        return  sRechargeMap.containsKey(retCode) ? sRechargeMap.get(retCode) : RechargeCode.CODE_UNKNOWN;
    }

    /**
     * Same pattern over sVerifyMap: "CODE_ORDER_NOT_FUND" gives -4, any unlisted string gives -2.
     */
    static int getVerifyCode(String retCode) {
        return  sVerifyMap.containsKey(retCode) ? sVerifyMap.get(retCode) : VerifyCode.CODE_UNKNOWN;
    }


    // 余额查询返回码 开头
    private static class BalanceRetStr{
        /**
         * These private strings are the exact keys the lookups match, and each value equals its
         * constant's name.
         */
        public static final String CODE_SUCCESS = "CODE_SUCCESS";
        public static final String CODE_FAIL = "CODE_FAIL";
        public static final String CODE_SECURE_ERROR = "CODE_SECURE_ERROR";
    }

    /**
     * Only CODE_SUCCESS, CODE_FAIL and CODE_SECURE_ERROR come from sBalanceMap and CODE_UNKNOWN is
     * the fallback; getBalanceCode never returns -4 to -10.
     */
    public static class BalanceCode {
        public static final int CODE_SUCCESS = 1;                  // 成功
        public static final int CODE_FAIL = -1;                    // 失败
        public static final int CODE_SECURE_ERROR = -2;            // 安全错误
        /**
         * No balance string maps here, so this value always means the string was unlisted or null.
         */
        public static final int CODE_UNKNOWN = -3;                 // 无法识别

        // 下面三个返回码都是 uid, Token, AppId 任意一个不对引起的
        public static final int CODE_INVALID_UID = -4;            // 无效UID
        public static final int CODE_INVALID_APPID = -5;          // 无效appid
        public static final int CODE_INVALID_TOKEN = -6;          // 无效token

        public static final int CODE_HTTP_FAIL = -7;              // 网络请求失败
        public static final int CODE_HTTP_CONTENT_EMPTY = -8;     // http Body内容不能为空

        public static final int CODE_DIFFERENT_APPID = -9;         // appid与调用sdk时不一致
        public static final int CODE_DIFFERENT_SIGN = -10;         // 签名错误
    }

    // 余额查询返回码 结尾

    // 充值返回码 开头
    private static class RechargeRetStr{
        public static final String CODE_SUCCESS = "CODE_SUCCESS";                   // 成功
        public static final String CODE_PENDING = "CODE_PENDING";                   // 未重试成功
        public static final String CODE_FAIL = "CODE_FAIL";                         // 失败
        public static final String CODE_UNKNOWN = "CODE_UNKNOWN";                   // 无法识别
        public static final String CODE_SECURE_ERROR = "CODE_SECURE_ERROR";         // 安全检查没通过
        public static final String CODE_APP_INFO_ERROR = "CODE_APP_INFO_ERROR";     // APP无效
        public static final String CODE_DATA_ERROR = "CODE_DATA_ERROR";             // 传入的参数中存在非法值
        public static final String CODE_DATA_FORMAT_ERROR ="CODE_DATA_FORMAT_ERROR";//传入的参数数据格式有误
        public static final String CODE_CHANNEL_INFO_ERROR = "CODE_CHANNEL_INFO_ERROR"; // 渠道信息有误
        public static final String CODE_INTERNAL_ERROR = "CODE_INTERNAL_ERROR";         // 内部错误
    }

    /**
     * Codes 1 to -9 each have a matching string in sRechargeMap; getRechargeCode never returns -10
     * to -17.
     */
    public static class RechargeCode {
        public static final int CODE_SUCCESS = 1;                   // 成功
        public static final int CODE_PENDING = -1;                  // 未重试成功
        public static final int CODE_FAIL = -2;                     // 失败
        /**
         * Reached both by the explicit "CODE_UNKNOWN" string and by the fallback, so the result
         * alone cannot tell them apart.
         */
        public static final int CODE_UNKNOWN = -3;                  // 无法识别
        public static final int CODE_SECURE_ERROR = -4;             // 安全检查没通过
        public static final int CODE_APP_INFO_ERROR = -5;           // APP无效
        public static final int CODE_DATA_ERROR = -6;               // 传入的参数中存在非法值
        public static final int CODE_DATA_FORMAT_ERROR = -7;     // 传入的参数数据格式有误
        public static final int CODE_CHANNEL_INFO_ERROR = -8;    // 渠道信息有误
        public static final int CODE_INTERNAL_ERROR = -9;        // 内部错误
        public static final int CODE_INVALID_APPID = -10;        // token defect ： invalid appid
        public static final int CODE_INVALID_TOKEN = -11;        // token defect : invalid token
        public static final int CODE_INVALID_ARGUMENT = -12;         // token defect : invalid argument
        public static final int CODE_HTTP_FAIL = -13;            // token defect : http fail
        public static final int CODE_HTTP_CONTENT_EMPTY = -14;   // token defect : http content empty
        public static final int CODE_DIFFERENT_APPID = -15;      // token defect : different appid
        public static final int CODE_DIFFERENT_SIGN = -16;       // token defect : different sign
        public static final int CODE_INVALID_PRODUCT_LIST_APPID = -17; // token defect ： invalid product list appid
    }
    // 充值返回码 结尾

    // 订单验证返回码 开头
    private static class VerifyRetStr{
        public static final String CODE_SUCCESS             = "CODE_SUCCESS";                   // 成功
        public static final String CODE_PENDING             = "CODE_PENDING";                   // 未重试成功
        public static final String CODE_UNKNOWN             = "CODE_UNKNOWN";                   // 未知
        public static final String CODE_FAIL                = "CODE_FAIL";                      // 失败
        public static final String CODE_ORDER_NOT_FUND      = "CODE_ORDER_NOT_FUND";            // 渠道侧查询无果
        public static final String CODE_APP_INFO_ERROR      = "CODE_APP_INFO_ERROR";            // APP无效
        public static final String CODE_DATA_ERROR          = "CODE_DATA_ERROR";                // 传入的参数中存在非法值
        public static final String CODE_DATA_FORMAT_ERROR   = "CODE_DATA_FORMAT_ERROR";         //传入的参数数据格式有误
        public static final String CODE_CHANNEL_INFO_ERROR  = "CODE_CHANNEL_INFO_ERROR";        // 渠道信息有误
        public static final String CODE_INTERNAL_ERROR      = "CODE_INTERNAL_ERROR";            // 内部错误
    }
    /**
     * Codes -5 to -11 and -13 to -16 share names and numbers with RechargeCode, but -12 differs,
     * and the first four are ordered differently: FAIL is -3 here and -2 there.
     */
    public static class VerifyCode {
        public static final int CODE_SUCCESS = 1;                   // 成功
        public static final int CODE_PENDING = -1;                  // 未重试成功
        /**
         * Like RechargeCode, both the explicit "CODE_UNKNOWN" string and the fallback give this
         * same value.
         */
        public static final int CODE_UNKNOWN = -2;                  // 无法识别
        public static final int CODE_FAIL = -3;                     // 失败
        public static final int CODE_ORDER_NOT_FUND = -4;           // 渠道侧查询无果

        public static final int CODE_APP_INFO_ERROR = -5;           // APP无效
        public static final int CODE_DATA_ERROR = -6;               // 传入的参数中存在非法值
        public static final int CODE_DATA_FORMAT_ERROR = -7;     // 传入的参数数据格式有误
        public static final int CODE_CHANNEL_INFO_ERROR = -8;    // 渠道信息有误
        public static final int CODE_INTERNAL_ERROR = -9;        // 内部错误
        public static final int CODE_INVALID_APPID = -10;        // verify : invalid appid
        public static final int CODE_INVALID_TOKEN = -11;        // verify : invalid token
        public static final int CODE_INVALID_ORDERID = -12;         // verify : invalid orderid
        public static final int CODE_HTTP_FAIL = -13;            // verify : http fail
        public static final int CODE_HTTP_CONTENT_EMPTY = -14;   // verify : http content empty
        public static final int CODE_DIFFERENT_APPID = -15;      // verify : different appid
        public static final int CODE_DIFFERENT_SIGN = -16;       // verify : different sign
    }
    // 订单验证返回码 结尾

    public static class ProductlistCode {
        /**
         * No string map feeds this table, and its -1 to -4 carry other meanings elsewhere: -1 is
         * CODE_FAIL for balance and CODE_PENDING for recharge.
         */
        public static final int CODE_SUCCESS                 = 1;                   // 成功
        public static final int CODE_INVALID_PRODUCT_LIST_APPID = -1; // 无效的ProductList AppId
        public static final int CODE_INVALID_PRODUCT_LIST_VERSION   = -2; // 无效的ProductList Version
        public static final int CODE_HTTP_FAIL                  = -3; // 网络请求失败
        public static final int CODE_HTTP_CONTENT_EMPTY         = -4; // http Body内容不能为空
    }
}
