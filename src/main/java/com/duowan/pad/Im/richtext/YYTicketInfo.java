/*
 * Finds ticket links in text by running five regexes one after another and recording each accepted
 * match with its position, ids, label text and type. Results are grouped by pattern in the order
 * the blocks run, and by position within each group, not sorted across the whole text. Each id
 * allows at most ten digits, so it always fits a long; the FORMAT_ERROR checks thus only drop ids
 * equal to 0.
 */
package com.duowan.pad.Im.richtext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YYTicketInfo {

    private static Pattern YY_TICKET_FIRST_PATTERN = Pattern.compile("yy://([\\d]{1,10})");

    private static Pattern YY_TICKET_SECOND_PATTERN = Pattern.compile(
            "yy://(\\w+)-\\[([\\d]{1,10})\\](/\\[([^\\]]+)\\])?"
    );

    private static Pattern YY_TICKET_THIRD_PATTERN = Pattern.compile(
            "yy://(\\w+)-\\[sid=([\\d]{1,10})&subid=([\\d]{1,10})(&type=wonder_channel)?\\](/\\[([^\\]]+)\\])?"
    );

    private static Pattern YY_TICKET_PD_PATTERN = Pattern.compile("yy://pd-([\\d]{1,10})(/\\[([^\\]]+)\\])?");

    private static Pattern YY_TICKET_FORUM_PATTERN = Pattern.compile("yy://qun-\\[gaid=([\\d]{1,10})&action=add\\]");


    /**
     * Label marking a channel ticket.
     */
    public static final String TICKET_LABEL_CHANNEL = "pd";

    /**
     * start and end are match offsets in the parsed text, end exclusive, used directly as span
     * bounds.
     */
    public int start;

    public int end;

    /**
     * content is the id digits as matched, so "007" stays "007" while sid becomes 7.
     */
    public String content;

    public String description;

    public long sid;

    public long subSid;

    public int type;

    /**
     * text is the whole matched ticket string.
     */
    public String text;

    /**
     * Private: instances come only from parse.
     */
    private YYTicketInfo(int start, int end, String content, long sid, long subSid,
                         String description, int type, String text) {
        this.start = start;
        this.end = end;
        this.content = content;
        this.sid = sid;
        this.subSid = subSid;
        this.description = description;
        this.type = type;
        this.text = text;
    }

    public static List<YYTicketInfo> parse(String text) {

        List<YYTicketInfo> yyTicketList = new ArrayList<YYTicketInfo>();

        Matcher matcher;

        // YY_TICKET_FIRST_PATTERN
        {
            matcher = YY_TICKET_FIRST_PATTERN.matcher(text);
            while (matcher.find()) {
                long sid = SidUtil.parseSid(matcher.group(1));
                if (sid != SidUtil.FORMAT_ERROR) {
                    YYTicketInfo info = new YYTicketInfo(matcher.start(), matcher.end(),
                            matcher.group(1), sid, 0, sid + "", YYTicketFilter.TICKET_TYPE_CHANNEL, matcher.group());
                    yyTicketList.add(info);
                }
            }
        }

        //YY_TICKET_PD_PATTERN
        {
            matcher = YY_TICKET_PD_PATTERN.matcher(text);
            while (matcher.find()) {
                long sid = SidUtil.parseSid(matcher.group(1));
                if (sid != SidUtil.FORMAT_ERROR) {
                    // group(3) is the optional bracketed description after a slash and is null
                    // when absent.
                    YYTicketInfo info = new YYTicketInfo(matcher.start(), matcher.end(),
                            matcher.group(1), sid, 0, matcher.group(3),
                            YYTicketFilter.TICKET_TYPE_CHANNEL, matcher.group());
                    yyTicketList.add(info);
                }
            }
        }

        // YY_TICKET_SECOND_PATTERN
        {
            matcher = YY_TICKET_SECOND_PATTERN.matcher(text);
            while (matcher.find()) {
                // Only the pd label is accepted; other labels are skipped.
                if (TICKET_LABEL_CHANNEL.equals(matcher.group(1))) {//it's a channel yy ticket
                    String strId = matcher.group(2);
                    long sid = SidUtil.parseSid(strId);
                    if (sid != SidUtil.FORMAT_ERROR) {
                        YYTicketInfo info = new YYTicketInfo(matcher.start(), matcher.end(),
                                strId, sid, 0, matcher.group(4),
                                YYTicketFilter.TICKET_TYPE_CHANNEL, matcher.group());
                        yyTicketList.add(info);
                    }
                }
            }
        }

        // YY_TICKET_THIRD_PATTERN
        {
            // Group 4 is the optional wonder_channel flag, which is not recorded; group 6 is the
            // optional description.
            matcher = YY_TICKET_THIRD_PATTERN.matcher(text);
            while (matcher.find()) {
                if (TICKET_LABEL_CHANNEL.equals(matcher.group(1))) {//it's a channel yy ticket
                    String strId = matcher.group(2);
                    long sid = SidUtil.parseSid(strId);
                    if (sid != SidUtil.FORMAT_ERROR) {
                        // A subid of 0 drops the match, e.g. sid=5&subid=0.
                        long subid = SidUtil.parseSid(matcher.group(3));
                        if ((matcher.group(3) != null && subid == SidUtil.FORMAT_ERROR)) {
                            continue;
                        }
                        YYTicketInfo info = new YYTicketInfo(matcher.start(), matcher.end(),
                                strId, sid, subid, matcher.group(6),
                                YYTicketFilter.TICKET_TYPE_CHANNEL, matcher.group());
                        yyTicketList.add(info);
                    }
                }
            }
        }

        // YY_TICKET_FORUM_PATTERN
        {
            matcher = YY_TICKET_FORUM_PATTERN.matcher(text);
            while (matcher.find()) {
                String strId = matcher.group(1);
                long sid = SidUtil.parseSid(strId);
                if (sid != SidUtil.FORMAT_ERROR) {
                    // Forum form: both sid and subSid hold the gaid number, and the description is
                    // its digit string.
                    YYTicketInfo info = new YYTicketInfo(matcher.start(), matcher.end(),
                            strId, sid, sid, strId,
                            YYTicketFilter.TICKET_TYPE_FORUM, matcher.group());
                    yyTicketList.add(info);
                }
            }
        }

        return yyTicketList;
    }

}
