/*
 * Drives the home page's side navigation: a tab bar switches between live channel tabs, replay
 * channel tabs, a message/inform list and a contact list, plus search and settings entries.
 * Channel tabs arrive through the TopTabs data key and are filtered by the leading digit of their
 * id before being shown in a YTabWidget adapter. Login and logout events clear the IM browsers and
 * then run online() or offline(), which adjust shared Properties and the visible view. Every view
 * switch goes through setDisplayView, which resets IM search state, toggles the tab and IM
 * layouts, and resizes the flipper when the search box appears or disappears.
 */
package com.duowan.pad.homepage;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.duowan.Ln;
import com.duowan.ark.bind.Binding;
import com.duowan.ark.def.E_Property;
import com.duowan.ark.util.L;
import com.duowan.pad.Im.ImInform;
import com.duowan.pad.Im.ImInformBrowser;
import com.duowan.pad.Im.ImListBrowser;
import com.duowan.pad.Im.ImSearch;
import com.duowan.pad.Im.ImSearchBrowser;
import com.duowan.pad.Im.ImSqLite;
import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.E_Property_LiveShow;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.base.communication.YDataManager;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.dialog.LoginDialog;
import com.duowan.pad.homepage.tab.ChannelNativeTabs;
import com.duowan.pad.homepage.tab.ChannelTab;
import com.duowan.pad.homepage.view.TabBar;
import com.duowan.pad.homepage.view.YSearchBox;
import com.duowan.pad.ui.YFragment;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.annotation.IAYSignal;
import com.duowan.pad.ui.liveshow.Avatar;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YTabWidget;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.im.ImModule;
import com.duowan.sdk.login.LoginModule;
import com.duowan.sdk.util.UserActionReportHelper;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;

@IAFragment(R.layout.homepage_navigation_bar)
public class NavigationBar extends YFragment {
	/**
	 * Which panel setDisplayView shows: yTab shows the channel tab layout, while inform and im
	 * show the IM layout on different flipper children.
	 */
	private enum DisplayType
	{
		yTab, inform, im
	}
	
    private YView<Avatar> mAvatar;
	private YView<Avatar> mImAvatar;
    @IABinding(dstProp = E_Property.E_TextView_Text, value = E_DependencyProperty_Biz.E_Property_UserName)
    private YView<TextView> mImName;
    
    private YView<ImListBrowser> mImBrowser;
	private YView<ImInformBrowser> mInformBrowser;
	private YView<ImSearchBrowser> mSearchBrowser;
	
    private YView<FrameLayout> mSearchLayout;
	private YView<ViewFlipper> mImFlipper;
	private YView<TabBar> mTabBar;
	private YView<YSearchBox> mSearchBox;
	private YView<YTabWidget> mChannelTabs;
	
	private YTabWidget.TabAdapter<ChannelTab> mTabAdapter;
	
	private YView<LinearLayout> mTabLayout;
	private YView<LinearLayout> mImLayout;
	
	/**
	 * Item id shared by both delete context menus; onContextItemSelected tells them apart by group
	 * id, 1 for the contact list and 2 for the inform list.
	 */
	private static final int MENU_DELETE_ID = 0;
	/**
	 * Child indices of mImFlipper: 0 is the contact list, 1 the inform list and 2 the search
	 * results.
	 */
	private static final int IMLIST_VIEW = 0;
	private static final int INFORM_VIEW = 1;
	private static final int SEARCH_VIEW = 2;

	/**
	 * Position clicked in the channel tab adapter after its tabs are rebuilt.
	 */
	private static final int DEFAULT_INDEX = 0;
	
	/**
	 * Watches the TopTabs data key; initListener hooks it so each new value is passed to
	 * setChannelTabs.
	 */
	private YDataManager<ArrayList<ChannelTab>> mTopTabs = new YDataManager<ArrayList<ChannelTab>>(YData.TopTabs);
	
	/**
	 * Rebuilds the channel tabs from a new TopTabs list, keeping only live tabs, and selects the
	 * first one. An empty list returns at once and leaves the current tabs as they are. The
	 * adapter is created lazily on the first call, and emptied on later calls before re-adding.
	 */
	public void setChannelTabs(ArrayList<ChannelTab> tabs) {
		if (tabs.size() == 0) return;
		
		if (mTabAdapter == null) {
			initTabManager();
		} else {
			mTabAdapter.removeAll();
		}
		
		ArrayList<ChannelTab> copeTabs = new ArrayList<ChannelTab>();
		String tabId;
		for(ChannelTab tab : tabs) {
			tabId = String.valueOf(tab.getId());
			// A tab is kept only if its id has at least three digits and starts with 1. For
			// example, 101 and 1001 pass, 201 fails on the first digit and 1 fails on length.
			if (tabId.length() > 2) {
				if (tabId.indexOf("1") == 0) {
					copeTabs.add(tab);
				}
			}		
		}
		
		mTabAdapter.add(copeTabs);
		mTabAdapter.click(DEFAULT_INDEX);
	}
	
	/**
	 * Refills the adapter with live tabs (ids starting with 1) or replay tabs (ids starting with
	 * 2, such as 201 and 202) from the last TopTabs value. It does nothing until setChannelTabs
	 * has created the adapter, or when no tabs have been received yet.
	 */
	private void changeChannelTabs(boolean isLive) {
		ArrayList<ChannelTab> tabs = (ArrayList<ChannelTab>) YData.TopTabs.getValue();
		if (tabs == null || tabs.size() == 0) return;
		
		if (mTabAdapter == null) 
			return;
		
		mTabAdapter.removeAll();
		
		ArrayList<ChannelTab> copeTabs = new ArrayList<ChannelTab>();
		String tabId;
		if (isLive) {
			for(ChannelTab tab : tabs) {
				tabId = String.valueOf(tab.getId());
				if (tabId.length() > 2) {
					if (tabId.indexOf("1") == 0) {
						copeTabs.add(tab);
					}
				}		
			}
		} else {
			for(ChannelTab tab : tabs) {
				tabId = String.valueOf(tab.getId());
				if (tabId.length() > 2) {
					if (tabId.indexOf("2") == 0) {
						copeTabs.add(tab);
					}
				}		
			}
		}
		
		mTabAdapter.add(copeTabs);
		// The default tab is clicked half a second later on the main handler rather than
		// immediately after add.
		LiveShowApp.gMainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mTabAdapter.click(DEFAULT_INDEX);
			}
		}, 500); 
	}
	
	/**
	 * After a login, the IM lists are emptied before online() reloads the unread application
	 * count.
	 */
	@IAEvent(E_Event_Biz.E_LoginSuccessful)
	public void loginSuccessful(Integer evt, Object[] args) {
		clearData();
		online();
	}
	
	/**
	 * Logout empties the IM lists and then offline() resets the guest state and returns to the
	 * live tabs.
	 */
	@IAEvent(E_Event_Biz.E_Logout)
	public void logout(Integer evt, Object[] args) {
		clearData();
		offline();
	}
	
	/**
	 * Lets other components select a channel tab by index through a signal.
	 */
	@IAYSignal(YSignal.ClickNavigationBar)
	public void onClickNavigationBar(Integer index) {
		mTabAdapter.click(index);
	}

	/**
	 * Binds both avatar views to the shared portrait property, builds the tab bar and listeners,
	 * and sets the initial online or offline state. Contact and recent lists are requested only
	 * when a user is already logged in.
	 */
	@Override
	protected void onInit(Bundle savedInstanceState, boolean isRestored) {
		super.onInit(savedInstanceState, isRestored);
		
		Binding.register(mAvatar.get(), E_Property_LiveShow.E_Avatar_Uri, Properties.portrait);
		Binding.register(mImAvatar.get(), E_Property_LiveShow.E_Avatar_Uri, Properties.portrait);
        
		initTabBar();
		initListener();
		initImModule();
		
		if (Ln.isUserLogined()) {
			Ln.call(E_Interface_Biz.E_im_getContactList);
			Ln.call(E_Interface_Biz.E_im_getRecentList);
		}
	}
	
	/**
	 * Dismisses the shared login dialog instance and clears the tab bar views before the
	 * fragment's view is torn down.
	 */
	@Override
	public void onDestroyView() {
		LoginDialog loginDialog = LoginDialog.getInstance(getActivity());
		loginDialog.dismiss();
		
		if (mTabBar != null) {
			mTabBar.get().clearView();
		}
		super.onDestroyView();
	}
	
	/**
	 * Chooses the initial state: online() only when the user is both logged in and online,
	 * otherwise offline().
	 */
	private void initImModule() {
		clearData();
		
		if (Ln.isUserLogined()) {
			if (Ln.isOnline()) {
				online();
			} else {
				offline();
			}
		} else {
			offline();
		}
	}
	
	/**
	 * Adds the tab bar items in a fixed order: live, replay, inform, contacts, a blank item,
	 * search and settings. The inform and contacts items report themselves visible only while a
	 * user is logged in. refreshView runs at the end, after every item is added.
	 */
	private void initTabBar() {
		mTabBar.get().add(new TabBar.TabBarItem(R.drawable.state_tab_icon_liveshow, "直播") {
			@Override
			public boolean isVisible() {
				return true;
			}

			@Override
			public void onUnSelect(View view) {
				
			}

			@Override
			public void onClick(View view) {
				// Live tab: shows ids starting with 1 and sends CurrentContact with false and no
				// contact.
				changeChannelTabs(true);
				
				mSearchBox.get().clearSearchState();
				setDisplayView(DisplayType.yTab);
				
				// 恢复会话设置
				YY.send(YSignal.CurrentContact, false, null);
			}
		});

		mTabBar.get().add(new TabBar.TabBarItem(R.drawable.state_tab_icon_record, "回顾") {
			@Override
			public boolean isVisible() {
				return true;
			}

			@Override
			public void onUnSelect(View view) {
				
			}

			@Override
			public void onClick(View view) {
				// Replay tab: same flow as the live tab but with ids starting with 2, and a report
				// event.
				changeChannelTabs(false);
				
				mSearchBox.get().clearSearchState();
				setDisplayView(DisplayType.yTab);
				
				// 恢复会话设置
				YY.send(YSignal.CurrentContact, false, null);
				
				Ln.reportEvent("main-recordvideo");
			}
		});

		mTabBar.get().add(new TabBar.TabBarItem(R.drawable.state_tab_icon_inform, "消息",true) {
			@Override
			public boolean isVisible() {
				return Ln.isUserLogined();
			}

			@Override
			public void onUnSelect(View view) {
				// Leaving the inform tab resets the inform browser's data.
				mInformBrowser.get().reSetData();
			}

			@Override
			public void onClick(View view) {
				mSearchBox.get().clearSearchState();
				setDisplayView(DisplayType.inform);
				
				// 恢复会话设置
				YY.send(YSignal.CurrentContact, true, null);
			}
		});

		mTabBar.get().add(new TabBar.TabBarItem(R.drawable.state_tab_icon_buddy, "联系人") {
			@Override
			public boolean isVisible() {
				return Ln.isUserLogined();
			}

			@Override
			public void onUnSelect(View view) {
				
			}

			@Override
			public void onClick(View view) {
				mSearchBox.get().clearSearchState();
				setDisplayView(DisplayType.im);
				
				// 恢复会话设置
				ImModule.ImContact mainContact = mImBrowser.get().getItemSelected();
				YY.send(YSignal.CurrentContact, true, mainContact);
			}
		});
		
		// Built with the no-argument TabBarItem constructor and with empty handlers, unlike the
		// other items.
		mTabBar.get().add(new TabBar.TabBarItem(){
			@Override
			public boolean isVisible() {
				return true;
			}

			@Override
			public void onUnSelect(View view) {
				
			}

			@Override
			public void onClick(View view) {
				
			}
		});
		
		mTabBar.get().add(new TabBar.TabBarItem(R.drawable.state_tab_icon_search, null) {
			@Override
			public boolean isVisible() {
				return true;
			}

			@Override
			public void onUnSelect(View view) {
				
			}

			@Override
			public void onClick(View view) {
				// The shade overlay is shown only when the host activity is a HomePage.
				Activity activity = getActivity();
				if(activity instanceof HomePage){
					((HomePage)activity).showShadeView();
				}
				ImSearch.getInstance().show(getFragmentManager(), "imSearch");
				ImSearch.getInstance().setOnImSearchDismissListener(new ImSearch.OnImSearchDismissListener() {
					
					@Override
					public void onImSearchDismiss() {
						// When the search dialog closes, the tab bar selection is reset through
						// runAsync.
						LiveShowApp.runAsync(new Runnable() {
							
							@Override
							public void run() {
								mTabBar.get().changeViewSelectState(null);
							}
						});
					}
				});
				Ln.reportEvent("main-live-search");
			}
		});
		
		mTabBar.get().add(new TabBar.TabBarItem(R.drawable.state_tab_icon_set, null) {
			@Override
			public boolean isVisible() {
				return true;
			}

			@Override
			public void onUnSelect(View view) {
				
			}

			@Override
			public void onClick(View view) {
				mSearchBox.get().clearSearchState();
				
				if (mTabAdapter != null) {
					// Selecting -1 clears the highlighted channel tab while the settings dialog is
					// open.
					mTabAdapter.select(-1);
				}
				LoginDialog loginDialog = LoginDialog.getInstance(getActivity());
				loginDialog.show();
				loginDialog.setOnLoginDialogDismissListener(new LoginDialog.OnLoginDialogDismissListener() {
					
					@Override
					public void onLoginDialogDismiss() {
						// On dismissal, the selection reset is posted to the main handler so it
						// runs on the UI thread.
						LiveShowApp.gMainHandler.post(new Runnable() {
							
							@Override
							public void run() {
								mTabBar.get().changeViewSelectState(null);
							}
						});
					}
				});
				Ln.reportEvent("main-setting");
				
				UserActionReportHelper.getInstance().put("0x10000785", 1);
			}
		});

		// Must follow all add calls so the tab bar draws the complete item list.
		mTabBar.get().refreshView();
	}
	
	private void initListener() {
		// Each new TopTabs value rebuilds the channel tabs.
		mTopTabs.setOnValueSetListener(new YDataManager.onValueSetListener() {
			public void onValueSet(YData key, Object value, Object oldValue) {
				setChannelTabs((ArrayList<ChannelTab>) value);
			}
		});
		
		// The initial search action opens the search tab with the query. showSearchBox replaces
		// this listener every time the search box is shown.
		mSearchBox.get().setOnSearchListener(new YSearchBox.OnSearchListener() {
			public void onSearch(String text) {
				ChannelNativeTabs.SEARCH_TAB.setWebUrl(text);
				YDataManager.setValue(YData.CurrentTopTab, ChannelNativeTabs.SEARCH_TAB);
				Ln.reportEvent("main-live-search");
			}
		});
		
		// YY.login returns false when the user is not logged in. The personal info dialog opens
		// only after it returns true.
		mAvatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (YY.login(getActivity())) {
					Activity activity = getActivity();
					if(activity instanceof HomePage){
						((HomePage)activity).showShadeView();
					}
					mSearchBox.get().clearSearchState();
					PersonalInfo.getInstance().show(getFragmentManager(), "personalInfo");
				}
			}
		});
		
        registerForContextMenu(mImBrowser.get());
        // The delete entry is added only for buddy rows, identified by their packed position.
        // Group rows get no menu items.
        mImBrowser.get().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                ExpandableListView.ExpandableListContextMenuInfo contextInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                if(mImBrowser.get().isBuddy(contextInfo.packedPosition))
                	menu.add(1, MENU_DELETE_ID, 0, R.string.im_buddy_remove);
            }
        });
        
		registerForContextMenu(mInformBrowser.get());
		// Helper rows get no delete entry. Other inform rows get one in group 2.
		mInformBrowser.get().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				if(mInformBrowser.get().isHelper(info.position))
					return;
				menu.add(2, MENU_DELETE_ID, 0, R.string.im_buddy_remove);
			}
		});
		
		// Selecting a contact starts the conversation and tells the inform browser about it. A
		// group passes -1 as uid, and a buddy passes -1 for group and folder. Returning false
		// leaves the click unconsumed.
		mImBrowser.get().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				ImListBrowser browser = mImBrowser.get();
				ImModule.ImContact mainContact = browser.setItemSelected(groupPosition, childPosition);
				if (mainContact != null) {
					// 开启会话设置
					YY.send(YSignal.CurrentContact, true, mainContact);
					if (mainContact.type == ImModule.ImContactType.Group && mInformBrowser.get() != null) {
						mInformBrowser.get().onClickImListBrowser(-1L, mainContact.groupId, mainContact.folderId);
					}
					else if (mainContact.type == ImModule.ImContactType.Buddy && mInformBrowser.get() != null) {
						mInformBrowser.get().onClickImListBrowser(mainContact.uid, -1L, -1L);
					}
				}
				
				return false;
			}
		});
		
		mInformBrowser.get().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImModule.ImContact contact = mInformBrowser.get().setItemSelected(position);
				// The helper row opens the inform dialog, marks applications read, and removes the
				// helper's items from the unread total. For example, a total of 5 with 3 helper
				// items becomes 2, and the helper count is then set to 0.
				if (contact.type==ImModule.ImContactType.Helper) {
					// 进入通讯录管理界面
					Activity activity = getActivity();
					if(activity instanceof HomePage){
						((HomePage)activity).showShadeView();
					}
					ImInform.getInstance().show(getFragmentManager(), "imInform");
					ImInform.getInstance().setImInformListener(new ImInform.ImInformListener() {
						
						@Override
						public void selectInformItem(ImModule.ImContact contact) {
							if (mInformBrowser.get() != null) {
								mInformBrowser.get().setItemSelected(contact);
							}
						}
						
						@Override
						public void afterNoApplyItem() {
							if (mInformBrowser.get() != null) {
								mInformBrowser.get().removeInformHelper();
							}
						}
					});
					
					ImSqLite.updateApplyDataReadState(getActivity());
					// 加好友申请，设置需要重新赋值
					Properties.imInform.set(Properties.imInform.get() - mInformBrowser.get().getInformHelperItemNum());
					mInformBrowser.get().setInformHelperItemNum(0);
				} else {
					if (contact.type == ImModule.ImContactType.Group) {
						mInformBrowser.get().onClickImListBrowser(-1L, contact.groupId, contact.folderId);
					}
					else if (contact.type == ImModule.ImContactType.Buddy) {
						mInformBrowser.get().onClickImListBrowser(contact.uid, -1L, -1L);
					}
					
					// 清除会话提醒
					mInformBrowser.get().clearChatInformItem(position);
					// 开启会话设置
					YY.send(YSignal.CurrentContact, true, contact);
				}
			}
		});
	}
	
	/**
	 * Switches to the inform view and selects the chat for the given buddy or group. A gid of 0
	 * means a buddy lookup (first argument 0), otherwise a group lookup (first argument 1).
	 * SEARCH_VIEW's value 2 is passed here as a tab bar position; the third item added in
	 * initTabBar is the inform tab. If no item is found, position keeps its initial value of 0.
	 */
	@IAYSignal(YSignal.EnterChat)
	public void enterChat(long uid, long gid) {
		mTabBar.get().setViewSelectState(SEARCH_VIEW);
		mSearchBox.get().clearSearchState();
		setDisplayView(DisplayType.inform);
		
		int position = 0;
		for (int i=0; i<mInformBrowser.get().getAdapter().getCount(); i++) {
			if (gid == 0L) {
				position = mInformBrowser.get().getItemPosition(0, uid, gid);
			} else {
				position = mInformBrowser.get().getItemPosition(1, uid, gid);
			}
		}
		
		L.error(this, "*************enterChat position:"+position);
		ImModule.ImContact contact = mInformBrowser.get().setItemSelected(position);
		mInformBrowser.get().clearChatInformItem(position);
		// 开启会话设置
		YY.send(YSignal.CurrentContact, true, contact);
	}
	
	/**
	 * Opens the inform view with the inform tab selected and no current contact.
	 */
	public void enterInformCenter(){
		mTabBar.get().setViewSelectState(SEARCH_VIEW);
		mSearchBox.get().clearSearchState();
		setDisplayView(DisplayType.inform);
		// 恢复会话设置
		YY.send(YSignal.CurrentContact, true, null);
	}
	
	/**
	 * Refreshes tab visibility, which depends on login state, and empties each IM browser whose
	 * view exists.
	 */
	private void clearData() {
		mTabBar.get().refreshView();
		if (mImBrowser.get() != null) {
			mImBrowser.get().clear();
		}
		if (mInformBrowser.get() != null) {
			mInformBrowser.get().clear();
		}
		if (mSearchBrowser.get() != null) {
			mSearchBrowser.get().clear();
		}
	}
	
	/**
	 * Resets guest-side state: if the session is still online, the login mode becomes guest and
	 * the portrait becomes Uri.EMPTY. The unread inform count is always zeroed. The view then
	 * returns to the live tabs, with a delayed default click that runs only once the adapter
	 * exists.
	 */
	private void offline() {
		if (Ln.isOnline()) {
			Properties.loginMode.set(LoginModule.LoginMode.LM_GuestLogin);
			Properties.portrait.set(Uri.EMPTY);
		}
		Properties.imInform.set(0);
		mSearchBox.get().clearSearchState();
		
		changeChannelTabs(true);
		LiveShowApp.gMainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mTabAdapter != null) {
					mTabAdapter.click(DEFAULT_INDEX);
				}
			}
		}, 500); 
		
		// 恢复会话设置
		YY.send(YSignal.CurrentContact, false, null);
		
		setDisplayView(DisplayType.yTab);
	}
	
	/**
	 * The unread count is published to imInform only when the inform browser accepts the database
	 * items.
	 */
	private void online() {
		int num = ImSqLite.queryUnreadApplyDataCount(getActivity());
		if(mInformBrowser.get().putDbItemToInformHelper(num))
			Properties.imInform.set(num);
	}
	
	/**
	 * Empties the search box and results, and puts the flipper back on the contact list.
	 */
	private void clearImSearchState() {
		mSearchBox.get().clearSearchState();
		mSearchBrowser.get().clear();
		mImFlipper.get().setDisplayedChild(IMLIST_VIEW);
	}
	
	/**
	 * Null or empty text does nothing, so the current view stays. Otherwise the flipper shows the
	 * search page and lists matching friends and forums; each list is added only when the call
	 * returns non-null.
	 */
	private void SearchContact(String contact) {
		if(contact == null || contact.equals("")) 
		{
			return;
		}
		
		mImFlipper.get().setDisplayedChild(SEARCH_VIEW);
		mSearchBrowser.get().clear();
		List<TypeInfo.BuddyInfo> buddyItems = (List<TypeInfo.BuddyInfo>) Ln.call(E_Interface_Biz.E_im_searchFriend, contact);
		if(buddyItems != null)
			mSearchBrowser.get().addFriendItems(buddyItems);
		
		List<TypeInfo.GroupFullProps> forumItems = (List<TypeInfo.GroupFullProps>) Ln.call(E_Interface_Biz.E_im_searchForum, contact);
		if(forumItems != null)
			mSearchBrowser.get().addForumItems(forumItems);
	}
	
	/**
	 * clearImSearchState always runs first, so any search page is left before a new view is
	 * chosen. The search box is shown for the yTab and im views and hidden for inform.
	 */
	private void setDisplayView(DisplayType type) {
		clearImSearchState();
		
		switch(type) {
		case im:
			mTabLayout.setVisibility(View.GONE);
			mImLayout.setVisibility(View.VISIBLE);
			mImFlipper.get().setDisplayedChild(IMLIST_VIEW);
			showSearchBox(type);
			break;
		case inform:
			mTabLayout.setVisibility(View.GONE);
			mImLayout.setVisibility(View.VISIBLE);
			mImFlipper.get().setDisplayedChild(INFORM_VIEW);
			hideSearchBox();
			break;
		default:
			mTabLayout.setVisibility(View.VISIBLE);
			mImLayout.setVisibility(View.GONE);
			showSearchBox(type);
			break;
		}
	}
	
	/**
	 * Hiding the search box gives the flipper an extra ndp_75 of height, but only on a
	 * visible-to-gone transition. This keeps the height from growing when the box is hidden twice
	 * in a row.
	 */
	private void hideSearchBox() {
		if (mSearchLayout.get().getVisibility() == View.VISIBLE) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mImFlipper.get().getLayoutParams();
			params.height += getResources().getDimensionPixelSize(R.dimen.ndp_75);
			mImFlipper.get().setLayoutParams(params);
		}
		
		mSearchLayout.setVisibility(View.GONE);
	}
	
	/**
	 * The opposite of hideSearchBox: the flipper loses ndp_75 only on a gone-to-visible
	 * transition. The pair therefore stays balanced across any number of switches. The im view
	 * wires text changes, search and clear to contact search. Other views remove the text and
	 * clear listeners and send the search to the search channel tab.
	 */
	private void showSearchBox(final DisplayType type) {
		if (mSearchLayout.get().getVisibility() == View.GONE) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mImFlipper.get().getLayoutParams();
			params.height -= getResources().getDimensionPixelSize(R.dimen.ndp_75);
			mImFlipper.get().setLayoutParams(params);
		}
			
		mSearchLayout.setVisibility(View.VISIBLE);
		if(type == DisplayType.im) {
			mSearchBox.get().setOnTextChangedListener(new YSearchBox.OnTextChangedListener() {
				@Override
				public void onTextChangedListener(String newText) {
					SearchContact(newText);
				}
			});
			
			mSearchBox.get().setOnSearchListener(new YSearchBox.OnSearchListener() {
				public void onSearch(String text) {
					SearchContact(text);
				}
			});
			
			mSearchBox.get().setOnClearListener(new YSearchBox.OnClearListener() {
				@Override
				public void onClear() {
					clearImSearchState();
				}
			});
		}
		else {
			mSearchBox.get().setOnTextChangedListener(null);
			mSearchBox.get().setOnClearListener(null);
			mSearchBox.get().setOnSearchListener(new YSearchBox.OnSearchListener() {
				public void onSearch(String text) {
					ChannelNativeTabs.SEARCH_TAB.setWebUrl(text);
					YDataManager.setValue(YData.CurrentTopTab, ChannelNativeTabs.SEARCH_TAB);
					Ln.reportEvent("main-live-search");
				}
			});
		}
	}
	
	/**
	 * Creates the adapter over mChannelTabs with an empty initial array. setData fills each tab
	 * view's name and icon, and onClickItem publishes the chosen tab as CurrentTopTab.
	 */
	private void initTabManager() {
		mTabAdapter = new YTabWidget.TabAdapter<ChannelTab>(mChannelTabs.get(), R.layout.homepage_tab, new ChannelTab[0]) {
			@Override
			protected void setData(View view, final ChannelTab data, int position) {
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				TextView name = (TextView) view.findViewById(R.id.name);
				
				Activity activity = getActivity();
				name.setText(data.getName(activity));
				
				setResId(data, icon, name);
			}

			@Override
			protected void onClickItem(View view, final ChannelTab data, int position) {
				// The attention tab needs a login; if YY.login returns false, the selection is
				// cleared and the tab is not opened.
				if (data == ChannelNativeTabs.ATTENT_TAB) {
					if (!YY.login(getActivity())) {
						mTabAdapter.select(-1);
						return;
					}
				}
				
				mSearchBox.get().clearSearchState();
				YY.set(YData.CurrentTopTab, data);
				// Reporting is posted to the startup handler instead of running inside the click.
				LiveShowApp.gStartupHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	report(data);
                    }
				});
			}
		};
	}
	
	/**
	 * Picks the tab icon by id, falling back to the recommend icon. Live and replay ids of the
	 * same kind share an icon, so 1001 and 201 both get the fun icon. The text color state list is
	 * the same for every tab.
	 */
	private void setResId(ChannelTab data, ImageView icon, TextView name) {
		int id = R.drawable.state_icon_recommend;
		int nameId = R.color.state_homepage_tab;
		switch(data.getId()) {
		case 104:
			id = R.drawable.state_icon_attention;
			break;
		case 101:
			id = R.drawable.state_icon_program;
			break;
		case 1001:
		case 201:
			id = R.drawable.state_icon_fun;
			break;
		case 1002:
		case 202:
			id = R.drawable.state_icon_game;
			break;
		case 1006:
			id = R.drawable.state_icon_listen;
			break;
		case 107:
			id = R.drawable.state_icon_tv;
			break;
		default:
			break;
		}
		
		icon.setImageResource(id);
		name.setTextColor(getResources().getColorStateList(nameId));
	}
	
	/**
	 * Sends a report event matching the tab id, and an extra counter for some ids. Unlisted ids
	 * add a counter only when the tab is the program or attention native tab.
	 */
	private void report(ChannelTab data) {
		L.info(this, "tabId: %d", data.getId());
		switch(data.getId()) {
		case 100:
			Ln.reportEvent("main-live-recommend");
			UserActionReportHelper.getInstance().put("0x10000780", 1);
			break;
		case 101:
			Ln.reportEvent("main-live-preview");
			break;
		case 1006:
			Ln.reportEvent("main-live-listenwonderful");
			break;
		case 103:
			Ln.reportEvent("main-live-search");
			break;
		case 1:
			Ln.reportEvent("main-live-history");
			break;
		case 200:
			Ln.reportEvent("main-recordvideo-popular");
			break;
		case 201:
			Ln.reportEvent("main-recordvideo-entertainment");
			break;
		case 202:
			Ln.reportEvent("main-recordvideo-game");
			break;
		case 1001:
			Ln.reportEvent("main-live-entertainment");
			UserActionReportHelper.getInstance().put("0x10000781", 1);
			break;
		case 1002:
			Ln.reportEvent("main-live-game");
			UserActionReportHelper.getInstance().put("0x10000782", 1);
			break;
		default:
			if(data == ChannelNativeTabs.PROGRAM_TAB) {
				UserActionReportHelper.getInstance().put("0x10000783", 1);
			}else if(data == ChannelNativeTabs.ATTENT_TAB) {
				UserActionReportHelper.getInstance().put("0x10000784", 1);
			}
			break;
		}
	}
	
	/**
	 * Handles the delete entries from both context menus. The group id chooses the target: group 1
	 * removes a buddy by packed position, and group 2 removes an inform item by list position.
	 * Other items fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_DELETE_ID) {
			if(item.getGroupId() == 1){
				ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
				mImBrowser.get().removeBuddy(info.packedPosition);
			}else if(item.getGroupId() == 2){
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				mInformBrowser.get().removeItem(info.position);
			}
		}
		return super.onContextItemSelected(item);
	}
}
