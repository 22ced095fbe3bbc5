/*
 * Holds one node of a tab tree: display data (name, type, id, web url, live count) plus a parent
 * link and an ordered child list. Children are added only through setParent, which appends the
 * child to the parent's list. Each node remembers its own selected child, falling back to index 0
 * until one is set. getSelectedTab follows these selections down to a leaf. A name comes either
 * directly from setName or lazily from a string resource, which is then cached.
 */
package com.duowan.pad.homepage.tab;

import android.content.Context;

import java.util.ArrayList;

public class ChannelTab {

    public static final int ID_NULL = 0;
    public static final int ID_RECOMMEND = 100;
    public static final int ID_PROGRAM = 101;
    public static final int ID_SEARCH = 103;
    public static final int ID_SERVER = 105;
    public static final int ID_ATTENTION = 104;
    public static final int ID_HISTORY = 1;
    public static final int ID_MY_FAVORITE = 2;
    public static final int ID_MY_CHANNELS = 7;
    public static final int ID_ATTENT_LIVE = 3;
    public static final int ID_ATTENT_PROGRAM = 4;
    public static final int ID_INFORM = 5;
    public static final int ID_RECHARGE = 6;
    public static final int ID_TV = 107;

	public static final int ID_HOTRECORD = 200;
	public static final int ID_FUNRECORD = 201;
	public static final int ID_GAMERECORD = 202;

    public static final int ID_FUN = 1001;
    public static final int ID_GAME = 1002;
    public static final int ID_LISTEN = 1006;
    public static final int ID_MUSIC = 1008;
    public static final int ID_NOVEL = 1009;
    public static final int ID_DANCE = 1010;

	public static final int ID_PUBLISHTIME = 8;
	public static final int ID_PLAYTIMES = 9;
    
    /**
     * Type codes stored in mType. Server tabs get whatever integer their JSON "type" string parses
     * to.
     */
    public static final int VIDEO_TYPE = 1;
    public static final int AUDIO_TYPE = 2;
    public static final int WEB_TYPE = 3;
    public static final int OTHER_TYPE = 4;
    
    private int mId;
    private int mType;
    private String mName;
    private int mNameResId;
    private boolean mNeedLogin;
    private int mLevel;
    private int mDefaultId;
	private String mWebUrl;
	private int mLiveCount;
	private ChannelTab mParent;
	private ArrayList<ChannelTab> mSubTabs = new ArrayList<ChannelTab>();
	
	private  static final int DEFAULT_SELECTED_INDEX=0;
	private ChannelTab mSelectedSubTab;
	
	/**
	 * Recurses through selected children until a node has none. For example, ATTENT_TAB with no
	 * choice made returns HISTORY_TAB, because that is child 0 and has no children of its own.
	 */
	public ChannelTab getSelectedTab(){
		ChannelTab selectSubTab = getSelectedSubTab();
		if(selectSubTab != null){
			return selectSubTab.getSelectedTab();
		}
		
		return this;
	}
	
    /**
     * Resolves the resource with the first Context passed and keeps the result, so later calls
     * ignore their context. With neither a name nor a resource id it returns null.
     */
    public String getName(Context context) {
    	if(mName == null && mNameResId != 0){
    		mName = context.getString(mNameResId);
    	}
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }
    
    public void setNameResId(int nameResId){
    	this.mNameResId = nameResId;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
        
    }
    public int getType() {
        return mType;
    }

    public void setType(int type) {
    	this.mType = type;
    }

    public boolean needLogin() {
        return mNeedLogin;
    }

    public void setNeedLogin(boolean needLogin) {
        this.mNeedLogin = needLogin;
    }
    
    public ChannelTab getParent() {
		return mParent;
	}
    
    public ChannelTab getTopParent(){
    	return mParent!=null ? mParent.getTopParent() : this;
    }

	/**
	 * Each call appends to the new parent's list and never removes the tab from an earlier parent,
	 * so call it once per tab. A null parent throws NullPointerException after mParent is already
	 * set.
	 */
	public void setParent(ChannelTab parent) {
		this.mParent = parent;
		
		parent.addSubTab(this);
	}

	public int getmLevel() {
        return mLevel;
    }
    
    public void setLevel(int level){
    	this.mLevel = level;
    }
    
    
    public int getLiveCount() {
		return mLiveCount;
	}

	public void setLiveCount(int mLiveCount) {
		this.mLiveCount = mLiveCount;
	}

	public int getSubTabCount() {
		return mSubTabs.size();
	}
	
	/**
	 * An out-of-range index gives null rather than an exception.
	 */
	public ChannelTab getSubTab(int index){
		if(index>= 0 && index < mSubTabs.size()){
			return mSubTabs.get(index);			
		}
		return null;
	}

	public String getWebUrl() {
		return mWebUrl;
	}

	public void setWebUrl(String mWebUrl) {
		this.mWebUrl = mWebUrl;
	}

	public int getDefaultId() {
		return mDefaultId;
	}

	public void setDefaultId(int mDefaultId) {
		this.mDefaultId = mDefaultId;
	}

	/**
	 * Lazily picks child 0 when nothing is selected. A tab with no children returns null.
	 */
	public ChannelTab getSelectedSubTab() {
		if(mSelectedSubTab==null && getSubTabCount()!=0)
			mSelectedSubTab = getSubTab(DEFAULT_SELECTED_INDEX);
		
		return mSelectedSubTab;
	}

	public void setSelectedSubTab(ChannelTab selectedSubTab) {
		this.mSelectedSubTab = selectedSubTab;
	}
	
	/**
	 * An out-of-range index stores null, and the next getSelectedSubTab turns that back into child
	 * 0. For example, setSelectedSubTab(7) on a two-child tab ends up selecting index 0.
	 */
	public void setSelectedSubTab(int index){
		mSelectedSubTab = getSubTab(index);
	}
	
	/**
	 * Compares by identity. It returns -1 when there are no children, or when a tab outside this
	 * list was passed to setSelectedSubTab(ChannelTab).
	 */
	public int getSelectedIndex(){
		int i=0;
		for(ChannelTab sub:mSubTabs){
			if(sub == getSelectedSubTab()){
				return i;
			}
			i++;
		}
		
		return -1;
	}
	
	private void addSubTab(ChannelTab subTab){
		this.mSubTabs.add(subTab);
	}
}
