/*
 * Builds and parses chat message text where media and call records sit between bracket tags, such
 * as an image URL between [dyimg] and [/dyimg] or a phone record between [dyphone] and [/dyphone].
 * Each tag pair is compiled once into a Pattern whose body forbids square brackets.
 * extractTaggedInfo turns every match into a TaggedInfo holding the block's offsets and the text
 * between the tags. The class also builds outgoing forum messages from a shared per-forum nickname
 * map, picks the peer uid of a conversation, and maps media URLs to local file paths.
 */
package com.duowan.mobile.im.utils;

import android.text.Spannable;
import android.text.TextUtils;

import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.service.Config;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserUtils {
	private static final String HTTP_PREFIX = "http://";
	private static final String IMAGE_BEGIN = "[dyimg]";
	private static final String IMAGE_END = "[/dyimg]";
	private static final String PORTAL_BEGIN = "[dygame]";
	private static final String PORTAL_END = "[/dygame]";
	private static final String VOICE_BEGIN = "[dyimg][dysnd]";
	private static final String VOICE_END = "[/dysnd][/dyimg]";
	private static final String PHONE_BEGIN = "[dyphone]";
	private static final String PHONE_END = "[/dyphone]";

	/**
	 * Matches one or more characters other than '[' and ']', so a tagged body cannot hold another
	 * tag; this is why ImagePattern never matches a voice block, whose body after [dyimg] starts
	 * with [dysnd].
	 */
	private static final String REG_NO_TAG = "[^\\[\\]]+";
	/**
	 * Any '[dy' followed by at least one character and a later ']' counts as a tag, so isNormalMsg
	 * rejects every message containing any of the tags above.
	 */
	private static final String REG_YY_TAG = "\\[dy.+\\]";
	public static final String REG_URL = "\\(?(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";

	private static final Pattern PhonePattern = getPatternForTags(PHONE_BEGIN, PHONE_END);
	private static final Pattern ImagePattern = getPatternForTags(IMAGE_BEGIN, IMAGE_END);
	private static final Pattern VoicePattern = getPatternForTags(VOICE_BEGIN, VOICE_END);
	private static final Pattern PortalPattern = getPatternForTags(PORTAL_BEGIN, PORTAL_END);
	public static final Pattern UrlPattern = Pattern.compile(REG_URL, Pattern.CASE_INSENSITIVE);

	/**
	 * The result matches ImagePattern only if the URL is non-empty and has no square brackets.
	 */
	public static String createImageMsg(String url) {
		return IMAGE_BEGIN + url + IMAGE_END;
	}

	public static boolean isUrl(String msg) {
		if (msg == null) {
			return false;
		}

		String checkRegex = "^" + REG_URL + "$";
		return Pattern.matches(checkRegex, msg);
	}

	/**
	 * One tagged block or URL found in a message: start is the inclusive and end the exclusive
	 * offset of the whole match, tags included, and content is the text between the tags.
	 */
	public static class TaggedInfo {
		public int start;
		public int end;
		public String content;

		public TaggedInfo(int start, int end, String content) {
			this.start = start;
			this.end = end;
			this.content = content;
		}

	}

	/**
	 * Drains the matcher from its current position, so it must be fresh; for
	 * "[dyimg]a.jpg[/dyimg]" it yields start 0, end 20, content "a.jpg". Returns an empty list
	 * when nothing matches.
	 */
	private static List<TaggedInfo> extractTaggedInfo(String msg, Matcher matcher, String beginTag, String endTag) {
		List<TaggedInfo> result = new ArrayList<TaggedInfo>();
		while (matcher.find()) {
			String content = getContent(msg, matcher.start(), matcher.end(), beginTag, endTag);
			result.add(new TaggedInfo(matcher.start(), matcher.end(), content));
		}
		return result;
	}

	/**
	 * Escapes only the square brackets, which is enough because the tags otherwise hold letters
	 * and '/'.
	 */
	private static String convertTagToReg(String tag) {
		return tag.replace("[", "\\[").replace("]", "\\]");
	}

	private static Pattern getPatternForTags(String beginTag, String endTag) {
		return Pattern.compile(convertTagToReg(beginTag) + REG_NO_TAG + convertTagToReg(endTag));
	}

	/**
	 * Cuts the tags off a match by their lengths; with start 0, end 20 and the image tags (7 and 8
	 * characters) it returns msg.substring(7, 12).
	 */
	private static String getContent(String msg, int start, int end, String beginTag, String endTag) {
		return msg.substring(start + beginTag.length(), end - endTag.length());
	}

	public static boolean isNormalMsg(String msg) {
		// Returns true only when no tag-like text appears at all; an empty message counts as
		// normal.
		Pattern yyTag = Pattern.compile(REG_YY_TAG);
		Matcher matcher = yyTag.matcher(msg);
		return !matcher.find();
	}

	public static boolean isPhoneMsg(String msg) {
		return PhonePattern.matcher(msg).find();
	}

	/**
	 * Reads the number before ':' in the first phone block; "[dyphone]2:35[/dyphone]" gives 2. No
	 * block, no ':' or a non-numeric part such as "x:35" all give 0.
	 */
	public static int getPhoneType(String msg) {
		Matcher matcher = PhonePattern.matcher(msg);
		int phoneType = 0;
		if (matcher.find()) {
			String content = getContent(msg, matcher.start(), matcher.end(), PHONE_BEGIN, PHONE_END);
			if (content != null) {
				int pos = content.indexOf(":");
				if (pos != -1) {
					String result = content.substring(0, pos);
					if (result != null) {
						try {
							phoneType = Integer.valueOf(result);
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		}
		return phoneType;
	}

	
	/**
	 * Produces the format that getPhoneType and getPhoneTimeInfo read back: type, then ':', then
	 * duration.
	 */
	public static String getPhoneMsgText(int type, int duration) {
		return PHONE_BEGIN + type + ":" + duration + PHONE_END;
	}

	/**
	 * Reads the number after the first ':' of the first phone block; "[dyphone]2:35[/dyphone]"
	 * gives 35, and a missing or non-numeric part gives 0.
	 */
	public static int getPhoneTimeInfo(String msg) {
		Matcher matcher = PhonePattern.matcher(msg);
		int phoneTime = 0;
		if (matcher.find()) {
			String content = getContent(msg, matcher.start(), matcher.end(), PHONE_BEGIN, PHONE_END);
			if (content != null) {
				int pos = content.indexOf(":");
				if (pos != -1) {
					String result = content.substring(pos + 1, content.length());
					if (result != null) {
						try {
							phoneTime = Integer.valueOf(result);
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		}
		return phoneTime;
	}

	public static boolean isImageMessage(String msg) {
		return ImagePattern.matcher(msg).find();
	}

	/**
	 * Finds every portal block; an empty list means none.
	 */
	public static List<TaggedInfo> getPortalInfo(String msg) {
		Matcher matcher = PortalPattern.matcher(msg);
		return extractTaggedInfo(msg, matcher, PORTAL_BEGIN, PORTAL_END);
	}

	// return url
	public static List<TaggedInfo> getImageInfo(String msg) {
		// Voice blocks are not returned here, because their body starts with '['.
		Matcher matcher = ImagePattern.matcher(msg);
		return extractTaggedInfo(msg, matcher, IMAGE_BEGIN, IMAGE_END);
	}

	public static boolean isVoiceMessage(String msg) {
		return VoicePattern.matcher(msg).find();
	}

	// return url
	public static List<TaggedInfo> getVoiceInfo(String msg) {
		// Content is the text between [dysnd] and [/dysnd].
		Matcher matcher = VoicePattern.matcher(msg);
		return extractTaggedInfo(msg, matcher, VOICE_BEGIN, VOICE_END);
	}

	public static List<TaggedInfo> getUrlList(String msg) {
		List<TaggedInfo> taggedList = new ArrayList<TaggedInfo>();
		Matcher matcher = UrlPattern.matcher(msg);
		while (matcher.find()) {
			// Content is the matched text itself, which may begin with '('.
			taggedList.add(new TaggedInfo(matcher.start(), matcher.end(), msg.substring(matcher.start(), matcher.end())));
		}
		return taggedList;
	}

	public static String getImageMsgText(String url) {
		return IMAGE_BEGIN + url + IMAGE_END;
	}

	/**
	 * Uses the info's offsets, so it only fits the string the info was extracted from.
	 */
	public static <T> void removeSpans(Spannable s, TaggedInfo info, Class<T> type) {
		removeSpans(s, info.start, info.end, type);
	}

	public static <T> void removeSpans(Spannable s, int start, int end, Class<T> type) {
		// getSpans returns spans attached anywhere in the range, including ones that only overlap
		// it, and each of them is removed.
		T[] spans = s.getSpans(start, end, type);
		if (spans != null) {
			for (T span : spans)
				s.removeSpan(span);
		}
	}

	/**
	 * Requires the current user's info from IMUserManager. A nickname set for this forum through
	 * addForumNick wins over the user's own; a forum with none falls back to myInfo.nickname.
	 */
	public static ForumMessage getSendForumMessage(int forumId, String content) {
		UserInfo myInfo = IMUserManager.getInstance().getMyInfo();
		ForumMessage msg = new ForumMessage();

		msg.forumId = forumId;
		String nickFromForum = mForumNick.get(forumId);
		if (StringUtils.isNullOrEmpty(nickFromForum)) {
			msg.nickName = myInfo.nickname;
		} else {
			msg.nickName = nickFromForum;
		}

		msg.uid = myInfo.uid;
		msg.timeStamp = TimeUtils.curTimeInMillis();
		// seqId and serverTime both come from the current time in seconds, while timeStamp is in
		// milliseconds.
		msg.seqId = TimeUtils.curSec();
		msg.serverTime = msg.seqId;
		msg.msg = content;
		return msg;
	}

	/**
	 * Returns the side that is not the logged-in user: when fromUid equals my uid the answer is
	 * toUid, otherwise fromUid.
	 */
	public static int selectPeerUid(int fromUid, int toUid) {
		if (fromUid == LoginInfo.getInstance().getMyUid()) {
			return toUid;
		} else {
			return fromUid;
		}
	}

	// Used for different group display its nickName
	private static ConcurrentHashMap<Integer, String> mForumNick = new ConcurrentHashMap<Integer, String>();

	/**
	 * Null or empty names are ignored, so an existing nickname for the forum stays in place.
	 */
	public static void addForumNick(int forumId, String nickName) {
		if (!StringUtils.isNullOrEmpty(nickName)) {
			mForumNick.put(forumId, nickName);
		}
	}

	public static void clearForumNick() {
		mForumNick.clear();
	}

	/**
	 * Matches by content, not offsets, and String.replace removes every occurrence of each rebuilt
	 * block, so repeated blocks and duplicate list entries are both handled.
	 */
	public static String removeTaggedInfoFromMessage(String msg, String beginTag, String endTag, List<TaggedInfo> infoList) {
		String result = msg;
		for (TaggedInfo info : infoList)
			result = result.replace(beginTag + info.content + endTag, "");
		return result;
	}

	/**
	 * Image blocks are stripped first, and voice blocks are then searched for in the already
	 * stripped text.
	 */
	public static String removeAllVoiceAndImageInfo(String msg) {
		List<TaggedInfo> infoList = getImageInfo(msg);
		String result = removeTaggedInfoFromMessage(msg, IMAGE_BEGIN, IMAGE_END, infoList);
		infoList = getVoiceInfo(result);
		result = removeTaggedInfoFromMessage(result, VOICE_BEGIN, VOICE_END, infoList);
		return result;
	}

	public static String getProperMediaUrl(String url) {
		if (url == null)
			return url;

		// correct urls whose "http://" prefix has been repeated, keeping the first part
		if (!url.startsWith(HTTP_PREFIX)) {
			return url;
		}

		String[] splits = TextUtils.split(url, HTTP_PREFIX);
		for (String s : splits) {
			if (!FP.empty(s)) {
				url = HTTP_PREFIX + s;
				break;
			}
		}
		return url;
	}

	/**
	 * getSpNumber reads back only SP_TELCOM, SP_UNICOM or SP_CMCC.
	 */
	public static void saveSpNumber(Config.ENTRY entry, String spNumber) {
		Config.getInstance().setString(entry, spNumber);
	}

	/**
	 * Picks the stored SP number for the operator NetworkUtils reports, falling back to a built-in
	 * number when none is stored; when no branch is taken the result is an empty string.
	 */
	public static String getSpNumber() {
		String spNumber = "";
		Config cfg = Config.getInstance();

		String operator = NetworkUtils.getOperator();
		if (operator == "CTL") {
			spNumber = cfg.getString(Config.ENTRY.SP_TELCOM, null);
			if (spNumber == null) {
				spNumber = "106590200106721";
			}
		} else if (operator == "UNICOM") {
			spNumber = cfg.getString(Config.ENTRY.SP_UNICOM, null);
			if (spNumber == null) {
				spNumber = "10655020033021";
			}
		} else if (operator == "CMCC") {
			spNumber = cfg.getString(Config.ENTRY.SP_CMCC, null);
			if (spNumber == null) {
				spNumber = "10657502143983502114";
			}
		}

		return spNumber;
	}

	public static long makeLong(int high, int low) {
		// Puts high in the upper 32 bits and low in the lower 32; the mask stops a negative low
		// from sign-extending over high, so makeLong(1, -1) is 0x1FFFFFFFF rather than -1.
		return (((long) high) << 32) | (low & 0xFFFFFFFFL);
	}

	public static String getFileName(String url) {
		if (url != null) {
			// Takes the text after the last separator; with none, lastIndexOf gives -1 and the
			// whole string is returned. For example "a/b/c.jpg" gives "c.jpg".
			int spliter = url.lastIndexOf(File.separator) + 1;
			return url.substring(spliter);
		}
		return null;
	}

	public static String getPortraitPathFromUrl(String url) {
		// Each path helper keeps only the URL's file name, so two URLs ending in the same name map
		// to the same local file.
		return BasicFileUtils.getRootDir() + "/portrait/" + getFileName(url);
	}

	public static String getImagePathFromUrl(String url) {
		return BasicFileUtils.getRootDir() + "/image/" + getFileName(url);
	}

	public static String getVoicePathFromUrl(String url) {
		return BasicFileUtils.getRootDir() + "/voice/" + getFileName(url);
	}

	public static final int DEFAULT_GROUP_ID = 1;
	public static final int INVALID_GROUP_ID = -1;
	public static final int FORUM_GROUP_ID = -2;
	private static final String WELCOME = "new_comer_welcome_key";
}
