/*
 * Builds and posts the status-bar notification for new buddy and group chat messages, and stores
 * per-user notification switches in shared preferences. handleBuddyNotification and
 * handleGroupNotification turn a message into a NotificationInfo, and sendNotification then posts
 * it. The vibrate and sound flags come from the stored switches, and a switch that was never
 * stored counts as on. Every preference key ends in "_" plus Ln.getUid(), so each logged-in user
 * has separate settings. Group receive modes live in their own preferences file, keyed by group
 * and user.
 */
package com.duowan.pad.ui.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.base.smile.ImageFilter;
import com.duowan.pad.homepage.HomePage;
import com.duowan.sdk.im.ImChatModule;

public class NotificationUtil {
	
	/**
	 * All message notifications share this id, so each new post replaces the previous notification
	 * instead of stacking.
	 */
	public static final int MESSAGE_NOTIFY_ID = 0;
	
	public static final String PREFERENCE_NEW_BUDDY_MSG_VIBRATE_NOTIFY = "preference_new_buddy_msg_vibrate_notify";
	public static final String PREFERENCE_NEW_GROUP_MSG_VIBRATE_NOTIFY = "preference_new_group_msg_vibrate_notify";
	public static final String PREFERENCE_NEW_BUDDY_MSG_SOUND_NOTIFY = "preference_new_buddy_msg_sound_notify";
	public static final String PREFERENCE_NEW_GROUP_MSG_SOUND_NOTIFY = "preference_new_group_msg_sound_notify";
	
	/**
	 * Plain holder filled by init. sendNotification reads every field, so context must be
	 * non-null.
	 */
	public static class NotificationInfo {
		public int msgCount;
		
		public Context context;
		
		public boolean vibrate;
		public boolean sound;
		public Uri soundUri;
		
		public int iconId;
		public String title;
		public String contentText;
		
		public PendingIntent pendingIntent;
		
		public void init(int msgCount, Context context, boolean vibrate, boolean sound, Uri soundUri, 
				int iconId, String title, String contentText, PendingIntent pendingIntent) {
			this.msgCount = msgCount;
			this.context = context;
			this.vibrate = vibrate;
			this.sound = sound;
			this.soundUri = soundUri;
			this.iconId = iconId;
			this.title = title;
			this.contentText = contentText;
			this.pendingIntent = pendingIntent;
		}
	}
	
	public static void handleBuddyNotification(Context context, ImChatModule.ImMessage msg, int msgCount) {
		NotificationInfo notificationInfo = getBuddyMsgNotify(context, msg, msgCount);
		sendNotification(notificationInfo);
	}
	
	public static void handleGroupNotification(Context context, ImChatModule.ImMessage msg, int msgCount) {
		NotificationInfo notificationInfo = getGroupMsgNotify(context, msg, msgCount);
		sendNotification(notificationInfo);
	}
	
	/**
	 * Tapping opens HomePage with notifyMessage set. For a buddy, MSG_ID is the contact's uid and
	 * MSG_SID is 0.
	 */
	public static NotificationInfo getBuddyMsgNotify(Context context, ImChatModule.ImMessage msg, int msgCount) {
		NotificationInfo notificationInfo = new NotificationInfo();
		boolean isNewMsgVibrateNotifyOn = NotificationUtil.isNewBuddyMsgVibrateNotifyOn(context);
		boolean isNewMsgSoundNotifyOn = NotificationUtil.isNewBuddyMsgSoundNofifyOn(context);
		Uri uri = NotificationUtil.getSoundUri(context);
		
		// The request code comes from the current time cut to an int, so PendingIntents differ.
		// FLAG_CANCEL_CURRENT drops any matching earlier one, so the latest message's extras are
		// the ones delivered.
		int requestCode = (int)System.currentTimeMillis();
		Intent intent = new Intent(context, HomePage.class);
		intent.putExtra("notifyMessage", true);
		intent.putExtra("MSG_ID", msg.contact.uid);
		intent.putExtra("MSG_SID", 0);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notificationInfo.init(msgCount, context, isNewMsgVibrateNotifyOn, isNewMsgSoundNotifyOn, uri, R.drawable.app_icon, msg.nickName, msg.msgText, pendingIntent);
		return notificationInfo;
	}
	
	public static NotificationInfo getGroupMsgNotify(Context context, ImChatModule.ImMessage msg, int msgCount) {
		NotificationInfo notificationInfo = new NotificationInfo();
		boolean isNewMsgVibrateNotifyOn = NotificationUtil.isNewGroupMsgVibrateNotifyOn(context);
		boolean isNewMsgSoundNotifyOn = NotificationUtil.isNewGroupMsgSoundNofifyOn(context);
		Uri uri = NotificationUtil.getSoundUri(context);
		
		int requestCode = (int)System.currentTimeMillis();
		Intent intent = new Intent(context, HomePage.class);
		intent.putExtra("notifyMessage", true);
		// For a group, MSG_ID is the group id and MSG_SID is the folder id.
		intent.putExtra("MSG_ID", msg.contact.groupId);
		intent.putExtra("MSG_SID", msg.contact.folderId);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notificationInfo.init(msgCount, context, isNewMsgVibrateNotifyOn, isNewMsgSoundNotifyOn, uri, R.drawable.app_icon, msg.nickName, msg.msgText, pendingIntent);
		return notificationInfo;
	}
	
	/**
	 * Builds an android.resource URI from the package name and the id of the bundled raw resource
	 * recvmsg.
	 */
	public static Uri getSoundUri(Context context) {
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.recvmsg);
	}
	
	/**
	 * Holds all four notification switches. MODE_PRIVATE limits it to this app.
	 */
	public static SharedPreferences getCommonPreference(Context context) {
		return context.getSharedPreferences("CommonPref", Context.MODE_PRIVATE);
	}
	
	/**
	 * Android vibration pattern of alternating off and on times in milliseconds: no delay, 200 on,
	 * no gap, 200 on.
	 */
	private static final long[] PATTERN = { 0, 200, 0, 200 };
	public static void sendNotification(NotificationInfo info){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(info.context);
		builder.setAutoCancel(true);
		// Because the id is fixed, posting again while the notification is still shown updates it
		// without sounding or vibrating again.
		builder.setOnlyAlertOnce(true);
		builder.setOngoing(false);
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(info.iconId);
		// The title is the single_msg string formatted with the sender's nickname and the message
		// count.
		builder.setContentTitle(info.context.getString(R.string.single_msg, info.title, info.msgCount));
		// The message text passes through ImageFilter.replaceWithCharacter with the given
		// placeholder string before it is shown.
		builder.setContentText(ImageFilter.replaceWithCharacter(info.contentText, "[图片]"));
		// A null pattern or a null sound leaves that alert off.
		builder.setVibrate(info.vibrate ? PATTERN : null);
		builder.setSound(info.sound ? info.soundUri : null);
		builder.setContentIntent(info.pendingIntent);
		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) info.context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(MESSAGE_NOTIFY_ID, notification);

	}
	
	/**
	 * The key is groupId_uid, so group 42 and uid 7 give "42_7". Returns 0 when nothing is stored.
	 */
	public static int getGroupMsgMode(Context context, long groupId){
		SharedPreferences share = context.getSharedPreferences("GroupMsgMode", Context.MODE_PRIVATE);
		int recv = share.getInt(groupId + "_" + Ln.getUid(), 0);
		return recv;
	}
	
	public static void setGroupMsgMode(Context context, long groupId, int recv){
		SharedPreferences share = context.getSharedPreferences("GroupMsgMode", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putInt(groupId + "_" + Ln.getUid(), recv);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Values stored for the switches. Only SWITCH_ON reads as enabled, so any other stored value
	 * means off.
	 */
	public static class SwitchType {
		public static final int SWITCH_OFF = 0;
		public static final int SWITCH_ON = 1;
	}

	/**
	 * For uid 123 this reads preference_new_buddy_msg_vibrate_notify_123. A missing key defaults
	 * to SWITCH_ON, so alerts vibrate until the user turns them off.
	 */
	public static boolean isNewBuddyMsgVibrateNotifyOn(Context context) {
		int switchType = getCommonPreference(context).getInt(PREFERENCE_NEW_BUDDY_MSG_VIBRATE_NOTIFY + "_" + Ln.getUid(), SwitchType.SWITCH_ON);
		return switchType == SwitchType.SWITCH_ON;
	}
	
	public static boolean isNewGroupMsgVibrateNotifyOn(Context context) {
		int switchType = getCommonPreference(context).getInt(PREFERENCE_NEW_GROUP_MSG_VIBRATE_NOTIFY + "_" + Ln.getUid(), SwitchType.SWITCH_ON);
		return switchType == SwitchType.SWITCH_ON;
	}

	public static boolean isNewBuddyMsgSoundNofifyOn(Context context) {
		int switchType = getCommonPreference(context).getInt(PREFERENCE_NEW_BUDDY_MSG_SOUND_NOTIFY + "_" + Ln.getUid(), SwitchType.SWITCH_ON);
		return switchType == SwitchType.SWITCH_ON;
	}
	
	public static boolean isNewGroupMsgSoundNofifyOn(Context context) {
		int switchType = getCommonPreference(context).getInt(PREFERENCE_NEW_GROUP_MSG_SOUND_NOTIFY + "_" + Ln.getUid(), SwitchType.SWITCH_ON);
		return switchType == SwitchType.SWITCH_ON;
	}

	/**
	 * Stores SWITCH_ON or SWITCH_OFF under the current user's key. The three setters below do the
	 * same for their own keys.
	 */
	public static void setPreferenceNewBuddyMsgVibrateNotify(Context context, boolean newMsgVibrateNotifyOn) {
		int switchType = newMsgVibrateNotifyOn ? SwitchType.SWITCH_ON : SwitchType.SWITCH_OFF;
		SharedPreferences.Editor editor = getCommonPreference(context).edit();
		editor.putInt(PREFERENCE_NEW_BUDDY_MSG_VIBRATE_NOTIFY + "_" + Ln.getUid(), switchType);
		editor.commit();
	}
	
	public static void setPreferenceNewGroupMsgVibrateNotify(Context context, boolean newMsgVibrateNotifyOn) {
		int switchType = newMsgVibrateNotifyOn ? SwitchType.SWITCH_ON : SwitchType.SWITCH_OFF;
		SharedPreferences.Editor editor = getCommonPreference(context).edit();
		editor.putInt(PREFERENCE_NEW_GROUP_MSG_VIBRATE_NOTIFY + "_" + Ln.getUid(), switchType);
		editor.commit();
	}
	
	public static void setPreferenceNewBuddyMsgSoundNotify(Context context, boolean newMsgSoundNotifyOn) {
		int switchType = newMsgSoundNotifyOn ? SwitchType.SWITCH_ON : SwitchType.SWITCH_OFF;
		SharedPreferences.Editor editor = getCommonPreference(context).edit();
		editor.putInt(PREFERENCE_NEW_BUDDY_MSG_SOUND_NOTIFY + "_" + Ln.getUid(), switchType);
		editor.commit();
	}
	
	public static void setPreferenceNewGroupMsgSoundNotify(Context context, boolean newMsgSoundNotifyOn) {
		int switchType = newMsgSoundNotifyOn ? SwitchType.SWITCH_ON : SwitchType.SWITCH_OFF;
		SharedPreferences.Editor editor = getCommonPreference(context).edit();
		editor.putInt(PREFERENCE_NEW_GROUP_MSG_SOUND_NOTIFY + "_" + Ln.getUid(), switchType);
		editor.commit();
	}
}
