/*
 * Turns raw IM protocol byte buffers into Java message objects, and defines the holder classes
 * those objects use. doDataParser passes a buffer to ImProtoNative.nativeParse and returns the
 * IProto it builds. doTransmitDataParser does the same through nativeTransmitParse and returns an
 * ImForumBaseAck. The message classes keep their data in public boxed fields that no code here
 * assigns. Each reports its kind from getUri: YYImProto subclasses return a YYImProto.Type
 * constant, and ImForumBaseAck subclasses return that class's own Type constant. Every nested enum
 * maps wire integers through a static valueOf(int), which returns null for any code it does not
 * list.
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

import java.util.List;

public class ImProtoParser extends BaseNativeParser {

	/**
	 * Implements the base parser hook by handing the whole buffer to the native parser unchanged.
	 * Nothing here checks length or null, so what an empty or null array yields is up to
	 * nativeParse. Callers identify the returned object by its getUri value.
	 */
	@Override
	public IProto doDataParser(byte[] data) {
		return ImProtoNative.nativeParse(data);
	}
	
	/**
	 * A second entry point, not an override, so callers must pick it for this kind of data. Its
	 * static return type is ImForumBaseAck, which exposes isSucceed and the four shared header
	 * fields without a cast.
	 */
	public ImForumBaseAck doTransmitDataParser(byte[] data) {
		return ImProtoNative.nativeTransmitParse(data);
	}

	/**
	 * The shared result code used by acks that declare no Result of their own, such as
	 * ImRemoveBuddyAck, ImMoveToBlackAck and ImMyBuddyVerifyAck. Constant order matches the codes
	 * 0 to 3, so valueOf(3) gives SERVER_FAILURE. valueOf(4) gives null rather than throwing. This
	 * int overload sits beside the valueOf(String) that every Java enum gets, which still looks
	 * constants up by name.
	 */
	public enum Result {
		SUCCESS, UNKNOWN_ERROR, INVALID_REQ, SERVER_FAILURE;
		public static Result valueOf(int value) {
			Result ret = null;
			switch (value) {
			case 0:
				ret = SUCCESS;
				break;
			case 1:
				ret = UNKNOWN_ERROR;
				break;
			case 2:
				ret = INVALID_REQ;
				break;
			case 3:
				ret = SERVER_FAILURE;
				break;
			}
			return ret;
		}
	}

	/**
	 * The wire codes start at 1, so ordinal() is one less than value() and must not be sent in its
	 * place. For example, valueOf(2) gives XMAN and valueOf(0) gives null.
	 */
	public enum ImMsgType {
		IM(1), XMAN(2);
		private int mValue;

		private ImMsgType(int v) {
			mValue = v;
		}

		public int value() {
			return mValue;
		}

		public static ImMsgType valueOf(int v) {
			ImMsgType ret = null;
			switch (v) {
			case 1:
				ret = IM;
				break;
			case 2:
				ret = XMAN;
				break;
			}
			return ret;
		}
	}

	/**
	 * valueOf scans values() and compares each value(), so the lookup follows the declared codes
	 * rather than the order. valueOf(-1) gives DEFAULT, valueOf(1) gives LOL, and any unlisted
	 * code gives null. LBS has ordinal 1 but code 0.
	 */
	public enum ImTempMsgType {
		DEFAULT(-1), LBS(0), LOL(1);
		private int mValue;

		private ImTempMsgType(int v) {
			mValue = v;
		}

		public int value() {
			return mValue;
		}

		public static ImTempMsgType valueOf(int v) {
			ImTempMsgType ret = null;
			ImTempMsgType[] values = ImTempMsgType.values();
			for (ImTempMsgType t : values) {
				if (t.value() == v) {
					ret = t;
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * Abstract base for the main message family. It leaves getUri to each subclass, so a concrete
	 * message must return the Type constant for its own kind.
	 */
	public static abstract class YYImProto implements IProto {
		/**
		 * The set of kinds a YYImProto can report from getUri. Comparing a received object's uri
		 * against these constants tells which subclass it is before casting.
		 */
		public enum Type {
			INVALID_PROTOCOL, IM_BUDDY_LIST, IM_MSG_SEND_ACK, IM_MSG_RECEIVED_REQ, IM_MSG_PEER_READ, IM_OFFLINE_MSG_REQ, IM_ADD_BUDDY_ACK, IM_ADD_BUDDY_RESPONSE_REQ, IM_BUDDY_ADDED, IM_MSG_SAVED_ON_SERVER, IM_REMOVE_BUDDY_ACK, IM_UPDATE_CONTACT_PHONE_ACK, IM_UPDATE_MY_LOCATION_ACK, IM_MOVE_TO_BLACK_ACK, IM_MSG_REACHED_SERVER,
			IM_BUDDY_VERIFY_ACK, IM_MY_BUDDY_VERIFY_ACK, IM_UPDATE_MY_BUDDY_VERIFY_ACK, SYSTEM_MESSAGE_INFO2_NOTIFY, SYSTEM_MESSAGE_INFO, IM_MSG_SYNC_CHAT_NOTIFY, IM_MSG_SYNC_READ, IM_FORUM_SYNC_READ_NOTIFY, IM_SET_GENERIC_STORE_ACK, IM_GET_GENERIC_STORE_ACK,
			IM_GENERIC_STORE_UPDATE, IM_TEMP_MSG_SEND_ACK, IM_TEMP_MSG_RECEIVED_REQ, IM_FORUM_BANNED_NOTIFY, SESSION_USER_SUBSESSION_ACK, FORUM_INFO_NOTIFY, UPDATE_FORUM_CHAT_WINDOW_STATE_ACK, SAVE_FORUM_DISPLAY_MODE_ACK, GET_FORUM_DISPLAY_MODE_ACK, SEARCH_FORUM_BY_ID_ACK,
			JOIN_FORUM_ACK, IM_FORUM_MSG_SEND_ACK, IM_FORUM_MSG_RECEIVED_REQ, IM_FORUM_UNREAD_MSG_COUNT_NOTIFY, IM_FORUM_KICKOUT_NOTIFY, IM_FORUM_ID_NOTIFY, IM_FORUM_ADD_FORUM_REQ, IM_FORUM_ADD_FORUM_ACK_RES, IM_NEW_FORUM_NOTIFY, IM_REJECT_ADD_FORUM_NOTIFY,
			IM_FORUM_DELETE_NOTIFY, IM_FORUM_GET_UNREAD_MSG_ACK, IM_GET_FORUM_PROPERTY_ACK, IM_FORUM_TAIL_NOTIFY, IM_FORUM_CARD_NICK_NOTIFY, IM_FORUM_GET_UNREAD_MSG_ACK_RES, IM_FORUM_ADD_REQUEST_NOTIFY, IM_REMOVE_FROM_BLACK_ACK,
			IM_FORUM_QUIT_NOTIFY,
		}
	}

	/**
	 * Each list is a boxed field that stays null until assigned, so readers must check before
	 * iterating. group_list entries hold their own uid lists.
	 */
	public static class ImBuddyList extends YYImProto {
		public List<Integer> uid_list;
		public List<ImGroupInfo> group_list;
		public List<Integer> black_list;

		@Override
		public Object getUri() {
			return Type.IM_BUDDY_LIST;
		}
	}

	/**
	 * A plain holder, not an IProto; it only appears inside ImBuddyList.group_list. fid is boxed
	 * and can be null.
	 */
	public static class ImGroupInfo {
		public String remark;
		public Integer fid;
		public List<Integer> uid_list;
	}

	/**
	 * retry_too_many_times is a Boolean, so testing it directly in a condition throws
	 * NullPointerException when it was never set.
	 */
	public static class ImMsgSendAck extends YYImProto {
		public List<ImMsgIdentifier> msg_list;
		public Boolean retry_too_many_times;

		@Override
		public Object getUri() {
			return Type.IM_MSG_SEND_ACK;
		}
	}

	public static class ImMsgReceivedReq extends YYImProto {
		public List<ImMsg> msg_list;

		@Override
		public Object getUri() {
			return Type.IM_MSG_RECEIVED_REQ;
		}
	}

	/**
	 * The three-part key shared by the send, peer-read, saved-on-server, reached-server and
	 * temp-send acks, and by ImMsg.id.
	 */
	public static class ImMsgIdentifier {
		public Integer flag;
		public Integer peer_id;
		public Integer msg_id;
	}

	/**
	 * The message record carried in list form by ImMsgReceivedReq, ImOfflineMsgReq,
	 * ImMsgSyncChatNotify and ImTempMsgReceivedReq.
	 */
	public static class ImMsg {
		public String uuid;
		public ImMsgIdentifier id;
		public Integer send_time;
		public String msg_text;
	}

	public static class ImMsgPeerRead extends YYImProto {
		public List<ImMsgIdentifier> msg_list;

		@Override
		public Object getUri() {
			return Type.IM_MSG_PEER_READ;
		}
	}

	public static class ImOfflineMsgReq extends YYImProto {
		public Integer request_id;
		public List<ImMsg> msg_list;

		@Override
		public Object getUri() {
			return Type.IM_OFFLINE_MSG_REQ;
		}
	}

	public static class ImAddBuddyAck extends YYImProto {
		/**
		 * Codes here start at 1, so each constant's ordinal is its code minus one. valueOf(1)
		 * gives ACCEPTED at ordinal 0, and valueOf(0) or valueOf(7) gives null.
		 */
		public enum Response {
			ACCEPTED, REJECTED, CANCELLED, EXP_ERROR, ANSWER_ERROR, ANSWER_RIGHT_WAIT_CHECK;
			public static Response valueOf(int value) {
				Response ret = null;
				switch (value) {
				case 1:
					ret = ACCEPTED;
					break;
				case 2:
					ret = REJECTED;
					break;
				case 3:
					ret = CANCELLED;
					break;
				case 4:
					ret = EXP_ERROR;
					break;
				case 5:
					ret = ANSWER_ERROR;
					break;
				case 6:
					ret = ANSWER_RIGHT_WAIT_CHECK;
					break;
				}
				return ret;
			}
		}

		public Response response;
		public Integer invited_uid;
		public String response_msg;

		@Override
		public Object getUri() {
			return Type.IM_ADD_BUDDY_ACK;
		}
	}

	public static class ImAddBuddyResponseReq extends YYImProto {
		public Integer requester_uid;
		public String nick;
		public String phone_number;
		public String invite_code;
		public String verify;

		@Override
		public Object getUri() {
			return Type.IM_ADD_BUDDY_RESPONSE_REQ;
		}
	}

	/**
	 * The buddy payload reuses the user info type defined in UserProtoParser instead of a type
	 * from this file.
	 */
	public static class ImBuddyAdded extends YYImProto {
		public UserProtoParser.ImUserInfo buddy_info;

		@Override
		public Object getUri() {
			return Type.IM_BUDDY_ADDED;
		}
	}

	public static class ImMsgSavedOnServer extends YYImProto {
		public List<ImMsgIdentifier> msg_list;

		@Override
		public Object getUri() {
			return Type.IM_MSG_SAVED_ON_SERVER;
		}
	}

	public static class ImRemoveBuddyAck extends YYImProto {
		public Result result;
		public Integer uid;

		@Override
		public Object getUri() {
			return Type.IM_REMOVE_BUDDY_ACK;
		}
	}

	public static class ImUpdateContactPhoneAck extends YYImProto {
		public Result result;
		public Integer request_id;

		@Override
		public Object getUri() {
			return Type.IM_UPDATE_CONTACT_PHONE_ACK;
		}
	}

	public static class ImUpdateMyLocationAck extends YYImProto {
		public Result result;

		@Override
		public Object getUri() {
			return Type.IM_UPDATE_MY_LOCATION_ACK;
		}
	}

	public static class ImMoveToBlackAck extends YYImProto {
		public Result result;
		public Integer uid;

		@Override
		public Object getUri() {
			return Type.IM_MOVE_TO_BLACK_ACK;
		}
	}

	public static class ImMsgReachedServer extends YYImProto {
		public List<ImMsgIdentifier> msg_list;

		@Override
		public Object getUri() {
			return Type.IM_MSG_REACHED_SERVER;
		}
	}

	/**
	 * Constant order matches the codes 0 to 4; valueOf(3) gives CHECK_EXP. The explicit default
	 * branch leaves the result null, just as the other lookups in this file do.
	 */
	public enum BuddyVerifyType {
		CHECK_NOTHING, CHECK_BY_BUDDY, REJECT_ALL, CHECK_EXP, CHECK_QUESTION;
		public static BuddyVerifyType valueOf(int v) {
			BuddyVerifyType verifyType = null;
			switch (v) {
			case 0:
				verifyType = CHECK_NOTHING;
				break;
			case 1:
				verifyType = CHECK_BY_BUDDY;
				break;
			case 2:
				verifyType = REJECT_ALL;
				break;
			case 3:
				verifyType = CHECK_EXP;
				break;
			case 4:
				verifyType = CHECK_QUESTION;
				break;
			default:
				break;
			}
			return verifyType;
		}
	}

	/**
	 * Describes another user's verification settings as seen in ImBuddyVerifyAck. Unlike
	 * MyBuddyVerify, it has no answer field.
	 */
	public static class BuddyVerify {
		public BuddyVerifyType verify_type;
		public String question;
		public Boolean can_add_by_exp;
		public Integer min_exp;
	}

	public static class ImBuddyVerifyAck extends YYImProto {
		/**
		 * Inside ImBuddyVerifyAck this nested enum hides the outer Result. Codes 0 to 3 carry the
		 * same names as the outer one, and 4 to 7 add further outcomes; valueOf(5) gives
		 * TRY_TOO_MUCH_TODAY. It is a distinct type, so its values cannot be compared with or
		 * assigned to the outer Result.
		 */
		public enum Result {
			SUCCESS, UNKNOWN_ERROR, INVALID_REQ, SERVER_FAILURE, IN_BLACK_LIST, TRY_TOO_MUCH_TODAY, TOO_MANY_FRIEND_FOR_ME, TOO_MANY_FRIEND_FOR_BUDDY;
			public static Result valueOf(int v) {
				Result ret = null;
				switch (v) {
				case 0:
					ret = SUCCESS;
					break;
				case 1:
					ret = UNKNOWN_ERROR;
					break;
				case 2:
					ret = INVALID_REQ;
					break;
				case 3:
					ret = SERVER_FAILURE;
					break;
				case 4:
					ret = IN_BLACK_LIST;
					break;
				case 5:
					ret = TRY_TOO_MUCH_TODAY;
					break;
				case 6:
					ret = TOO_MANY_FRIEND_FOR_ME;
					break;
				case 7:
					ret = TOO_MANY_FRIEND_FOR_BUDDY;
					break;
				}
				return ret;
			}
		}

		public Result result;
		public Integer uid;
		public BuddyVerify verify;

		@Override
		public Object getUri() {
			return Type.IM_BUDDY_VERIFY_ACK;
		}
	}

	/**
	 * The current user's own verification settings. Beyond BuddyVerify's fields it carries the
	 * answer and check_when_right, and it replaces can_add_by_exp.
	 */
	public static class MyBuddyVerify {
		public BuddyVerifyType verify_type;
		public String question;
		public String answer;
		public Integer min_exp;
		public Boolean check_when_right;
	}

	/**
	 * No nested Result is declared here, so result has the outer ImProtoParser.Result type.
	 */
	public static class ImMyBuddyVerifyAck extends YYImProto {
		public Result result;
		public MyBuddyVerify verify;

		@Override
		public Object getUri() {
			return Type.IM_MY_BUDDY_VERIFY_ACK;
		}
	}

	public static class ImUpdateMyBuddyVerifyAck extends YYImProto {
		public Result result;

		@Override
		public Object getUri() {
			return Type.IM_UPDATE_MY_BUDDY_VERIFY_ACK;
		}
	}

	public static class SystemMessageInfo extends YYImProto {
		public Integer id; /* 服务器数据库中存储的记录ID */
		public Integer appid; /* 系统消息渠道ID */
		public String message; /* 消息内容 */
		public Integer msg_class; /* 消息大类 */
		public Integer msg_type; /* 消息子类 */
		public Integer wait_time; /* 倒计时时长 */

		@Override
		public Object getUri() {
			return Type.SYSTEM_MESSAGE_INFO;
		}
	}

	public static class SystemMessageInfo2Notify extends YYImProto {
		public Integer id;
		public Integer type;
		public String message;

		/**
		 * Narrows getUri's return type to Type, which Java allows because Type is a subtype of
		 * Object. Callers holding this class need no cast.
		 */
		@Override
		public Type getUri() {
			return Type.SYSTEM_MESSAGE_INFO2_NOTIFY;
		}
	}

	public static class ImMsgSyncChatNotify extends YYImProto {
		public Integer peer_uid;
		public List<ImMsg> msg_list;

		@Override
		public Object getUri() {
			return Type.IM_MSG_SYNC_CHAT_NOTIFY;
		}
	}

	public static class ImMsgSyncRead extends YYImProto {
		/**
		 * Constant order matches the codes: valueOf(0) gives PC, valueOf(1) gives MOBILE, and
		 * anything else gives null.
		 */
		public static enum ClientType {
			PC(0), MOBILE(1);
			private int mValue;

			ClientType(int v) {
				mValue = v;
			}

			public int value() {
				return this.mValue;
			}

			public static ClientType valueOf(int v) {
				ClientType typ = null;
				switch (v) {
				case 0:
					typ = PC;
					break;
				case 1:
					typ = MOBILE;
					break;
				}
				return typ;
			}
		}

		public ClientType client_type;
		public Integer seq_id;
		public Integer sender_uid;

		@Override
		public Object getUri() {
			return Type.IM_MSG_SYNC_READ;
		}
	}

	public static class ImForumSyncReadNotify extends YYImProto {
		public List<Integer> forum_id_list;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_SYNC_READ_NOTIFY;
		}
	}

	public static class ImSetGenericStoreAck extends YYImProto {
		/**
		 * Declared separately from the identically named enum in ImGetGenericStoreAck. The two
		 * share codes 0 to 2 but are distinct types.
		 */
		public static enum Result {
			SUCCESS(0), FAIL(1), INVALID_REQ(2);
			private int mValue;

			Result(int v) {
				mValue = v;
			}

			public int value() {
				return this.mValue;
			}

			public static Result valueOf(int v) {
				Result result = null;
				switch (v) {
				case 0:
					result = SUCCESS;
					break;
				case 1:
					result = FAIL;
					break;
				case 2:
					result = INVALID_REQ;
					break;
				}
				return result;
			}
		}

		public Result result;
		public Integer appid;

		@Override
		public Object getUri() {
			return Type.IM_SET_GENERIC_STORE_ACK;
		}
	}

	public static class ImGenericStoreUpdate extends YYImProto {
		public Integer uid;
		public Integer appid;
		/**
		 * Carried as raw bytes and not interpreted anywhere in this file.
		 */
		public byte[] data;

		@Override
		public Object getUri() {
			return Type.IM_GENERIC_STORE_UPDATE;
		}
	}

	public static class ImGetGenericStoreAck extends YYImProto {
		public static enum Result {
			SUCCESS(0), FAIL(1), INVALID_REQ(2);
			private int mValue;

			Result(int v) {
				mValue = v;
			}

			public int value() {
				return this.mValue;
			}

			public static Result valueOf(int v) {
				Result result = null;
				switch (v) {
				case 0:
					result = SUCCESS;
					break;
				case 1:
					result = FAIL;
					break;
				case 2:
					result = INVALID_REQ;
					break;
				}
				return result;
			}
		}

		public Result result;
		public Integer appid;
		public Integer seq;
		/**
		 * Pairs one uid with its raw bytes; uid_data holds one entry per returned user.
		 */
		public static class UidData {
			public Integer uid;
			public byte[] data;
		}
		public List<UidData> uid_data;

		@Override
		public Object getUri() {
			return Type.IM_GET_GENERIC_STORE_ACK;
		}
	}

	public static class ImTempMsgSendAck extends YYImProto {
		public ImMsgIdentifier msg;

		@Override
		public Object getUri() {
			return Type.IM_TEMP_MSG_SEND_ACK;
		}
	}

	public static class ImTempMsgReceivedReq extends YYImProto {
		/**
		 * Filled through ImTempMsgType.valueOf, so it may be null for an unlisted code and may
		 * differ from the constant's ordinal.
		 */
		public ImTempMsgType msg_type;
		public List<ImMsg> msg_list;
		public List<String> sender_list;

		@Override
		public Object getUri() {
			return Type.IM_TEMP_MSG_RECEIVED_REQ;
		}
	}

	public static class ImForumBannedNotify extends YYImProto {
		public static enum Result {
			/**
			 * valueOf(0) gives ADD_BANNED_LIST and valueOf(1) gives REMOVE_BANNED_LIST; any other
			 * code gives null.
			 */
			ADD_BANNED_LIST, REMOVE_BANNED_LIST;
			public static Result valueOf(int v) {
				Result result = null;
				switch (v) {
				case 0:
					result = ADD_BANNED_LIST;
					break;
				case 1:
					result = REMOVE_BANNED_LIST;
					break;
				}
				return result;
			}
		}

		public Result result;
		public Integer forum_id;
		public Integer requester_uid;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_BANNED_NOTIFY;
		}
	}

	public static class UpdateForumChatWindowStateAck extends YYImProto {
		/**
		 * Codes 0 to 2 map in declaration order. The same shape repeats in several forum acks
		 * below, but each is its own type.
		 */
		public static enum Result {
			SUCCESS, INVALID_REQ, SERVER_ERROR;

			public static Result valueOf(int v) {
				Result result = null;
				switch (v) {
				case 0:
					result = SUCCESS;
					break;
				case 1:
					result = INVALID_REQ;
					break;
				case 2:
					result = SERVER_ERROR;
					break;
				}
				return result;
			}
		}

		public Integer forum_id;
		public Result result;

		@Override
		public Object getUri() {
			return Type.UPDATE_FORUM_CHAT_WINDOW_STATE_ACK;
		}
	}

	public static class ForumInfoNotify extends YYImProto {
		/**
		 * One forum's id, parent id and name; forum_info holds a list of these.
		 */
		public static class ForumInfo {
			public Integer forum_id;
			public Integer parent_id;
			public String forum_name;
		}

		public List<ForumInfo> forum_info;
		@Override
		public Object getUri() {
			return Type.FORUM_INFO_NOTIFY;
		}
	}

	public static class SessionUserSubsessionAck extends YYImProto {
		public static enum Result {
			SUCCESS, INVALID_REQ, SERVER_ERROR;

			public static Result valueOf(int v) {
				Result r = null;
				switch (v) {
				case 0:
					r = SUCCESS;
					break;
				case 1:
					r = INVALID_REQ;
					break;
				case 2:
					r = SERVER_ERROR;
					break;
				}
				return r;
			}
		}

		/**
		 * Groups a uid with two session ids. info is a single object, not a list.
		 */
		public static class UserSubsession {
			public Integer uid;
			public Integer top_sid;
			public Integer sub_sid;
		}

		public Result result;
		public UserSubsession info;

		@Override
		public Object getUri() {
			return Type.SESSION_USER_SUBSESSION_ACK;
		}
	}

	/**
	 * valueOf scans values() by value(), so it keeps working if constants are reordered.
	 * valueOf(2) gives NUMBER_ONLY.
	 */
	public static enum ForumDisplayMode {
		NO_DISPLAY(0), AUTO_RECEIVE_REMIND(1), NUMBER_ONLY(2);

		private int mValue;

		private ForumDisplayMode(int v) {
			mValue = v;
		}

		public int value() {
			return mValue;
		}

		public static ForumDisplayMode valueOf(int v) {
			ForumDisplayMode ret = null;
			for (ForumDisplayMode val : values()) {
				if (val.value() == v) {
					ret = val;
					break;
				}
			}
			return ret;
		}
	}

	public static class SaveForumDisplayModeAck extends YYImProto {
		public static enum Result {
			SUCCESS, INVALID_REQ, SERVER_ERROR;

			public static Result valueOf(int v) {
				Result r = null;
				switch (v) {
				case 0:
					r = SUCCESS;
					break;
				case 1:
					r = INVALID_REQ;
					break;
				case 2:
					r = SERVER_ERROR;
					break;
				}
				return r;
			}
		}

		public Result result;
		public Integer forum_id;
		/**
		 * Kept as a raw Integer. ForumDisplayMode.valueOf turns it into a constant, or null for a
		 * code it does not list.
		 */
		public Integer display_mode;

		@Override
		public Object getUri() {
			return Type.SAVE_FORUM_DISPLAY_MODE_ACK;
		}
	}
 
	public static class GetForumDisplayModeAck extends YYImProto {
		public static enum Result {
			SUCCESS, INVALID_REQ, SERVER_ERROR;
			public static Result valueOf(int v) {
				Result r = null;
				switch (v) {
				case 0:
					r = SUCCESS;
					break;
				case 1:
					r = INVALID_REQ;
					break;
				case 2:
					r = SERVER_ERROR;
					break;
				}
				return r;
			}
		}

		public Result result;
		/**
		 * Both lists hold raw Integers. Display codes can be converted one at a time with
		 * ForumDisplayMode.valueOf.
		 */
		public List<Integer> forum_list;
		public List<Integer> display_list;

		@Override
		public Object getUri() {
			return Type.GET_FORUM_DISPLAY_MODE_ACK;
		}
	}

	public static class SearchForumByIDAck extends YYImProto {
		/**
		 * value() returns the wire code, which here equals the ordinal. valueOf(3) gives
		 * SOME_MAJIA_IN_CHANNEL.
		 */
		public static enum AuthMode {
			ALLOW_EVERYONE(0), NEED_AUTH_MSG(1), DISALLOW_ANYONE(2), SOME_MAJIA_IN_CHANNEL(3);

			private int mValue;

			AuthMode(int v) {
				mValue = v;
			}

			public int value() {
				return mValue;
			}

			public static AuthMode valueOf(int v) {
				AuthMode ret = null;
				switch (v) {
				case 0:
					ret = ALLOW_EVERYONE;
					break;
				case 1:
					ret = NEED_AUTH_MSG;
					break;
				case 2:
					ret = DISALLOW_ANYONE;
					break;
				case 3:
					ret = SOME_MAJIA_IN_CHANNEL;
					break;
				}
				return ret;
			}
		}

		public Integer forum_id;
		public Integer forum_num;
		/**
		 * These two strings start empty instead of null, unlike the other string fields in this
		 * file, so reading them never yields null unless null is assigned.
		 */
		public String forum_name = "";
		public String owner_nick = "";
		public AuthMode auth_mode;

		@Override
		public Object getUri() {
			return Type.SEARCH_FORUM_BY_ID_ACK;
		}
	}

	public static class JoinForumAck extends YYImProto {
		public static enum Result {
			/**
			 * Carries an explicit value() for sending, and valueOf(int) reverses it. valueOf(2)
			 * gives NOT_ALLOWED.
			 */
			SUCCESS(0), UNKNOWN_ERROR(1), NOT_ALLOWED(2);

			private int mValue;

			Result(int value) {
				mValue = value;
			}

			public int value() {
				return this.mValue;
			}

			public static Result valueOf(int v) {
				Result result = null;
				switch (v) {
				case 0:
					result = SUCCESS;
					break;
				case 1:
					result = UNKNOWN_ERROR;
					break;
				case 2:
					result = NOT_ALLOWED;
					break;
				}
				return result;
			}
		}

		public Result result;
		public Integer forum_id;

		@Override
		public Object getUri() {
			return Type.JOIN_FORUM_ACK;
		}
	}
 
	public static class ImForumMsgSendAck extends YYImProto {
		public static enum Result {
			/**
			 * Eight codes from 0 to 7 map in declaration order. valueOf(6) gives
			 * RETRY_TOO_MANY_TIMES, and 8 gives null.
			 */
			SUCCESS, INVALID_REQ, SERVER_ERROR, BANNED_POST, BANNED_CAUSE_AD, BANNED_CAUSE_UNKNOWN, RETRY_TOO_MANY_TIMES, BANNED_CAUSE_ADMIN_MODE;

			public static Result valueOf(int value) {
				Result ret = null;
				switch (value) {
				case 0:
					ret = SUCCESS;
					break;
				case 1:
					ret = INVALID_REQ;
					break;
				case 2:
					ret = SERVER_ERROR;
					break;
				case 3:
					ret = BANNED_POST;
					break;
				case 4:
					ret = BANNED_CAUSE_AD;
					break;
				case 5:
					ret = BANNED_CAUSE_UNKNOWN;
					break;
				case 6:
					ret = RETRY_TOO_MANY_TIMES;
					break;
				case 7:
					ret = BANNED_CAUSE_ADMIN_MODE;
					break;
				}
				return ret;
			}
		}

		public Integer forum_id;
		public Integer seq_id;
		public Integer send_time;
		public Result result;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_MSG_SEND_ACK;
		}
	}

	/**
	 * Shared by ImForumMsgReceivedReq, which holds one of these, and ImForumGetUnreadMsgAck, which
	 * holds a list. timestamp is a Long, while send_time is an Integer.
	 */
	public static class ImForumReceivedMsg {
		public String nickname;
		public Integer sender_uid;
		public Integer send_time;
		public String msg_text;

		public Long timestamp;
	}

	public static class ImForumMsgReceivedReq extends YYImProto {
		public Integer forum_id;
		public Integer seq_id;
		public ImForumReceivedMsg msg;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_MSG_RECEIVED_REQ;
		}
	}

	public static class ImForumUnreadMsgCountNotify extends YYImProto {
		public Integer forum_id;
		public Integer msg_count;
		public Integer total_msg_count;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_UNREAD_MSG_COUNT_NOTIFY;
		}
	}

	public static class ImForumKickoutNotify extends YYImProto {
		public Integer forum_id;
		public Integer kicker_uid;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_KICKOUT_NOTIFY;
		}
	}

	public static class ImForumIdNotify extends YYImProto {
		public List<Integer> forum_id_list;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_ID_NOTIFY;
		}
	}

	public static class ImForumAddForumReq extends YYImProto {
		public Integer forum_id;
		public Integer requestor_uid;
		public String auth_msg;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_ADD_FORUM_REQ;
		}
	}

	public static class ImForumAddForumAckRes extends YYImProto {
		public static enum Result {
			SUCCESS, INVALID_REQ, SERVER_ERROR;

			/**
			 * The parameter is a single integer code despite its plural name. 0 gives SUCCESS and
			 * 2 gives SERVER_ERROR.
			 */
			public static Result valueOf(int values) {
				Result result = null;
				switch (values) {
				case 0:
					result = SUCCESS;
					break;
				case 1:
					result = INVALID_REQ;
					break;
				case 2:
					result = SERVER_ERROR;
					break;
				}
				return result;
			}
		}

		public Result result;
		public Integer forum_id;
		public Integer requestor_uid;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_ADD_FORUM_ACK_RES;
		}
	}

	public static class ImForumQuitNotify extends YYImProto {
		public Integer forum_id;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_QUIT_NOTIFY;
		}
	}

	public static class ImNewForumNotify extends YYImProto {
		public Integer forum_id;
		public String forum_name;

		@Override
		public Object getUri() {
			return Type.IM_NEW_FORUM_NOTIFY;
		}
	}

	public static class ImRejectAddForumNotify extends YYImProto {
		public Integer forum_id;
		public String forum_name;

		@Override
		public Object getUri() {
			return Type.IM_REJECT_ADD_FORUM_NOTIFY;
		}
	}

	public static class ImForumDeleteNotify extends YYImProto {
		public Integer forum_id;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_DELETE_NOTIFY;
		}
	}

	public static class ImForumGetUnreadMsgAck extends YYImProto {
		public static enum Result {
			SUCCESS, INVALID_REQ, SERVER_ERROR;

			public static Result valueOf(int v) {
				Result result = null;
				switch (v) {
				case 0:
					result = SUCCESS;
					break;
				case 1:
					result = INVALID_REQ;
					break;
				case 2:
					result = SERVER_ERROR;
					break;
				}
				return result;
			}
		}

		public Result result;
		public Integer forum_id;
		public List<ImForumReceivedMsg> msg_list;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_GET_UNREAD_MSG_ACK;
		}
	}

	/**
	 * One entry of ImGetForumPropertyAck.property_list. It is a plain holder, not an IProto.
	 */
	public static class ImForumProperty {
		public Integer forum_id;
		public String logo_url;
		public Integer forum_num;
	}

	public static class ImGetForumPropertyAck extends YYImProto {
		public static enum Result {
			SUCCESS, INVALID_REQ, SERVER_ERROR;

			public static Result valueOf(int v) {
				Result result = null;
				switch (v) {
				case 0:
					result = SUCCESS;
					break;
				case 1:
					result = INVALID_REQ;
					break;
				case 2:
					result = SERVER_ERROR;
					break;
				}
				return result;
			}
		}

		public Result result;
		public List<ImForumProperty> property_list;

		@Override
		public Object getUri() {
			return Type.IM_GET_FORUM_PROPERTY_ACK;
		}
	}

	public static class ImForumTailNotify extends YYImProto {
		public String tail;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_TAIL_NOTIFY;
		}
	}

	public static class ImForumCardNickNotify extends YYImProto {
		public List<Integer> forum_list;
		public List<String> nick_list;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_CARD_NICK_NOTIFY;
		}
	}

	public static class ImForumGetUnreadMsgAckRes extends YYImProto {
		public Integer forum_id;
		public Integer msg_count;
		public Integer send_time;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_GET_UNREAD_MSG_ACK_RES;
		}
	}

	public static class ImForumAddRequestNotify extends YYImProto {
		public Integer forum_id;
		public Integer requestor_uid;
		public Boolean reject;

		@Override
		public Object getUri() {
			return Type.IM_FORUM_ADD_REQUEST_NOTIFY;
		}
	}

	public static class ImRemoveFromBlackAck extends YYImProto {
		public Result result;
		public Integer uid;

		@Override
		public Object getUri() {
			return Type.IM_REMOVE_FROM_BLACK_ACK;
		}
	}

	/**
	 * Base of the family returned by doTransmitDataParser, kept apart from YYImProto. The four
	 * header fields are declared once here, and the block comments in the subclasses restate them
	 * as inherited.
	 */
	public static abstract class ImForumBaseAck implements IProto {
		/**
		 * A separate enum that shares its simple name with YYImProto.Type. Inside the subclasses
		 * below, Type resolves to this one through inheritance.
		 */
		public enum Type {
			IM_QUIT_FORUM_ACK,
			IM_GET_GROUP_PROPS_ACK,
			IM_GET_FOLDER_PROPS_ACK
		}

		public Integer m_uResCode;
		public Integer m_uReqUID;
		public Integer m_uGrpID;
		public Integer m_uFldID;

		/**
		 * Success means exactly 200, so any other code, including 0, reports failure; this differs
		 * from the YYImProto results, where 0 is SUCCESS. m_uResCode must be set first, because a
		 * null Integer throws NullPointerException when it is unboxed for the comparison.
		 */
		public boolean isSucceed() {
			return m_uResCode == 200;
		}
	}

	/**
	 * Adds only m_bBecomeIndep to the inherited header. It is a Boolean, so it must be checked for
	 * null before being used in a condition.
	 */
	public static class ImQuitForumAck extends ImForumBaseAck {
		/*
		 * uint32_t        m_uResCode;	/ * IMRetCode * /
		 * uint32_t        m_uReqUID;
		 * uint32_t        m_uGrpID;
		 * uint32_t        m_uFldID;
		 */
		public Boolean m_bBecomeIndep;
		@Override
		public Object getUri() {
			return Type.IM_QUIT_FORUM_ACK;
		}
	}

	/**
	 * Mirrors the layout in the block comment field for field. uint32_t becomes Integer, SG_bool
	 * becomes Boolean, and string becomes String.
	 */
	public static class CServerGroupProps {
		/*
		 * uint32_t        m_uGroupId;
		 * uint32_t        m_uAliasId;
		 * uint32_t        m_uCategory;
		 * uint32_t        m_uSubCategory;
		 * SG_bool         m_bIsPrivate;
		 * string          m_strGroupName;
		 * string          m_strGroupDesc;
		 * string          m_strGroupBulletin;
		 * uint32_t        m_createTime;
		 * SG_bool         m_bAllowAdhocChat;
		 * string          m_strLogoUrl;
		 * uint32_t        m_uLogoIdex;
		 */
		public Integer m_uGroupId;
		public Integer m_uAliasId;
		public Integer m_uCategory;
		public Integer m_uSubCategory;
		public Boolean m_bIsPrivate;
		public String m_strGroupName;
		public String m_strGroupDesc;
		public String m_strGroupBulletin;
		public Integer m_createTime;
		public Boolean m_bAllowAdhocChat;
		public String m_strLogoUrl;
		public Integer m_uLogoIdex;
	}

	/**
	 * Field-for-field holder of the folder layout in its block comment; it is collected in
	 * ImGetFolderPropsAck.m_vecFolderProps.
	 */
	public static class CServerFolderProps {
		/*
		 * uint32_t        m_uFolderId;
		 * string          m_strFolderName;
		 * string          m_strFolderDesc;
		 * string          m_strFolderBulletin;
		 * uint32_t        m_createTime;
		 */
		public Integer m_uFolderId;
		public String m_strFolderName;
		public String m_strFolderDesc;
		public String m_strFolderBulletin;
		public Integer m_createTime;
	}

	/**
	 * Adds a list of group property records to the inherited header. The list stays null when
	 * unset.
	 */
	public static class ImGetGroupPropsAck extends ImForumBaseAck {
		/*
		 * uint32_t        m_uResCode;	/ * IMRetCode * /
		 * uint32_t        m_uReqUID;
		 * uint32_t        m_uGrpID;
		 * uint32_t        m_uFldID;
		 */
		public List<CServerGroupProps> m_vecGroupProp;
		@Override
		public Object getUri() {
			return Type.IM_GET_GROUP_PROPS_ACK;
		}
	}

	/**
	 * Declares its own m_uGroupId alongside the inherited m_uGrpID. They are two separate fields,
	 * so setting one leaves the other unchanged.
	 */
	public static class ImGetFolderPropsAck extends ImForumBaseAck {
		/*
		 * uint32_t        m_uResCode;	/ * IMRetCode * /
		 * uint32_t        m_uReqUID;
		 * uint32_t        m_uGrpID;
		 * uint32_t        m_uFldID;
		 */
		public Integer m_uGroupId;
		public List<CServerFolderProps> m_vecFolderProps;
		@Override
		public Object getUri() {
			return Type.IM_GET_FOLDER_PROPS_ACK;
		}
	}

}
