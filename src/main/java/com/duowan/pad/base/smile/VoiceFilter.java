/*
 * Turns [dyimg][dysnd]url[/dysnd][/dyimg] voice markers into clickable VoiceMsgSpan icons and
 * fetches the audio behind them. matchText moves the marker to the front of sent messages or the
 * end of received ones, records a tag and sets a span. Setting the span's URL starts a download
 * when the audio file is not yet in the external files dir. A click swaps in a playing icon, then
 * plays the file or waits for the pending download. getVoiceFile maps a URL or name to the one
 * local file that both download and playback use.
 */
package com.duowan.pad.base.smile;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.ui.widget.AnimationTextView;
import com.duowan.sdk.im.ImChatModule;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.yy.androidlib.util.notification.NotificationCenter;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;

public class VoiceFilter {

    /**
     * When this text follows the voice marker, matchText stretches the voice span over it.
     */
    private static final String UNUSE_SUFFIX = "您收到了语音留言，请升级版本进行收听。";

    /**
     * The whole text must be text without '[', one voice marker, then text without '['.
     * "hi[dyimg][dysnd]u[/dysnd][/dyimg]" matches, while a text with a second marker does not.
     */
    private static final String MARTCH_REGULAR = "([^\\[]*)\\[dyimg]\\[dysnd]([^\\[]*)\\[/dysnd]\\[/dyimg]([^\\[]*)";
    /**
     * Starts with ImageFilter.PREFIX, which is why ImageFilter.matchText steps past this prefix.
     */
    public static final String PREFIX = "[dyimg][dysnd]";
    public static final String SUFFIX = "[/dysnd][/dyimg]";
    public static final String VOICE_MSG_FILE_PREFIX = "voice_msg_";
    public static final String VOICE_MSG_FILE_SUFFIX = ".aud";

    public static class VoiceMsgSpan extends ImageClickSpan {

        private boolean playing = false;
        private boolean downloading = false;
        /**
         * Set when the user clicks during a download, so the success callback starts playback
         * itself.
         */
        private boolean waitForPlay = false;
        private boolean isSentFromMe;

        public VoiceMsgSpan(Context context, int resourceId, boolean isSentFromMe) {
            super(context, resourceId, 0);
            NotificationCenter.INSTANCE.addObserver(this);
            this.isSentFromMe = isSentFromMe;
        }

        /**
         * Each span that matchText builds for an audio file not yet on disc therefore starts a
         * download as soon as its URL is set.
         */
        @Override
        public void setUrl(String url) {
            super.setUrl(url);
            if (!getVoiceFile(url, true).exists()) {
                downloadVoiceMsg();
            }
        }

        /**
         * Swaps in a playing icon that matches the side of the message. It plays at once if the
         * file exists, and otherwise joins or starts a download.
         */
        @Override
        public void onClick(View view) {
            if (!playing) {
                VoiceMsgSpan newImageSpan;
                if (isSentFromMe) {
                    newImageSpan = new VoiceMsgSpan(view.getContext(), R.drawable.playing_voice_right, true);
                } else {
                    newImageSpan = new VoiceMsgSpan(view.getContext(), R.drawable.playing_voice_left, false);
                }
                replaceImageMsgSpan((AnimationTextView)view, newImageSpan, url);
                File voiceFile = getVoiceFile(url, true);
                if (voiceFile.exists()) {
                    ImChatModule.startPlayer(voiceFile.getPath(), url);
                } else {
                    if (downloading) {
                        waitForPlay = true;
                    } else {
                        downloadVoiceMsg();
                    }
                }
            }
        }

        /**
         * Sends a GET with the shared async client and writes the whole body to getVoiceFile(url,
         * true), the same file that onClick checks for.
         */
        private void downloadVoiceMsg() {
            downloading = true;
            BaseApp.gAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    downloading = false;
                    File file = getVoiceFile(url, true);
                    FileOutputStream bos = null;
                    try {
                        bos = new FileOutputStream(file);
                        bos.write(responseBody);
                        bos.close();
                        if (waitForPlay) {
                            ImChatModule.startPlayer(file.getPath(), url);
                            waitForPlay = false;
                        }
                    } catch (FileNotFoundException e) {
                        L.error(this, e);
                    } catch (IOException e) {
                        // An IOException during write removes the partial file, so a later
                        // exists() check does not treat it as complete.
                        file.delete();
                        L.error(this, e);
                    } finally {
                        closeQuietly(bos);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Both flags are cleared, so a later click starts a fresh download.
                    downloading = false;
                    if (waitForPlay) {
                        waitForPlay = false;
                    }
                    L.error(this, "download %s failed", url);
                }

            });
        }
    }

    /**
     * Rebuilds text and spanText, and returns the new SpannableString, which the caller must use
     * instead of its argument.
     */
    public static SpannableString matchText(final AnimationTextView textView, SpannableString spanText,
            boolean isSentFromMe, boolean playYet) {
        String text = spanText.toString();
        int start = 0;
        while (true) {
            start = text.indexOf(PREFIX, start);
            if (start == -1) {
                break;
            }

            int end = text.indexOf(SUFFIX, start);
            if (end == -1) {
                break;
            }

            // The marker moves to the front, and only the text before it is kept. For example,
            // "hi"+marker (start 2, end 17) becomes marker+"hi" with start 0 and end 15.
            if (isSentFromMe) {
                String voiceStr = text.substring(start, end + SUFFIX.length());
                String textStr = text.substring(0, start);
                text = voiceStr + textStr;
                spanText = new SpannableString(text);
                end = end - start;
                start = 0;
            } else {
                // The marker goes after the text before it, with a space between. Both offsets
                // move by one for that space, so "hi"+marker gives start 3 and end 18.
                String voiceStr = text.substring(start, end + SUFFIX.length());
                String textStr = text.substring(0, start);
                text = textStr + " " + voiceStr;
                spanText = new SpannableString(text);
                start = start + 1;
                end = end + 1;
            }

            String url = text.substring(start + PREFIX.length(), end);

            ImageClickSpan.ImageClickSpanTag tag = new ImageClickSpan.ImageClickSpanTag();
            tag.start = start;
            tag.end = end + SUFFIX.length();
            tag.url = url;
            textView.addImageMsgSpanTag(tag);
            int extLength = 0;

            // 语音消息后的升级提示文字一并纳入span范围
            if (text.indexOf(UNUSE_SUFFIX, end) >= 0) {
                extLength = UNUSE_SUFFIX.length();
            }

            VoiceMsgSpan voiceMsgSpan;
            if (isSentFromMe) {
                int resouseId = playYet ? R.drawable.played_voice_right : R.drawable.to_play_voice_right;
                voiceMsgSpan = new VoiceMsgSpan(textView.getContext(), resouseId, true);
            } else {
                int resouseId = playYet ? R.drawable.played_voice_left : R.drawable.to_play_voice_left;
                voiceMsgSpan = new VoiceMsgSpan(textView.getContext(), resouseId, false);
            }
            voiceMsgSpan.setUrl(url);
            // INCLUSIVE_EXCLUSIVE lets text inserted at the span's start join the span.
            spanText.setSpan(voiceMsgSpan, start, end + SUFFIX.length() + extLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // The rebuilt text holds nothing after the marker (received) or only marker-free
            // leading text (sent), so the next search finds nothing and one marker is spanned per
            // call.
            start = end + SUFFIX.length();
        }
        return spanText;
    }

    public static boolean isVoice(String txt) {
        return txt.matches(MARTCH_REGULAR);
    }

    /**
     * Reads only the first marker and returns null when either half is missing;
     * "a[dyimg][dysnd]u1[/dysnd][/dyimg]" gives "u1".
     */
    public static String getVoiceUrl(String txt) {
        String url = null;
        int start = txt.indexOf(PREFIX, 0);
        if (start != -1) {
            int end = txt.indexOf(SUFFIX, start);
            if (end != -1) {
                int length = PREFIX.length();
                url = txt.substring(start + length, end);
            }
        }
        return url;
    }

    /** 根据名称或url获取外部目录ExternalFilesDir下的语音文件 */
    public static File getVoiceFile(String name, boolean isUrl) {
        if (isUrl) {
            String[] tmp = name.split("\\.");
            if (tmp != null && tmp.length > 1) {
                tmp = tmp[tmp.length - 2].split("/");
                if (tmp != null && tmp.length > 0) {
                    name = tmp[tmp.length - 1];
                }
            }
        }
        name = VOICE_MSG_FILE_PREFIX + name + VOICE_MSG_FILE_SUFFIX;
        return new File(BaseApp.gContext.getExternalFilesDir(null), name);
    }

    /**
     * Copies in 1 KB chunks until read returns no bytes. Errors are logged, not thrown, so the
     * destination may be left partial.
     */
    public static void copyFile(File srcFile, File destFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            L.error("VoiceFilter", e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Logs close failures instead of throwing, so the finally blocks calling it cannot hide an
     * earlier outcome.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                L.error("VoiceFilter", e);
            }
        }
    }
}
