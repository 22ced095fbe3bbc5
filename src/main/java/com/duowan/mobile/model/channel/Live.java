/*
 * Sends live-video requests for the active channel session through the provider's proto accessor:
 * config updates and stop requests are written at once, while starting a show wraps the request in
 * a LiveJob that the given BizProcessor runs as a join job. When run, the job writes the video
 * start request. If no web token exists or the write fails, it reports an INVALID_REQ
 * VIDEO_START_ACK. Later it records the session ids from the join reply on the processor's
 * handler.
 */
package com.duowan.mobile.model.channel;

import android.annotation.SuppressLint;

import com.duowan.mobile.parser.ChannelProtoNative;
import com.duowan.mobile.parser.ChannelProtoParser;
import com.duowan.mobile.uauth.UAuth;
import com.duowan.mobile.utils.YLog;

@SuppressLint("DefaultLocale")
public class Live
{
	private static final Object TAG_LIVE = Live.class;
	private static final Object TAG = Live.class;
	private ChannelResourceProvider mProvider;
	
	public Live(ChannelResourceProvider provider)
	{
		this.mProvider = provider;
	}
	
	public void updateLiveConfig(int mediaIP, int mediaPort)
	{
		// Root sid, current sid and app id are read from the provider's state at call time, so the
		// update targets whichever session is active then.
		State current = current();
		byte[] data = ChannelProtoNative.toUpdateVideoRecordConfigReq(current.rootSid(), current.currentSid(), mediaIP, mediaPort, current.appId());
		writeProto(data);
	}
	
	public void startLiveShow(BizProcessor processor, int bindRoom)
    {
		// Delegates with kickAll set to true.
		startLiveShow(processor, bindRoom, true);
	}
	
	/**
	 * Runs a live join job on the given processor.
	 * 
	 * @param processor
	 * 			  which session processor
	 * @param bindRoom
	 * 			  which ASP sid
	 * @param kickAll whether the start request asks to kick all
	 */
	public void startLiveShow(BizProcessor processor, int bindRoom, boolean kickAll)
    {
		BizProcessor.JoinJob liveJob = new LiveJob(processor, bindRoom, kickAll);
		// The job is only handed to the processor here; the start request itself is written in
		// LiveJob.run.
		processor.runJoinJob(liveJob);
	}
	
	/**
	 * Join job carrying the bound room and kick flag: run sends the start request and onJoinReal
	 * records the sids from the join reply.
	 */
	static class LiveJob extends BizProcessor.JoinJob
	{
		private int mBindRoom;
		private boolean mKickAll;
		public LiveJob(BizProcessor processor, int  bindRoom, boolean kickAll)
		{
			super(processor);
			this.mBindRoom = bindRoom;
			this.mKickAll = kickAll;
		}
		
		@Override
		public String toString()
		{
			return String.format("LiveJob(sid = %d)", sid());
		}
		
		@Override
		public void run()
		{
			// A job cancelled before it runs writes nothing and reports no result.
			if (isCancelled())
			{
				YLog.info(TAG_LIVE, "Live job canncelled, room %d", mBindRoom);
				return;
			}
			
			Store store = mProcessor.getChannel().getStore();
			String pid = store.livePID();
			String ticket = UAuth.getWebToken();
			YLog.info(TAG_LIVE, "LiveJob run start video request pid:%s bindRoom:%d mKickAll:%b", pid, mBindRoom, mKickAll);
			
            // Because of the short-circuit, a null token skips the write entirely; both failure
            // paths send the same INVALID_REQ acknowledgement with zero fields, so listeners still
            // get a VIDEO_START_ACK.
            if (ticket == null || !mProcessor.writeProto(ChannelProtoNative.toVideoStartReq(store.livePID(), 0, 0, mBindRoom, ticket.getBytes(), mKickAll)))
            {
                YLog.error(TAG_LIVE, "Cannot start live for ticket null or failed to write proto, ticket null : %B", ticket == null);
                mProcessor.notifyResult(Channel.Msg.VIDEO_START_ACK, ChannelProtoParser.VideoStartAck.Result.INVALID_REQ, 0, 0, 0, 0, 0, 0, 0);
            }
        }

		@Override
		public void onJoinReal(final ChannelProtoParser.ChannelProto pro)
		{
			// Parsing and the state update run on the processor's handler, not the calling thread,
			// so mSid and the current sids change there.
			mProcessor.getHandler().post(new Runnable()
			{
				public void run()
				{
					ChannelProtoParser.JoinSessionReal ack = ChannelProtoParser.JoinSessionReal.from(pro);
					mSid = ack.top_sid;
					mProcessor.current().setSids(ack.top_sid, ack.asid);
					YLog.info(TAG, "LiveJob onJoinReal, sid %d", mSid);
				}
			});
		}
	}
	
	/**
	 * Sends the video stop request.
	 */
	public void stopLiveShow()
	{
		YLog.info(TAG_LIVE, "stopLiveShow");
		byte[] data = ChannelProtoNative.toVideoStopReq();
		writeProto(data);
	}
	
	private void writeProto(byte[] data)
	{
		// All writes made by Live itself go through the provider's proto accessor, unlike LiveJob,
		// which writes through its processor.
		mProvider.getProtoAccessor().writeProto(data);
	}
	
	private State current()
	{
		return mProvider.current();
	}
	
}
