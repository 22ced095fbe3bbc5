/*
 * Holds plain data holders for server responses and local records: most wrappers share a
 * code/message envelope around one object or a list, and field names follow the response keys.
 * Gson's @SerializedName maps snake_case keys in the personal card classes, and ORMLite
 * annotations let Live double as a persisted row. The classes carry no behaviour beyond defaults
 * and one toString.
 */
package com.duowan.sdk.def;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

public interface Json {
	public static class KWConfigInfo {
		public boolean loginActivityOn = false;
	}
	
	@DatabaseTable(tableName = "history")
	public static class Live {
		public final static int STATUS_HOT = 4;
		
		/**
		 * Primary key, so the table holds at most one row per subSid.
		 */
		@DatabaseField(id = true)
		public long subSid;
		@DatabaseField
		public long sid;
        @DatabaseField
        public long visitTime;        
		public String liveNick;            ///昵称
		@DatabaseField
		public String liveName;            ///频道名
		public int liveUid;             ///主持人YY号 
		public String livePortait;
		@DatabaseField
		public String snapshot;
		public int users;               ///人数
		public int recommendStatus;		///是否被加精的直播
		public int limit;                   ///当前录屏
		public long startTime;
        @DatabaseField
		public String gameName;
        /**
         * ORMLite builds rows through a no-argument constructor, so this must stay if other
         * constructors are added.
         */
        public Live(){
        	
        }
	}
	
	public static class LiveData{
		public String code;
		public String message;
		public Live info;
	}

	public static class LivesData{
		public String code;
		public String message;
		public List<Live> data;
	}

	
	public static class Game{
		public String gameId; 
		public String gameName;
		public String userCount;
		public String liveCount;
		public  String imgUrl;
		public  String imgSmallUrl;
		/**
		 * Anything that displays a Game through toString shows only gameName; a Game with no name
		 * appears as "null" when concatenated.
		 */
		@Override
		public String toString() {
			return gameName;
		}
	}
	
	public static class GameData{
		public String code;
		public String message;
		public List<Game> data;
	}
	
	public static class SearchData{
		public String code;
		public String message;
		public List<Game> gameCatalog;
		public List<Live> live;
	}
	
	/**
	 * livingState starts at NO_QUERY (0) and only changes when other code assigns NO_LIVING or
	 * LIVING.
	 */
	public static class Reg {
		public static final int NO_QUERY = 0;
		public static final int NO_LIVING = 1;
		public static final int LIVING = 2;
		public Schedule schedule;
		public String aid; 
		public String name;
		public String thumb;
		public long startTime;
		public long endTime;
		public long channelId; 
		public long subChannelId; 
		public int livingState = NO_QUERY;	
	}
	
	public static class RegData {
	     public String imagePath;
		 public String returnCode;
		 public List<Reg> reservedViewList;		 
	}
	
	public static class BannerWeb {
		public String url; 
	}
	
	public static class BannerLive {
		public long sid;
		public long subsid;
	}
	
	public static class Banner {
		public String type; 
		public BannerWeb web; 
		public BannerLive live;
		public String  thumb;
	}
	
	/**
	 * flag starts at NORMAL (0); FIRST_OF_DAY_C is the only other value defined here.
	 */
	public static class Schedule {
		public final static int NORMAL = 0;
		public final static int FIRST_OF_DAY_C = 1;
		
		public String aid;
		public long channel;
		public long subChannel;
		public String date;		
		public String time;		
		public String matchName;
		public String battleName;
		public String gameFullName;
		public String gameShortName;
		public String imgRecommend;
		public String firstTeamName;
		public String firstTeamUrl;
		public String secondTeamName;
		public String secondTeamUrl;	
		public long startTime;
		public long endTime;
		public int flag = NORMAL;
		public String baid;
		public String imgUrl;
		public String matchDesc;
		public int userCount;
		public int mid;
	}
	
	public static class Schedules {
		public String date;
		public List<Schedule> matchList;		
	}
	
	public static class SchedulesData {
		public String code;
		public String message;
		public List<Schedules> data;		
	}
	
	public static class ScheduleData {
		public String code;
		public String message;
		public Schedule info;		
	}
	
	public static class BannerData {
		public String code;
		public String message;
		public List<Banner> data;
	}
	
	public static class GirlInfo {
       public int uid;
       public String aid;
	   public String name;
	   public String img;
	   public long startTime;
	   public long endTime;
	   public String content;
	}
	
	public static class GirlData {
		public String status;
		public String msg;
		public List<GirlInfo> remommendList;
	}
	
	/**
	 * Also the payload type of Event_Biz.InformReceived and the element type of
	 * Properties.informs.
	 */
	public static class Inform {
       public String aid;
        public long channelId; 
        public long subChannelId; 
	    public String name;
	    public String thumb;
	    public int type;
	    public long startTime;
	}
	
	public static class InformData{
		public String returnCode;
		public Inform activityView; 
	}
	
	public static class CheckRegResult {
		public int returnCode;
		public boolean isReserved;		
	}
	
	public static class PersnalCardInfo{
		public static class CardInfo{
			public Integer uid;
			public Integer red;
			public Integer blue;
			@SerializedName("is_certified")
			public Integer isCertified;
			public String url;
		}
		/**
		 * Has no fields, so whatever arrives under "medal_info" is dropped and only an empty
		 * object remains.
		 */
		public static class MedalInfo{}
		public static class SubscribeInfo{
			@SerializedName("is_subscribe")
			public Integer isSubscribe;
		}
		@SerializedName("card_info")
		public CardInfo cardInfo;
		@SerializedName("medal_info")
		public MedalInfo medalInfo;
		@SerializedName("subscribe_info")
		public SubscribeInfo subscribeInfo;
		
	}
	
}
