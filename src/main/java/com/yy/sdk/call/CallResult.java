/*
 * Defines integer codes for why a call ended, made from a status flag in CallEndErrorStat and a
 * reason number in CallEndReason, each shifted left by 8 bits. Some reasons add the abnormal flag
 * and others are the shifted number alone. CallQualityAssurance.getCallEndReasonByTimer chooses
 * among these for request timeouts.
 */
package com.yy.sdk.call;

public class CallResult {
    public static class CallEndErrorStat{
        public static final int STAT_OFFSET = 8;
        /**
         * Worked values: 0x1 << 8 = 0x100 for normal and 0x2 << 8 = 0x200 for abnormal.
         */
        public static final int CALLEND_STAT_NORMAL = 0x1 << STAT_OFFSET;//正常状态
        public static final int CALLEND_STAT_UNNORMAL = 0x2 << STAT_OFFSET;//非正常
    }

    public static class CallEndReason{
        public static final int OFFSET = 8;
        /**
         * Shift binds tighter than OR, so each flagged constant is flag | (code << 8); here 0x100
         * | (0x0 << 8) = 0x100, which equals CALLEND_STAT_NORMAL itself.
         */
        public static final int CALLEND_REASON_LOCAL_NORMAL_STOP = CallEndErrorStat.CALLEND_STAT_NORMAL | 0x0 << OFFSET;//正常挂断
        public static final int CALLEND_REASON_LOCAL_LINKD_DISCONNECTED = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x2 << OFFSET;//linkd 断开连接
        public static final int CALLEND_REASON_LOCAL_SYSCALL_BUSY = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x3 << OFFSET;//系统电话占线
        /**
         * Reasons without a flag are just the shifted code, here 0x4 << 8 = 0x400.
         */
        public static final int CALLEND_REASON_LOCAL_MEDIA_START_FAIL = 0x4 << OFFSET;//MEDIA启动失败
        public static final int CALLEND_REASON_LOCAL_JOIN_CHANNEL_FAIL = 0x9 << OFFSET;//joinchannel失败
        public static final int CALLEND_REASON_LOCAL_REQUEST_CHANNEL_FAIL = 0x8 << OFFSET;//reqchannel失败
        /**
         * Returned by getCallEndReasonByTimer when the FAKE_PSTARTCALL_URI request times out and
         * local is true; its value is 0xc << 8 = 0xc00.
         */
        public static final int CALLEND_REASON_LOCAL_NO_PSTARTCALLRES = 0xc << OFFSET;//发出pstartcallres 后没有得到通话建立回应，结束通话
        /**
         * Returned for a local PAlertingURI timeout, while CALLEND_REASON_LOCAL_NO_PALTERING below
         * is returned for a local PStartCallURI timeout.
         */
        public static final int CALLEND_REASON_LOCAL_NO_PSTARTCALLCONFIRM = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0xb << OFFSET;//发出pstartcall 后没有得到通话建立回应，结束通话
        public static final int CALLEND_REASON_LOCAL_NO_PALTERING = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0xa << OFFSET;//发出pstartcallconfirm 后没有收到对端的音频数据，结束通话
        public static final int CALLEND_REASON_LOCAL_REJECT_CALL = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0xe << OFFSET;//音视频拒绝（自己拒绝）
        public static final int CALLEND_REASON_LOCAL_PEER_NOT_ALIVE = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0xf << OFFSET;//PEER 通话超时

        public static final int CALLEND_REASON_LOCAL_MEDIA_CONNECT_FAIL = 0x10 << OFFSET;//MEDIA CONNECT失败
        public static final int CALLEND_REASON_LOCAL_PROCESS_CRASHED = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x12 << OFFSET;//进程crash
        public static final int CALLEND_REASON_LOCAL_MEDIA_RECORD_FAIL = 0x11 << OFFSET;//MEDIA 录音失败
        public static final int CALLEND_REASON_LOCAL_HEATBEAT_TIMEOUT = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x13 << OFFSET;//心跳超时停止通话
        public static final int CALLEND_REASON_LOCAL_CALL_ALREADY_HANDLED = 0x14 << OFFSET;//通话被其他终端处理掉

        /**
         * Remote-side reasons start at code 0x15 and mirror several local ones under separate
         * numbers, so a caller tells the sides apart by value.
         */
        public static final int CALLEND_REASON_REMOTE_EMPATY = 0x15 << OFFSET;
        public static final int CALLEND_REASON_REMOTE_NORMAL_STOP = 0x16 << OFFSET;//正常挂断
        public static final int CALLEND_REASON_REMOTE_SYSCALL_BUSY = 0x18 << OFFSET;//系统电话占线
        public static final int CALLEND_REASON_REMOTE_CALLED_BUSY = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x1a << OFFSET;//检测到通话被打断
        public static final int CALLEND_REASON_REMOTE_CALLING_BUSY = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x1b << OFFSET;//检测到主动打断
        public static final int CALLEND_REASON_REMOTE_GROUP_BUSY = 0x19 << OFFSET;//检测到群组主动打断
        public static final int CALLEND_REASON_REMOTE_CALLCONNECTED_BUSY = 0x1c << OFFSET;//检测到正在通话主动打断
        /**
         * Returned when PJoinChannel2URI times out and local is false; a remote
         * PRequestChannel2URI timeout has no counterpart and gives -1.
         */
        public static final int CALLEND_REASON_REMOTE_JOIN_CHANNEL_FAIL = 0x1d << OFFSET;//joinchannel失败
        public static final int CALLEND_REASON_REMOTE_NO_PSTARTCALLCONFIRM = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x1f << OFFSET;//发出pstartcall 后没有得到通话建立回应，结束通话
        public static final int CALLEND_REASON_REMOTE_NO_PALTERING = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x1e << OFFSET;//发出pstartcallconfirm 后没有收到对端的音频数据，结束通话
        /**
         * Remote counterpart to CALLEND_REASON_LOCAL_NO_PSTARTCALLRES for the pseudo start-call
         * timeout, valued 0x20 << 8 = 0x2000.
         */
        public static final int CALLEND_REASON_REMOTE_NO_PSTARTCALLRES = 0x20 << OFFSET;//发出pstartcallres 后没有收到客户端可以建立通话的回应消息
        public static final int CALLEND_REASON_REMOTE_REJECT_CALL = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x22 << OFFSET;//音视频拒绝
        public static final int CALLEND_REASON_REMOTE_PEER_NOT_ALIVE = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x23 << OFFSET;//PEER 通话超时

        public static final int CALLEND_REASON_REMOTE_MEDIA_CONNECT_FAIL = 0x24 << OFFSET;//MEDIA CONNECT失败
        public static final int CALLEND_REASON_REMOTE_MEDIA_RECORD_FAIL = 0x25 << OFFSET;//MEDIA 录音失败
        public static final int CALLEND_REASON_REMOTE_USER_NOT_REGISTER = 0x28 << OFFSET;//对端未注册
        public static final int CALLEND_REASON_REMOTE_UI_NOTALIVE = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x27 << OFFSET;//对端不活跃
        public static final int CALLEND_REASON_REMOTE_USER_NOT_ONLINE = 0x29 << OFFSET;//用户未上线
        public static final int CALLEND_REASON_REMOTE_HEATBEAT_TIMEOUT = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x26 << OFFSET;//心跳超时停止通话
        public static final int CALLEND_REASON_REMOTE_MEDIA_START_FAIL = 0x2c << OFFSET;//MEDIA启动失败
        public static final int CALLEND_REASON_REMOTE_CALL_ALREADY_HANDLED = CallEndErrorStat.CALLEND_STAT_UNNORMAL | 0x2b << OFFSET;//通话被其他终端处理掉
        public static final int CALLEND_REASON_REMOTE_USER_QUERY_TIMEOUT  = 0x2a << OFFSET;//用户查询超时

    }

}
