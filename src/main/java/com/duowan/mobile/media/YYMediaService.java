/*
 * Hosts a bound Android service that loads native media libraries and drives a MediaSDK on behalf
 * of clients that talk to it through a Messenger. Each client first sends MEDIA_REGISTER_CLIENT
 * with an index, which creates a ConnectionManager and stores it with the client's replyTo
 * Messenger in mConnectors. Later OP_* messages carry that index in their Bundle and are routed to
 * the matching ConnectionManager on a single background HandlerThread. Callbacks from MediaSDK and
 * ConnectionManager run in the other direction: inner handler classes turn them into Bundles and
 * sendMessage delivers them to the client registered under the callback's index.
 */
package com.duowan.mobile.media;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.duowan.mobile.utils.YLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YYMediaService extends Service {
	
	static{
		// Runs once when the class is loaded, before onCreate, so the native code is in place
		// before MediaSDK is built; if either library cannot be loaded, class loading fails with
		// an UnsatisfiedLinkError and the service cannot start.
		System.loadLibrary("yycommonlib");
		System.loadLibrary("medialibrary");
	}	
	
	/**
	 * Register and unregister codes share msg.what with the OP_* codes below, so every value
	 * handled in IncomingHandler must stay distinct.
	 */
	public final static int MEDIA_REGISTER_CLIENT = 1;
	public final static int MEDIA_UNREGISTER_CLIENT = 2;
	/**
	 * Set in onDestroy and checked by PlayerChangeHandler, so speaker callbacks that arrive after
	 * teardown change nothing and send nothing.
	 */
	private boolean mIsDestoryed = false;
	
	public final static int OP_PREPARE = 202;
	public final static int OP_CONNECT = 203;
	public final static int OP_DISCONNECT = 205;
	public final static int OP_SEND_TEXT = 209;
	public final static int OP_SWITCH_PUBTEXT = 210;
	public final static int OP_SWITCH_VOICEDATA = 211;
	public final static int OP_SWITCH_VOICEDATA_PUBTEXT = 212;
	public final static int OP_RESET_SUBSID = 213;
	public final static int OP_SEND_TEXT3 = 214;
	public final static int OP_GET_RTT = 215;
	public final static int OP_SEND_TEXT2 = 216;
	public final static int OP_CAMERA_START = 240;
	public final static int OP_CAMERA_STOP = 241;
	public final static int OP_VIDEO_UPLOAD_START = 242;
	public final static int OP_VIDEO_UPLOAD_STOP = 243;
	public final static int OP_SWITCH_CAMERA = 244;
	public final static int OP_SET_TORCH = 245;
	public final static int OP_START_1ON1_PLAYER = 248;
	public final static int OP_STOP_1ON1_PLAYER = 249;
	
	public final static int OP_VIDEO_START = 230;
	public final static int OP_VIDEO_STOP = 231;
	public final static int QUERY_VIDEO_STATE = 232;
	public final static int OP_UPDATE_APP_INFO = 233;
	public final static int OP_SET_CONNECTION_NUMBER = 236;
	public final static int OP_START_SEND_P2PPING3 = 238;
	public final static int OP_STOP_SEND_P2PPING3 = 239;
	public final static int OP_START_RECORDER = 223;
	public final static int OP_STOP_RECORDER = 224;
	public final static int OP_SWITCH_LOUD_SPEAKER = 226;
	public final static int OP_SEND_MEDIA_PROTO = 227;
	
	/**
	 * OP_IP is the msg.what value, while OP_ADD_SERVER_LIST through OP_RESET_SERVER_LIST are read
	 * from the "OP" key inside an OP_IP bundle, not from msg.what.
	 */
	public final static int OP_IP = 300;
	public final static int OP_ADD_SERVER_LIST = 301;
	public final static int OP_ADD_SERVER = 302;
	public final static int OP_REMOVE_SERVER = 303;
	public final static int OP_REMOVE_SERVER_LIST = 304;
	public final static int OP_RESET_SERVER_LIST = 305;
	public final static int OP_CREATE_VIDEO_DEVICE = 400;
	public final static int OP_RELEASE_VIDEO_DEVICE = 401;
	public final static int OP_PAUSE_VIDEO = 402;
	public final static int OP_RESUME_VIDEO = 403;
	public final static int OP_SWITCH_SUBVIEW = 404;
	public final static int OP_SET_DISPLAY_MODE = 405;
	public final static int OP_UPDATE_VIDEO_GROUP_ID = 406;
	public final static int OP_START_RECORD_VIDEO = 600;
	public final static int OP_STOP_RECORD_VIDEO = 601;	
	public final static int OP_SWITCH_FG_BG = 500;
	

	/**
	 * Used here only to log the SDK level when the library path is resolved.
	 */
	private static final int PLATFORM_VERSION;  
	   
    static {   
        PLATFORM_VERSION = Build.VERSION.SDK_INT;   
    } 
	
	private AudioManager mAudioManager = null;
	private Messenger mMessenger;
	
    /**
     * Keyed by the client index from the message Bundle; the map itself is used as the lock for
     * register, unregister, teardown and sendMessage.
     */
    private Map<Integer,Connector> mConnectors = null;
    /**
     * Holds the player ids currently reported as started. There is one list for the whole service
     * rather than one per connector, and it is emptied on OP_DISCONNECT and OP_RESET_SUBSID.
     */
    private List<Integer> mMicList = null;
	
    private MediaSDK mMediaSDK = null;
    private FatalHandler mFatalHandler = null;
	private HandlerThread mHandlerThread = null;
	/**
	 * Runs on the same looper as IncomingHandler and is handed to every ConnectionManager, so work
	 * posted there is serialised with incoming client messages.
	 */
	private Handler mHandler = null;
	/**
	 * Static and written by GetLibraryPath before it is passed to MediaSDK.setMediaSDKPara; it may
	 * stay null if neither candidate directory holds libyybase.so.
	 */
	static String nativeLibraryDir;
	
    /**
     * The call and state handlers are shared by every ConnectionManager; the index each callback
     * receives picks the client it answers.
     */
    private SyncCallhandler mSyncCallhandler = new SyncCallhandler();
    private BoolStateCallHandler mBoolStateCallHandler = new BoolStateCallHandler();
	private PubTextHandler mPubTextHandler = new PubTextHandler();
	private final PlayerChangeHandler mPlayerChangeHandler = new PlayerChangeHandler();
	private final VideoStreamNotifyHandler mVideoStreamNotifyHandler = new VideoStreamNotifyHandler();
	private final ConnectionEvent mConnectionEventHandler = new ConnectionEvent();
	private final VideoUploadEvent mVideoUploadEvent = new VideoUploadEvent();
	private final OnSendProtoBufEvent mSendProtoBufEvent = new OnSendProtoBufEvent();
	private final ReportStat mReportStatHandler = new ReportStat();

	@Override
	@SuppressLint("UseSparseArrays")
	public void onCreate(){
		super.onCreate();
		YLog.verbose(this, "YYMediaService start creation");

        //init audio manager 
        mAudioManager = (AudioManager)  getSystemService(AUDIO_SERVICE);
        
        mConnectors = new HashMap<Integer,Connector> ();

        // The thread has to be started before getLooper is called, because the looper only exists
        // once the thread is running.
        mHandlerThread = new HandlerThread("YYMediaService Handler Thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

		// Building IncomingHandler on the background looper means client messages are handled one
		// at a time off the main thread, in the order they arrive.
		mMessenger = new Messenger(new IncomingHandler(mHandlerThread.getLooper()));

		// Has to run before setMediaSDKPara below, because that call reads the static
		// nativeLibraryDir this method fills in.
		GetLibraryPath();

        mMediaSDK = new MediaSDK();
        mMediaSDK.setMediaSDKPara(nativeLibraryDir);
        mMediaSDK.initMediaSDK(this);
        // Each callback from MediaSDK carries an index, which the send* helpers use to choose the
        // client Messenger.
        mMediaSDK.setHandler(mPubTextHandler, mPlayerChangeHandler, mConnectionEventHandler, mVideoStreamNotifyHandler, mVideoUploadEvent, mSendProtoBufEvent);        

        mMicList = new ArrayList<Integer>();
        mIsDestoryed = false;
        // The fatal handler is created here, after the constructor; registration passes it to each
        // new ConnectionManager.
        mFatalHandler = new FatalHandler();
        
		YLog.debug(this, "YYMediaService created");
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Set first so that player callbacks racing with teardown are ignored.
		mIsDestoryed = true;
		// Every ConnectionManager is released under the map lock, so sendMessage and register
		// cannot run against a half-released entry; the map entries themselves are left in place.
		synchronized(mConnectors){
		Iterator<Integer> itr = mConnectors.keySet().iterator();
		while (itr.hasNext()){
			int key = itr.next();
			Connector conn = mConnectors.get(key);
			if (conn != null && conn.cm != null){
				conn.cm.release();
			}
		}
		}
		// Quitting the looper stops IncomingHandler as well, so any messages still queued after
		// this point are never handled.
		if (mHandlerThread != null){
			mHandlerThread.quit();
			mHandlerThread = null;
		}
		mHandler = null;
		YLog.debug(this, "YYMediaService destory");
	}

	/**
	 * Returns the instance created in onCreate, or null before onCreate has run.
	 */
	public MediaSDK getMediaSDKInstance(){
		return mMediaSDK;
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		YLog.verbose(this, "Bind by YYMedia " + System.currentTimeMillis());
		return mMessenger.getBinder();
	}
	
	/**
	 * Decodes each client Message by msg.what and calls the matching ConnectionManager method,
	 * reading arguments from the Bundle keys each case expects.
	 */
	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler{

		public IncomingHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg){
		    Bundle bundle = msg.getData();
		    // A Bundle without this key yields 0, so the message is treated as coming from client
		    // index 0.
		    int index = bundle.getInt(YYMedia.CONTENT_VALUE_INDEX);
		    // The lookup happens before the switch, so for an index that was never registered conn
		    // is null and each operation case that tests it does nothing.
		    Connector conn = mConnectors.get(index);
		    
			switch(msg.what){
			case MEDIA_REGISTER_CLIENT:
			{
				synchronized(mConnectors){
					// A second register for an index that is already known keeps the existing
					// connector and its original replyTo; the break leaves the switch, so
					// setChannelIndex and the log line below are skipped.
					if (mConnectors.containsKey(index)){
						YLog.debug(this, "Already binded, skip");
						break;
					}
										
					// The mode is passed through to ConnectionManager and is checked again after
					// the lock to decide whether this client becomes the channel client.
					ConnectionManager cm = new ConnectionManager(index, bundle.getInt("workingMode"), YYMediaService.this, 
							mHandler, mFatalHandler);
					cm.setSyncCallHandler(mSyncCallhandler);
					cm.setBoolStateCallHandler(mBoolStateCallHandler);
					Connector conn1 = new Connector(msg.replyTo, cm);
                   
                	mConnectors.put(index, conn1); 
                 
				}
				
				int workingMode = bundle.getInt("workingMode");
                // Only a MODE_CHANNEL client updates MediaSDK's channel index, which is later used
                // to route OP_GET_RTT replies.
                if(workingMode == YYMedia.MODE_CHANNEL)
                {
                    mMediaSDK.setChannelIndex(index);
                }
				
				YLog.verbose(this,"register from client " + index+" in mode "+bundle.getInt("workingMode"));
			}				
			break;
			case MEDIA_UNREGISTER_CLIENT:
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						conn.cm.release();
					}
					// The entry is removed even when conn is null, so unregistering an unknown
					// index is a no-op.
					mConnectors.remove(index);  
				}
				YLog.verbose(this,"unRegister from client " + index);
			break;
			
			case OP_IP:
			{
				List<IPInfo> list = new ArrayList<IPInfo>();
				// Entries are read from keys "0" to "SIZE-1"; a missing SIZE gives 0 and an empty
				// list.
				final int size =bundle.getInt("SIZE");
                for(int i = 0;i < size;i++){
                	list.add((IPInfo) bundle.getSerializable(String.valueOf(i))); 
                } 
                
                synchronized(mConnectors){
                	// The break leaves the whole switch, so an unregistered index skips the server
                	// update.
                	if(conn == null || conn.cm == null){
                	    break;
                	}
                	
                	ConnectionManager cm = conn.cm;

                	
                switch(bundle.getInt("OP"))	{
	            	case OP_ADD_SERVER_LIST:	
	            		YLog.debug(this,"add server list");
	            		cm.addServerList(list);
	            		break;
	            	// Single-server add and remove use only list.get(0), so the bundle must hold
	            	// at least one entry under key "0".
	            	case OP_ADD_SERVER: 
	            		YLog.debug(this,"add server");
	            		cm.addServer(list.get(0));
	            		break;
	            	case OP_REMOVE_SERVER: 
	            		YLog.debug(this,"remove server");
	            		cm.removeServer(list.get(0));
	            		break;
	            	case OP_REMOVE_SERVER_LIST: 
	            		YLog.debug(this,"remove server list");
	            		cm.removeServerList(list);
	            		break;
	            	case OP_RESET_SERVER_LIST: 
	            		YLog.debug(this,"reset IP");
	            		cm.resetServerList(list);
	            		break;
	            	default:
	                    YLog.error(this,"Unknow network OP");
	            		break;
                	}
                }
			}
			break;
			
			case OP_PREPARE:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "prepare");
						
						// Login parameters come straight from the bundle; any missing int key
						// yields 0 and a missing cookie yields null.
						conn.cm.prepare(bundle.getInt("uid"), bundle.getInt("sid"), bundle.getInt("subSid"), 
						    bundle.getByteArray("cookie"),bundle.getInt("loginstamp"),bundle.getInt("cookiekeyVer"));
					}
				}
			}
			break;

			case OP_CONNECT:
				if (conn != null && conn.cm != null){
					YLog.debug(this, "connect");
					
					conn.cm.connect();
				}
			break;
            case OP_START_1ON1_PLAYER:
                if (conn != null && conn.cm != null){
                    conn.cm.start1on1Player();
                }
            break;
            case OP_STOP_1ON1_PLAYER:
                if (conn != null && conn.cm != null){
                    conn.cm.stop1on1Player();
                }
            break;

			case OP_DISCONNECT:
				if (conn != null && conn.cm != null){
					YLog.debug(this, "disconnect");
					conn.cm.disconnect();
					// The shared speaker list is cleared on disconnect, but clients are not sent
					// an updated MEDIA_SPEAKER message here.
					mMicList.clear();
				}
			break;
			
			case OP_SET_CONNECTION_NUMBER:
			    if (conn != null && conn.cm != null){
                    YLog.debug(this, "set connection number");
                    conn.cm.setConnectorNumber(bundle.getInt("connectionNumber"));
                }
		    break;
			
			case OP_START_SEND_P2PPING3:
				if (conn != null && conn.cm != null){
					conn.cm.startSendP2pPing3() ;
				}
			break;
			case OP_STOP_SEND_P2PPING3:
				if (conn != null && conn.cm != null){
					conn.cm.stopSendP2pPing3() ;
				}
			break;
			case OP_START_RECORDER:
				if (conn != null && conn.cm != null){
					conn.cm.startRecorder();
				}
			break;
			
			case OP_STOP_RECORDER:
				if (conn != null && conn.cm != null){
					conn.cm.stopRecorder();
				}
			break;
			

			case OP_SEND_TEXT:
				if (conn != null && conn.cm != null){
					YLog.debug(this, "send text");
					conn.cm.sendPubText(bundle.getString("message"));
				}
			break;
			
			case OP_SEND_TEXT2:
				if (conn != null && conn.cm != null){
					YLog.debug(this, "send text");
					conn.cm.sendPubText2(bundle.getString("message"), bundle.getString("nickname"));
				}
			break;
			
			case OP_SEND_TEXT3:
				if (conn != null && conn.cm != null){
					YLog.debug(this, "send text");
					conn.cm.sendPubText3(bundle.getString("message"));
				}
			break;

			case OP_SWITCH_PUBTEXT:
				if (conn != null && conn.cm != null){
					YLog.debug(this, "switch pubtext");
					conn.cm.switchPubText(bundle.getBoolean("onOff"));
				}
			break;

			case OP_SWITCH_VOICEDATA:
				if (conn != null && conn.cm != null){
					YLog.debug(this, "switch voice data");
					conn.cm.switchAudio(bundle.getBoolean("onOff"));
				}
			break;
			case OP_SWITCH_VOICEDATA_PUBTEXT:
				if (conn != null && conn.cm != null){
					YLog.debug(this, "switch voice and pubtext");
					conn.cm.switchAudioAndPubText(bundle.getBoolean("audioEnable"), bundle.getBoolean("pubTextEnable"));
				}
			break;
			
			case OP_RESET_SUBSID:
				if (conn != null && conn.cm != null){
					YLog.debug(this, "reset sub Sid");
					conn.cm.resetSubSid(bundle.getInt("subsid"));
					// As with disconnect, moving to another sub-session empties the speaker list
					// without notifying clients.
					mMicList.clear();
				}
			break;
			
			case OP_GET_RTT:
			{
			    // The RTT comes from MediaSDK directly rather than from a ConnectionManager, so
			    // this case works whether or not conn is null.
			    final int rtt = mMediaSDK.jobSessionGetAvgRtt(bundle.getInt("appid"));
			    // The reply and the completion event for call "idx" go to the client at the SDK's
			    // channel index, not necessarily to the client that sent the request; if no
			    // channel client is registered, sendMessage drops both.
			    sendRtt(mMediaSDK.getChannelIndex(), rtt);
			    sendFuncCallFinishedEvent(mMediaSDK.getChannelIndex(),bundle.getLong("idx"));
			}
			break;
			
			// Changes the device-wide speakerphone setting through AudioManager, independent of
			// any connector; the key is lowercase "onoff", unlike "onOff" in the switch cases
			// above.
			case OP_SWITCH_LOUD_SPEAKER:
			{
				bundle = msg.getData();
				boolean onoff = bundle.getBoolean("onoff");
				YLog.debug(this, "Switch loud spekaer " + onoff);
				mAudioManager.setSpeakerphoneOn(onoff);
			}				
			break;
			
			case OP_SEND_MEDIA_PROTO:
			{
				bundle=msg.getData();
				int proto = bundle.getInt("proto");
				int seq = bundle.getInt("seq");
				// Only the ConnectionManager call is guarded; proto and seq are read from the
				// bundle either way.
				if (conn !=null && conn.cm != null)
				conn.cm.sendMediaProto(proto,seq);
			}
			break;

			case OP_CAMERA_START:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Start Camera");
						conn.cm.startCamera();
					}
				}
			}				
			break;
			
			case OP_SET_TORCH:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Set Torch");
						conn.cm.setTorchMode(bundle.getBoolean("on"));
					}
				}
			}				
			break;
			
			case OP_CAMERA_STOP:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Stop Camera");
						conn.cm.stopCamera();
					}
				}
			}				
			break;
			
			case OP_VIDEO_UPLOAD_START:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Start Upload video");
						conn.cm.startVideoUpload(bundle.getInt("audioAppId"),bundle.getInt("videoAppId"),bundle.getInt("roomType"),bundle.getString("programId"));
					}
				}
			}				
			break;
			
			case OP_VIDEO_UPLOAD_STOP:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Stop Upload video");
						conn.cm.stopVideoUpload(bundle.getInt("audioAppId"),bundle.getInt("videoAppId"));
					}
				}
			}				
			break;
			
			case OP_SWITCH_CAMERA:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Switch Camera");
						conn.cm.switchCamera(bundle.getInt("camera"));
					}
				}
			}				
			break;
			
			case OP_VIDEO_START:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Video::Start steram");
						conn.cm.startVideoPlayback(bundle.getLong("idx"),bundle.getLong("streamId"),bundle.getLong("groupId"));
					}
				}
			}				
			break;
			
			case OP_VIDEO_STOP:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Video::Stop steram");
						conn.cm.stopVideoPlayback(bundle.getLong("idx"),bundle.getLong("streamId"),bundle.getLong("groupId"));
					}
				}
			}				
			break;
			
			case OP_CREATE_VIDEO_DEVICE:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Video::Create Video device");
						conn.cm.createVideoDevice(bundle.getLong("idx"),
								bundle.getInt("width"),bundle.getInt("height"),
								bundle.getInt("fillMode"),bundle.getInt("rotateMode"));
					}
				}
			}				
			break;
			
			case OP_RELEASE_VIDEO_DEVICE:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Video::Release steram");
						conn.cm.releaseVideoDevice(bundle.getLong("idx"));
					}
				}
			}				
			break;
			
			case OP_PAUSE_VIDEO:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Video::Pause");
						conn.cm.pauseVideo(bundle.getLong("idx"));
					}
				}
			}				
			break;
			
			case OP_SWITCH_SUBVIEW:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Swithch 2 subView");
						conn.cm.switchSubView(bundle.getLong("idx"));
					}
				}
			}				
			break;

			case OP_SET_DISPLAY_MODE:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Set subView display mode");
						conn.cm.setDisplayMode(bundle.getLong("idx"),bundle.getBoolean("displayMode"));
					}
				}
			}				
			break;
			
			case OP_RESUME_VIDEO:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Video::Resume");
						conn.cm.resumeVideo(bundle.getLong("idx"));
					}
				}
			}				
			break;
			
			case OP_UPDATE_APP_INFO:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Video::Update AppInfo");
						List<IPInfo> videoServerList = new ArrayList<IPInfo>();
						// The server list is built from keys "0" to "size-1", like OP_IP but with
						// a lowercase "size" key.
						int videoServerSize = bundle.getInt("size");
						for(int i = 0; i < videoServerSize; i++){							
							videoServerList.add((IPInfo) bundle.getSerializable(String.valueOf(i)));
						}
						conn.cm.updateAppInfo(bundle.getLong("idx"),
								bundle.getInt("appid"), videoServerList, bundle.getInt("flag"));
					}
				}
			}
			break;
			
			case QUERY_VIDEO_STATE:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Video::query stream state");
						conn.cm.queryVideoIfOpen(bundle.getLong("idx"),bundle.getLong("streamId"),bundle.getLong("groupId"));
					}
				}
			}				
			break;
			
			case OP_UPDATE_VIDEO_GROUP_ID:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "Update videoGroupId");
						// Unlike the neighbouring video cases, the break sits inside the block;
						// control leaves the switch in the same way.
						conn.cm.updateVideoGroupId(bundle.getInt("videoGroupId"));
					}
				}
				break;
			}
			
			case OP_START_RECORD_VIDEO:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "start record video");
						conn.cm.startRecordVideo(bundle.getLong("userGroupId"),
								bundle.getLong("streamId"), bundle.getString("programId"));
					}
				}
				break;
			}
			
			case OP_STOP_RECORD_VIDEO:
			{
				synchronized(mConnectors){
					if (conn != null && conn.cm != null){
						YLog.debug(this, "stop record video");
						conn.cm.stopRecordVideo(bundle.getLong("userGroupId"),
								bundle.getLong("streamId"));
					}
				}
				break;
			}
			case OP_SWITCH_FG_BG:
				// The foreground/background flag goes only to the sender's ConnectionManager.
				if(conn != null && conn.cm != null){
					YLog.debug(this,"switch between fg/bg "+bundle.getBoolean("fgbg"));
					conn.cm.switchFgBg(bundle.getBoolean("fgbg"));
				}
				break;
			default:
				// Unknown codes fall through to Handler's default, which does nothing with them.
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * Returns false when there is no active network, because getActiveNetworkInfo then returns
	 * null; a network that exists but is not yet connected also gives false.
	 */
	public boolean isNetworkAvailable(){
        ConnectivityManager cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);  
        NetworkInfo ni = cManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
	}
	
	/**
	 * Decodes pushed public text and forwards it to the client at the callback's index.
	 */
	private class PubTextHandler implements MediaSDK.IOnPubText {
		public void onPubText(int index, int uid, int sessionid, int color, int textLength, byte[] text) {
			String content = null;
		
			try {
				// The text is decoded as UTF-16 little-endian from the whole array; every Java
				// platform supports this charset, so in practice content is not left null.
				content = new String(text, "utf-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
			sendPubTextToUI(index, uid, color, content);
		}
	};
	
	/**
	 * Keeps mMicList in step with player start and stop events and, after each change, pushes the
	 * whole list to the client at the callback's index.
	 */
	private class PlayerChangeHandler implements MediaSDK.IOnPlayerChange {
		public void onStart(int index, int player) {
			if (!mIsDestoryed){
				try{
					// Duplicate start events are logged but not added twice, so each player id
					// appears at most once.
					if (!mMicList.contains(player)){
						YLog.debug(this, "Add player %d", player);
						mMicList.add(player);
					}
					else{
						YLog.debug(this, "Wired, player %d already in the list", player);
					}
					// The full list is sent even when nothing changed, so the client always holds
					// the latest snapshot.
					sendSpeakerList(index);
				}catch(Exception ex){
					
				}
			}
		}
		public void onStop(int index, int player) {
		    if (!mIsDestoryed){
		        try{
                    // Player id 0 clears every entry rather than being treated as one player.
                    if (player == 0){
                        YLog.debug(this, "Clear all player");
                        mMicList.clear();
                    }
                    else if (mMicList.contains(player)){
                        YLog.debug(this, "Remove player %d", player);
                        // The cast to Integer selects List.remove(Object), which removes by value;
                        // passing the raw int would remove by position instead.
                        mMicList.remove((Integer)player);
                    }
                    else{
                        YLog.debug(this, "Wired, player %d is not in the list", player);
                    }
                    
                    sendSpeakerList(index);
		        }catch(Exception ex){
		        	ex.printStackTrace();
		        }
            }
		}
	};
	
	/**
	 * Forwards stream notifications unchanged, including the streamid array and count.
	 */
	private class VideoStreamNotifyHandler implements MediaSDK.IOnVideoStreamNotify{

		@Override
		public void onVideoStreamNotify(int index, int event, long[] streamid, int cnt, long groupId) {
			sendVideoStreamNotifyToUI(index, event, streamid, cnt, groupId);
		}
		
	}
	
    private class ConnectionEvent implements MediaSDK.IOnConnectEvent{

        @Override
        public void onChange(int index, int event, int wparam, int lparam) {
            sendMediaConnectionEvent(index, event, wparam, lparam);
        }

    }
    
    /**
     * Forwards upload connection notices with the app id, event and value packed into a Bundle.
     */
    private class VideoUploadEvent implements MediaSDK.IOnVideoUploadConnectNotify{
    	public void onNotify(int index, int appid, int event, int val) {
			sendVideoUploadEvent(index, appid, event, val);
		}
    }
    
    /**
     * Asks the client at the callback's index for session video info for one app id.
     */
    private class OnSendProtoBufEvent implements MediaSDK.IOnSendProtoBufNotify{
		@Override
		public void onWriteProtoGetSessionVideoInfo(int index, int appid) {
			sendGetSessionVideoInfo(index, appid);
		}
    }

	private void sendGetSessionVideoInfo(int index, int appid) {
		Message msg = Message.obtain(null, YYMedia.MEDIA_GET_SESSION_VIDEO_INFO, 0, 0);
	    Bundle bundle = new Bundle();
	    bundle.putInt("appid", appid);
	    msg.setData(bundle);
	    sendMessage(index, msg);
		
	}
	
	private void sendVideoUploadEvent(int index, int appid, int event, int val) {
		Message msg = Message.obtain(null, YYMedia.MEDIA_VIDEO_UPLOAD, 0, 0);
	    Bundle bundle = new Bundle();
	    bundle.putInt("appid", appid);
	    bundle.putInt("event", event);
	    bundle.putInt("val", val);
	    msg.setData(bundle);
	    sendMessage(index, msg);	
	}

	/**
	 * Flattens a MediaStatsItem into the primitive fields sendStatisticsData packs into a Bundle.
	 */
	private class ReportStat implements MediaSDK.IOnReportStat{

		@Override
		public void onResult(int index, MediaStatsItem result) {
		    sendStatisticsData(index,
		    		result.sid,
		    		result.getAvgRttMS(),
		    		result.getAvgRTTRS(),
		    		result.getMissingPackage(),
		    		result.getNormalPackage(),
		    		result.getBytesRead(),
		    		result.getBytesWrite(),
		    		result.getIpList(),
		    		result.mSpeakTime,
		    		result.mListenTime);
		}
	};
	
	/**
	 * Reports whether a queried video stream is open, tagged with the call index so the client can
	 * match it to its request.
	 */
	private class BoolStateCallHandler implements ConnectionManager.OnBoolStateCallHandler{

        @Override
        public void onResult(int idx, long callidx, boolean state) {
            sendVideoStreamStateEvent(idx, callidx, state);
        }
	    
	}
	
	/**
	 * Tells the client that the call with index funidx has completed.
	 */
	private class SyncCallhandler implements ConnectionManager.OnSyncFuncCallHandler{

		public void onFinished(int idx, long funidx) {
			sendFuncCallFinishedEvent(idx, funidx);
		}
	};
	
	private class FatalHandler implements ConnectionManager.FatalHandler{

		@Override
		public void onFatal(int index, int event, int errorCode) {
			// Only this one event and error code pair becomes a MEDIA_ERROR with
			// ERROR_INIT_RECORD_DEVICE; every other fatal event is dropped without a log.
			if (event == 100 && errorCode == -960){
				Message msg = Message.obtain(null, YYMedia.MEDIA_ERROR, 0, 0);
			    Bundle bundle = new Bundle();
			    bundle.putInt("error", YYMedia.ERROR_INIT_RECORD_DEVICE);
			    msg.setData(bundle);
			    sendMessage(index, msg);
			}
		}
		
	}

	private void sendPubTextToUI(int index, int from, int color, String text){
		Message msg = Message.obtain(null, YYMedia.MEDIA_PUBLIC_TEXT, 0, 0);
	    Bundle bundle = new Bundle();
	    bundle.putInt("from", from);
	    bundle.putInt("color", color);
	    bundle.putString("pubtext", text);
	    msg.setData(bundle);
	    sendMessage(index, msg);
	}

	private void sendVideoStreamNotifyToUI(int index, int event, long[] streamid, int cnt, long groupId){
		Message msg = Message.obtain(null, YYMedia.MEDIA_VIDEO_STREAM, 0, 0);
	    Bundle bundle = new Bundle();
	    bundle.putInt("event", event);
	    bundle.putLongArray("streamid", streamid);
	    bundle.putInt("cnt", cnt);
	    bundle.putLong("groupid", groupId);
	    msg.setData(bundle);
	    sendMessage(index, msg);
	}
	
	private void sendSpeakerList(int index){
		// The boxed list is unboxed into an int array because a Bundle stores int arrays only as
		// primitives; for example, [5, 9] is sent as int[]{5, 9} under "speaker", and an empty
		// list gives a zero-length array.
		Integer[] array = mMicList.toArray(new Integer[mMicList.size()]);
		int[] list = new int[array.length];
		for(int i = 0; i < array.length; i++){
			list[i] = array[i];
		}
		
		Message msg = Message.obtain(null, YYMedia.MEDIA_SPEAKER, 0, 0);
	    Bundle bundle = new Bundle();
	    bundle.putIntArray("speaker", list);
	    msg.setData(bundle);
	    sendMessage(index, msg);
	}

	private void sendMediaConnectionEvent(int index, int event, int wparam, int lparam){
		Message msg = Message.obtain(null, YYMedia.MEDIA_CONNECTION_EVENT, 0, 0);
	    Bundle bundle = new Bundle();
	    bundle.putInt("mediastatus", event);
	    bundle.putInt("wparam", wparam);
	    bundle.putInt("lparam", lparam);
	    msg.setData(bundle);
	    sendMessage(index, msg);
	}
	
	private void sendFuncCallFinishedEvent(int index, long callIdx){
		Message msg = Message.obtain(null, YYMedia.MEDIA_VIDEO_FUN_CALL_EVENT, 0, 0);
	    Bundle bundle = new Bundle();
	    bundle.putLong("idx", callIdx);
	    msg.setData(bundle);
	    sendMessage(index, msg);
	}
	
	private void sendVideoStreamStateEvent(int index, long callIdx, boolean isOpen)
	{
		// The bundle carries "idx" and "open"; the key names must match what the client reads.
		Message msg = Message.obtain(null, YYMedia.MEDIA_VIDEO_STREAM_STATE_EVENT, 0, 0);
	    Bundle bundle = new Bundle();
	    bundle.putLong("idx", callIdx);
	    msg.setData(bundle);
	    bundle.putBoolean("open", isOpen);
	    
	    sendMessage(index, msg);
	}

	private void sendStatisticsData(int index, int sid, int rttMS, int rttRS, int missingPackage, 
			int normalPackage, int bytesRead, int bytesWrite, String iplist, int speakTime, int listenTime){
		Message msg = Message.obtain(null, YYMedia.MEDIA_STATISTICS, 0, 0);
	    Bundle bundle = new Bundle();
	    bundle.putInt("sid", sid);
	    bundle.putInt("rttMS", rttMS);
	    bundle.putInt("rttRS", rttRS);
	    bundle.putInt("missingPackage", missingPackage);
	    bundle.putInt("normalPackage", normalPackage);
	    bundle.putInt("bytesRead", bytesRead);
	    bundle.putInt("bytesWrite", bytesWrite);
	    bundle.putString("iplist", iplist);
	    bundle.putInt("speakTime", speakTime);
	    bundle.putInt("listenTime", listenTime);
	    msg.setData(bundle);
	    sendMessage(index, msg);
	}
	
	private void sendRtt(int index, int rtt){
		Message msg = Message.obtain(null, YYMedia.MEDIA_RTT, 0, 0);
	    Bundle bundle = new Bundle();
	    bundle.putInt("rtt", rtt);
	    msg.setData(bundle);
	    sendMessage(index, msg);
	}
	
	/**
	 * Every outgoing notification passes through here and is delivered to the replyTo Messenger
	 * saved at registration for that index.
	 */
	private void sendMessage(int index, Message msg){
		try{
			Messenger me = null;
			if (mConnectors != null){
				synchronized(mConnectors){
					// If no connector is registered under index, get returns null, the field
					// access throws, and the outer catch logs it, so the message is dropped rather
					// than crashing the callback thread.
					me = mConnectors.get(index).messenger;
	 				if (me != null){
					    try {
					    	me.send(msg);
					    } catch (RemoteException e) {
						    e.printStackTrace();
					    }
				    }
				}	
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}


	/**
	 * Pairs a client's reply Messenger with the ConnectionManager made for it at registration;
	 * both fields are public so the handler and the teardown loop read them directly.
	 */
	private static class Connector{
		public Connector(Messenger messenger, ConnectionManager cm) {
			this.messenger = messenger;
			this.cm = cm;
		}

		public Messenger messenger;
		public ConnectionManager cm;
	}





	/**
	 * Reads ApplicationInfo.nativeLibraryDir by reflection; any failure, such as a missing field
	 * or package, is logged and null is returned.
	 */
	private String getNativeLibDir() {
        String libDir = null;
        try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	            
			Field nativeLibraryDirField = ApplicationInfo.class.getField("nativeLibraryDir");
			libDir = (String) nativeLibraryDirField.get(pInfo.applicationInfo);
        }
        catch (Exception e) {
			YLog.debug(this, "Cant get field for native lib dir", e);
		}
        return libDir;
	}
	
	private String getGlobalLibDir() {
		// getFilesDir is <dataDir>/files, so its parent plus "lib" gives <dataDir>/lib; for
		// example, /data/data/pkg/files becomes /data/data/pkg/lib.
		return new File(getFilesDir().getParent(), "lib").getAbsolutePath();
	}

	   
    private void GetLibraryPath(){
	    YLog.debug(this, "PLATFORM_VERSION = %d", PLATFORM_VERSION);
	    final String nativeDir = getNativeLibDir();
	    // The reflected directory is preferred; the <dataDir>/lib path is tried only when the
	    // first one is null or lacks libyybase.so.
	    if (isValidLibDir(nativeDir))
	    	nativeLibraryDir = nativeDir;
	    else {
	    	final String globalLibDir = getGlobalLibDir();
	    	if (isValidLibDir(globalLibDir))
	    		nativeLibraryDir = globalLibDir;
	    	else {
	    		// When neither directory passes the check, the reflected value is kept anyway, so
	    		// nativeLibraryDir may be null or point to a directory without the library.
	    		nativeLibraryDir = nativeDir;
	    		YLog.warn(this, "Failed to find lib dir.");
	    	}
	    }
	}
	
	
	/**
	 * A directory counts as valid only if it holds libyybase.so; null gives false.
	 */
	private static boolean isValidLibDir(String dir) {
		boolean f = false;
		if (dir == null)
			return f;
		// Adding a trailing separator lets plain concatenation build the file path; for example,
		// "/a/lib" becomes "/a/lib/libyybase.so".
		if (!dir.endsWith(File.separator))
			dir += File.separator;
		final File libFile = new File(dir + "libyybase.so");
		if (libFile.exists())
			f = true;
		return f;
	}
	
    
	
	/**
	 * Get a native lib file from the application package
	 */
	private File getLibFileFromPackage(final ApplicationInfo appInfo, final String libName, final boolean allowFallback) {
		YLog.debug(this, "Dir " + appInfo.dataDir);

	    File file;
	    try {
			// The lookup is by name at runtime, so a failure is caught below instead of breaking
			// the call.
			Field nativeLibraryDirField = ApplicationInfo.class.getField("nativeLibraryDir");
	
			file = new File((String) nativeLibraryDirField.get(appInfo), libName);
			// A file under nativeLibraryDir is returned only if it exists; otherwise control falls
			// through to the fallback.
			if (file.exists()) {
				YLog.debug(this,"Found native lib using clean way");
				return file;
			}
			
	    } catch (Exception e) {
	    	YLog.debug(this, "Cant get field for native lib dir", e);
	    }
	    
	    // The fallback path <dataDir>/lib/<libName> is returned without checking that it exists;
	    // with allowFallback false the result is null.
	    if (allowFallback) {
	    	file = new File(appInfo.dataDir, "lib" + File.separator + libName);
	    }
	    else{
	    	file = null;
	    }
	    return file;
	}
	


}
