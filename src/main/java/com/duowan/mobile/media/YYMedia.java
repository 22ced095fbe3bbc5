/*
 * Client-side proxy for a media service running behind Android's Messenger API. The constructor
 * binds to YYMediaService, and each public operation puts its arguments in a Bundle on a Message
 * whose what code names the operation, then hands it to sendMessage. sendMessage tags the message
 * with this instance's index, and drops it while no service Messenger is held. Replies come back
 * to EventHandler on the Looper given to the constructor, which dispatches on the event code to
 * whichever listener is set and updates the statistics fields. connect resets those statistics,
 * the getters read them, per-session snapshots pile up in resultList until drained, and release
 * unregisters and unbinds.
 */
package com.duowan.mobile.media;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YYMedia {
	static {
		// The native libraries load in this order when the class is first initialized, before any
		// instance exists; if either cannot be found, class initialization fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("yycommonlib");
		System.loadLibrary("medialibrary");
	}

	// speex mode
	public static final int SPEEX_MODE_PC = 301;
	public static final int SPEEX_MODE_MOBILE = 302;
	
	// session type
	public static final int MODE_CHANNEL 	= 303;
	public static final int MODE_1ON1 		= 304;
	public static final int MODE_FILE 		= 305;
	public static final int MODE_MP4 		= 309;
	
	// media error event
	public static final int MEDIA_ERROR = 400;
	public static final int ERROR_INIT_RECORD_DEVICE = 401;
	public static final int ERROR_INIT_AUDIO_DEVICE = 402;

	/* outside event*/
	/*channel event*/
	public static final int MEDIA_PUBLIC_TEXT = 603;
	public static final int MEDIA_SPEAKER = 604;
	public static final int MEDIA_PROGRESS_UPDATE = 605;
	public static final int MEDIA_VOLUME_UPDATE = 607;
	/*record event*/
	public static final int MEDIA_RECORD_EVENT = 608;
	public static final int MEDIA_RECORD_DATA = 612;
	/*connection event*/
	public static final int MEDIA_CONNECTION_EVENT = 609;
	public static final int MEDIA_STATISTICS = 611;
	public static final int MEDIA_RECORD_STATUS = 610;
	public static final int MEDIA_MP_SEND_EVENT = 613;
	public static final int MEDIA_PROXY_CONNECTION_EVENT = 614;
	public static final int MEDIA_AUDIO_ENGINE_EVENT = 615;
	public static final int MEDIA_AUDIOPLAYER_STATUS_EVENT = 617;
	public static final int MEDIA_AUDIOPLAYER_PROGRESS = 618;	
	public static final int MEDIA_VIDEO_DRAWING_EVENT = 619;
	public static final int MEDIA_VIDEO_FUN_CALL_EVENT = 620;
	public static final int MEDIA_VIDEO_STREAM_STATE_EVENT = 621;
	
	/*video*/
	public static final int MEDIA_VIDEO_STREAM = 616;
	
	public static final int MEDIA_VIDEO_UPLOAD = 904;
	
	/*1on1 event*/
    public static final int MEDIA_1ON1_EVENT_PEER_READY 	= 905;
    public static final int MEDIA_1ON1_EVENT_ACCEPT_BY_PEER = 906;
    public static final int MEDIA_1ON1_EVENT_REJECT_BY_PEER = 907;
    public static final int MEDIA_1ON1_EVENT_PEER_PING = 908;    
    public static final int MEDIA_1ON1_EVENT_PEER_PING_RESP = 909;
    
    public static final int MEDIA_RTT = 910;
    
    public static final int MEDIA_GET_SESSION_VIDEO_INFO = 911;
	
    // media protocol
	public static final int MEDIA_PROTO = 98;
	public static final int MEDIA_PROTO_1ON1_SHAKE_HAND = 1;
	public static final int MEDIA_PROTO_1ON1_ACCEPT = 2;
	public static final int MEDIA_PROTO_1ON1_REJECT = 3;
	public static final int MEDIA_PROTO_1ON1_SHAKE_HAND_RESP = 4;
	
	public static final int PROTOCOL_VERSION = 1;
	
	/**
	 * Bundle key under which sendMessage writes mIndex into every outgoing message, the
	 * registration and unregistration messages included.
	 */
	public static final String CONTENT_VALUE_INDEX = "INDEX_VALUE";
	
	/**
	 * Subtracted from System.currentTimeMillis() when the constructor forms mIndex; the difference
	 * plus the working mode is then narrowed to int.
	 */
	public static final long TIMETAGSTARTPOINT = 1308000000000L;
	
	/**
	 * The handler forwards MEDIA_PUBLIC_TEXT events to onPubText, using the bundle's from, color
	 * and pubtext values.
	 */
	public interface OnPubTextListener{
		public void onPubText(int from, int color, String text);
		public void onPubTextExtend(int from, int color, String text, Map<String, String> extend);
	}
	
	/**
	 * Receives MEDIA_CONNECTION_EVENT; the three ints are the bundle's mediastatus, wparam and
	 * lparam, passed on without interpretation.
	 */
	public interface OnMediaConnectionStatusListener{
		public void onMediaConnectionStatusChange(int connectionStatus, int wParam, int lParam);
	}
	
	/**
	 * Set through setOnRecordLocalFileListener. onEvent receives MEDIA_RECORD_EVENT's event, msgid
	 * and optionalmsg, and onVolumeUpdate receives MEDIA_VOLUME_UPDATE's volume.
	 */
	public interface IImListener{
    	public void onEvent(int recordStatus, int msgid, String optionalMsg);
    	public void onVolumeUpdate(int volume);
    }
    
	/**
	 * Gets a fresh array copied from speakerList each time a MEDIA_SPEAKER event replaces the
	 * list.
	 */
	public interface OnSpeakerChangeListener
	{
		public void onSpeakerChange(int[] speakerList);
	}

	/**
	 * Set through setProtoProcessor. The handler calls writeGetSessionVideoInfo with the appid
	 * from a MEDIA_GET_SESSION_VIDEO_INFO event and ignores the boolean it returns.
	 */
	public interface ProtoTransmitor{
		public boolean readProto(byte[] buffer);
		public boolean writeProto(byte[] buffer);
		public boolean writeGetSessionVideoInfo(int sid);
	}
	
	/**
	 * Receives MEDIA_VIDEO_STREAM with the bundle's event, streamid array, cnt and groupid. count
	 * is passed as sent and is not compared with the array length.
	 */
	public interface OnVideoStreamNotifyListener{
    	public void onVideoStream(int streamBegin, long[] idxarray, int count, long usergroup);
    }
	
	/**
	 * Called with the idx carried by a MEDIA_VIDEO_FUN_CALL_EVENT.
	 */
	public interface OnVideoFunctionCallFinishedListener{
        public void onFinish(long idx);
    }
	
	/**
	 * Called with the idx and open flag of a MEDIA_VIDEO_STREAM_STATE_EVENT, which is the kind of
	 * reply a queryIfVideoOpen request is matched to by idx.
	 */
	public interface OnVideoStreamOpenStateListener{
        public void onResult(long idx, boolean result);
    }
	
	/**
	 * Receives the appid, event and val ints of a MEDIA_VIDEO_UPLOAD event unchanged.
	 */
	public interface OnVideoUploadConnectListener
    {
        public void onEvent(int appid, int event, int val);
    }
    
    /**
     * Receives the error int from a MEDIA_ERROR event's bundle.
     */
    public interface IMediaErrorListener
    {
        public void onError(int error);
    }
    
	/**
	 * Fixed in the constructor and attached to every outgoing bundle, so the service can tell this
	 * instance's messages apart.
	 */
	private int mIndex = 0;
	/**
	 * Stored for the registration message, which sends it under workingMode once the service
	 * connects.
	 */
	private int mWorkingMode = 0;
	/**
	 * Wraps EventHandler. Registration sets it as replyTo, which is how service events reach this
	 * instance.
	 */
	private Messenger mMessenger = null;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; while it is null every
	 * operation is silently dropped.
	 */
	private Messenger mService = null;

	private Context mContext = null;
	
	/**
	 * Running sums of round-trip samples, divided by mStatisCountRttMS and mStatisCountRttRS to
	 * form the averages in getRTT, getRTTMS and getRTTRS.
	 */
	private int rttMS = 0;
	private int rttRS = 0;
	/**
	 * Integer percentage recomputed on each statistics event, or -1 while no normal packets have
	 * been counted.
	 */
	private int missingRate = 0;
	private int normalPackage = 0;
	private int missingPackage = 0;
	private String iplist ="";
	/**
	 * Accumulate across statistics events until getBytesRead or getBytesWrite returns and zeroes
	 * them.
	 */
	private int bytesRead = 0;
	private int bytesWrite = 0;
	
	/**
	 * Receive the same increments as bytesRead and bytesWrite but are not cleared on read, only by
	 * connect, so they cover the whole connection.
	 */
	private int bytesRead1on1 = 0;
	private int bytesWrite1on1 = 0;
	private int mStatisCountRttMS = 0;
	private int mStatisCountRttRS = 0;
	/**
	 * Overwritten, not summed, by each statistics event.
	 */
	private int mSpeakTime = 0;
	private int mListenTime = 0;
	
	private OnPubTextListener mOnPubTextListener;
	private OnMediaConnectionStatusListener mOnMediaConnectionStatusListener;
	private OnSpeakerChangeListener mOnSpeakerChangeListener;
	private ProtoTransmitor mProtoTransmitor;
	private IImListener mOnImFileListener;
	private OnVideoStreamNotifyListener mOnVideoStreamNotifyListener;
	private OnVideoFunctionCallFinishedListener mOnVideoFunctionCallFinishedListener = null;
	private OnVideoStreamOpenStateListener mOnVideoStreamOpenStateListener = null;
    private OnVideoUploadConnectListener mOnVideoUploadConnectListener = null;
    private IMediaErrorListener mMediaErrorListener = null;
	
    /**
     * Set from bindService's return value, and again in onServiceConnected. doUnBindService acts
     * only while it is true.
     */
    private boolean mIsBound = false;
    
	/*init service connection*/
	private ServiceConnection mConnection = new ServiceConnection() {

		// Registration happens here rather than in the constructor, because the service Messenger
		// only exists once the binder arrives.
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			YLog.debug(this, "YYMedia Connected with Service " + System.currentTimeMillis());
			mService = new Messenger(service);
 
			// register this client with the service
			Message msg = Message.obtain(null, YYMediaService.MEDIA_REGISTER_CLIENT, this.hashCode(), 0);
			// The reply Messenger and working mode travel with the registration. arg1 carries the
			// hash code of this anonymous connection object, and going through sendMessage adds
			// the index tag.
			msg.replyTo = mMessenger;
			Bundle bundle = new Bundle();
			bundle.putInt("workingMode", mWorkingMode);
			msg.setData(bundle);
			sendMessage(msg);
			
			mIsBound = true;
		}

		public void onServiceDisconnected(ComponentName componentName) {
			YLog.debug(this,"YYMedia disconnect with service");
			// Clearing mService turns later operations into no-ops. mIsBound stays true, so
			// release will still unregister and unbind.
			mService = null;
		}
	};
	
	/**
	 * Handler on the Looper passed to the YYMedia constructor. Every listener callback below runs
	 * on that thread, and all statistics fields are written there.
	 */
	@SuppressLint("HandlerLeak") 
    private class EventHandler extends Handler {
    	
    	public EventHandler(Looper looper){
    		super(looper);
    	}
    	
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MEDIA_AUDIOPLAYER_STATUS_EVENT:
            	// Audio-player status events are only logged; no listener receives them.
            	int e = msg.getData().getInt("event");
            	YLog.debug(this, "Media audioplayer status chagne event %d", e);
            	break;
            case MEDIA_VIDEO_FUN_CALL_EVENT:
            	long idx = msg.getData().getLong("idx");
            	YLog.debug(this, "Function Call finished " + idx);
            	if(mOnVideoFunctionCallFinishedListener != null)
            	{
            		mOnVideoFunctionCallFinishedListener.onFinish(idx);
            	}
            	            	
            	break;
            case MEDIA_VIDEO_STREAM_STATE_EVENT:
            	idx = msg.getData().getLong("idx");
            	boolean open = msg.getData().getBoolean("open");
            	YLog.debug(this, "state query result %d %b", idx, open);
            	// The field is read once, so the null check and the call use the same reference
            	// even if the setter runs in between.
            	OnVideoStreamOpenStateListener l = mOnVideoStreamOpenStateListener;
            	if(l != null)
            	{
            		l.onResult(idx, open);
            	}
            	
            	break;
            case MEDIA_RECORD_EVENT:
            	Bundle b = msg.getData();
            	int event = b.getInt("event");
            	int msgid = b.getInt("msgid");
            	String optionalMsg = b.getString("optionalmsg");
            	// The event is dropped, not even logged, when no listener is set.
            	if(mOnImFileListener != null)
            	{
            		mOnImFileListener.onEvent(event, msgid, optionalMsg);
            		YLog.debug(this, "Record event " + event);
            	}
            	break;
            case MEDIA_SPEAKER:
            	// The list is replaced, not merged: cleared, refilled in the order of the bundle's
            	// array, then copied out to the listener by sendSpeakerList.
            	int[] list = msg.getData().getIntArray("speaker");
            	speakerList.clear();
            	for(int i=0;i<list.length;i++)
            	{
            		speakerList.add(list[i]);
            		YLog.debug(this, "Speaker %d", list[i]);
            	}
            	
            	sendSpeakerList();
            	YLog.debug(this,"YYMedia Speaker change");
            	break;
            case MEDIA_CONNECTION_EVENT:
            	Bundle media_ready_bundle = new Bundle();
            	media_ready_bundle = msg.getData();
            	int connectionStatus = media_ready_bundle.getInt("mediastatus");
            	int wparam = media_ready_bundle.getInt("wparam");
            	int lparam = media_ready_bundle.getInt("lparam");
            	
            	YLog.debug(this, "Media Connect event " + connectionStatus);
            	
            	if(mOnMediaConnectionStatusListener != null)
            	{
            		mOnMediaConnectionStatusListener.onMediaConnectionStatusChange(connectionStatus, wparam, lparam);
            	}
            	break;
            case MEDIA_PUBLIC_TEXT:
            	if(mOnPubTextListener != null)
            	{
            		mOnPubTextListener.onPubText(msg.getData().getInt("from"),
            				msg.getData().getInt("color"), msg.getData().getString("pubtext"));
            	}
            	break;
            case MEDIA_STATISTICS:
            	Bundle statistics = new Bundle();
            	statistics = msg.getData();
            	
            	// A -1 RTT sample is skipped, so it neither adds to the sum nor counts toward the
            	// average. Example: samples 80, -1 and 120 give a sum of 200 over 2, so an average
            	// of 100.
            	int sid = statistics.getInt("sid");
            	int rm = statistics.getInt("rttMS");
            	if(rm != -1)
            	{
            		rttMS += rm;
            		mStatisCountRttMS ++;
            	}
            	int rs = statistics.getInt("rttRS");
            	if(rs != -1)
            	{
            		rttRS += rs;
            		mStatisCountRttRS ++;
            	}
            	
            	// Packet counts replace the stored values instead of adding to them, again keeping
            	// the old value when -1 arrives.
            	int tp = statistics.getInt("normalPackage");
            	if(tp != -1)
            	{
            		normalPackage = tp;
            	}
            	
            	int mp = statistics.getInt("missingPackage");
            	if(mp != -1)
            	{
            		missingPackage = mp;
            	}
            	mSpeakTime = statistics.getInt("speakTime");
            	mListenTime = statistics.getInt("listenTime");
            	
            	// Truncated integer percentage of all packets: 5 missing and 95 normal gives 5 *
            	// 1.0 / 100 * 100 = 5. With zero normal packets the rate is -1, even if some were
            	// missing.
            	if(normalPackage != 0)
            	{
            		missingRate = (int) (missingPackage * 1.0 / (normalPackage + missingPackage) * 100);            		
            	}
            	else
            	{
            		missingRate = -1;
            	}
            	
            	// The same byte deltas feed both the read-and-reset counters and the 1on1
            	// counters.
            	bytesRead += statistics.getInt("bytesRead");
            	bytesWrite += statistics.getInt("bytesWrite");
            	
            	bytesRead1on1 += statistics.getInt("bytesRead");
            	bytesWrite1on1 += statistics.getInt("bytesWrite");
            	
            	// Replaced by each event's iplist, and not reset by connect.
            	iplist = statistics.getString("iplist");
            	
            	YLog.debug(this,iplist + " LR " + missingRate + "%" + " MP " + missingPackage + " TP " + getTotalPackageCount() +
            			" RTT-LOCAL " + getRTTMS() + " RTT-REMOTE " + getRTTRS() + " BR " + bytesRead + " BW " + bytesWrite + " ST " + mSpeakTime + " LT " + mListenTime);
            	
            	// Snapshots this sid using the combined average RTT (-1 if either direction is
            	// unusable), the current missing count and the total count.
            	putChannelMediaStatItem(sid, getRTT(), missingPackage, getTotalPackageCount());
            	
            	break;
            case MEDIA_VOLUME_UPDATE:
            	Bundle mediaBundle = new Bundle();
            	mediaBundle = msg.getData();
            	int volume = mediaBundle.getInt("volume");
            	if(mOnImFileListener != null)
            	{
            		mOnImFileListener.onVolumeUpdate(volume);
            		YLog.debug(this, "Volume update " + volume);
            	}
            	break;
            case MEDIA_VIDEO_STREAM:
            	if(mOnVideoStreamNotifyListener != null)
            	{
            		int streamEvent = msg.getData().getInt("event");
            		long[] array = msg.getData().getLongArray("streamid");
            		int count = msg.getData().getInt("cnt");
            		long groupid = msg.getData().getLong("groupid");
            		mOnVideoStreamNotifyListener.onVideoStream(streamEvent, array, count, groupid);
            	}
            	break;
            case MEDIA_VIDEO_UPLOAD:
                {
                    Bundle b1 = msg.getData();
                    int appid = b1.getInt("appid");
                    int uploadEvent = b1.getInt("event");
                    int val = b1.getInt("val");
                    
                    if(mOnVideoUploadConnectListener != null)
                    {
                        mOnVideoUploadConnectListener.onEvent(appid, uploadEvent, val);
                    }
                    YLog.debug(this, "MEDIA_VIDEO_UPLOAD::appid %d, port %d, val %d", appid, uploadEvent, val);
                }
            	break;
            case MEDIA_GET_SESSION_VIDEO_INFO:
            	{
                    Bundle b1 = msg.getData();
                    int id = b1.getInt("appid");
                    if(mProtoTransmitor != null)
                    {
                    	mProtoTransmitor.writeGetSessionVideoInfo(id);
                    }
            	}
                break;
            case MEDIA_RTT:
            	Bundle rttBundle = new Bundle();
            	rttBundle = msg.getData();
            	// Stored as given and independent of the averaged RTT fields above; read back
            	// through getChanelRtt.
            	mChannelRtt = rttBundle.getInt("rtt");
            	break;
            case MEDIA_ERROR:
                {
                    Bundle errorBundle = msg.getData();
                    int errorCode = errorBundle.getInt("error");
                    if(mMediaErrorListener != null)
                    {
                        mMediaErrorListener.onError(errorCode);
                    }
                }
                break;
            // Event codes with no case here, such as MEDIA_RECORD_DATA or
            // MEDIA_AUDIOPLAYER_PROGRESS, are only logged.
            default:
            	YLog.warn(this,"YYMedia Unknow message type" + msg.what);
            }
        }
    }
	
	/**
	 * Binding starts at the end of construction, but the service Messenger only arrives later in
	 * onServiceConnected. Any operation called before then is discarded by sendMessage, which
	 * isServiceOK can be used to check.
	 */
	public YYMedia(int workingMode, Context ctx, Looper looper){
		mContext = ctx;
		mMessenger = new Messenger(new EventHandler(looper));
		// Example: with workingMode MODE_1ON1 (304) and the clock at TIMETAGSTARTPOINT + 1000,
		// mIndex is 1304. A larger difference is narrowed to int by keeping its low 32 bits.
		mIndex = (int) (System.currentTimeMillis() - TIMETAGSTARTPOINT + workingMode);
		mWorkingMode = workingMode;

		YLog.debug(this,"YYMedia instance " + mIndex + " created for working mode " + mWorkingMode);
		
		doBindService();
	}

	/**
	 * Every operation funnels through here. No service means the message is discarded without
	 * error, and a RemoteException is logged and swallowed, so callers never learn whether
	 * delivery happened.
	 */
	private void sendMessage(Message msg){
		//if the service has not been bound, it will not send anything
		try{
			// The index is put into the data bundle after the caller has filled it, so it is added
			// alongside the operation's own keys.
			if(mService != null){
				msg.getData().putInt(CONTENT_VALUE_INDEX, mIndex);
				mService.send(msg);
			}
		}
		catch (RemoteException e) {
			YLog.error(this, e);
		}
	}
	
	/**
	 * True from onServiceConnected until onServiceDisconnected; release does not clear mService.
	 */
	public boolean isServiceOK()
	{
		return mService != null;
	}
	
	/**
	 * Besides sending OP_PREPARE, this appends a statistics item for sid. A later statistics event
	 * with the same sid updates that item instead of adding another.
	 */
	public void prepare(int uid, int sid, int subSid, byte[] cookie, int timestamp, int cookiekeyver){

		Message msg = Message.obtain(null, YYMediaService.OP_PREPARE, 0, 0);
		Bundle bundle = new Bundle();
		YLog.debug(this, "uid " + uid);
		bundle.putInt("uid", uid);
		bundle.putInt("sid", sid);
		bundle.putInt("subSid", subSid);
		bundle.putByteArray("cookie", cookie);
		bundle.putInt("loginstamp", timestamp);
		bundle.putInt("cookiekeyVer", cookiekeyver);
		msg.setData(bundle);
		// The item gets only its sid here; putChannelMediaStatItem fills in rtt, lac, acc and
		// timeStamp when statistics arrive.
		MediaChannelStatisticsItem newItem = new MediaChannelStatisticsItem();
		newItem.sid = sid;
		resultList.add(newItem);
		sendMessage(msg);
		
		YLog.debug(this,"YYMedia prepare");
	}
	
	/**
	 * Each server is stored under its list position as a string key ("0", "1", …) and SIZE gives
	 * the count, so the receiver can read them back in order. An empty list sends only OP and SIZE
	 * 0.
	 */
	public void networkOP(int oper, List<IPInfo> mediaServerList)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_IP, 0, 0);
		Bundle bundle = new Bundle();
		
		int serverIndex = 0;
		for(IPInfo info: mediaServerList)
		{
			bundle.putSerializable(String.valueOf(serverIndex), info);
			serverIndex += 1;
		}
		
		bundle.putInt("OP", oper);
		bundle.putInt("SIZE", mediaServerList.size());
		
		YLog.debug(this,"Network OP " + oper);
		
		msg.setData(bundle);
		sendMessage(msg);
	}

	/**
	 * Resets every statistics field and the speaker list before sending OP_CONNECT, so the
	 * counters describe only the new connection. resultList, iplist and mChannelRtt are left as
	 * they are.
	 */
	public void connect(){
		Message msg = Message.obtain(null, YYMediaService.OP_CONNECT, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		YLog.debug(this,"Clear all statistics result");
		
		missingRate = 0;
		normalPackage = 0;
		missingPackage = 0;
		
		rttMS = 0;
		rttRS = 0;
			
		bytesRead = 0;
		bytesWrite = 0;
		
		bytesRead1on1 = 0;
		bytesWrite1on1 = 0;
		
		mStatisCountRttMS = 0;
		mStatisCountRttRS = 0;
		mSpeakTime = 0;
		mListenTime = 0;
		YLog.debug(this, "clear speaker list");
		speakerList.clear();
		sendMessage(msg);
		
		YLog.debug(this,"Connect");
	}
	
	/**
	 * Sends OP_DISCONNECT only. Statistics and the service binding are left as they are; release
	 * does the unbinding.
	 */
	public void disconnect() throws IllegalStateException{
		Message msg = Message.obtain(null, YYMediaService.OP_DISCONNECT, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessage(msg);
		
		YLog.debug(this,"Disconnect");
	}
	
	/**
	 * The three ids go under idx, streamId and groupId; stopVideoPlayback and queryIfVideoOpen use
	 * the same keys.
	 */
	public void startVideoPlayback(long idx, long streamId, long groupId)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_VIDEO_START, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putLong("idx", idx);
		bundle.putLong("streamId", streamId);
		bundle.putLong("groupId", groupId);
		msg.setData(bundle);
		sendMessage(msg);
		
		YLog.debug(this,"Video::Start");
	}
	
	public void stopVideoPlayback(long idx, long streamId, long groupId)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_VIDEO_STOP, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putLong("idx", idx);
		bundle.putLong("streamId", streamId);
		bundle.putLong("groupId", groupId);
		msg.setData(bundle);
		sendMessage(msg);
		
		YLog.debug(this,"Video::stop");
	}
	
	/**
	 * The answer is not returned here; a MEDIA_VIDEO_STREAM_STATE_EVENT later delivers an idx and
	 * open flag to OnVideoStreamOpenStateListener.
	 */
	public void queryIfVideoOpen(long idx, long streamId, long groupId)
	{
		Message msg = Message.obtain(null, YYMediaService.QUERY_VIDEO_STATE, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putLong("idx", idx);
		bundle.putLong("streamId", streamId);
		bundle.putLong("groupId", groupId);
		msg.setData(bundle);
		sendMessage(msg);
		
		YLog.debug(this,"Video::query open");
	}
	
	/**
	 * Dimensions and modes are passed through as plain ints with no range checks on this side.
	 */
	public void createVideoDevice(long idx, int width, int height, int fillMode, int rotateMode)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_CREATE_VIDEO_DEVICE, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putLong("idx", idx);
		bundle.putInt("width", width);
		bundle.putInt("height", height);
		bundle.putInt("fillMode", fillMode);
		bundle.putInt("rotateMode", rotateMode);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void releaseVideoDevice(long idx)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_RELEASE_VIDEO_DEVICE, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putLong("idx", idx);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void pauseVideo(long idx)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_PAUSE_VIDEO, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putLong("idx", idx);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void resumeVideo(long idx)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_RESUME_VIDEO, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putLong("idx", idx);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	/**
	 * true goes under key fgbg when the app moves to the background.
	 */
	public void switchfgbg(boolean isBg)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_SWITCH_FG_BG, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putBoolean("fgbg", isBg);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void switchSubView(long idx)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_SWITCH_SUBVIEW, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putLong("idx", idx);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void setSubViewDisplayMode(long idx, boolean isSubScreenMode)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_SET_DISPLAY_MODE, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putLong("idx", idx);
		bundle.putBoolean("displayMode", isSubScreenMode);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	/**
	 * Servers are keyed by list position exactly as in networkOP, but the count key here is
	 * lowercase size rather than SIZE.
	 */
	public void updateAppInfo(long idx, int appid, long ugi, List<IPInfo> serverList, int flag)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_UPDATE_APP_INFO, 0, 0);
		Bundle bundle = new Bundle();
		
		bundle.putLong("idx", idx);		
		bundle.putInt("appid", appid);
		bundle.putLong("ugi", ugi);

		int serverIndex = 0;
		for(IPInfo info: serverList)
		{
			bundle.putSerializable(String.valueOf(serverIndex), info);
			serverIndex += 1;
		}
		
		bundle.putInt("size", serverList.size());
		bundle.putInt("flag", flag);
		msg.setData(bundle);
		
		sendMessage(msg);
		
		YLog.debug(this,"Video::UpdateAppInfo");
	}
	
	/**
	 * Sends OP_GET_RTT for the given idx and appid. Any rtt value that comes back as a MEDIA_RTT
	 * event is stored for getChanelRtt.
	 */
	public void updateRtt(long idx, int appid)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_GET_RTT, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putLong("idx", idx);
		bundle.putInt("appid", appid);
		
		msg.setData(bundle);
		
		sendMessage(msg);
		
		YLog.debug(this,"Video::Get Rtt");
	}
	
	public void switchPubText(boolean onOff)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_SWITCH_PUBTEXT, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putBoolean("onOff", onOff);
		msg.setData(bundle);
		sendMessage(msg);
		
		YLog.debug(this, "YYMedia switchPubText:" + onOff);
	}
	
	public void switchVoiceData(boolean onOff)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_SWITCH_VOICEDATA, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putBoolean("onOff", onOff);
		msg.setData(bundle);
		sendMessage(msg);
		
		YLog.debug(this, "YYMedia switchVoiceData:%B", onOff);
	}
	
	/**
	 * Both switches travel in one OP_SWITCH_VOICEDATA_PUBTEXT message, so the service gets them
	 * together instead of through two separate switch calls.
	 */
	public void switchPubTextAndVoiceData(boolean audioEnable, boolean pubTextEnable)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_SWITCH_VOICEDATA_PUBTEXT, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putBoolean("audioEnable", audioEnable);
		bundle.putBoolean("pubTextEnable", pubTextEnable);
		msg.setData(bundle);
		sendMessage(msg);
		
		YLog.debug(this, "YYMedia switch PubText:%B VoiceData:", pubTextEnable, audioEnable);
	}
	
	/**
	 * The three text variants share the message key. Variant 2 adds nickname, and they differ
	 * otherwise only in operation code.
	 */
	public void sendChannelPubText(String text){
		
		Message msg = Message.obtain(null, YYMediaService.OP_SEND_TEXT, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putString("message", text);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void sendChannelPubText2(String text, String nickname){
		Message msg = Message.obtain(null, YYMediaService.OP_SEND_TEXT2, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putString("message", text);
		bundle.putString("nickname", nickname);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void sendChannelPubText3(String text){
		Message msg = Message.obtain(null, YYMediaService.OP_SEND_TEXT3, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putString("message", text);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void resetSubSid(int subsid){
		Message msg = Message.obtain(null, YYMediaService.OP_RESET_SUBSID, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("subsid", subsid);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	/**
	 * proto and seq are sent as given; this side does not check them against the MEDIA_PROTO
	 * constants.
	 */
	public void sendMediaProto(int proto, int seq){
		Message msg = Message.obtain(null, YYMediaService.OP_SEND_MEDIA_PROTO, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("proto", proto);
		bundle.putInt("seq", seq);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	/**
	 * Start and stop are separate operation codes with empty bundles; only the index tag is added.
	 */
	public void startSendP2pPing3()
	{
		Message msg = Message.obtain(null, YYMediaService.OP_START_SEND_P2PPING3, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessage(msg);
	}
	public void stopSendP2pPing3()
	{
		Message msg = Message.obtain(null, YYMediaService.OP_STOP_SEND_P2PPING3, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessage(msg);
	}

	public void startRecorder()
	{
		Message msg = Message.obtain(null, YYMediaService.OP_START_RECORDER, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void startCamera()
	{
		Message msg = Message.obtain(null, YYMediaService.OP_CAMERA_START, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void switchCamera(int camera)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_SWITCH_CAMERA, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("camera", camera);
		msg.setData(bundle);
		sendMessage(msg);
	}
	public void setTorch(boolean on)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_SET_TORCH, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putBoolean("on", on);
		msg.setData(bundle);
		sendMessage(msg);
	}
	/**
	 * Upload connection events come back as MEDIA_VIDEO_UPLOAD and are forwarded to
	 * OnVideoUploadConnectListener.
	 */
	public void startVideoUpload(int audioAppId, int videoAppId, int roomType, String programId)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_VIDEO_UPLOAD_START, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("audioAppId", audioAppId);
		bundle.putInt("videoAppId", videoAppId);
		bundle.putInt("roomType", roomType);
		bundle.putString("programId", programId);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void stopCamera()
	{
		Message msg = Message.obtain(null, YYMediaService.OP_CAMERA_STOP, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void stopRecorder()
	{
		Message msg = Message.obtain(null, YYMediaService.OP_STOP_RECORDER, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void stopVideoUpload(int audioAppId, int videoAppId)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_VIDEO_UPLOAD_STOP, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("audioAppId", audioAppId);
		bundle.putInt("videoAppId", videoAppId);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void switchLoudspeaker(boolean onoff)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_SWITCH_LOUD_SPEAKER, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putBoolean("onoff", onoff);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void updateVideoGroupId(int videoGroupId)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_UPDATE_VIDEO_GROUP_ID, 0, 0);
		Bundle bundle = new Bundle();
		
		YLog.debug(this, "videoGroupId %d", videoGroupId);
		
		bundle.putInt("videoGroupId", videoGroupId);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void start1on1Player()
	{
		Message msg = Message.obtain(null, YYMediaService.OP_START_1ON1_PLAYER, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void stop1on1Player()
	{
		Message msg = Message.obtain(null, YYMediaService.OP_STOP_1ON1_PLAYER, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void startRecordVideo(long userGroupId, long streamId, String programId)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_START_RECORD_VIDEO, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putLong("userGroupId", userGroupId);
		bundle.putLong("streamId", streamId);
		bundle.putString("programId", programId);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void stopRecordVideo(long userGroupId, long streamId)
	{
		Message msg = Message.obtain(null, YYMediaService.OP_STOP_RECORD_VIDEO, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putLong("userGroupId", userGroupId);
		bundle.putLong("streamId", streamId);
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	/**
	 * Also stops the service. Calling it again is harmless, because doUnBindService does nothing
	 * once mIsBound is false.
	 */
	public void release()
	{
		YLog.debug(this, "Do unbindService()");
		doUnBindService();
	}
	
	/**
	 * Combined round trip as the sum of the two averages, or -1 unless both averages lie in
	 * 1..5000. Example: rttRS 300 over 3 samples is 100, rttMS 240 over 2 is 120, so the result is
	 * 220; with no rttMS samples ms stays 0 and the result is -1.
	 */
	public int getRTT()
	{
		int rs = 0;
		int ms = 0;
		int result = -1;
		if(mStatisCountRttRS > 0)
		{
			rs = rttRS / mStatisCountRttRS;
		}
		if(mStatisCountRttMS > 0)
		{
			ms = rttMS / mStatisCountRttMS;
		}
		// Integer division truncates each average before the sum, so 250 over 3 samples counts as
		// 83.
		if(rs > 0 && rs <= 5000 && ms > 0 && ms <= 5000)
		{
			result = rs + ms;
		}
		return result;
	}
	
	/**
	 * Average of the rttMS samples, or -1 with no samples or when the average falls outside
	 * 1..5000. For example, 12000 over 2 samples gives 6000, which reports -1.
	 */
	public int getRTTMS()
	{
		int result = -1;
		if(mStatisCountRttMS > 0)
		{
			result = rttMS / mStatisCountRttMS;
		}else
		{
			return -1;
		}
		if(result <= 0 || result > 5000)
		{
			result = -1;
		}
		return result;
	}
	
	public int getRTTRS()
	{
		int result = -1;
		if(mStatisCountRttRS > 0)
		{
			result = rttRS / mStatisCountRttRS;
		}else
		{
			return -1;
		}
		if(result <= 0 || result > 5000)
		{
			result = -1;
		}
		return result;
	}
	
	/**
	 * Reports -1 both for the no-normal-packets case and for any value outside 0..100.
	 */
	public int getMissingRate()
	{
		if(missingRate < 0 || missingRate > 100)
		{
			return -1;
		}
		return missingRate;
	}


	public String getIPList()
	{
		return iplist;
	}
	
	/**
	 * Sum of the latest counts from the most recent statistics event; it is 0 after connect until
	 * one arrives.
	 */
	public int getTotalPackageCount()
	{
		return normalPackage + missingPackage;
	}
	
	public int getMissingPackageCount()
	{
		return missingPackage;
	}
	
	/**
	 * Read-and-reset: two calls with no statistics event between them return the total and then 0.
	 */
	public int getBytesRead()
	{
		int result = bytesRead;
		bytesRead = 0;
		return result;
	}
	
	public int getBytesWrite()
	{
		int result = bytesWrite;
		bytesWrite = 0;
		return result;
	}
	
	/**
	 * Not reset on read; only connect clears these.
	 */
	public int getBytesRead1on1()
	{
		return bytesRead1on1;
	}
	
	public int getBytesWrite1on1()
	{
		return bytesWrite1on1;
	}
	public int getListenTime()
	{
		return mListenTime;
	}
	
	public int getSpeakTime()
	{
		return mSpeakTime;
	}

	/**
	 * Each setter replaces any earlier listener. Passing null turns the callback off, since every
	 * dispatch in EventHandler checks for null first.
	 */
	public void setProtoProcessor(ProtoTransmitor protoProcessor){
		mProtoTransmitor = protoProcessor;
	}

	public void setMediaReadyListener(OnMediaConnectionStatusListener listener){
		this.mOnMediaConnectionStatusListener = listener;
	}
	
	public void setOnPubTextListener(OnPubTextListener listener){
		this.mOnPubTextListener = listener;
	}
	
	public void setOnVideoStreamNotifyListener(OnVideoStreamNotifyListener listener){
		this.mOnVideoStreamNotifyListener = listener;
	}
	public void setOnSpeakerChangeListener(OnSpeakerChangeListener listener){
		this.mOnSpeakerChangeListener = listener;
	}
	public void setOnRecordLocalFileListener(IImListener listener){
		this.mOnImFileListener = listener;
	}
	public void setOnVideoFunctionCallFinishedListener(OnVideoFunctionCallFinishedListener listener){
		this.mOnVideoFunctionCallFinishedListener = listener;
	}
	public void setOnVideoStreamOpenStateListener(OnVideoStreamOpenStateListener l)
	{
		this.mOnVideoStreamOpenStateListener = l;
	}
	
	public void setOnVideoUploadConnectListener(OnVideoUploadConnectListener listner)
    {
	    this.mOnVideoUploadConnectListener = listner;
    }
	
	public void setOnMediaErrorListener(IMediaErrorListener listener)
    {
        this.mMediaErrorListener = listener;
    }
	
	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. The connection itself is reported
	 * later through mConnection.
	 */
	private void doBindService() {
		YLog.debug(this, "YYMedia start connect with service");
		
		Intent intent = new Intent(mContext, YYMediaService.class);
		// Records whether the bind request was accepted, not whether the connection is up.
		mIsBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
		YLog.debug(this, "bound to service");
	}

	private void doUnBindService() {
		YLog.debug(this, "YYMedia start unbind with service");
		// The unregister message goes first, while the binding still stands and mService is still
		// set, before unbindService and stopService drop the link.
		if (mIsBound) {
			// unregister this client with the service
			Message msg = Message.obtain(null, YYMediaService.MEDIA_UNREGISTER_CLIENT);
			msg.replyTo = mService;
			Bundle bundle = new Bundle();
			msg.setData(bundle);
			sendMessage(msg);
			// Detach our existing connection.
			mContext.unbindService(mConnection);
			Intent intent = new Intent(mContext,YYMediaService.class);
			mContext.stopService(intent);
			mIsBound = false;
			YLog.debug(this,"YYMedia Unbind with service");
		}

	}
	
	/**
	 * Most recent speaker set, replaced wholesale by each MEDIA_SPEAKER event and cleared by
	 * connect.
	 */
	private ArrayList<Integer> speakerList = new ArrayList<Integer>();
	/**
	 * Copies into a new array, so the listener never holds speakerList itself; the copy is built
	 * even when no listener is set.
	 */
	private void sendSpeakerList()
	{
		int[] listToSend = new int[speakerList.size()];
		for(int i = 0; i < speakerList.size(); i ++)
		{
			listToSend[i] = speakerList.get(i);
		}
		if(mOnSpeakerChangeListener != null)
		{
			mOnSpeakerChangeListener.onSpeakerChange(listToSend);
		}
	}

	/**
	 * Statistics snapshots in arrival order. prepare and putChannelMediaStatItem append to it, and
	 * getChannelMediaStatResult drains it.
	 */
	private ArrayList<MediaChannelStatisticsItem> resultList = new ArrayList<MediaChannelStatisticsItem>();
	
	/**
	 * lac receives the missing-packet count and acc the total from the handler. The chosen item is
	 * overwritten with these values and stamped with the current time, so each run of one sid
	 * keeps only its newest snapshot.
	 */
	private void putChannelMediaStatItem(int sid, int rtt, int lac, int acc)
	{
		// Only the last item is compared: sid A, then B, then A again yields three items, not two.
		if(resultList.size() == 0 || resultList.get(resultList.size() - 1).sid != sid)
		{
			//create a new item here
			MediaChannelStatisticsItem newItem = new MediaChannelStatisticsItem();
			newItem.sid = sid;
			resultList.add(newItem);
			YLog.debug(this, "Add new static item for sid " + sid);
		}
		
		int pos = resultList.size() - 1;
		resultList.get(pos).rtt = rtt;
		resultList.get(pos).lac = lac;
		resultList.get(pos).acc = acc;
		resultList.get(pos).timeStamp = System.currentTimeMillis();
		
		for(int i = 0; i < resultList.size(); i++)
		{
			MediaChannelStatisticsItem item = resultList.get(i);
			YLog.debug(this, "Static item " + (i + 1)+ " timStamp " +  item.timeStamp + " sid " + item.sid + " rtt " 
			+ item.rtt + " lac " + item.lac + " acc " + item.acc);
		}
	}
	
	/**
	 * Each item is handed out once, since the list is emptied right after copying.
	 */
	public ArrayList<MediaChannelStatisticsItem> getChannelMediaStatResult()
	{
		// ArrayList.clone is shallow, so the returned list holds the same item objects, but later
		// appends do not reach it.
		ArrayList<MediaChannelStatisticsItem> result = (ArrayList<MediaChannelStatisticsItem>) resultList.clone();
		resultList.clear();
		return result;
	}
	
	/**
	 * -1 until the first MEDIA_RTT event, and not reset by connect.
	 */
	private int mChannelRtt = -1;
	public int getChanelRtt()
	{
		return mChannelRtt;
	}
}
