/*
 * Holds app-wide observable state as static DependencyProperty instances, each starting from a
 * fixed default, plus AdapterProperty values that read SelfInfoModel on every get() instead of
 * storing anything. Because the defaults are built during class initialization, and two of them
 * read string resources through BizApp.gContext, that context must be set before Properties is
 * first touched; otherwise initialization fails. informs is a plain list that notifies nobody.
 */
package com.duowan.sdk.def;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;

import com.duowan.BizApp;
import com.duowan.ark.bind.DependencyProperty;
import com.duowan.biz.R;
import com.duowan.sdk.login.LoginModule;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;

public class Properties {
	
	/**
	 * Sentinel start value for gameLiveGuardianLevel; real levels are written over it later.
	 */
	public static final int ImNotGuardian = -1;
	
	/**
	 * Statics initialize in textual order, so these must stay above channelName; moved below,
	 * channelName and subChannelName would start with null.
	 */
	private static final String DEFAULT_CHANNEL_NAME = BizApp.gContext.getString(R.string.defaule_channel_name);
	private static final String DEFAULT_PRESENTER_NAME = BizApp.gContext.getString(R.string.defaule_presenter_name);
	
    /**
     * Read-only computed value: no storage and no change notification, so each get() returns
     * whatever the source reports at that moment.
     */
    public abstract static class AdapterProperty<T>{
        public abstract T get();

    }

    public static class VerifyCodeInfo{
    	public String verifyCodeId;
    	public byte[] verifyCodeImage;
    }
	/**
	 * channelName and subChannelName both start from the same default string resource.
	 */
	public static DependencyProperty<String> channelName = new DependencyProperty<String>(DEFAULT_CHANNEL_NAME);	
	public static DependencyProperty<String> subChannelName = new DependencyProperty<String>(DEFAULT_CHANNEL_NAME);	
	public static DependencyProperty<Long> channelTopSid = new DependencyProperty<Long>(0L);	
	public static DependencyProperty<Long> channelSubSid = new DependencyProperty<Long>(0L);	
	public static DependencyProperty<Long> channelAsid = new DependencyProperty<Long>(0L);
	/**
	 * Starts as Uri.EMPTY rather than null, so reads before any update still get a Uri object;
	 * portrait does the same.
	 */
	public static DependencyProperty<Uri> channelFaceUri = new DependencyProperty<Uri>(Uri.EMPTY);	
	public static DependencyProperty<String> channelOnlineCount = new DependencyProperty<String>("加载中...");
	
    public static DependencyProperty<String> appName = new DependencyProperty<String>("kiwi");
	public static DependencyProperty<String> companyName = new DependencyProperty<String>("duowan");
	public static DependencyProperty<String> mainTitle = new DependencyProperty<String>("yy");
	
	public static DependencyProperty<LoginModule.LoginMode> loginMode = new DependencyProperty<LoginModule.LoginMode>(LoginModule.LoginMode.LM_NoLogin);
	
	/**
	 * Reads the nickname live on each call, unlike nickName below, which holds its own value
	 * starting at a placeholder.
	 */
	public static AdapterProperty<String> userName = new AdapterProperty<String>() {
        @Override
        public String get() {
            return SelfInfoModel.nickName();
        }
    };
    
    /**
     * The (int) cast narrows the result; if uid() returns a wider type, values above 2147483647
     * would wrap to negative.
     */
    public static AdapterProperty<Integer> uid = new AdapterProperty<Integer>() {
        @Override
        public Integer get() {
            return (int)SelfInfoModel.uid();
        }
    };
    
    public static DependencyProperty<Long> imid = new DependencyProperty<Long>(0L);
	public static DependencyProperty<String> nickName = new DependencyProperty<String>("未登录");
	public static DependencyProperty<Uri> portrait = new DependencyProperty<Uri>(Uri.EMPTY);
	/**
	 * Starts null, unlike most properties here, so readers must handle a missing image.
	 */
	public static DependencyProperty<Bitmap> verifyCodeImage = new DependencyProperty<Bitmap>(null);
	public static DependencyProperty<Double> volume = new DependencyProperty<Double>(0.5d);
	public static DependencyProperty<Boolean> isMute = new DependencyProperty<Boolean>(false);
	
	public static DependencyProperty<Integer> videoReceivedCount = new DependencyProperty<Integer>(0);
	public static DependencyProperty<String> videoStatisticsItemDescription = new DependencyProperty<String>("");
	
	public static DependencyProperty<Boolean> attentState = new DependencyProperty<Boolean>(false);
	public static DependencyProperty<Integer> attentUsersNum = new DependencyProperty<Integer>(0);
	
	public static DependencyProperty<Integer> flowerCount = new DependencyProperty<Integer>(0);
	
	public static DependencyProperty<Integer> ticketCount = new DependencyProperty<Integer>(0);
	/**
	 * The default is one ArrayList created once at class load, shared by everything that reads the
	 * initial value.
	 */
	public static DependencyProperty<List<String>> gallery = new DependencyProperty<List<String>>(new ArrayList<String>());
	public static DependencyProperty<Integer> remainFlowerCount = new DependencyProperty<Integer>(0);
	public static DependencyProperty<Boolean> allowFlower = new DependencyProperty<Boolean>(false);
	/**
	 * Starts at 300 seconds, that is five minutes.
	 */
	public static DependencyProperty<Integer> remainSecondNextFlower = new DependencyProperty<Integer>(300);
	
	public static DependencyProperty<Long> speakerUid = new DependencyProperty<Long>(0L);
	public static DependencyProperty<String> speakerName = new DependencyProperty<String>("");
	
	public static DependencyProperty<Integer> unreadInformsCount = new DependencyProperty<Integer>(0);
	
	/**
	 * Plain list, not a property: adding or removing entries fires nothing, and unreadInformsCount
	 * is a separate value that does not follow the list's size.
	 */
	public static ArrayList<Json.Inform> informs = new ArrayList<Json.Inform>();
	
	public static DependencyProperty<Integer> score = new DependencyProperty<Integer>(0);
	public static DependencyProperty<Integer> flower = new DependencyProperty<Integer>(0);
	public static DependencyProperty<Integer> fans = new DependencyProperty<Integer>(0);
	public static DependencyProperty<String> signature = new DependencyProperty<String>("");
	public static DependencyProperty<Boolean> isMale = new DependencyProperty<Boolean>(false);
	public static DependencyProperty<String> birthday = new DependencyProperty<String>("");
	/**
	 * Starts as the pair (0, 0) rather than null.
	 */
	public static DependencyProperty<Pair<Integer, Integer>> location = new DependencyProperty<Pair<Integer, Integer>>(new Pair<Integer, Integer>(0, 0));
	public static DependencyProperty<Double> yyCoin = new DependencyProperty<Double>(0.0d);
	
	//游戏直播间专属
	public static DependencyProperty<Integer> gameLivePresenterUid = new DependencyProperty<Integer>(0);
	public static DependencyProperty<Integer> gameLiveGuardianLevel = new DependencyProperty<Integer>(ImNotGuardian);
	public static DependencyProperty<Boolean> gameLiveIsGameChannel = new DependencyProperty<Boolean>(false);
	/**
	 * Both guild and favourite lists start null until something sets them, so readers must check
	 * before iterating.
	 */
	public static DependencyProperty<List<TypeInfo.MyChannel>> myGuildsInfo = new DependencyProperty<List<TypeInfo.MyChannel>>(null);
	public static DependencyProperty<List<TypeInfo.FavoriteChannel>> myFavorites = new DependencyProperty<List<TypeInfo.FavoriteChannel>>(null);
	public static DependencyProperty<Integer> imInform = new DependencyProperty<Integer>(0);
	public static DependencyProperty<Boolean> smallVideoExist = new DependencyProperty<Boolean>(false);
}
