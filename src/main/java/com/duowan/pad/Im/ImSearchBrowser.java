/*
 * A ListView of IM search results that mixes buddies and groups in one list. Callers feed results
 * through addFriendItems and addForumItems, and the private adapter flattens them into SearchItem
 * rows tagged BUDDYTYPE or GROUPTYPE; clear empties the rows and resets the selection. A tap sends
 * YSignal.CurrentContact through YY.send with a Buddy or Group ImContact built from the tapped
 * row, then highlights that row. The adapter attaches itself to the list in its constructor, and
 * init runs from every constructor before any add call.
 */
package com.duowan.pad.Im;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.sdk.im.ImModule.ImContact;
import com.duowan.sdk.im.ImModule.ImContactType;
import com.yy.sdk.TypeInfo.BuddyInfo;
import com.yy.sdk.TypeInfo.GroupFullProps;
import com.yy.sdk.TypeInfo.OnLineStatus;

import java.util.ArrayList;
import java.util.List;

public class ImSearchBrowser extends ListView {

	private Context context;

	private ImSearchAdapter imSearchAdapter;

	public ImSearchBrowser(Context context) {
		this(context, null);
	}

	public ImSearchBrowser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImSearchBrowser(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Every constructor chains into the three-argument one, which calls init; calling it again
	 * replaces the adapter and drops all rows.
	 */
	public void init(Context context) {
		this.context = context;
		this.imSearchAdapter = new ImSearchAdapter(this);

		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
				ImSearchAdapter.SearchItem searchItem = imSearchAdapter.getItem(which);
				// Buddy rows pass itemId as the uid. Group rows pass uid 0 with itemId and
				// itemExtId, which for rows from addForumItems are both the group id.
				if (searchItem.type == ImSearchAdapter.BUDDYTYPE) {
					YY.send(YSignal.CurrentContact, true, new ImContact(ImContactType.Buddy, searchItem.itemId, 0, 0));
				} else {
					YY.send(YSignal.CurrentContact, true, new ImContact(ImContactType.Group, 0, searchItem.itemId, searchItem.itemExtId));
				}
				// The selection is stored by position and the list is redrawn to move the
				// highlight.
				imSearchAdapter.setSelectItem(which);
			}

		});
	}

	public void addFriendItems(List<BuddyInfo> buddies) {
		if (imSearchAdapter != null) {
			imSearchAdapter.addFriendItems(buddies);
		}
	}

	public void addForumItems(List<GroupFullProps> forums) {
		if (imSearchAdapter != null) {
			imSearchAdapter.addForumItems(forums);
		}
	}

	public void clear() {
		if (imSearchAdapter != null) {
			imSearchAdapter.clearItems();
		}
	}

	private static class ImSearchAdapter extends BaseAdapter {
		/**
		 * Rows are told apart by comparing SearchItem.type with these two values using ==.
		 */
		public static int BUDDYTYPE = 0;
		public static int GROUPTYPE = 1;

		/**
		 * itemId is the uid for buddies and the group id for groups. itemExtId is 0 for buddies
		 * and the same group id for forum rows, and portraitId is 0 for groups.
		 */
		class SearchItem {
			long itemId;
			long itemExtId;
			int type;
			String itemName;
			String portrait;
			long portraitId;

			String signature;
			OnLineStatus onLineStatus = OnLineStatus.OnLineStatusOffline;

			/**
			 * Used for group rows: signature is an empty string and the status keeps its offline
			 * default.
			 */
			public SearchItem(long itemId, long itemExtId, int type, String itemName, String portrait, long portraitId) {
				this.itemId = itemId;
				this.itemExtId = itemExtId;
				this.type = type;
				this.itemName = itemName;
				this.portrait = portrait;
				this.portraitId = portraitId;
				this.signature = "";
			}

			public SearchItem(long itemId, long itemExtId, int type, String itemName, String portrait, long portraitId, OnLineStatus onLineStatus, String signature) {
				this.itemId = itemId;
				this.itemExtId = itemExtId;
				this.type = type;
				this.itemName = itemName;
				this.portrait = portrait;
				this.portraitId = portraitId;
				this.onLineStatus = onLineStatus;
				this.signature = signature;
			}
		}

		/**
		 * -1 means no row is highlighted. The index is a position, and adds only append, so an
		 * existing selection keeps pointing at the same row until clearItems.
		 */
		private int selectIndex = -1;
		private List<SearchItem> itemList;

		public ImSearchAdapter(ImSearchBrowser imSearchBrowser) {
			itemList = new ArrayList<SearchItem>();
			imSearchBrowser.setAdapter(this);
		}

		public void setSelectItem(int item) {
			selectIndex = item;
			notifyDataSetChanged();
		}

		public void addFriendItems(List<BuddyInfo> buddies) {
			for (BuddyInfo buddy : buddies) {
				// Status and signature are copied so getView can show presence and the signature
				// line for buddy rows.
				SearchItem item = new SearchItem(buddy.userInfo.baseInfo.uid, 0, BUDDYTYPE, buddy.userInfo.baseInfo.nick, buddy.portrait.portraitUrl, buddy.portrait.valueID, buddy.status.status,
						buddy.userInfo.signature);
				itemList.add(item);
			}
			notifyDataSetChanged();
		}

		public void addForumItems(List<GroupFullProps> forums) {
			for (GroupFullProps forum : forums) {
				// groupId is passed as both ids, so getView's itemId == itemExtId test picks the
				// top-level group default portrait for every row added here.
				SearchItem item = new SearchItem(forum.groupId, forum.groupId, GROUPTYPE, forum.groupName, forum.logoUrl, 0);
				itemList.add(item);
			}
			notifyDataSetChanged();
		}

		public void clearItems() {
			itemList.clear();
			// The old position would refer to nothing once the rows are gone, so the selection is
			// reset with them.
			selectIndex = -1;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public SearchItem getItem(int position) {
			// Backed by ArrayList.get, so a position outside 0..size-1 throws
			// IndexOutOfBoundsException.
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			// A recycled row reuses its holder from the tag. Both branches below set the
			// visibility of the group name and the buddy layout, because a row can switch type
			// between binds.
			final Resources resource = viewGroup.getResources();
			ChildViewHolder childViewHolder;
			if (convertView == null) {
				childViewHolder = new ChildViewHolder();
				convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.im_child, null);
				childViewHolder.childSelector = (LinearLayout) convertView.findViewById(R.id.child_selector);
				childViewHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
				childViewHolder.buddyLayout = (RelativeLayout) convertView.findViewById(R.id.buddy_layout);
				childViewHolder.buddyPortrait = (ImAvatar) convertView.findViewById(R.id.buddy_portrait);
				childViewHolder.buddyName = (TextView) convertView.findViewById(R.id.buddy_name);
				childViewHolder.buddyOnline = (TextView) convertView.findViewById(R.id.buddy_online);
				childViewHolder.buddySignature = (TextView) convertView.findViewById(R.id.buddy_signature);
				convertView.setTag(childViewHolder);
			} else {
				childViewHolder = (ChildViewHolder) convertView.getTag();
			}
			if (getItem(position).type == GROUPTYPE) {
				childViewHolder.groupName.setVisibility(View.VISIBLE);
				childViewHolder.buddyLayout.setVisibility(View.GONE);
				childViewHolder.groupName.setText(getItem(position).itemName);
				// Equal ids choose the group default portrait; different ids choose the sub-group
				// one.
				if (getItem(position).itemId == getItem(position).itemExtId) {
					childViewHolder.buddyPortrait.setDefaultImAvatarResId(R.drawable.bg_default_group_portrait);
				} else {
					childViewHolder.buddyPortrait.setDefaultImAvatarResId(R.drawable.bg_default_sub_group_portrait);
				}
				childViewHolder.buddyPortrait.setAvatarUrl(getItem(position).portrait, false, false);
			} else {
				childViewHolder.groupName.setVisibility(View.GONE);
				childViewHolder.buddyLayout.setVisibility(View.VISIBLE);
				childViewHolder.buddyName.setText(getItem(position).itemName);
				childViewHolder.buddySignature.setText(getItem(position).signature);
				// The buddy default portrait is set before each setAvatar call below, overriding
				// any group default left on a recycled row.
				childViewHolder.buddyPortrait.setDefaultImAvatarResId(R.drawable.background_default_portrait);
				String online;
				// Maps status to a label and to setAvatar's third argument. Hidden and offline
				// both show the offline label with true; online, busy, leave and gaming pass
				// false, and any other status falls back to the leave label with false.
				switch (getItem(position).onLineStatus) {
				case OnlineStatusOnline:
					online = resource.getString(R.string.im_online);
					childViewHolder.buddyPortrait.setAvatar(getItem(position).portraitId, getItem(position).portrait, false, true);
					break;
				case OnLineStatusHide:
					online = resource.getString(R.string.im_offline);
					childViewHolder.buddyPortrait.setAvatar(getItem(position).portraitId, getItem(position).portrait, true, true);
					break;
				case OnLineStatusOffline:
					online = resource.getString(R.string.im_offline);
					childViewHolder.buddyPortrait.setAvatar(getItem(position).portraitId, getItem(position).portrait, true, true);
					break;
				case OnLineStatusBusy:
					online = resource.getString(R.string.im_busy);
					childViewHolder.buddyPortrait.setAvatar(getItem(position).portraitId, getItem(position).portrait, false, true);
					break;
				case OnLineStatusLeave:
					online = resource.getString(R.string.im_leave);
					childViewHolder.buddyPortrait.setAvatar(getItem(position).portraitId, getItem(position).portrait, false, true);
					break;
				case OnLineStatusGaming:
					online = resource.getString(R.string.im_gaming);
					childViewHolder.buddyPortrait.setAvatar(getItem(position).portraitId, getItem(position).portrait, false, true);
					break;
				default:
					online = resource.getString(R.string.im_leave);
					childViewHolder.buddyPortrait.setAvatar(getItem(position).portraitId, getItem(position).portrait, false, true);
					break;
				}
				childViewHolder.buddyOnline.setText(online);
			}
			// Highlight colors are applied or reverted on every bind because rows are recycled.
			// The buddy text views are recolored even on group rows, where they are hidden.
			if (selectIndex == position) {
				childViewHolder.childSelector.setBackgroundColor(resource.getColor(R.color.YTabWidget_item_bg));
				childViewHolder.buddyName.setTextColor(resource.getColor(R.color.white));
				childViewHolder.buddySignature.setTextColor(resource.getColor(R.color.white));
				childViewHolder.buddyOnline.setTextColor(resource.getColor(R.color.white));
			} else {
				childViewHolder.childSelector.setBackgroundColor(resource.getColor(R.color.white));
				childViewHolder.buddyName.setTextColor(resource.getColor(R.color.black));
				childViewHolder.buddySignature.setTextColor(resource.getColor(R.color.im_buddy_info));
				childViewHolder.buddyOnline.setTextColor(resource.getColor(R.color.im_buddy_info));
			}
			return convertView;
		}

		private final class ChildViewHolder {
			public LinearLayout childSelector;
			public TextView groupName;
			public RelativeLayout buddyLayout;
			public ImAvatar buddyPortrait;
			public TextView buddyName;
			public TextView buddyOnline;
			public TextView buddySignature;
		}

	}
}
