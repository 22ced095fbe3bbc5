/*
 * Shared protocol constants: two service ids, message URIs and small pack-type codes, plus a
 * callback whose onData receives one raw packet and a flag saying whether it is in compact form.
 * FecReceiver compares the URI that MediaDataUtils.pickUri reads from a recovered packet against
 * PChatVoice, PChatQualityVoiceRes and PChatQualityVoiceExRes, so those values must match what the
 * peer sends.
 */
package com.lorlator.mobile.mediasdk.protocol;

public interface IProtoDataHandler {
    public static final int AUDIO_SVID = 200;
    public static final int SESSION_SVID = 2;

    static public final int PP2pPing3 = 0xa102;
    static public final int PReSendVoice = 0x4902;
    static public final int PStopVoice = 0x4202;
    static public final int PResendVoiceEx = 0x5802;

    static public final int PChatQualityVoice = 0xB302;//P_CHAT_QUALITY_VOICE
    static public final int PChatQualityVoiceRes = 0xB402;//P_CHAT_QUALITY_VOICE_RES
    static public final int PChatQualityVoiceEx = 0x11702;// P_CHAT_QUALITY_VOICE_EX
    static public final int PChatQualityVoiceExRes = 0x11802;//P_CHAT_QUALITY_VOICE_EX_RES

    static public final int PChatText         = 0x2402;
    static public final int PChatVoice        = 0x2602;
    static public final int PMediaProxyCheckRes = 0x33102;

    static public final int PLoginMediaProxyRes = 0x32402;
    static public final int PLoginMediaProxyResNew = 0x37A02;
    static public final int PExchangeKey_ProxyRes = 0x8702; //exchange key proxy response

    static public final int PSessionProxyUpdate = 0x32B02;   //sn->proxy 更新到其他proxy

    static public final int PNotifyVoicePkgLoss2 = 0x35F02;  //音频丢包百分比
    static public final int PNotifyVoicePkgNum = 0x35C02; //音频收发包数目

    static public final int PMediaParamsRes = 0x36B102; //jason params
    static public final int PMediaSwitchRes = 0x4E2B02; //jason params

    static public final int PMobileVoiceTextSwitchRes = 0x4E2102;//声转文开关，音频优化切换
    static public final int PVoiceFECData = 0x90A02; //FEC上车音频数据包
    /**
     * These four are plain codes 1 to 4, not values in the hex URI form used above.
     */
    static public final int PPackChatQualityVoiceExURI = 1;
    static public final int PPackChatQualityVoiceExResURI = 2;
    static public final int PPackChatQualityVoiceExVRouterURI = 3;
    static public final int PPackVoiceFecExURI = 4;
    static public final int PMediaProxyPingRes = 0x32F02;
    static public final int PGetCallConfig = 0x3E8C8;
    static public final int PGetCallConfigRes = 0x3E9C8;

    // 收到一个包
    public void onData(byte[] data, boolean isCompact);
}
