/*
 * A list view showing instant-message notices and recent conversations through an ImInformAdapter.
 * It subscribes by method name to business events from ModuleCenter and signals from YY, and
 * routes each event either to ImSqLite, which stores friend and group applications and group
 * removals, or to the adapter. Stored notices raise the helper item count and the global
 * Properties.imInform counter. The uid, groupId and folderId of the open conversation decide
 * whether an incoming chat message counts as unread and raises a system notification.
 */
package com.duowan.pad.Im;

import android.app.NotificationManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.dialog.view.ChooseGroupMsgMode;
import com.duowan.pad.ui.utils.NotificationUtil;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.im.ImChatModule;
import com.duowan.sdk.im.ImModule;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.yy.sdk.ImModel;
import com.yy.sdk.TypeInfo;

import java.util.List;

public class ImInformBrowser extends ListView {
	private Context context;
	private ImInformAdapter mInformAdapter;
	/**
	 * uid, groupId and folderId identify the conversation currently open; -1 in all three means
	 * none is open, so every incoming message counts as unread.
	 */
	private long uid = -1;
	private long groupId = -1;
	private long folderId = -1;
	public ImInformBrowser(final Context context) {
		super(context);
		init(context);
	}

	public ImInformBrowser(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImInformBrowser(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	/**
	 * Every constructor runs this, so the adapter exists before any event handler can fire.
	 * Handlers are bound by the method-name strings passed here and in addEvent, so renaming a
	 * handler method needs its string changed too.
	 */
	public void init(final Context context) {
		this.context = context;
		mInformAdapter = new ImInformAdapter(this);
		// With pauseOnScroll true and pauseOnFling false, image loads pause while the list is
		// dragged by touch but continue during a fling.
		setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false));
		addEvent();
		// CurrentContact is delivered to onCurrentContact; UpdateInformBrowser reaches this
		// class's own notifyDataSetChanged, which reloads the recent list.
		YY.connect(YSignal.CurrentContact, this, "onCurrentContact");
		YY.connect(YSignal.UpdateInformBrowser, this, "notifyDataSetChanged");
	}
	 public boolean isHelper(final int position){
		 return mInformAdapter.isHelper(position);
	 }
	 public void removeItem(final int position) {
		 mInformAdapter.removeItem(position);
	 }
	/**
	 * Each entry pairs an event with the public handler of that name; removeEvent must list the
	 * same pairs so detaching unsubscribes every one.
	 */
	private void addEvent() {
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_BuddyApplyInform, this,"addBuddyApplyInform");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_ApplyBuddyAgree, this,"addBuddyApplyAgreeInform");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_ApplyBuddyReject, this,"addBuddyApplyRejectInform");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_GroupApplyInform, this,"addGroupApplyInform");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_ApplyGroupAgree, this,"addGroupApplyAgreeInform");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_ApplyGroupReject, this,"addGroupApplyRejectInform");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_ApplyBuddyInfo, this,"handleGroupApplyBuddyInfo");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_GetRecentList, this,"handleRecentList");
		ModuleCenter.addEventTo(E_Event_Biz.E_ImChat_MsgReceived,this,"handleChatMsg");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_GroupMemberJoin,this,"handleGroupMemberJoin");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_BekickoutGroup,this,"bekickoutGroup");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_GroupDelete, this,"handGroupDelete");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_RemoveBuddy, this,"removeBuddy");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_GetBuddyPortrait, this,"handleBuddyPortrait");
		ModuleCenter.addEventTo(E_Event_Biz.E_ImChat_MsgSyncChat, this,"onImMsgSyncChat");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_ContactUpdate, this,"onContactUpdate");
		ModuleCenter.addEventTo(E_Event_Biz.E_IM_InviteUserToGroupReq, this,"onInviteUserToGroupReq");
	}
	private void removeEvent() {
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_BuddyApplyInform, this,"addBuddyApplyInform");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_ApplyBuddyAgree, this,"addBuddyApplyAgreeInform");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_ApplyBuddyReject, this,"addBuddyApplyRejectInform");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_GroupApplyInform, this,"addGroupApplyInform");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_ApplyGroupAgree, this,"addGroupApplyAgreeInform");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_ApplyGroupReject, this,"addGroupApplyRejectInform");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_ApplyBuddyInfo, this,"handleGroupApplyBuddyInfo");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_GetRecentList, this,"handleRecentList");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_ImChat_MsgReceived,this,"handleChatMsg");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_GroupMemberJoin,this,"handleGroupMemberJoin");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_BekickoutGroup,this,"bekickoutGroup");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_GroupDelete, this,"handGroupDelete");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_RemoveBuddy, this,"removeBuddy");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_GetBuddyPortrait, this,"handleBuddyPortrait");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_ImChat_MsgSyncChat, this,"onImMsgSyncChat");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_ContactUpdate, this,"onContactUpdate");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_InviteUserToGroupReq, this,"onInviteUserToGroupReq");
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-subscribes when the view returns to a window after onDetachedFromWindow removed the
		// handlers.
		addEvent();
	}
	@Override
	protected void onDetachedFromWindow() {
		// Handlers are removed before super so no event reaches a view that is leaving its window.
		removeEvent();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Adds one to the helper item count, and raises the global counter only when the adapter's
	 * setter returns true. Example: helper count 3 becomes 4; if the setter returns true, imInform
	 * goes from 5 to 6.
	 */
	private void updateInformHelperItemNum () {
		if(mInformAdapter != null){
			if(mInformAdapter.setInformHelperItemNum(mInformAdapter.getInformHelperItemNum()+1)){
				Properties.imInform.set(Properties.imInform.get()+1);
			}
		}
	}
	public void removeBuddy(final Integer event, final Object[] args){
		if(mInformAdapter != null){
			// args[0] must be a Long buddy uid; another type throws ClassCastException.
			mInformAdapter.removeBuddy((Long)args[0]);
		}
	}
	/**
	 * Like the apply handlers below, this casts the event arguments in a fixed order, stores one
	 * notice row through ImSqLite, then bumps the helper count.
	 */
	public void bekickoutGroup(final Integer event, final Object[] args) {
		ImSqLite.createGroupRemoveData(context, (Long)args[0], (Long)args[1], (Long)args[2], (String)args[3]);
		updateInformHelperItemNum();
	}
	public void handGroupDelete(final Integer event, final Object[] args){
		ImSqLite.createGroupDeleteData(context, (Long)args[0], (Long)args[1], (String)args[2]);
		updateInformHelperItemNum();
	}
	public void addBuddyApplyInform(final Integer event, final Object[] args){
		ImSqLite.createBuddyApplyData(context, (Long)args[0], (String)args[1], (String)args[2], (String)args[3], (String)args[4]);
		updateInformHelperItemNum();
	}
	public void addBuddyApplyAgreeInform(final Integer event, final Object[] args){
		ImSqLite.createBuddyApplyAgreeData(context, (Long)args[0], (String)args[1]);
		updateInformHelperItemNum();
	}
	public void addBuddyApplyRejectInform(final Integer event, final Object[] args){
		ImSqLite.createBuddyApplyRejectData(context, (Long)args[0], (String)args[1]);
		updateInformHelperItemNum();
	}
	public void addGroupApplyInform(final Integer event, final Object[] args){
		ImSqLite.createGroupApplyData(context, (Long)args[0], (Long)args[1], (Long)args[2], (String)args[3], (String)args[4]);
		updateInformHelperItemNum();
	}
	public void addGroupApplyAgreeInform(final Integer event, final Object[] args){
		ImSqLite.createGroupApplyAgreeData(context, (Long)args[0], (Long)args[1], (String)args[2]);
		updateInformHelperItemNum();
	}
	public void addGroupApplyRejectInform(final Integer event, final Object[] args){
		ImSqLite.createGroupApplyRejectData(context, (Long)args[0], (Long)args[1], (String)args[2], (String)args[3]);
		updateInformHelperItemNum();
	}
	
	public void handleGroupApplyBuddyInfo(final Integer event, final Object[] args){
		TypeInfo.UserDetailInfo userDetailInfo = (TypeInfo.UserDetailInfo) args[0];
		// Copies the nick from fetched user details onto stored friend applications from that uid.
		ImSqLite.updateApplyBuddyNick(context,userDetailInfo.userInfo.baseInfo.uid,userDetailInfo.userInfo.baseInfo.nick);
	}
	public void handleRecentList(final Integer event, final Object[] args) {
		if(mInformAdapter != null){
			mInformAdapter.handleRecentItem((List)args[0]);
		}
	}
	
	public void handleGroupMemberJoin(final Integer event, final Object[] args) {
		// A member joining settles the pending application, so its stored group-apply row is
		// deleted.
		ImSqLite.deleteGroupApplyData(context, (Long)args[0], (Long)args[0], (Long)args[1], ImSqLite.groupType);
	}
	
	/**
	 * Resolves the sender to an id pair, drops messages that are not from a buddy or from one of
	 * my groups, and drops shielded groups. It updates the adapter item, counting unread only when
	 * the conversation is not open, then posts a notification when unread items remain.
	 */
	public void handleChatMsg(final Integer event, final Object[] args) {
		ImChatModule.ImMessage msg = (ImChatModule.ImMessage) args[0];
		if(mInformAdapter != null){
			boolean isGroup = false;
			if(msg.contact.type == ImModule.ImContactType.Group){
				isGroup = true;
			}
					
			long id = msg.contact.uid;
			// Buddies use sid 0, matching the TYPE_BUDDY lookups with sid 0 in onImMsgSyncChat and
			// onClickImListBrowser.
			long sid = 0;
			if(isGroup){
				id = msg.contact.groupId;
				sid = msg.contact.folderId;
				if(!ImModel.isMyGroup(id, sid)){
					return;
				}
			}else{
				if(!ImModel.isBuddy(id)){
					return;
				}
			}
			// The mode is read for buddies as well, but only groups test it.
			final int mode = NotificationUtil.getGroupMsgMode(getContext(), id);
			if(isGroup){
				if(mode == ChooseGroupMsgMode.MODE_SHIELD){
					return;
				}
			}

			// Example: with group 100 and folder 100 open, a message to 100/100 is passed with an
			// unread increment of 0; one to 100/200 falls to the else branch and counts as unread.
			if(isGroup && id == groupId && sid == folderId){
				mInformAdapter.handleChatInformItem(isGroup, id, sid, 0, msg.msgText,msg.msgId,msg.sendTime);
			}else if(!isGroup && uid == id){
				mInformAdapter.handleChatInformItem(isGroup, id, sid, 0, msg.msgText, msg.msgId, msg.sendTime);
			}
			else{
				// The argument 1 adds one unread; the global counter grows only when the adapter
				// reports true.
				if(mInformAdapter.handleChatInformItem(isGroup, id, sid, 1, msg.msgText, msg.msgId, msg.sendTime)){
					Properties.imInform.set(Properties.imInform.get()+1);
				}
				if(isGroup){
					// Only groups in remind mode notify; other unshielded modes update the list
					// silently.
					if(mode == ChooseGroupMsgMode.MODE_REMIND){
						int informNum = mInformAdapter.getInformNum(ImInformAdapter.TYPE_GROUP, id, sid);
						if(informNum > 0){
							// id equal to sid marks the group itself, so its name is used;
							// otherwise the folder name. An empty string stands in when the info
							// lookup returns null.
							if(id == sid){
								TypeInfo.GroupFullProps groupInfo = ImModel.getGroupInfo(id);
								if(groupInfo != null){
									msg.nickName = groupInfo.groupName;
								}else{
									msg.nickName = "";
								}
							}else{
								TypeInfo.GFolderFullProps gFolderInfo = ImModel.getGFolderInfo(id, sid);
								if(gFolderInfo != null){
									msg.nickName = gFolderInfo.folderName;
								}else{
									msg.nickName = "";
								}
							}
							NotificationUtil.handleGroupNotification(context,msg,informNum);		
						}
					}
				}else{
					// Buddy messages notify whenever the conversation still has unread items, with
					// no mode check.
					int informNum = mInformAdapter.getInformNum(ImInformAdapter.TYPE_BUDDY, id, sid);
					if(informNum > 0){
						TypeInfo.BuddyInfo userInfo = ImModel.getBuddyInfo(id);
						if(userInfo != null && userInfo.userInfo != null && userInfo.userInfo.baseInfo != null){
							msg.nickName = userInfo.userInfo.baseInfo.nick;
						}else{
							msg.nickName = "";
						}
						NotificationUtil.handleBuddyNotification(context,msg,informNum);
					}
				}

			}

		}
	}
	public void handleBuddyPortrait(final Integer event, final Object[] args) {
		TypeInfo.UserPortrait buddyInfo = (TypeInfo.UserPortrait) args[0];
		// Stores the fetched portrait URL and value id on friend-application rows for that uid.
		ImSqLite.updateBuddyApplyDataPortrait(getContext(), buddyInfo.uid, buddyInfo.portraitUrl, buddyInfo.valueID);
	}
	
	public void onImMsgSyncChat(final Integer event, final Object[] args){
		long uid = (Long) args[0];
		if(mInformAdapter != null){
			// A synced buddy chat has been read elsewhere, so its unread count is cleared.
			mInformAdapter.clearInformNum(ImInformAdapter.TYPE_BUDDY, uid, 0);
		}
	}
	
	public void onCurrentContact(final Boolean isEmpty, final ImModule.ImContact contact){
		// Acts only when isEmpty is true: a null contact resets the open conversation, otherwise
		// its ids are recorded. With isEmpty false nothing changes.
		if(isEmpty){
			if(null == contact){
				reSetData();
			}else{
				uid = contact.uid;
				groupId = contact.groupId;
				folderId = contact.folderId;
			}
		}
	}
	
	public void onContactUpdate(final Integer event, final Object[] args){
		// Redraws when the event carries a non-null first argument or the adapter asks for an
		// update; a null args array falls through to the needUpdate check.
		if(mInformAdapter != null && (args != null && args[0] != null || mInformAdapter.needUpdate())){
			mInformAdapter.notifyDataSetChanged();
		}
	}
	
	public void onInviteUserToGroupReq(final Integer event, final Object[] args){
		ImSqLite.createInviteUserToGroupReq(context,(Long)args[0], (Long)args[1], (Long)args[2], (Long)args[3], (String)args[4], (String)args[5]);
		updateInformHelperItemNum();
	}
	
	public void notifyDataSetChanged(){
		if(mInformAdapter != null){
			// Reloads items from ImModule.getRecentList rather than only redrawing.
			mInformAdapter.handleRecentItem(ImModule.getRecentList());
		}
	}
	
	//退出聊天插口，重置数据
	public void reSetData(){
		uid = -1;
		groupId = -1;
		folderId = -1;
		// Unlike the other wrappers, this calls the adapter without a null check.
		mInformAdapter.reSetSelected();	
	}
	
	//登出\掉线
	public void clear(){
		if(mInformAdapter != null){
			// Adapter data is cleared first; reSetData then marks no conversation as open.
			mInformAdapter.clear();
		}
		reSetData();
	}
	
	public boolean putDbItemToInformHelper(final int type){
		if(mInformAdapter != null){
			return mInformAdapter.putDbItemToInformHelper(type);
		}
		// Without an adapter nothing is moved and false is returned.
		return false;
	}
	
	public ImModule.ImContact setItemSelected(final int position) {
		ImModule.ImContact contact = null;
		if(mInformAdapter != null){
			contact = mInformAdapter.setItemSelected(position);
		}
		// Stays null when there is no adapter.
		return contact;
	}
	public void setItemSelected(final ImModule.ImContact contact) {
		if(mInformAdapter != null){
			mInformAdapter.setItemSelected(contact);
		}
	}
	public void setInformHelperItemNum(final int num) {
		if(mInformAdapter != null){
			mInformAdapter.setInformHelperItemNum(num);
		}
	}
	
	public int getInformHelperItemNum() {
		int informHelperItemNum = 0;
		if(mInformAdapter != null){
			informHelperItemNum = mInformAdapter.getInformHelperItemNum();
		}
		return informHelperItemNum;
	}
	
	public void removeInformHelper() {
		if(mInformAdapter != null){
			mInformAdapter.removeInformHelper();
		} 		
		// Stored application rows are deleted even when there is no adapter.
		ImSqLite.deleteApplyData(context);
	}
	
	
	public void clearChatInformItem(final int position) {
		if(mInformAdapter != null){
			mInformAdapter.clearChatInformItem(position);
		}
	}
	
	public int getItemPosition(final int type, final long id, final long sid) {
		// Linear scan matching type, id and sid together; returns the first match or -1.
		for(int i =0; i< mInformAdapter.getCount(); i++){
			if(mInformAdapter.getItem(i).type == type&& mInformAdapter.getItem(i).id == id && mInformAdapter.getItem(i).sid == sid){
				return i;
			}
		}
		return -1;
	}
	//监听点击消息列表
	public void onClickImListBrowser(final long uid, final  long groupId, final long folderId){
		// Recording the clicked ids makes later messages from this conversation count as read in
		// handleChatMsg.
		this.uid = uid;
		this.groupId = groupId;
		this.folderId = folderId;
		//群消息
		if(uid == -1){
			// uid -1 marks a group click. The single MESSAGE_NOTIFY_ID notification is cancelled
			// only if this conversation had unread items.
			if(mInformAdapter.getInformNum(ImInformAdapter.TYPE_GROUP, groupId, folderId) > 0){
				NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(NotificationUtil.MESSAGE_NOTIFY_ID);
			}
		}
		//个人消息
		else{
			if(mInformAdapter.getInformNum(ImInformAdapter.TYPE_BUDDY, uid, 0) > 0){
				NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(NotificationUtil.MESSAGE_NOTIFY_ID);
			}
		}
	}
}
