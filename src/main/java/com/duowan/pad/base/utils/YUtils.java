/*
 * Helpers for the payment flow. getAlipayAppResult loads the Alipay SDK class by reflection and
 * calls its pay method, returning the result text or null. parseAliPayResult splits that text into
 * the status, memo and result fields of AliPayResult, using getContent to cut out each value
 * between tags. A small helper that gives a class's package name is included too.
 */
package com.duowan.pad.base.utils;

import android.app.Activity;
import android.os.Handler;

import com.duowan.ark.util.L;
import com.duowan.ark.util.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class YUtils {
    private static final String CLASS_NAME = "com.alipay.android.app.sdk.AliPay";
    private static final String METHOD_NAME = "pay";

    /**
     * 获取clazz的包路径
     * @param clazz Class
     * @return 类的包路径。""表示默认包。
     */
    public static String getPackageName(Class<?> clazz) {
        String name = clazz.getName();
        int index = name.lastIndexOf('.');
        // For example, java.lang.String gives java.lang, and a class with no dot in its name gives
        // the empty string.
        return index != -1
                ? name.substring(0, index)
                : "";
    }

    /**
     * 反射调用alipay sdk时捕获了所有异常，方法可以正常返回（失败时返回null），
     * 所以无论是否引用了支付宝sdk，都不会影响正常功能。
     */
    static String getAlipayAppResult(Activity act, Handler mainHandler, String content) {
        String strcontent = null;

        try {
            // Throws ClassNotFoundException when the SDK is not present; the catch below turns
            // that into a null return.
            Class clazz = Class.forName(CLASS_NAME);
            L.debug("YPay", "YYPay Recharge getAlipayAppResult clazz: %s", clazz);

            if (clazz != null) {
                Class paramTypes[] = {Activity.class, Handler.class};
                Constructor constructor = clazz.getConstructor(paramTypes);
                Object paramValues[] = {act, mainHandler};
                Object payInstance = constructor.newInstance(paramValues);

                Method pay = clazz.getDeclaredMethod(METHOD_NAME, String.class);
                Object out = pay.invoke(payInstance, content);
                // A null return from pay makes toString throw; that is caught too and the method
                // returns null.
                strcontent = out.toString();
            }

        } catch (Exception e) {
            // When pay itself threw, the SDK's own exception is logged instead of the reflection
            // wrapper.
            L.error("YPay", "YYPay Recharge getAlipayAppResult exception: %s",
                    e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e);
            e.printStackTrace();
        }

        return strcontent;
    }


    /**
     * 解析alipay sdk结果
     * @param content, 为空时返回null
     */
    public static AliPayResult parseAliPayResult(String content) {
        AliPayResult result;

        if (StringUtils.isNullOrEmpty(content)) {
            result = null;
        } else {
            // For example, resultStatus={9000};memo={};result={x} becomes
            // resultStatus=9000;memo=;result=x after the braces are removed. That gives status
            // 9000, an empty memo and result x.
            result = new AliPayResult();
            // 删除"{"和"}"
            String middleValue = content.replace("{", "").replace("}", "");

            // 获取字符串中resultStatus的内容
            result.resultStatus = getContent(middleValue, "resultStatus=", ";");
            // 获取字符串中memo的内容
            result.memo = getContent(middleValue, "memo=", ";");
            // Without an end tag, result takes everything after result= up to the end of the text.
            result.result = getContent(middleValue, "result=", null);
            // "号转为字符串 \"
            result.result = result.result.replace("\"", "\\\"");
        }

        return result;
    }

    /**
     * 获取字符串中的内容。
     *
     * @param src, 原始内容
     * @param startTag, 开始标签
     * @param endTag, 结束的标签
     * @return 内容从src中截取的内容。
     */
    private static String getContent(String src, String startTag, String endTag) {
        String content;

        // A null src or tag gives the empty string, and so does a start tag that is not found.
        if (src == null || startTag == null) {
            content = "";
        } else {
            content = src;
            int start = src.indexOf(startTag);
            if (start == -1) {
                return "";
            }
            try {
                start += startTag.length();
                if (endTag != null) {
                    // If the end tag is absent, indexOf returns -1 and substring throws. The
                    // exception is caught, and content stays as the whole src.
                    int end = src.indexOf(endTag, start);
                    content = src.substring(start, end);
                } else {
                    content = src.substring(start);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    /**
     * Value holder with package-private fields, filled by parseAliPayResult. equals and hashCode
     * compare all three fields, and a null field equals only a null field.
     */
    public static class AliPayResult {
        String resultStatus;
        String memo;
        String result;

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof AliPayResult))
                return false;

            AliPayResult lhs = (AliPayResult) o;

            return (resultStatus == null ? lhs.resultStatus == null : resultStatus.equals(lhs.resultStatus))
                    && (memo == null ? lhs.memo == null : memo.equals(lhs.memo))
                    && (result == null ? lhs.result == null : result.equals(lhs.result));
        }

        @Override
        public int hashCode() {
            // Equal to 31*(31*(17*31+h1)+h2)+h3, with 0 for a null field, since 527 is 17*31.
            return 31 * (31 * (
                    527 + (resultStatus == null ? 0 : resultStatus.hashCode()))
                    + (memo == null ? 0 : memo.hashCode()))
                    + (result == null ? 0 : result.hashCode());
        }

        @Override
        public String toString() {
            return "AliPayResult [resultStatus=" + resultStatus
                    + ", memo=" + memo + ", result=" + result + "]";
        }
    }

}
