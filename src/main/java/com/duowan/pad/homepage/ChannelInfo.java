/*
 * Plain data holders for channel entries: Base carries the ids, name and thumbnail shared by each
 * kind, and the nested subclasses add fields for live shows, programs, records and guilds.
 * loadFromTable copies fields from a Tables.ChannelInfo row, and each override calls the base copy
 * first before filling its own fields. The last two classes hold subtitle data and the result of
 * an attent request for a program.
 */
package com.duowan.pad.homepage;

import com.duowan.sdk.def.Tables;

public class ChannelInfo {

    public static final int NOT_START = -1;

    /**
     * Fields are public and mutable; Banners, for one, rewrites thumb in place.
     */
    public static class Base {
        public long sid;
        public long subSid;
        public String name;
        public String thumb;

        /**
         * Copies values and references straight from the row, with no checks.
         */
        public void loadFromTable(Tables.ChannelInfo info) {
            sid = info.sid;
            subSid = info.subSid;
            name = info.name;
            thumb = info.thumb;
        }
    }

    public static class Live extends Base {
        public long id;
        public int time; // stand for startTime
        public int users;

        @Override
        public void loadFromTable(Tables.ChannelInfo info) {
            // Base fields are filled first, then the Live-only ones.
            super.loadFromTable(info);
            id = info.id;
            time = info.time;
            users = info.users;
        }
    }

    public static class Program extends Base {
        public long aid;
        public int type;
        public int attentCount;
        public String start;
        public boolean attented;
        public boolean inProgress;

        public boolean cycle;
        public String cycledate;
        public String week;

        @Override
        public void loadFromTable(Tables.ChannelInfo info) {
            super.loadFromTable(info);
            aid = info.aid;
            type = info.type;
            attentCount = info.attentCount;
            start = info.start;
            attented = info.attented;
            inProgress = info.inProgress;

            cycle = info.cycle;
            cycledate = info.cycledate;
            week = info.week;
        }
    }

    public static class Record extends Base {
        public int playTimes;
        public int duration;
        public String videoUrl;
        public String programId;
        public int good;
        public int bad;

        @Override
        public void loadFromTable(Tables.ChannelInfo info) {
            super.loadFromTable(info);
            playTimes = info.playTimes;
            duration = info.duration;
            videoUrl = info.videoUrl;
            programId = info.programId;
            good = info.good;
            bad = info.bad;
        }
    }

    public static class GuildInfo extends Base {
        public String description;
        /**
         * Hides Base.sid: the inherited loadFromTable and any code holding the object as Base set
         * Base.sid, while equals compares this field.
         */
        public long sid;
        public long asid;
        public String url;
        public String extra;

        @Override
        public boolean equals(Object other) {
            if (other != null && other instanceof ChannelInfo.GuildInfo) {
                ChannelInfo.GuildInfo gi = (ChannelInfo.GuildInfo) other;

                // Needs non-null description and url on this object; name, thumb and subSid take
                // no part in equality.
                return description.equals(gi.description) && url.equals(gi.url) && sid == gi.sid && asid == gi.asid;
            }
            return false;
        }
    }

    public static class SubtitleData {
        public String pid;
        public int timep;
        public String content;
        public long uid;
    }

    public static class AttentProgramResultData {
        public boolean attent;
        public ChannelInfo.Program program;
        public boolean succeed;
    }
}
