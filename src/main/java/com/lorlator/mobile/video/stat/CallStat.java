package com.lorlator.mobile.video.stat;

import com.lorlator.mobile.video.protocol.Marshallable;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * The stats of one call: the media counters below, and the call-signalling fields that the
 * com.yy.sdk call and stat classes fill, keep across a crash (Serializable) and report.
 */
public class CallStat implements Marshallable, Serializable {
  private static final int SHORT_SIZE = 2;
  private static final int INT_SIZE = 4;
  /* six key/value pairs, each a short key followed by an int value */
  public static final int SIZE = 6 * (SHORT_SIZE + INT_SIZE);
  
  /** 发送字节数 **/ 
  public int sendBytes;

  /** 接受字节数 **/ 
  public int recvBytes;
  
  /** 通话时长 **/ 
  public int callTime;
  
  /** 建立连接时间 **/ 
  public int connectTime;
  
  /** 最近一次的P2P时长 **/ 
  public int p2pLastTime;
  
  /** P2P切换次数 **/ 
  public int p2pSwitchTimes;

  public int mSequence;
  public long timestamp;
  public int sid;
  public boolean isCaller;
  public int stopCallReason;
  public int callStartReqTime;
  public int callReqChannTime;
  public int callJoinChannTime;
  public int callRecvAlertTime;
  public int callStartCallResTime;
  public int callLoginMSTime;
  public int callFirstVoiceTime;
  public int callAllTime;
  public int callBrokenCount;
  public int callBrokenTime;
  public int videoDuration;
  public int callPressAcceptOrReject;
  public boolean isLinkdConnected;
  public boolean isNetworkAvailable;
  public short mediaType;
  public short peerNetType;
  public short peerOnlineStatus;
  public HashMap<Short, byte[]> infoMap = new HashMap<Short, byte[]>();

  @Override
  public int size() {
    // Must equal the bytes marshall writes: 6 pairs × (2 + 4) = 36. Change both together when
    // adding a field.
    return SIZE;
  }

  @Override
  public ByteBuffer marshall(ByteBuffer out) {
    // Each value follows its MSStatKeys key, so a reader pairs them by position. The buffer needs
    // 36 bytes free, or ByteBuffer throws BufferOverflowException.
    out.putShort(MSStatKeys.TOTAL_SEND_TRAFFIC);
    out.putInt(sendBytes);
    out.putShort(MSStatKeys.TOTAL_RECV_TRAFFIC);
    out.putInt(recvBytes);
    out.putShort(MSStatKeys.TOTAL_CALL_TIME);
    out.putInt(callTime);

    out.putShort(MSStatKeys.CALL_ESTABLISH_TIME);
    out.putInt(connectTime);
    out.putShort(MSStatKeys.P2P_TIME);
    out.putInt(p2pLastTime);
    out.putShort(MSStatKeys.P2P_SWITCH_TIMES);
    out.putInt(p2pSwitchTimes);

    return out;
  }

  @Override
  public void unmarshall(ByteBuffer in) {
  }
  @Override
  public String toString(){
    return "[CallStat]" +" sendBytes="+ sendBytes+", recvBytes="+recvBytes
        +", callTime="+callTime+", connectTime="+connectTime+", p2pLastTime="+p2pLastTime;
  }
}
