/*
 * Declares the ORMLite entity classes that this SDK stores in a local database, one nested class
 * per table named in its @DatabaseTable annotation. Each field marked @DatabaseField becomes a
 * column. A field marked generatedId = true gets its value from the database on insert. A field
 * marked id = true is a key the caller must set, so each table holds at most one row per key
 * value. The no-argument constructors let ORMLite create an instance for each row it reads, and
 * the other constructors are shortcuts for building a row to write.
 */
package com.duowan.sdk.def;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

public interface Tables {
    @DatabaseTable(tableName = "im_inform")
    class ImInform {
        /**
         * The database assigns this key on insert, so callers leave it at 0 when creating a row
         * and read it back afterwards.
         */
        @DatabaseField(generatedId = true)
        public long Id;
        @DatabaseField
        public long reqId;
        @DatabaseField
        public int type;
        @DatabaseField
        public long folderId;
        @DatabaseField
        public String nick;
        @DatabaseField
        public String inviteCode;
        @DatabaseField
        public int readState;
        @DatabaseField
        public String phoneNumber;
        @DatabaseField
        public String verify;
        @DatabaseField
        public long groupId;
        @DatabaseField
        public String groupName;
        @DatabaseField
        public long uid;
        @DatabaseField
        public long date;
        @DatabaseField
        public long portraitId;
        @DatabaseField
        public String portrait;
    }

    @DatabaseTable(tableName = "channel_info")
    class ChannelInfo {
        /**
         * The generated fakeId is the primary key, so id, sid and subSid are plain columns and
         * several rows may share the same values.
         */
        @DatabaseField(generatedId = true) public long fakeId;
        @DatabaseField public long id;
        @DatabaseField public long sid;
        @DatabaseField public long subSid;
        @DatabaseField public String thumb;
        @DatabaseField public String name;
        @DatabaseField public String url;
        @DatabaseField public int type;
        @DatabaseField public int users;
        @DatabaseField public int attentCount;
        @DatabaseField public int playTimes;
        @DatabaseField public int good;
        @DatabaseField public int bad;
        @DatabaseField public String programId;
        @DatabaseField public int duration;
        @DatabaseField public int time;
        @DatabaseField public String videoUrl;
        @DatabaseField public long aid;
        @DatabaseField public String week;
        @DatabaseField public String cycledate;
        @DatabaseField public String start;
        @DatabaseField public boolean inProgress;
        @DatabaseField public boolean attented;
        @DatabaseField public boolean cycle;
    }

    @DatabaseTable(tableName = "user_pay_remind")
    class UserPayRemind {
        /**
         * The caller supplies the user uid as the primary key, so writing a second row for the
         * same uid targets the existing row instead of adding one.
         */
        @DatabaseField(id = true)
        public int userUid;
        /**
         * canBeNull = false puts a NOT NULL constraint on this column.
         */
        @DatabaseField(canBeNull = false)
        public boolean payRemind;

        /**
         * ORMLite needs this no-argument constructor to build an instance for each row it reads,
         * because the class also declares a constructor that takes arguments.
         */
        public UserPayRemind() {
        }

        public UserPayRemind(int userUid, boolean payRemind) {
            this.userUid = userUid;
            this.payRemind = payRemind;
        }
    }

    @DatabaseTable(tableName = "user_pay_type")
    class UserPayType {
        @DatabaseField(id = true)
        public int userUid;
        @DatabaseField(canBeNull = false)
        public int payType;

        public UserPayType() {
        }

        public UserPayType(int userUid, int payType) {
            this.userUid = userUid;
            this.payType = payType;
        }
    }

    @DatabaseTable(tableName = "tab_contents")
    class TabContent {
        @DatabaseField(id = true)
        public int tabId;
        @DatabaseField(canBeNull = false)
        public String content;
        /**
         * This column has no NOT NULL constraint, unlike content; a row built with the no-argument
         * constructor keeps a time of 0.
         */
        @DatabaseField()
        public long time;

        public TabContent() {
        }

        public TabContent(int tabId, String content, long time) {
            this.tabId = tabId;
            this.content = content;
            this.time = time;
        }
    }

    @DatabaseTable(tableName = "string_cache")
    class StringCache {
        /**
         * Key value for the row whose cache holds channel tab data; any other int key gives a
         * separate row.
         */
        public static final int KEY_CHANNEL_TABS = 0;
        @DatabaseField(id = true)
        public int key;
        @DatabaseField(canBeNull = false)
        public String cache;

        public StringCache() {
        }

        public StringCache(int key, String cache) {
            this.key = key;
            this.cache = cache;
        }
    }

    @DatabaseTable(tableName = "login_accounts")
    class UserLoginData {
        /**
         * The username is the primary key, so there is at most one stored row per username.
         */
        @DatabaseField(id = true)
        public String username;
        @DatabaseField(canBeNull = false)
        public String password;
        @DatabaseField(canBeNull = false)
        public long time;

        public UserLoginData() {
        }

        public UserLoginData(String username, String password, long time) {
            this.username = username;
            this.password = password;
            this.time = time;
        }

        @Override
        public String toString() {
            // Only the username is returned, so password and time never appear in the string form.
            return username;
        }
    }

    @DatabaseTable(tableName = "history_channels")
    class HistoryChannel {
        public HistoryChannel() {
        }

        /**
         * sid and subSid are taken as int here, while time and uid are long.
         */
        public HistoryChannel(int sid, int subSid, String thumb, String name, long time, long uid) {
            this.sid = sid;
            this.subSid = subSid;
            this.thumb = thumb;
            this.name = name;
            this.time = time;
            this.uid = uid;
        }

        @DatabaseField
        public int sid;
        @DatabaseField
        public String thumb;
        @DatabaseField
        public String name;
        @DatabaseField
        public long time;
        @DatabaseField
        public long uid;
        /**
         * Rows are keyed by subSid alone, so two channels with the same sid but different subSid
         * are kept apart, while a repeated subSid refers to the same row.
         */
        @DatabaseField(id = true)
        public int subSid;
    }

    @DatabaseTable(tableName = "http_caches")
    class HttpCache {
        /**
         * The url is the primary key, so each url maps to one cached content string along with its
         * time.
         */
        @DatabaseField(id = true)
        public String url;
        @DatabaseField
        public String content;
        @DatabaseField
        public long time;

        public HttpCache() {
        }

        public HttpCache(String url, String content, long time) {
            this.url = url;
            this.content = content;
            this.time = time;
        }
    }
}
