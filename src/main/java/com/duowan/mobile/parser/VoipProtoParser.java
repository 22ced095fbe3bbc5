/*
 * Defines the messages of a call signalling protocol and turns raw bytes into one of them by
 * handing the bytes to a native parser. Each message class extends YYVoipProto and answers getUri
 * with its own Type constant, which Dispatcher uses as the key to find a handler. All fields are
 * public and boxed, so each stays null until something fills it in. The nested enums turn wire
 * integers into named values through their own static valueOf(int).
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

import java.util.ArrayList;
import java.util.List;

public class VoipProtoParser extends BaseNativeParser {

	/**
	 * Shared addressing block carried by the check, answer, answer-ack, bye and bye-ack messages;
	 * unset fields print as "null" in toString.
	 */
	public static class VoipHeader {
		public String uuid;
		public Integer from;
		public Integer sendto;
		@Override
		public String toString() {
			return new StringBuilder("## VoipHeader ## uuid:").append(uuid)
					.append(", from:").append(from)
					.append(", sendto:").append(sendto)
					.toString();
		}
		
	}
	
	public static class VoipCheck extends YYVoipProto {
		public VoipHeader header;
		
		@Override
		public Object getUri() {
			return Type.VOIP_CHECK;
		}
	}

	public static class VoipInitReqAck extends YYVoipProto {
		public String uuid;
		public CallProtoVersion peer_proto_ver;

		public enum CallProtoVersion {
			UnknownProto(0),
			PCProto(1),
			OldProto(2),
			VoIPProto(3);

			private int mValue;
			CallProtoVersion(int v) {
				mValue = v;
			}

			/**
			 * Maps a wire integer to a version: 1, 2 and 3 pick the matching constant, and any
			 * other value, such as 0 or 7, falls back to UnknownProto. This overload sits beside
			 * the enum's built-in valueOf(String).
			 */
			public static CallProtoVersion valueOf(int v) {
				CallProtoVersion ret = UnknownProto;
				switch (v) {
					case 1:
						ret = PCProto; break;
					case 2:
						ret = OldProto; break;
					case 3:
						ret = VoIPProto; break;
					default:
						ret = UnknownProto;
				}
				return ret;
			}

			public int getValue() {
				return mValue;
			}

		}

		@Override
		public Object getUri() {
			return Type.VOIP_INIT_REQ_ACK;
		}
	}

	public static class VoipInitResult extends YYVoipProto {
		public String uuid;
		public VoipCapabiliy peer_cap;
		public Integer default_frame_trans_mode;
		public Integer default_frame_num_of_low;
		public Integer default_frame_num_of_high;
		public Integer time_stamp;
		public Integer sid;
		public List<LoginProtoParser.ServerInfo> media_proxy;
		
		/**
		 * Starts media_proxy as an empty list so callers can append servers or iterate without a
		 * null check; VoipInviteReq does the same.
		 */
		public VoipInitResult() {
			this.media_proxy = new ArrayList<LoginProtoParser.ServerInfo>();
		}

		@Override
		public Object getUri() {
			return Type.VOIP_INIT_RESULT;
		}
		
		/**
		 * Log summary of the timing and frame settings only; uuid, sid, peer_cap and media_proxy
		 * are left out.
		 */
		@Override
		public String toString() {
			return new StringBuilder(64).append("ts:")
					.append(time_stamp)
					.append(", dftm:")
					.append(default_frame_trans_mode)
					.append(", dfnol:")
					.append(default_frame_num_of_low)
					.append(", dfnoh:")
					.append(default_frame_num_of_high).toString();
		}

	}

	public static class VoipInviteReq extends YYVoipProto {
		public Integer sid;
		public String uuid;
		public Integer time_stamp;
		public Integer inviter;
		public VoipCapabiliy inviter_cap;
		public Integer default_frame_trans_mode;
		public Integer default_frame_num_of_low;
		public Integer default_frame_num_of_high;
		public List<LoginProtoParser.ServerInfo> media_proxy;

		public VoipInviteReq() {
			this.media_proxy = new ArrayList<LoginProtoParser.ServerInfo>();
		}
		
		@Override
		public Object getUri() {
			return Type.VOIP_INVITE_REQ;
		}

	}

	public static class VoipInviteReqAck extends YYVoipProto {
		public String uuid;
		public Reply reply;

		public enum Reply {
			IDLE(1),
			BUSY(2);

			private int mValue;
			Reply(int v) {
				mValue = v;
			}

			/**
			 * Only 1 maps to IDLE; every other integer, including 0 or an out-of-range value, is
			 * read as BUSY.
			 */
			public static Reply valueOf(int v) {
				Reply ret = BUSY;
				switch (v) {
					case 1:
						ret = IDLE; break;
				}
				return ret;
			}

			public int getValue() {
				return mValue;
			}

		}

		@Override
		public Object getUri() {
			return Type.VOIP_INVITE_REQ_ACK;
		}

	}

	public static class VoipInviteAnswer extends YYVoipProto {
		public Reply reply;
		public VoipHeader header;

		public enum Reply {
			ACCEPT(1),
			REJECT(2);

			private int mValue;
			Reply(int v) {
				mValue = v;
			}

			/**
			 * Only 1 maps to ACCEPT; any other integer, such as 0 or 3, is read as REJECT.
			 */
			public static Reply valueOf(int v) {
				Reply ret = REJECT;
				switch (v) {
					case 1:
						ret = ACCEPT; break;
				}
				return ret;
			}

			public int getValue() {
				return mValue;
			}
		}

		@Override
		public Object getUri() {
			return Type.VOIP_INVITE_ANSWER;
		}
	}

	public static class VoipInviteAnswerAck extends YYVoipProto {
		public VoipHeader header;
		
		@Override
		public Object getUri() {
			return Type.VOIP_INVITE_ANSWER_ACK;
		}
	}

	public static class VoipBye extends YYVoipProto {
		public VoipHeader header;
		
		@Override
		public Object getUri() {
			return Type.VOIP_BYE;
		}
	}

	public static class VoipByeAck extends YYVoipProto {
		public VoipHeader header;

		@Override
		public Object getUri() {
			return Type.VOIP_BYE_ACK;
		}
	}

	/**
	 * Media abilities of one peer, held by VoipInitResult and VoipInviteReq; codec lists and
	 * device details are kept as plain strings.
	 */
	public static class VoipCapabiliy {
		public Boolean is_support_video;
		public Integer cpu_freq;
		public String video_codec_list;
		public String audio_codec_list;
		public String device_type;
		public String camera;
		@Override
		public String toString() {
			return new StringBuilder("## VoipCapabiliy ## is_support_video:").append(is_support_video)
					.append(", cpu_freq:").append(cpu_freq)
					.append(", vcl:").append(video_codec_list)
					.append(", acl:").append(audio_codec_list)
					.append(", dt:").append(device_type)
					.append(", camera:").append(camera)
					.toString();
		}
		
	}

	/**
	 * Common base for the message classes; it leaves getUri abstract from IProto, so each concrete
	 * subclass must name its own Type.
	 */
	public abstract static class YYVoipProto implements IProto {

		public enum Type {
			INVALID_PROTOCOL_VALUE, // 无效的
			VOIP_INIT_REQ_ACK,
			VOIP_CHECK,
			VOIP_INIT_RESULT,
			VOIP_INVITE_REQ,
			VOIP_INVITE_REQ_ACK,
			VOIP_INVITE_ANSWER,
			VOIP_INVITE_ANSWER_ACK,  
			VOIP_BYE,
			VOIP_BYE_ACK;
		}
	}

	/**
	 * Override of the BaseNativeParser hook; the result comes entirely from
	 * VoipProtoNative.nativeParse.
	 */
	@Override
	public IProto doDataParser(byte[] data) {
		return VoipProtoNative.nativeParse(data);
	}

}
