/*
 * Scores a link from its ping exchange. onPingSend and onPingAck keep a smoothed RTT and catch
 * runs of unanswered pings, while onPing counts the peer's sequence numbers to infer loss.
 * getLinkQuality then turns RTT plus a loss penalty into one number, where higher is worse.
 * Counting restarts after each score, and reset clears all state when the link looks dead or the
 * peer's sequence falls back.
 */
package com.lorlator.mobile.conn;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.stat.IntAverage;

public class LinkQualityChecker {
	public static final int CHECK_LINK_QUALITY_INTERVAL = 1000;
	public static final int CALCULATE_LINK_QUALITY_INTERVAL = 20 * 1000;
	
	private static final int CALCULATE_LOSS_RATE_WINDOW = 5;
	private static final int KEEP_ALIVE_LOSS_COUNT = 10;
	private static final int MAX_SEQ_GAP = 10;
	
	private int rtt = -1;
	private int lastSeq = -1;
	private int seq;
	private int sendCount;
	private int recvCount;
	private IntAverage sendCountWin;
	private IntAverage recvCountWin;
	private int lossRate;
	
	private int mSendBalance;
	private int mRecvBalance;
	
	public LinkQualityChecker() {
		super();
		
		seq = 0;
		sendCount = 0;
		recvCount = 0;
		lossRate = 0;
		sendCountWin = new IntAverage(CALCULATE_LOSS_RATE_WINDOW);
		recvCountWin = new IntAverage(CALCULATE_LOSS_RATE_WINDOW);
	}
	
	public boolean onPingSend(){
		// Returns false after 10 pings with no ack, or 10 with no peer ping; the state is then
		// reset and both balances restart at 1.
		boolean ret = mSendBalance < KEEP_ALIVE_LOSS_COUNT && mRecvBalance < KEEP_ALIVE_LOSS_COUNT;
		if(!ret){
			reset();
		}
		++mSendBalance;
		++mRecvBalance;
		
		return ret;
	}
	
	public void onPingAck(int r_sample){
		mSendBalance = 0;
		if(rtt == -1){
			rtt = r_sample;
		}else{
			// Smoothed as 7/8 old plus 1/8 new: rtt 100 and a sample of 180 give (700+180)/8 =
			// 110.
			rtt = (rtt * 7 + r_sample) / 8;
		}
	}
	
	public void onPing(int seq){
		mRecvBalance = 0;
		
		if(lastSeq == -1){
			sendCount++;
			recvCount++;
			lastSeq = seq;
		}else if(seq > lastSeq){
			recvCount++;
			// A jump counts skipped numbers as lost: lastSeq 5 followed by seq 8 adds 3 sent and 1
			// received.
			sendCount += seq - lastSeq;
			lastSeq = seq;
		}else if((seq + MAX_SEQ_GAP) < lastSeq){
			Log.e("yy-p2p", "reset seq=" + seq + ",lastSeq=" + lastSeq);
			reset();
		}
	}
	
	public void calculateLossRate(){
		sendCountWin.push(sendCount);
		recvCountWin.push(recvCount);
		// The +1 and +2 keep the divisor above zero: sums of 90 received and 100 sent give 100 -
		// 9100/102 = 100 - 89 = 11.
		lossRate = 100 - ((recvCountWin.sum() + 1) * 100) / (sendCountWin.sum() + 2);
		Log.d("yy-p2p", "link quality rtt=" + rtt + ",sendcount=" + sendCount + ",recvcount=" + recvCount + ",lossrate=" + lossRate);
		sendCount = 0;
		recvCount = 0;
		
	}
	
	private int mapLossRate2Rtt(){
		// Penalty in RTT multiples: none up to 5% loss, 1x up to 20%, 2x up to 35%, 3x above.
		if(lossRate <= 5){
			return 0;
		}else if(lossRate <= 20){
			return rtt;
		}else if(lossRate <= 35){
			return rtt * 2;
		}else {
			return rtt * 3;
		}
	}
	
	public int getLinkQuality(){
		// Returns -1 when nothing was counted since the last score or no ack has arrived yet.
		if(sendCount == 0 || rtt == -1){
			return -1;
		}
		
		// Each call closes a counting period because calculateLossRate zeroes the counts; rtt 80
		// with 25% loss scores 80 + 160 = 240.
		calculateLossRate();
		
		return rtt + mapLossRate2Rtt();
	}
	
	public int getPingSeq(){
		return seq++;
	}
	
	private void reset(){
		rtt = -1;
		sendCount = 0;
		recvCount = 0;
		lossRate = -1;
		lastSeq = -1;
		seq = 0;
		sendCountWin.reset();
		recvCountWin.reset();
		mSendBalance = 0;
		mRecvBalance = 0;
	}
}
