/*
 * Defines the outgoing request messages of the login module, one nested class per request type,
 * each turning its public or constructor-set fields into bytes. Every request extends
 * LoginBaseReq, which reports the shared module type 0 and a per-class reqType code taken from the
 * reqType constants. In each marshall() the subclass pushes its own fields first and then calls
 * super.marshall(), so LoginBaseReq appends the context string after them before
 * ProtoReq.marshall() produces the result. The push order in each marshall() is the wire layout
 * and must match what the receiver reads.
 */
package com.bratevik.outlet;

import android.util.SparseArray;

import com.bratevik.base.ProtoReq;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for the module-wide constants and nested request classes; it has no state or methods of
 * its own.
 */
public class LoginRequest {
	
	/**
	 * Module type returned by every request's modType(), so all requests here share the same
	 * module code and differ only by reqType().
	 */
	public final static int mtype = 0;
	
    /**
     * Request codes returned by each subclass's reqType(); every value in this class is distinct.
     * They fall in three groups: 1 to 25 in sequence, 100 to 102, and 1000 to 1006.
     */
    public static class reqType {
    
        static final int LOGIN_REQ_LOGIN = 1;
        static final int LOGIN_REQ_LOGOUT = 2;
        static final int NETWORK_STATUS_REQ = 3;
        static final int LOGIN_REQ_SERVICEDATA = 4;
        static final int LOGIN_REQ_APP_SUBSCRIBE = 5;
        static final int NETWORK_TRAFFIC_STATISTIC_REQ = 6;
        static final int SYSTEMINFO_SET_REQ = 7;
        static final int HB_REQ = 8;
        static final int LOGIN_REQ_APP_STATUS = 9;
        static final int LOGIN_REQ_GET_UINFO_LOGO = 10;
        static final int LOGIN_REQ_PIC_VERIFY = 11;
        static final int LOGIN_REQ_IM_UINFO = 12;
        static final int LOGIN_REQ_SYNC_MYLIST = 13;
        static final int LOGIN_REQ_MOD_UINFO = 14;
        static final int LOGIN_REQ_MOD_SLIST = 15;
        static final int LOGIN_REQ_LINK_RECON = 16;
        static final int LOGIN_REQ_REFRESH_VERIFY_CODE = 17;
        static final int LOGIN_REQ_DYNAMIC_TOKEN_VERIFY = 18;
        static final int LOGIN_REQ_SMSCODE = 19;
        static final int LOGIN_REQ_CHARGE_FREE_AUTH = 20;
        static final int LOGIN_REQ_ANONYM_CHECK = 21;
        static final int LOGIN_REQ_MULTI_CHANNEL_INFO = 22;
        static final int LOGIN_REQ_GET_GUILD = 23;
        static final int LOGIN_REQ_LEAVE_GUILD = 24;
        static final int LOGIN_REQ_GET_MY_CHANLIST = 25;

        /**
         * Codes from 100 upward sit apart from the 1 to 25 range; the third code in this group,
         * 102, is declared at the end of the class.
         */
        static final int LOGIN_REQ_TRANSMIT_PUSH_TOKEN = 100;
        static final int LOGIN_REQ_TRANSMIT_VIA_SIGNAL = 101;

        /**
         * The AUTHV2 requests use a separate block starting at 1000, so new codes here must not
         * collide with 1000 to 1006.
         */
        static final int LOGIN_REQ_AUTHV2_GET_SMS = 1000;
        static final int LOGIN_REQ_AUTHV2_LOGIN_PASSWD = 1001;
        static final int LOGIN_REQ_AUTHV2_LOGIN_CREDIT = 1002;
        static final int LOGIN_REQ_AUTHV2_LOGIN_TICKET = 1003;
        static final int LOGIN_REQ_AUTHV2_LOGIN_ACCTINFO = 1004;
        static final int LOGIN_REQ_AUTHV2_LOGIN_MOBILE_SMS = 1005;
        static final int LOGIN_REQ_AUTHV2_REFRESH_PICCODE = 1006;

        /**
         * Declared last, but its value 102 continues the 100 and 101 group above.
         */
        static final int CONFIG_DEBUG_AP_REQ = 102;
    }

    /**
     * Common base for every request here: it supplies modType() and an optional context string
     * that is serialized after the subclass payload.
     */
    public static class LoginBaseReq extends ProtoReq {
        /**
         * Defaults to an empty string, so an instance that never gets setCtx() still marshals a
         * string value.
         */
        protected String mContext = "";

        public LoginBaseReq() {
        }

        public void setCtx(String ctx) {
            mContext = ctx;
        }

        @Override
        public int modType() {
            return mtype;
        }

        /**
         * Runs last in the chain, because each subclass pushes its own fields before calling
         * super.marshall().
         */
        @Override
        public byte[] marshall() {

            // The context is therefore the final field that ProtoReq.marshall() receives, after
            // all subclass fields.
            pushString16(mContext);
            return super.marshall();
        }
    }

	/**
	 * Carries only the session bytes, which default to null until a caller assigns _session_data.
	 */
	public static class LoginAuth2RefreshPicCode extends LoginBaseReq
	{
		public final static int rtype = reqType.LOGIN_REQ_AUTHV2_REFRESH_PICCODE;
		
		public byte[] _session_data = null;

		@Override
		public int reqType()
		{return rtype;}
		
		@Override
		public byte[] marshall()
		{
			pushBytes(_session_data);
			return super.marshall();
		}
	}

	public static class LoginAuthV2Credit extends LoginBaseReq
	{
		public final static int rtype = reqType.LOGIN_REQ_AUTHV2_LOGIN_CREDIT;
		
		public byte[] _session_data = null;
		public int _strategy = 0;
		public byte[] _stra_token = null;
		public long _intenalUid = 0L;
		public byte[] _credit = null;
		
		private SparseArray<byte[]> mProps = new SparseArray<byte[]>();

		@Override
		public int reqType()
		{return rtype;}
		
		/**
		 * Layout: session data, strategy token, strategy, internal uid, credit, then a counted
		 * list of int-keyed byte properties.
		 */
		@Override
		public byte[] marshall()
		{
			// The token follows the session data on the wire, even though _strategy is declared
			// before _stra_token.
			pushBytes32(_session_data);
			pushBytes32(_stra_token);
			pushInt(_strategy);
			pushInt64(_intenalUid);
			pushBytes32(_credit);
			
			// The property count is written first so the reader knows how many key/value pairs
			// follow. SparseArray.keyAt returns keys in ascending order, so the pairs are written
			// sorted by key.
			int size = mProps.size();
			pushInt(size);
			for( int i = 0; i < size;i++){
				int key = mProps.keyAt(i);
				pushInt(key);
				pushBytes(mProps.get(key));
			}
			return super.marshall();
		}
	}

	/**
	 * Layout: mobile, SMS code, session data (written with the 32 variant of pushBytes), then a
	 * counted list of int-keyed properties in ascending key order.
	 */
	public static class LoginAuthV2MobileSMSReq extends LoginBaseReq
	{
		public final static int rtype = reqType.LOGIN_REQ_AUTHV2_LOGIN_MOBILE_SMS;
		
		public byte[] _mobile = null;
		public byte[] _smscode = null;
		public byte[] _session_data = null;
		
		private SparseArray<byte[]> mProps = new SparseArray<byte[]>();

		@Override
		public int reqType()
		{return rtype;}
		
		@Override
		public byte[] marshall()
		{
			pushBytes(_mobile);
			pushBytes(_smscode);
			pushBytes32(_session_data);
			
			int size = mProps.size();
			pushInt(size);
			for( int i = 0; i < size;i++){
				int key = mProps.keyAt(i);
				pushInt(key);
				pushBytes(mProps.get(key));
			}
			return super.marshall();
		}
	}

	/**
	 * Fields are set through the constructor. The SMSTYPE constants give the values for the _type
	 * byte.
	 */
	public static class LoginAuthV2GetSMSReq extends LoginBaseReq
	{
		public final static int rtype = reqType.LOGIN_REQ_AUTHV2_GET_SMS;
		
		/**
		 * Possible values for the _type byte, written as a single byte after the mobile number.
		 */
		public static final byte SMSTYPE_REGISTER_OR_LOGIN = 0;
		public static final byte SMSTYPE_LOGIN_OR_MODIFY_PASSWD = 1;
		public static final byte SMSTYPE_REGISTER_ONLY = 2;
		
		public byte[] _mobile = null;
		public byte _type = 0;
		public byte[] _session_data = null;
		
		private SparseArray<byte[]> mProps = new SparseArray<byte[]>();
		
		public LoginAuthV2GetSMSReq(byte[] mobile, byte smsType, byte[] sessiondata)
		{
			_mobile = mobile;
			_type = smsType;
			_session_data = sessiondata;
		}

		@Override
		public int reqType()
		{return rtype;}
		
		@Override
		public byte[] marshall()
		{
			// The order is mobile, type byte, session data, then property count and pairs.
			// Swapping any two of these would shift every later field for the reader.
			pushBytes(_mobile);
			pushByte(_type);
			pushBytes32(_session_data);
			
			int size = mProps.size();
			pushInt(size);
			for( int i = 0; i < size;i++){
				int key = mProps.keyAt(i);
				pushInt(key);
				pushBytes(mProps.get(key));
			}
			return super.marshall();
		}
	}

	/**
	 * Wraps an inner payload addressed to a named service. The constructor sets all four fields,
	 * so the field default of true for the router flag only applies if a caller reassigns the
	 * fields afterwards.
	 */
	public static class TransmitDataViaSignalTunel extends LoginBaseReq
	{
		public final static int rtype = reqType.LOGIN_REQ_TRANSMIT_VIA_SIGNAL;
		
		public String mdstSrvName = null;
		public boolean mbWrapperRouter = true;
		public int minnerUri = 0;
		public byte[] mpayload = null;
		
		public TransmitDataViaSignalTunel(String dstSrvName, boolean bWrapperRouter, int uri, byte[] payload)
		{
			mdstSrvName = dstSrvName;
			mbWrapperRouter = bWrapperRouter;
			minnerUri = uri;
			mpayload = payload;
		}

		@Override
		public int reqType()
		{return rtype;}
		
		@Override
		public byte[] marshall()
		{
			// Order: service name, router flag, inner uri, payload bytes.
			pushString16(mdstSrvName);
			pushBool(mbWrapperRouter);
			pushInt(minnerUri);
			pushBytes(mpayload);
			return super.marshall();
		}
	}

	/**
	 * Sets optional debug endpoints. mDbgMode collects which endpoint kinds have been configured,
	 * and each endpoint has its own ip and port bytes.
	 */
	public static class ConfigDbgAPReq extends LoginBaseReq
	{
		/**
		 * Single-bit values, so configuring both endpoints leaves mDbgMode at 0x01 | 0x02 = 0x03.
		 */
		static public final byte DBG_DISABLE = (byte) 0x00;
		static public final byte DBG_SIGNAL = (byte) 0x01;
		static public final byte DBG_SVC = (byte) 0x02;
		
		public final static  int rtype = reqType.CONFIG_DEBUG_AP_REQ;
		
		public byte mDbgMode;
		/**
		 * Empty arrays by default, so an endpoint that was never configured still marshals as
		 * empty bytes rather than null.
		 */
		public byte[] mSignalApIp = "".getBytes();
		public byte[] mSignalApPort = "".getBytes();
		public byte[] mSvcApIp = "".getBytes();
		public byte[] mSvcApPort = "".getBytes();
		
		public ConfigDbgAPReq()
		{
			
		}
		@Override
		public int reqType()
		{
			return rtype;
		}
		
		/**
		 * Only DBG_SIGNAL and DBG_SVC change anything; any other mode, including DBG_DISABLE, is
		 * ignored. Bits are ORed in, so mDbgMode is never cleared here, and a repeat call for the
		 * same mode only replaces that endpoint's ip and port.
		 */
		public void configSignalAp(byte mode,byte[] ip,byte[] port)
		{
			if (mode == DBG_SIGNAL) {
				// Example: calling with DBG_SIGNAL and then DBG_SVC leaves mDbgMode at 0x03 with
				// both endpoint pairs filled in.
				mDbgMode |= mode;
				mSignalApIp = ip;
				mSignalApPort = port;
			}
			else if (mode == DBG_SVC) {
				mDbgMode |= mode;
				mSvcApIp = ip;
				mSvcApPort = port;
			}
		}
		
		/**
		 * Both endpoint pairs are always written, signal first and then service, whichever bits
		 * are set in the mode byte.
		 */
		public byte[] marshall()
		{
			pushByte(mDbgMode);
			
			pushBytes(mSignalApIp);
			pushBytes(mSignalApPort);
			
			pushBytes(mSvcApIp);
			pushBytes(mSvcApPort);
			
			return super.marshall();
		}
	}

	/**
	 * Has no payload of its own, so the message body is only the base context string.
	 */
	public static class GetMyChanListReq extends LoginBaseReq
	{
		public final static int rtype = reqType.LOGIN_REQ_GET_MY_CHANLIST;
		
		public GetMyChanListReq()
		{ }

		@Override
		public int reqType()
		{return rtype;}
		
		@Override
		public byte[] marshall()
		{
			// Adds nothing before delegating, so the body is just the context string appended by
			// LoginBaseReq.
			return super.marshall();
		}
	}
    
	/**
	 * Payload is the single sid passed to the constructor, written as one int.
	 */
	public static class LeaveGuildReq extends LoginBaseReq
	{
		public final static int rtype = reqType.LOGIN_REQ_LEAVE_GUILD;
		
		private int mSid;
		

		@Override
		public int reqType(){return rtype;}
		
		public LeaveGuildReq(int sid)
		{
			mSid = sid;			
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt(mSid);
			return super.marshall();
		}
	}
	
	/**
	 * Payload is the single uid passed to the constructor, written as one int.
	 */
	public static class GetGuildInfoReq extends LoginBaseReq
	{
		public final static int rtype = reqType.LOGIN_REQ_GET_GUILD;
		
		private  int mUid;
		
		public GetGuildInfoReq(int uid)
		{
			mUid = uid;
		}

		@Override
		public int reqType(){return rtype;}
		
		@Override
		public byte[] marshall()
		{
			pushInt(mUid);
			return super.marshall();
		}
	}
	
    /**
     * Mutable list of sub ids attached to one top id in MultiChannelInfoReq. The array may be null
     * until it is set or appended to.
     */
    public static class ChannSubIdSet
    {
		public int[] mSubSids = null;
    	
    	public ChannSubIdSet(int[] subSids)
    	{
			this.mSubSids = subSids;
    	}
    	public void setSubSids(int[] subSids)
    	{this.mSubSids = subSids;}    
    	/**
    	 * Appends by copying into a new array. A null argument does nothing, and a null current
    	 * array counts as empty. Example: current [1, 2] plus [3] gives [1, 2, 3], and the old
    	 * array is no longer referenced.
    	 */
    	public void addSubSids(int[] subSids)
    	{
    		if(subSids != null)
    		{
    			// len stays 0 when nothing is stored yet, so the first loop copies nothing and the
    			// new ids start at index 0.
    			int len = 0;
    			
    			if(this.mSubSids != null)
    			{ len = this.mSubSids.length; }
    			
    			// The new array holds existing ids first, then the appended ones at offsets len to
    			// newLen - 1.
    			int newLen = len + subSids.length;
	    		
				int[] sids = new int[newLen];

				for(int i = 0; i < len; i ++)
				{sids[i] = this.mSubSids[i];}

				for(int i = 0; i < subSids.length; i ++)
				{sids[len + i] = subSids[i];}
				this.mSubSids = sids;
    		}
    	}
    }
    
	/**
	 * Asks for information on several top channels, each with its own set of sub ids, plus
	 * optional property keys or a request for all properties.
	 */
	public static class MultiChannelInfoReq extends LoginBaseReq
	{
		public final static int rtype = reqType.LOGIN_REQ_MULTI_CHANNEL_INFO;
		
		public SparseArray<ChannSubIdSet> mTopId2SubSids;
		public short[] mPropKeySet = null;
		
		public boolean mNeedAllProp;

		public MultiChannelInfoReq()
		{
			mTopId2SubSids = new SparseArray<ChannSubIdSet>();			
			
			mNeedAllProp = false;
		}
		
		/**
		 * The map and key array passed in are stored as given, so later changes the caller makes
		 * to them show up in what marshall() writes.
		 */
		public MultiChannelInfoReq(boolean needAllProp, 
			short[] propKeySet,
			SparseArray<ChannSubIdSet> topId2SubSids)
		{
			mTopId2SubSids = new SparseArray<ChannSubIdSet>();
				mNeedAllProp = needAllProp;
				mTopId2SubSids = topId2SubSids;
				mPropKeySet = propKeySet;
		}

		@Override
		public int reqType(){return rtype;}
		
		@Override
		public byte[] marshall()
		{
			// The all-properties flag is written first, ahead of the channel map.
			pushBool(mNeedAllProp);
			
			// A null map is written as a count of 0 with no entries.
			int len = 0;
			if(mTopId2SubSids != null)
			{ len = mTopId2SubSids.size();}
			pushInt(len);
			
			// Each entry is the top sid followed by its sub id array, in ascending top sid order
			// from SparseArray.keyAt.
			for(int i = 0; i < len; i ++)
			{
				int topSid = mTopId2SubSids.keyAt(i);
				ChannSubIdSet subIds = mTopId2SubSids.valueAt(i);
				
				pushInt(topSid);
				pushIntArray(subIds.mSubSids);
			}
			// Property keys come after all channel entries.
			pushShortArray(mPropKeySet);
			return super.marshall();
		}
	}

	/**
	 * Payload is the int type, which the constructor sets to 0 and callers may change through the
	 * public field.
	 */
	public static class LoginChargeFreeAuthorized extends LoginBaseReq
	{
		public final static int rtype = reqType.LOGIN_REQ_CHARGE_FREE_AUTH;
		
		public int type;

		public LoginChargeFreeAuthorized()
		{
			type = 0;
		}

		@Override
		public int reqType(){return rtype;}
		
		@Override
		public byte[] marshall()
		{
			pushInt(type);
			return super.marshall();
		}
	}
	
	/**
	 * Payload is the requester int, which defaults to REQUESTER_APP (0).
	 */
	public static class LoginCheckLoginStopped extends LoginBaseReq {
		
		public static final int rtype = reqType.LOGIN_REQ_ANONYM_CHECK;
		public static final int REQUESTER_APP = 0;
		
		public int requester;
		
		public LoginCheckLoginStopped(){
			requester = REQUESTER_APP;
		}
		
		@Override
		public int reqType(){return rtype;}
		
		@Override
		public byte[] marshall(){
			pushInt(requester);
			return super.marshall();
		}
	}

	 /**
	  * Same layout as LoginCheckLoginStopped (a single requester int defaulting to REQUESTER_APP)
	  * but with a different request code.
	  */
	 public static class LoginLinkRecon extends LoginBaseReq {
			
		    public final static  int rtype = reqType.LOGIN_REQ_LINK_RECON;
		    public static final int REQUESTER_APP = 0;
		    
		    public int requester;
		    
		    public LoginLinkRecon(){
		    	requester = REQUESTER_APP;
		    }

			@Override
			public int reqType() {
				return rtype;
			}

			@Override
			public byte[] marshall() {
				pushInt(requester);
				return super.marshall();
			}
		}
		 
	 /**
	  * Adds or removes a top sid. pid is always set to 0 by the constructor, and only a later
	  * field assignment changes it.
	  */
	 public static class ModSListReq extends LoginBaseReq
	 {
		 public static final int rtype = reqType.LOGIN_REQ_MOD_SLIST;

		 public int sid;
		 public int pid;
		 public boolean bAdd;
		 
		 /**
		  * Example: new ModSListReq(5, true) writes sid 5, pid 0, then true.
		  */
		 public ModSListReq(int topSid, boolean add)
		 {
			 sid = topSid;
			 bAdd = add;
			 pid = 0;
		 }
		 
		 @Override
		 public int reqType()
		 {
			 return rtype;
		 }

	  	@Override
		public byte[] marshall()
		 {
			pushInt(sid);
			pushInt(pid);
			pushBool(bAdd);
			return super.marshall();
		 }
	 }
		 
		 /**
		  * Sends a counted set of properties to modify. Keys are stored as ints and written as
		  * 16-bit shorts.
		  */
		 public static class ModIMUInfoReq extends LoginBaseReq {
			 
			    public final static  int rtype = reqType.LOGIN_REQ_MOD_UINFO;
			    
			    public ModIMUInfoReq(){

			    }
			    
			    /**
			     * put() replaces any earlier value for the same key, so each key appears at most
			     * once on the wire.
			     */
			    SparseArray<byte[]> mProps = new SparseArray<byte[]>();
			    
			    @Override
			    public int reqType(){ return rtype; }

		    	public void setProps(int key, byte[] val)
		    	{
		    		mProps.put(key, val);
		    	}			    
				@Override
				public byte[] marshall() {
					// Count first, then pairs of short key and byte value in ascending key order.
					int size = mProps.size();
					pushInt(size);
					for( int i = 0; i < size;i++){
						// The int key is narrowed to a short, so only the low 16 bits are written.
						short key = (short)mProps.keyAt(i);
						pushShort(key);
						pushBytes(mProps.get(key));
					}
					return super.marshall();
				}
		 }		
			 
	   /**
	    * Payload is the single cmd byte, built from the flag constants below.
	    */
	   public static class SyncMyListReq extends LoginBaseReq{
			 
			 
			    public final static  int rtype = reqType.LOGIN_REQ_SYNC_MYLIST;
			    
			    /**
			     * The flags are distinct bits, so they can be ORed into cmd. For example 0x01 |
			     * 0x04 = 0x05 sets the first and third bits.
			     */
			    public final static byte CMD_SYNC_SLIT_FLAG = 0x01;
			    public final static byte CMD_SYNC_QLIST_FLAG = 0x02;
			    public final static byte CMD_YSNC_GUILD_FLAG = 0x04;		    
			    
			    public byte cmd;
			    
			    public SyncMyListReq(){
			    }
			    
			    @Override
			    public int reqType(){ return rtype; }			    
	    	    @Override
	    	    public byte[] marshall(){
					pushByte(cmd);
					return super.marshall();
	    	    }			 
				 
			}		 
		
	    /**
	     * Registers or unregisters a push token for a device. cmd takes CMD_REGISTER or
	     * CMD_UNREGISTER, and platform defaults to 0.
	     */
	    public static class TransmitPushToken extends LoginBaseReq
		{
			public final static int rtype = reqType.LOGIN_REQ_TRANSMIT_PUSH_TOKEN;
			
			public static final byte CMD_REGISTER = 0x00;
			public static final byte CMD_UNREGISTER = 0x01;
			
			public byte[] btDeviceId;
			public byte[] btTokenId;	
			
			public byte platform = 0; 
			
			public byte cmd;
	    	public TransmitPushToken(){}
			
	    	@Override
	    	public int reqType(){return rtype;}	

	    	/**
	    	 * Order: device id, token id, cmd, platform. The two single bytes come last.
	    	 */
	    	public byte[] marshall(){
	    		pushBytes(btDeviceId);
	    		pushBytes(btTokenId);
	    		pushByte(cmd);
	    		pushByte(platform);
	    		return super.marshall();
	    	}
		}
	    
	    /**
	     * Requests user info for the uids in mUids, for either all properties (mGetall) or the
	     * listed property entries in mProps.
	     */
	    public static class GetIMUInfoReq extends LoginBaseReq {
	    	
	    	
		    public final static  int rtype = reqType.LOGIN_REQ_IM_UINFO;
		    
		    
		    public boolean mGetall; 
		    
		    
		    public List<byte[]> mProps = new ArrayList<byte[]>();
		     		    
		    public int[] mUids;
		 		    
			public GetIMUInfoReq(){
			}
		    
		    @Override
		    public int reqType(){ return rtype; }
		    
	    	@Override
		    public byte[] marshall(){

	    		// The flag and the uid array come before the counted property list.
	    		pushBool(mGetall);
	    		pushIntArray(mUids);
	    		
	    		// Properties are written as a count followed by each entry's bytes in list order.
	    		// An empty list writes just a count of 0.
	    		int propCnt = mProps.size();
	    		pushInt(propCnt);
	    		for( int i=0; i<propCnt; i++){
	    			pushBytes(mProps.get(i));
	    		}
	    		return super.marshall();
	    	}
	    }
	    
	    /**
	     * Payload is the callback data followed by the extension, which is the reverse of the
	     * order the fields are declared in.
	     */
	    public static class SMSCodeReq extends LoginBaseReq {
			public final static int rtype = reqType.LOGIN_REQ_SMSCODE;
			public byte[] extension;
			public byte[] callBackData;
			
			@Override
			public int reqType() {
				return rtype;
			}

			@Override
			public byte[] marshall() {
				pushBytes(callBackData);
				pushBytes(extension);
				return super.marshall();
			}
		}
	    
	    /**
	     * Dynamic token verification. tokenType takes one of the VFY values, and the question,
	     * answer and callback bytes follow it on the wire.
	     */
	    public static class DynamicTokenVerifyReq extends LoginBaseReq {
			public final static int rtype = reqType.LOGIN_REQ_DYNAMIC_TOKEN_VERIFY;
			
			/**
			 * The non-zero values are distinct powers of two: 2, 4, 8 and 0x10.
			 */
			public static final int VFY_NONE = 0;
			public static final int VFY_MOBTOKEN = 2;
			public static final int VFY_SMSCODE = 8;
			public static final int VFY_HWTOKEN = 4;
			public static final int VFY_SEC_QESTION = 0x10;
			
			public byte[] answer;	//yy温宝给的口令
			public byte[] question;	//yy温宝的问题
			public byte[] callBackData;	//回调上层ui显示数据，reserved
			public int tokenType;	//dyntoken的类型
			
			@Override
			public int reqType() {
				return rtype;
			}

			@Override
			public byte[] marshall() {
				// The type int comes first. Note that the question is written before the answer,
				// the reverse of their declaration order.
				pushInt(tokenType);
				pushBytes(question);
				pushBytes(answer);
				pushBytes(callBackData);
				return super.marshall();
			}
			
		}
	    
		/**
		 * Asks for a new picture code of type ENGLISH_PIC_CODE or CHINESE_PIC_CODE, along with
		 * sequence bytes.
		 */
		public static class RefreshPicCodeReq extends LoginBaseReq{
			public final static  int rtype = reqType.LOGIN_REQ_REFRESH_VERIFY_CODE;
				
			public static final int ENGLISH_PIC_CODE = 1;
			public static final int CHINESE_PIC_CODE = 2;
			
			public int picCodeType;	// 验证码类型	
			public byte[] strSeq;
			
	    	public RefreshPicCodeReq(){}
			
	    	@Override
	    	public int reqType(){return rtype;}	

	    	@Override
		    public byte[] marshall(){
				
				// The type int comes before the sequence bytes.
				pushInt(picCodeType);
				pushBytes(strSeq);
				
				return super.marshall();
	    	}
		}	    
	    
	    /**
	     * Submits a picture code answer. picId and valiCode are written first, then every
	     * wrapContext entry.
	     */
	    public static class PicCodeVerifyReq extends LoginBaseReq {
	    	
	    	
		    public final static  int rtype = reqType.LOGIN_REQ_PIC_VERIFY;
		     		    
		   	public List<byte[]> wrapContext = new ArrayList<byte[]>();
		   	
		   	public byte[] valiCode;	// 验证码
		   	public byte[] picId;	// 验证码Id
		   	
			public PicCodeVerifyReq(){
				
			}
	    	public int reqType(){ return rtype; }
		    
	    	@Override
		    public byte[] marshall(){
				
	    		pushBytes(picId);
	    		pushBytes(valiCode);
	    		
	    		// Writing the count before the entries lets the reader know how many byte blocks
	    		// follow. An empty list writes only 0.
	    		int ctxCnt = wrapContext.size();
	    		pushInt(ctxCnt);
	    		
	    		for( int i=0; i<ctxCnt; i++){
	    			pushBytes(wrapContext.get(i));
	    		}
	    		
				return super.marshall();
	    	}
	    }
	    
	    
		/**
		 * Reports whether the app is in the foreground, together with the time the request was
		 * created.
		 */
		public static class AppStatusReq extends LoginBaseReq
		{
			public final static  int rtype = reqType.LOGIN_REQ_APP_STATUS;
			public Boolean isForeGround;

			public long mTimestamp;
			public AppStatusReq(Boolean isFg)
			{
				isForeGround = isFg;

				// The time is captured in the constructor, not in marshall(), so it records when
				// the object was created in milliseconds since the epoch.
				mTimestamp = System.currentTimeMillis();
			}

			@Override
			public int reqType()
			{return rtype;}	

			@Override
			public byte[] marshall()
			{
				
				pushBool(isForeGround);
				pushInt64(mTimestamp);
				
				return super.marshall();
			}
		}
		
		/**
		 * Has no payload of its own, so the message body is only the base context string.
		 */
		public static class HBReq extends LoginBaseReq
		{
			public final static int rtype = reqType.HB_REQ;

			@Override
			public int reqType()
			{return rtype;}	
			
			@Override
			public byte[] marshall()
			{
				// Delegates directly, so the body contains only what LoginBaseReq and ProtoReq
				// add.
				return super.marshall();
			}
		}
		
		/**
		 * Asks for a user's logo of a given type.
		 */
		public static class GetUInfoLogoReq extends LoginBaseReq
		{
			public final static  int rtype = reqType.LOGIN_REQ_GET_UINFO_LOGO;
			
			int muid;
			int mlogoType;
			
			public GetUInfoLogoReq(int uid, int logType)
			{
				muid = uid;
				mlogoType = logType;
			}

			@Override
			public int reqType()
			{return rtype;}
			
			@Override
			public byte[] marshall()
			{
				// The logo type is written before the uid, the opposite of the constructor's
				// parameter order, so both must stay in this order for the reader.
				pushInt(mlogoType);
				pushInt(muid);
				return super.marshall();
			}
		}
		
		/**
		 * Sends device and app details. Only platform and network type are set by the constructor;
		 * the other public fields keep their defaults unless assigned before marshall().
		 */
		public static class SystemInfoSetReq extends LoginBaseReq
		{
			public final static int rtype = reqType.SYSTEMINFO_SET_REQ;
			
			public String imei = "";
			public String mphoneModel = "";
			public String mSystemVer = "";
			public String macaddr = "";
			public String lcid = "";
			
			public int mnc;
			public int mcc;
			
			public byte[] appname = null;
			public byte[] appVer = null;
			public byte[] logFilePath = null;
			public int mVerInt;
			
			public byte mplatform;
			public byte mnetType;
			public long terminalType;
			
			public SparseArray<byte[]> mType2Icon = new SparseArray<byte[]>();
			
			public SystemInfoSetReq( byte platform, byte netType)
			{
				mplatform = platform;
				mnetType = netType;
			}

			@Override
			public int reqType()
			{return rtype;}
			
			@Override
			public byte[] marshall()
			{
				// Order: platform, network type, mnc, mcc, four strings, app name and version,
				// version int, log path, terminal type, icon map, then lcid.
				pushByte(mplatform);
				pushByte(mnetType);
				
				pushInt(mnc);
				pushInt(mcc);
				
				pushString16(imei);
				pushString16(mphoneModel);
				pushString16(mSystemVer);
				pushString16(macaddr);
				pushBytes(appname);
				pushBytes(appVer);
				
				pushInt(mVerInt);
				pushBytes(logFilePath);
				pushInt64(terminalType);
				
				// Icon entries are written as a count and then short key and bytes pairs in
				// ascending key order. Keys are narrowed to 16 bits on the wire.
				int size = mType2Icon.size();
				pushInt(size);
				for(int i = 0; i < size; i ++)
				{
					int key = mType2Icon.keyAt(i);
					pushShort((short)key);
					pushBytes(mType2Icon.get(key));
				}
				
				// lcid is written after the icon map rather than with the other strings, so
				// readers expect it last.
				pushString16(lcid);
				
				return super.marshall();
			}
		}		
		
		
		/**
		 * Reports a poll period byte followed by receive and transmit ints, all set by the
		 * constructor.
		 */
		public static class TrafficStatisticReq extends LoginBaseReq
		{
			public final static  int rtype = reqType.NETWORK_TRAFFIC_STATISTIC_REQ;
			
			public byte poll_peroid;
			public int mRx,mTx;
			public TrafficStatisticReq(byte period, int rx, int tx)
			{
				poll_peroid = period;
				mRx = rx;
				mTx = tx;
			}

			@Override
			public int reqType()
			{return rtype;}	

			@Override
			public byte[] marshall()
			{
				pushByte(poll_peroid);
				pushInt(mRx);
				pushInt(mTx);
				return super.marshall();
			}
		}
		
		/**
		 * Subscribes to or cancels app ids. mCmd takes one of the CMD constants.
		 */
		public static class AppSubcribeReq extends LoginBaseReq
		{
			public final static  int rtype = reqType.LOGIN_REQ_APP_SUBSCRIBE;
			
			public static final int CMD_APPSUB_BYAPPID = 1; 					// 订阅appid
			public static final int CMD_APPCANCL_BYAPPID = 3; 					// 取消订阅appid
			public static final int CMD_APPCANCL_ALL = 4; 						// 取消所有订阅appid

			public int mCmd;
			public int[] mAppIds;
			
			public AppSubcribeReq(int cmd, int[] appId)
			{
				mCmd = cmd;
				mAppIds = appId;
			}
			
			@Override
			public int reqType()
			{return rtype;}	
			
			@Override
			public byte[] marshall()
			{
				pushInt(mCmd);
				// The id array follows the command. With CMD_APPCANCL_ALL the array is still
				// written, whatever the caller passed.
				pushIntArray(mAppIds);
				return super.marshall();
			}
		}
		
		/**
		 * Carries a service type and an opaque data block. The data is written with pushBytes32,
		 * not the pushBytes used by most other requests.
		 */
		public static class SvcDataReq extends LoginBaseReq
		{
			public final static  int rtype = reqType.LOGIN_REQ_SERVICEDATA;
			
			public int mSvcType;
			public byte[] mData;
			
			public SvcDataReq(int svcType, byte[] data)
			{
				mSvcType = svcType;
				mData = data;
			}

			@Override
			public int reqType()
			{return rtype;}	
			
			@Override
			public byte[] marshall()
			{
				pushInt( mSvcType);
				// Uses the 32 variant, so readers must decode this field differently from fields
				// written with pushBytes.
				pushBytes32(mData);
				return super.marshall();
			}
			
		}
		
		/**
		 * Reports network status as one of the STATUS constants. The extension int is private and
		 * set to 0 in the constructor, so callers cannot change it.
		 */
		public static class NetworkStatusReq extends LoginBaseReq
		{
			public final static int rtype = reqType.NETWORK_STATUS_REQ;

			private int mStatus = 0;
			private int mStatusExt = 0;

			public static final int STATUS_WIFI = 0;
			public static final int STATUS_MOBILE = 1;
			public static final int STATUS_DISCONNECT = 2;
			public static final int STATUS_UNKNOWN = 3;
			
			public NetworkStatusReq(int status)
			{
				mStatus = status;
				mStatusExt = 0;
			}
			
			@Override public int reqType()
			{return rtype;}	
			
			@Override public byte[] marshall()
			{
				// Status first, then the extension value, which is 0 in every instance built here.
				pushInt(mStatus);
				pushInt(mStatusExt);
				return super.marshall();
			}
		}
		
		/**
		 * Has no payload of its own, so the message body is only the base context string.
		 */
		public static class LoginReqLogout extends LoginBaseReq {
			
		    public final static  int rtype = reqType.LOGIN_REQ_LOGOUT;
		    
		    public LoginReqLogout(){
		    }

			@Override
			public int reqType() {
				return rtype;
			}

			@Override
			public byte[] marshall() {
				return super.marshall();
			}
		}
				
		/**
		 * Login with passport and password, plus a login type, a third-party token and int-keyed
		 * properties.
		 */
		public static class LoginReqLogin extends LoginBaseReq
		{
			public final static  int rtype = reqType.LOGIN_REQ_LOGIN;

			public final static int LOGIN_TYPE_PASSPORT = 0;
			public final static int LOGIN_TYPE_EMAIL = 1;
			public final static int LOGIN_TYPE_YYID = 2;
			public final static int LOGIN_TYPE_3RD = 255;	//第三方登录
			
			public final static int LOGIN_PROP_FREE_CHARGE = 0;	//免费登录标示
			
			private String mPassport = "";
			private String mPassword = "";
			/**
			 * Starts as an empty array, and the setter refuses null, so marshall() never pushes a
			 * null token.
			 */
			private byte[] m3rdPartyToken = new byte[0];
			private int mLoginType = 0;
			
			private SparseArray<byte[]> mProps = new SparseArray<byte[]>();
			
			public LoginReqLogin(String passport, String password)
			{
				mPassport = passport;
				mPassword = password;
			}

			@Override
			public int reqType(){ return rtype; }

			public byte[] get3rdPartyToken()
			{return m3rdPartyToken;}
			
			/**
			 * A null token is ignored and the previous token is kept.
			 */
			public void set3rdPartyToken(byte[] token)
			{
				if(token != null)
				{ m3rdPartyToken = token; }
			}

			public void setLoginType(int type)
			{ this.mLoginType = type; }
	    	
	    	/**
	    	 * Null values are skipped, and a repeated key replaces the earlier value.
	    	 */
	    	public void setProps(int key, byte[] val)
	    	{
	    		if(val != null)
	    		{mProps.put(key, val);}
	    	}

			/**
			 * Order: passport, password, login type, token, then property count and int key with
			 * bytes pairs in ascending key order.
			 */
			@Override
			public byte[] marshall() {
				pushString16(mPassport);
				pushString16(mPassword);
				pushInt(mLoginType);
				pushBytes(m3rdPartyToken);
				
				int size = mProps.size();
				pushInt(size);
				for( int i = 0; i < size;i++){
					int key = mProps.keyAt(i);
					pushInt(key);
					pushBytes(mProps.get(key));
				}
				return super.marshall();
			}
		}
		
}
