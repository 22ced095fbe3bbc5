/*
 * Declares static JNI entry points that encode instant-messaging requests and acks into byte
 * arrays, and that parse received bytes into ImProtoParser objects. Native code does all the
 * encoding and decoding. Only two methods have a Java body: one toImMsgSendReq overload and one
 * toImMsgSyncRead overload. Each fills in or converts an int argument and forwards to the native
 * form of the same name. No state is kept, and each method is static, so calls need no order or
 * setup.
 */
package com.duowan.mobile.parser;

/**
 * Message Send And Receive Proto
 */
public class ImProtoNative {

	/**
	 * Turns a received buffer into an ImProtoParser.YYImProto. Native code decides which concrete
	 * subtype comes back and what happens on malformed input.
	 */
	public static native ImProtoParser.YYImProto nativeParse(byte[] reqProtoData);

	public static native byte[] toImMsgSendReq(int id, int uid, int syn_time, String content, int reserve, int ack);

	/**
	 * Converts the ImProtoParser.ImMsgType to its int with ack.value() and calls the native
	 * overload. A null ack throws NullPointerException here, before native code runs.
	 */
	public static byte[] toImMsgSendReq(int id, int uid, int syn_time, String content, int reserve, ImProtoParser.ImMsgType ack) {
		return toImMsgSendReq(id, uid, syn_time, content, reserve, ack.value());
	}

	/**
	 * Both int arrays are passed to native code as they are. Any check that their lengths agree
	 * happens there, not in Java.
	 */
	public static native byte[] toImMsgReceivedAck(int[] s_uid, int[] msg_start_id);

	public static native byte[] toImTempMsgReceivedAck(ImProtoParser.ImMsgIdentifier[] ack_list);

	public static native byte[] toImOfflineMsgAck(int result);

	public static native byte[] toImMsgLocalRead(int[] d_uid, int[] read_seq_id);

	public static native byte[] toImTempMsgSendReq(ImProtoParser.ImMsg msg, String to_nick_name, int empty_type);

	public static native byte[] toGetGroupProps(int[] group_ids);

	public static native byte[] toGetFolderProps(int group_id, int[] folder_ids);

	/**
	 * The C-style declaration int blob_id[] is the same Java type as int[]. The native signature
	 * therefore matches callers that pass an int[].
	 */
	public static native byte[] toImGetGenericStoreReq(int store_type, int blob_id[], int current_version);

	public static native byte[] toImGetForumPropertyReq(int[] forum_ids);

	/**
	 * Takes no arguments, so the request carries nothing supplied from Java.
	 */
	public static native byte[] toGetForumDisplayModeReq();

	public static native byte[] toSaveForumDisplayModeReq(int forum_id, int display_mode);

	/** The answer to a request to join a forum that this user manages. */
	public static native byte[] toImForumAddForumReqRes(int forum_id, int requestor_uid, boolean accept);

	public static native byte[] toJoinForumReq(int forum_id, String nick_name);

	public static native byte[] toQuitForumReq(int forum_id, int manager_id);

	/**
	 * The card name string and both ids pass straight to native code. No null or length check is
	 * made in Java.
	 */
	public static native byte[] toSetMemberCard(int forum_id, int uid, String new_card_name);
	
	public static native byte[] toUpdateForumChatWindowStateReq(boolean active, int forum_id);

	/** sid */
	public static native byte[] toSessionUserSubSessionReq(int sub_sid);

	/** uid */
	public static native byte[] toImRemoveBuddyReq(int buddy_uid);

	/** uid */
	public static native byte[] toImMoveToBlackReq(int buddy_uid);

	/** uid */
	public static native byte[] toImRemoveFromBlackReq(int uid);

	/** forum_id */
	public static native byte[] toImForumGetUnreadMsgReq(int forum_id);

	public static native byte[] toImForumGetUnreadMsgAckRes(int forum_id, int count, int serialId);

	/** forum_id, msg_id */
	public static native byte[] toImForumMsgReceivedAck(int forum_id, int msg_id, int serialId);

	/** forum_id */
	public static native byte[] toSearchForumByIDReq(int forum_id);

	public static native byte[] toImForumAddForumAck(int forum_id, int result, boolean isKick);

	public static native byte[] toImForumMsgSendReq(int forum_id, String msg_content, int level, String msg_format_content, int send_time, int source);

	/** forum_id, sync_seq_id */
	public static native byte[] toImForumMsgSyncRead(int forum_id, int sync_seq_id);

	public static native byte[] toSystemMessageInfo2Ack(int ret);

	/** uid,name,group,remark,content */
	public static native byte[] toImAddBuddyReq(int buddy_uid, String fromName, int group, String remark, String req_msg);
	
	/**
	 * The blob is handed to native code as a raw byte[] with no size check on this side.
	 */
	public static native byte[] toImSetGenericStoreReq(int blob_id, byte[] data);

	/** sender_uid, seq_id, client_type */
	public static native byte[] toImMsgSyncRead(int sender_uid, int seq_id, int client_type);

	/**
	 * Supplies ImProtoParser.ImMsgSyncRead.ClientType.MOBILE.value() as client_type. Every
	 * sync-read sent through this overload is therefore tagged with the mobile client type.
	 */
	public static byte[] toImMsgSyncRead(int sender_uid, int seq_id) {
		return toImMsgSyncRead(sender_uid, seq_id, ImProtoParser.ImMsgSyncRead.ClientType.MOBILE.value());
	}

	/** resp_uid,accept,name,remark,group,reason */
	public static native byte[] toImAddBuddyResponseAck(int request_uid, boolean flag, String name, String remark, int group_id, String reason);

	/**
	 * The old_group and new_group parameters are an int and a String respectively. Arguments must
	 * be given in exactly this order, because native code reads them by position.
	 */
	public static native byte[] toImUpdateMyBuddyVerifyReq(int rename, int old_group, String new_group, String question, boolean answer_flag);

	/** uid */
	public static native byte[] toImBuddyVerifyReq(int buddy_uid);

	public static native byte[] toImMyBuddyVerifyReq();

	/***********************************************************************************************
	 * ****** **** ** * Below is Forum Transmit Protocol
	 **********************************************************************************************/
	public static native ImProtoParser.ImForumBaseAck nativeTransmitParse(byte[] forumRES);
}
