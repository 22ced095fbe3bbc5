/*
 * Defines the Java objects that LoginProto.nativeParse yields for login-server messages, plus
 * enums that map server result codes. Each message class extends YYLoginProto and overrides
 * getUri() with its own Type constant. Callers can switch on that constant before reading the
 * subclass fields. LoginAckResult has three separate number-to-value tables (valueOf,
 * guestValueOf, eventValueOf), because the same code means different results in each. It also
 * holds one static flag, reported only alongside LOGIN_SUCCESS. ServerInfo implements Parcelable
 * so proxy entries can cross Android Parcel boundaries.
 */
package com.duowan.mobile.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Login Proto Parser
 */
public class LoginProtoParser extends BaseNativeParser {

	/**
	 * A bare YYLoginProto reports INVALID_PROTOCOL_VALUE; only subclasses give a real message
	 * type.
	 */
	public static class YYLoginProto implements IProto {

		public enum Type {
			INVALID_PROTOCOL_VALUE,
			LOGIN_ACK,
			GUEST_LOGIN_ACK,
			LOGIN_EVENT,
			SET_MY_STATE_ACK,
			NOTIFY_ONLINE_STATUS_ACK,
			IMAGE_CODE_REQ,
			CHECK_DKEY_REQ
		}

		public Type getUri() {
			return Type.INVALID_PROTOCOL_VALUE;
		}
	}

	/**
	 * LoginAck - both guest and yy members
	 */
	public static class LoginAck extends YYLoginProto {
		public LoginAckResult result;/* 1 */

		public Integer uid;/* 2 */

		public String passport;/* 3 */

		public String udb;/* 4 */

		public byte[] ticket;/* 6 */

		public byte[] cookie;/* 7 */

		public Integer cookie_keyver;

		public Integer server_time;

		public IspType client_isp;

		public List<ServerInfo> media_proxy_entry;

		public List<String> picture_download_url_list;

		public List<String> image_download_url_list;

		public List<String> picture_upload_url_list;
		
		public List<String> image_upload_url_list;
		
		public List<String> voice_upload_url_list;
		
		public List<String> voice_download_url_list;

		public Type getUri() {
			return Type.LOGIN_ACK;
		}
	}
	
	/**
	 * Holds exactly the LoginAck fields. Only getUri differs, so guest replies can be told apart
	 * from member replies.
	 */
	public static class GuestLoginAck extends LoginAck {
		@Override
		public Type getUri() {
			return Type.GUEST_LOGIN_ACK;
		}
	}
	
	/**
	 * ServerInfo
	 */
	public static class ServerInfo implements Parcelable {
		public Integer ipv4; /* 1 */

		public List<Integer> tcp_ports = new ArrayList<Integer>();/* 2 */

		public List<Integer> udp_ports = new ArrayList<Integer>();/* 3 */

		public IspType isp_type;/* 4 */

		public ServerInfo() {
		}

		/**
		 * Reads in the exact order writeToParcel writes: ipv4, tcp_ports, udp_ports, then the isp
		 * int. Changing one order without the other misreads every later field.
		 */
		public ServerInfo(Parcel in) {
			ipv4 = in.readInt();
			// readList appends into the lists already created by the field initializers, so they
			// start empty before the read.
			in.readList(tcp_ports, Integer.class.getClassLoader());
			in.readList(udp_ports, Integer.class.getClassLoader());
			isp_type = IspType.valueOf(in.readInt());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// ipv4 and isp_type are unboxed or dereferenced here, so writing a ServerInfo with
			// either one null throws NullPointerException.
			out.writeInt(ipv4);
			out.writeList(tcp_ports);
			out.writeList(udp_ports);
			out.writeInt(isp_type.value);
		}

		public static final Parcelable.Creator<ServerInfo> CREATOR = new Parcelable.Creator<ServerInfo>() {
			public ServerInfo createFromParcel(Parcel in) {
				return new ServerInfo(in);
			}

			public ServerInfo[] newArray(int size) {
				return new ServerInfo[size];
			}
		};
	}

	/**
	 * SetMyStateAck
	 */
	public static class SetMyStateAck extends YYLoginProto {
		public Result result;

		public static enum Result {
			SUCCESS,
			SERVER_ERROR;

			/**
			 * Only 0 and 1 map to a value; any other code returns null, leaving result null.
			 */
			public static Result valueOf(int o) {
				switch (o) {
					case 0:
						return SUCCESS;
					case 1:
						return SERVER_ERROR;
					default:
						return null;
				}
			}
		}

		@Override
		public Type getUri() {
			return Type.SET_MY_STATE_ACK;
		}
	}

	/**
	 * NotifyOnlineStatusAck
	 */
	public static class NotifyOnlineStatusAck extends YYLoginProto {
		@Override
		public Type getUri() {
			return Type.NOTIFY_ONLINE_STATUS_ACK;
		}
	}

	/**
	 * LoginAckResult
	 */
	public enum LoginAckResult {
		LOGIN_SUCCESS,
		UNKNOWN_ERROR,
		INVALID_REQ,
		PASSWD_ERROR,
		USER_NONEXIST,
		USER_KICK,
		USER_GLOBALBAN,
		USER_FREEZE,
		UDB_NOTENABLE,
		SERVER_UNREACHABLE,
		PROXY_OUT_OF_DATE,
		RETRY_VERIFY,
		RETRY_FREEZE,
		GUEST_ACCOUNT_NOT_AVAILABLE,

		/**
		 * These four values come only from eventValueOf. valueOf and guestValueOf never return
		 * them.
		 */
		SERVER_BROKEN, // 2
		GLOBAL_BANKICK, // 3
		KICK_OUT, // 4
		FREEZE_KICK, // 5

		/**
		 * NETWORK_ERROR is the fallback of valueOf and guestValueOf. TIMEOUT, CANCELED,
		 * IMAGE_CODE_REQ and CHECK_DKEY_REQ are returned by none of the three mapping methods
		 * here.
		 */
		NETWORK_ERROR,
		TIMEOUT,
		CANCELED,

		IMAGE_CODE_REQ,
		CHECK_DKEY_REQ;

		/**
		 * Member-login table: codes 0 to 12 map in declaration order. Every other int, including
		 * negatives, becomes NETWORK_ERROR. For example, 3 gives PASSWD_ERROR and 13 gives
		 * NETWORK_ERROR.
		 */
		public static LoginAckResult valueOf(int o) {
			switch (o) {
				case 0:
					return LOGIN_SUCCESS;
				case 1:
					return UNKNOWN_ERROR;
				case 2:
					return INVALID_REQ;
				case 3:
					return PASSWD_ERROR;
				case 4:
					return USER_NONEXIST;
				case 5:
					return USER_KICK;
				case 6:
					return USER_GLOBALBAN;
				case 7:
					return USER_FREEZE;
				case 8:
					return UDB_NOTENABLE;
				case 9:
					return SERVER_UNREACHABLE;
				case 10:
					return PROXY_OUT_OF_DATE;
				case 11:
					return RETRY_VERIFY;
				case 12:
					return RETRY_FREEZE;
				default:
					return NETWORK_ERROR;
			}
		}

		/**
		 * Guest-login table, which shares codes 0 to 2 with valueOf and then diverges. For
		 * example, 3 gives UDB_NOTENABLE here but PASSWD_ERROR in valueOf, and 6 gives
		 * GUEST_ACCOUNT_NOT_AVAILABLE. Unmapped codes give NETWORK_ERROR.
		 */
		public static LoginAckResult guestValueOf(int o) {
			switch (o) {
				case 0:
					return LOGIN_SUCCESS;
				case 1:
					return UNKNOWN_ERROR;
				case 2:
					return INVALID_REQ;
				case 3:
					return UDB_NOTENABLE;
				case 4:
					return SERVER_UNREACHABLE;
				case 5:
					return PROXY_OUT_OF_DATE;
				case 6:
					return GUEST_ACCOUNT_NOT_AVAILABLE;
				default:
					return NETWORK_ERROR;
			}
		}

		/**
		 * Login-event table: only 2 to 5 are mapped, so 0, 1 and anything else give UNKNOWN_ERROR.
		 */
		public static LoginAckResult eventValueOf(int o) {
			switch (o) {
				case 2:
					return SERVER_BROKEN;
				case 3:
					return GLOBAL_BANKICK;
				case 4:
					return KICK_OUT;
				case 5:
					return FREEZE_KICK;
				default:
					return UNKNOWN_ERROR;
			}
		}

		/**
		 * A single static flag shared by the whole process; it is changed only through
		 * setSameUserOnline.
		 */
		private static boolean mIsSameUserOnline = false;

		public static void setSameUserOnline(boolean isSame) {
			mIsSameUserOnline = isSame;
		}

		public static boolean isSameUserOnline(LoginAckResult result) {
			// Returns the flag only for LOGIN_SUCCESS. Any other result, including null, gives
			// false whatever the flag holds.
			return result == LOGIN_SUCCESS ? mIsSameUserOnline : false;
		}

	}

	/**
	 * LoginEvent
	 */
	public static class LoginEvent extends YYLoginProto {
		public LoginAckResult event;/* 1 */

		public String kick_note;/* 2 */

		@Override
		public Type getUri() {
			return Type.LOGIN_EVENT;
		}
	}
	
	/**
	 * ImageCodeReq
	 */
	public static class ImageCodeReq extends YYLoginProto {
		public String context;
		public String pid;
		public String reason;
		public byte[] image;
		
		/**
		 * Returns null when decoding fails. BitmapFactory.decodeByteArray returns null for
		 * undecodable data. A null image throws NullPointerException at image.length, which the
		 * catch of Throwable logs before returning null.
		 */
		public Bitmap getImageCode() {
			Bitmap bitmap = null;
			try {
				bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			} catch (Throwable e) {
				YLog.error("login", "get ImageCodeReq, but fail to parse", e);
			}
			return bitmap;
		}
		
		@Override
		public Type getUri() {
			return Type.IMAGE_CODE_REQ;
		}
	}
	
	/**
	 * CheckDkeyReq
	 */
	public static class CheckDkeyReq extends YYLoginProto {
		public Integer uid;
		public Integer task_id;
		
		@Override
		public Type getUri() {
			return Type.CHECK_DKEY_REQ;
		}
	}

	/**
	 * All decoding is delegated to LoginProto.nativeParse; this parser adds no Java-side checks.
	 */
	@Override
	public IProto doDataParser(byte[] byData) {
		return LoginProto.nativeParse(byData);
	}

}
