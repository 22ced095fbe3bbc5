/*
 * Reads transport statistics by forwarding each call to the video sender from
 * Env.videoClient().getVideoSender() or, for the last four, to Env.netSender(). Nothing is cached
 * or stored here: every call looks the sender up again and returns what it reports at that moment,
 * so two reads in a row can differ. The two reset methods forward as well, so they change state on
 * the sender and not in this adapter.
 */
package com.lorlator.mobile.video.stat;

import com.lorlator.mobile.video.env.Env;

/**
 * 
 * 此类对 VideoSender 和 NetSender 的一些统计值提供了访问接口
 * 
 *
 */
public class ConnStatAdapter {

  public long bytesRead() {
    return Env.videoClient().getVideoSender().bytesRead();
  }

  public long bytesWrite() {
    return Env.videoClient().getVideoSender().bytesWrite();
  }

  public int pktsRead() {
    return Env.videoClient().getVideoSender().pktsRead();
  }

  public int pktsWrite() {
    return Env.videoClient().getVideoSender().pktsWrite();
  }

  public int pktsVideoReadAll() {
    return Env.videoClient().getVideoSender().pktsVideoReadAll();
  }

  public int pktsVideoWriteAll() {
    return Env.videoClient().getVideoSender().pktsVideoWriteAll();
  }

  public long bytesVideoWriteAll() {
    return Env.videoClient().getVideoSender().bytesVideoWriteAll();
  }

  public int pktsVideoReadNoDup() {
    return Env.videoClient().getVideoSender().pktsVideoReadNoDup();
  }

  public int pktsVideoWriteNoDup() {
    return Env.videoClient().getVideoSender().pktsVideoWriteNoDup();
  }

  public long bytesVideoWriteNoDup() {
    return Env.videoClient().getVideoSender().bytesVideoWriteNoDup();
  }

  public int pktsVideoWriteNoAck() {
    return Env.videoClient().getVideoSender().pktsVideoWriteNoAck();
  }

  public int pktsVideoWriteFec() {
    return Env.videoClient().getVideoSender().pktsVideoWriteFec();
  }

  public long bytesVideoWriteFec() {
    return Env.videoClient().getVideoSender().bytesVideoWriteFec();
  }

  public long bytesVideoReadFec() {
    return Env.videoClient().getVideoSender().bytesVideoReadFec();
  }

  public int maxSendQueueLen() {
    return Env.videoClient().getVideoSender().maxSendQueueLen();
  }

  public int sendQueueLen() {
    return Env.videoClient().getVideoSender().sendQueueLen();
  }

  public int maxSendWaitTime() {
    return Env.videoClient().getVideoSender().maxSendWaitTime();
  }

  public void resetMaxSendWaitTime() {
    Env.videoClient().getVideoSender().resetMaxSendWaitTime();
  }

  public int sendWaitTime() {
    return Env.videoClient().getVideoSender().sendWaitTime();
  }
  
  public int maxRto() {
    return Env.videoClient().getVideoSender().maxRto();
  }
  /**
   * One forwarded call on the sender, named for both the maximum and the minimum RTO.
   */
  public void resetMaxMinRto() {
    Env.videoClient().getVideoSender().resetMaxMinRto();
  }
  
  /**
   * Forwards to minRTO, whose spelling on the sender differs from maxRto and rto.
   */
  public int minRto() {
    return Env.videoClient().getVideoSender().minRTO();
  }
  public int rto() {
    return Env.videoClient().getVideoSender().rto();
  }

  /**
   * From here on the readings come from Env.netSender(), a separate source from the video sender
   * used above, and are returned exactly as that sender gives them.
   */
  public int ulSend() {
    return Env.netSender().ulSend();
  }
  
  public int ulRecv() {
    return Env.netSender().ulRecv();
  }
  
  public int rttMS(){
    return Env.netSender().rttMS();
  }
  
  public int rttRS(){
    return Env.netSender().rttRS();
  }
}
