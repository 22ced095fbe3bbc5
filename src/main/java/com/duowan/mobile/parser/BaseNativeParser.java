/*
 * Holds the shared base for the protocol parsers. Two enums turn wire integers into named
 * constants, and each subclass implements doDataParser to turn a received byte array into an
 * IProto. Each enum's valueOf(int) is a switch that returns null for any code it does not list, so
 * callers must null-check the result.
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

public abstract class BaseNativeParser {
    public enum IspType {
        /** 自动侦测ISP网络 */
        ISP_AUTO_DETECT(0x00),
        /** 电信 */
        ISP_CTL(0x01),
        /** 联通 */
        ISP_CNC(0x02),
        /** 长宽 */
        ISP_CNII(0x04),
        /** 教育网 */
        ISP_EDU(0x08),
        /** 中国铁通 */
        ISP_WBN(0x10);

        /**
         * Wire code for this ISP. Each non-zero code is a single bit, yet valueOf matches only
         * exact codes, so a combined value such as 0x03 (0x01 | 0x02) returns null rather than a
         * constant.
         */
        public int value;

        IspType(int value) {
            this.value = value;
        }

        public static IspType valueOf(int value) {
            switch (value) {
                case 0x00:
                    return ISP_AUTO_DETECT;
                case 0x01:
                    return ISP_CTL;
                case 0x02:
                    return ISP_CNC;
                case 0x04:
                    return ISP_CNII;
                case 0x08:
                    return ISP_EDU;
                case 0x10:
                    return ISP_WBN;
                default:
                    return null;
            }
        }
    }

    public enum UserStateDetail {
        /** 在线 */
        STATE_ONLINE(0),
        /** 隐身 */
        STATE_HIDE(1),
        /** 离线 */
        STATE_OFFLINE(2),
        /** 忙碌 */
        STATE_BUSY(3),
        /** 离开 */
        STATE_LEAVE(4),
        /** 游戏中 */
        STATE_GAMING(5);

        private int mValue;

        private UserStateDetail(int value) {
            this.mValue = value;
        }

        public int value() {
            return mValue;
        }

        /**
         * Codes 0 to 5 map one-to-one onto the constants in declaration order, so 3 gives
         * STATE_BUSY; 6 or a negative state gives null.
         */
        public static UserStateDetail valueOf(int state) {
            switch (state) {
                case 0:
                    return STATE_ONLINE;
                case 1:
                    return STATE_HIDE;
                case 2:
                    return STATE_OFFLINE;
                case 3:
                    return STATE_BUSY;
                case 4:
                    return STATE_LEAVE;
                case 5:
                    return STATE_GAMING;
                default:
                    return null;
            }
        }
    }

    public abstract IProto doDataParser(byte[] byteArray);
}
