/*
 * Data types for the pp2p-linkd protocol. It holds enums carrying wire values, a login-info
 * holder, and message classes that PP2PLinkdNative encodes or returns from parse. Each message
 * class extends PP2PLinkdProto and returns its own Type constant from getUri(), which is declared
 * to return Object. Incoming numeric result codes become DataTransRes through a linear search in
 * valueOf.
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

/**
 * 
 * Pp2p-Linkd Proto Parser
 */
public class PP2PLinkdParser {

	/**
	 * value() gives the int code for encoding. ServiceType has no reverse lookup, unlike
	 * DataTransRes.
	 */
	public static enum ServiceType {
		ENUM_SS_DOWNLOAD(0),
		ENUM_SS_UPLOAD(1),
		ENUM_SS_CHECK(2),
		ENUM_SERVICE_UNKNOWN(255);

		private final int mValue;

		ServiceType(int value) {
			mValue = value;
		}

		public int value() {
			return mValue;
		}
	}

	public static enum DataTransRes {
		CONTINUE(100),
		SUCCESS(200),
		DENY(406),
		BAD_AUTH(401),
		NOT_FOUND(404),
		SERVER_ERROR(500),
		NOT_CONNECT(504),
		BAD_URL(403),
		/**
		 * 0xFFFF is 65535. valueOf returns OTHER only for exactly that code.
		 */
		OTHER(0xFFFF);

		private final int mValue;

		DataTransRes(int value) {
			mValue = value;
		}

		public int value() {
			return mValue;
		}

		/**
		 * Scans values() in declaration order and returns the first match. For example, 404 gives
		 * NOT_FOUND, but 302 gives null rather than OTHER, so callers must handle null.
		 */
		public static DataTransRes valueOf(int v) {
			for (DataTransRes item : DataTransRes.values()) {
				if (item.value() == v) {
					return item;
				}
			}
			return null;
		}
	}
	
	
	
	public static abstract class PP2PLinkdProto implements IProto {

		public enum Type {
			TCP_LOGIN_RES,
			UDP_LOGIN_RES,
			TCP_DATA_DOWNLOAD,
			TCP_DATA_DOWNLOAD_RES,
			TCP_DATA_UPLOAD,
			TCP_DATA_UPLOAD_RES,
			UDP_TRANSMIT_DATA,
			UDP_TRANSMIT_DATA_ACK,
			UDP_TRANSMIT_FINISH,
			UDP_TRANSMIT_FINISH_RES
		}
	}

	/**
	 * Not a PP2PLinkdProto and has no getUri. It is only an input bundle for toTcpLogin and
	 * toUdpLogin, and its primitive int fields default to 0 when left unset.
	 */
	public static class DatalinkdLoginInfo {
		public String m_strGuid;

		public String m_strExtInfo;

		public int m_uUid;

		public int m_uTryCount;

		public byte[] m_strCookie;

		public String m_strUrl;

		public ServiceType m_eServiceType;

		public String m_strAppData;

		public int m_uSeiOrGrpId;
		public int m_uFileSize;
		public String m_strFileName;
		public int m_uWidth;
		public int m_uFldId;
		public int m_uHeight;
		public int m_uSign;

	}

	/**
	 * Shared fields for TcpLoginRes and UdpLoginRes. m_uUid is a boxed Integer, so it can be null.
	 */
	public static abstract class DataLinkdLoginRes extends PP2PLinkdProto {
		public String m_strGuid;

		public Integer m_uUid;
	}

	/**
	 * getUri returns Object, so callers compare it against PP2PLinkdProto.Type constants.
	 */
	public static class TcpLoginRes extends DataLinkdLoginRes {
		public Object getUri() {
			return Type.TCP_LOGIN_RES;
		}
	}

	public static class UdpLoginRes extends DataLinkdLoginRes {
		public Object getUri() {
			return Type.UDP_LOGIN_RES;
		}

	}

	public static class TcpDataDownload extends PP2PLinkdProto {
		public String m_strUrl;

		public int m_uUid;

		public String m_strAppData;

		public byte[] m_strCookie;

		public Object getUri() {
			return Type.TCP_DATA_DOWNLOAD;
		}
	}

	/**
	 * m_uResCode holds a DataTransRes and may be null if the code had no match in valueOf.
	 */
	public static class TcpDataDownloadRes extends PP2PLinkdProto {
		public String m_strUrl;

		public DataTransRes m_uResCode;

		public String m_strAppData;

		public byte[] m_strData;

		public Object getUri() {
			return Type.TCP_DATA_DOWNLOAD_RES;
		}
	}

	public static class TcpDataUpload extends PP2PLinkdProto {
		public String m_strUrl;

		public int m_uUid;

		public byte[] m_strData;

		public int m_uTryCount;

		public byte[] m_strCookie;

		public String m_strAppData;

		public String m_strFileName;

		public String m_strExtInfo;

		public Object getUri() {
			return Type.TCP_DATA_UPLOAD;
		}
	}

	public static class TcpDataUploadRes extends PP2PLinkdProto {
		public String m_strUrl;

		public String m_strAppData;

		public DataTransRes m_uResCode;

		public Object getUri() {
			return Type.TCP_DATA_UPLOAD_RES;
		}
	}

	/**
	 * The id fields here are boxed Integer values and may be null. UdpTransmitFinish uses
	 * primitive int instead.
	 */
	public static class UdpTransmitData extends PP2PLinkdProto {
		public String m_strGuid;

		public Integer m_uUid;

		public Integer m_uPacketId;

		public Integer m_uInnerUri;

		public byte[] m_strInnerData;

		public Object getUri() {
			return Type.UDP_TRANSMIT_DATA;
		}
	}

	public static class UdpTransmitDataAck extends PP2PLinkdProto {
		public String m_strGuid;

		public Integer m_uPacketId;

		public Object getUri() {
			return Type.UDP_TRANSMIT_DATA_ACK;
		}

	}

	/**
	 * Unlike the other UDP messages, it carries a DataTransRes result as well as the uid and
	 * packet id.
	 */
	public static class UdpTransmitFinish extends PP2PLinkdProto {
		public String m_strGuid;

		public int m_uUid;

		public int m_uPacketId;

		public DataTransRes m_uResCode;

		public Object getUri() {
			return Type.UDP_TRANSMIT_FINISH;
		}

	}

	/**
	 * Carries only the guid and a DataTransRes result.
	 */
	public static class UdpTransmitFinishRes extends PP2PLinkdProto {
		public String m_strGuid;

		public DataTransRes m_uResCode;

		public Object getUri() {
			return Type.UDP_TRANSMIT_FINISH_RES;
		}
	}
}
