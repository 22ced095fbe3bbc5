/*
 * Masks listed keywords in text with '*' through a native WordFilter built from a keyword file,
 * and refreshes that file from two remote word lists when it is absent or more than a day old.
 * init checks the file: a fresh one is loaded into a new WordFilter that is published under a
 * lock, otherwise an asynchronous download starts. Filter initializes on demand, answers repeats
 * from a small cache of changed results, and otherwise runs the published filter. The downloader
 * waits for both lists, then writes them into the keyword file, where a later init call finds it.
 */
package com.duowan.mobile.utils;

import android.content.Context;
import android.util.Pair;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.httpservice.HttpResultBase;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper;
import com.duowan.mobile.httpservice.YyHttpServiceNotifier;
import com.duowan.mobile.service.CallbackHandler;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class KeywordFilter {
    private static final String TAG = "KEYWORD_FILTER";
    public static final String keywordFile = "keyword.txt";
    private static final char replaceTokenChar = '*';
    /**
     * Five minutes (300,000 ms); while a download is marked pending, another starts only after
     * this much time since the last start.
     */
    private static final long reDownloadInterval = 1000 * 60 * 5;
    /**
     * One day (86,400,000 ms); checkKeywordFile deletes a keyword file last modified longer ago
     * than this.
     */
    private static final long downloadNewKeywordFileInterval = 1000 * 60 * 60 * 24;
    private static final int CACHE_SIZE = 10;

    private static WordFilter mWordFilterInternal;
    private static boolean mInit = false;
    private static boolean mDownloadingFile = false;
    private static long mDownloadTime = 0;
    private static long mFiletime = 0;
    private static List<Pair<String, String>> mCache = new ArrayList<Pair<String, String>>();

    /**
     * Guards only the mWordFilterInternal reference, so a reload can swap in a new filter while
     * Filter threads still read the old one.
     */
    private static Object mWordFilterInternalLocker = new Object();


    public static void init() {
        if (!mInit) {
            // A missing or stale file triggers a download and leaves mInit false, so each later
            // init or Filter call rechecks the file until the download has written it.
            if (!checkKeywordFile()) {
                downloadKeywordFile();
            } else {
                mDownloadingFile = false;
                loadKeywordFile();
                // mInit becomes true even if loadKeywordFile fails; Filter then finds no filter
                // and returns the text unchanged.
                mInit = true;
            }
        }
    }

    /**
     * Writes the result into filterMsg[0], which needs at least one slot, and returns whether the
     * text was changed; before initialization succeeds the input is returned with false.
     */
    public static boolean Filter(String originMsg, String[] filterMsg) {
        if (!mInit) {
            init();
            if (!mInit) {
                filterMsg[0] = originMsg;
                return false;
            }
        }
        WordFilter wordFilterInternal = null;
        synchronized (mWordFilterInternalLocker) {
            wordFilterInternal = mWordFilterInternal;
        }

        if (originMsg == null || originMsg.length() <= 0 || wordFilterInternal == null) {
            filterMsg[0] = originMsg;
            return wordFilterInternal != null;
        }
        // A cache hit yields the stored masked string, a different object from originMsg, so the
        // call reports a change.
        String filterText = getFilterTextFromCache(originMsg);
        if (filterText == null) {
            filterText = wordFilterInternal.filter(originMsg, replaceTokenChar);
            if (filterText == null) {
                filterText = originMsg;
            } else if (filterText != originMsg) {
                addToCache(originMsg, filterText);
            }
        }
        filterMsg[0] = filterText;
        return filterText != originMsg;
    }

    /**
     * Keeps at most CACHE_SIZE pairs in insertion order; adding an eleventh drops the oldest, so
     * entries A to J plus K leave B to K.
     */
    private static void addToCache(String ori, String filterText) {
        synchronized (mCache) {
            mCache.add(Pair.create(ori, filterText));
            if (mCache.size() > CACHE_SIZE) {
                mCache.remove(0);
            }
        }
    }

    private static String getFilterTextFromCache(String ori) {
        synchronized (mCache) {
            String filterText = null;
            for (Pair<String, String> item : mCache) {
                if (StringUtils.equal(item.first, ori, false)) {
                    filterText = item.second;
                    break;
                }
            }
            return filterText;
        }
    }

    /**
     * True only for an existing file modified within the last day; a file written 25 hours ago is
     * deleted and false returned, which makes init download.
     */
    private static boolean checkKeywordFile() {
        boolean result = false;
        File file = ServiceConfig.getInstance().context().getFileStreamPath(keywordFile);
        if (file.exists()) {
            mFiletime = file.lastModified();
            if (System.currentTimeMillis() - mFiletime > downloadNewKeywordFileInterval) {
                file.delete();
                mInit = false;
                mDownloadingFile = false;
                YLog.verbose(KeywordFilter.class, " keyword file exist  too long time");
            } else {
                YLog.verbose(KeywordFilter.class, " keyword file exist");
                result = true;
            }
        } else {

            YLog.verbose(KeywordFilter.class, "no found keyword file");
        }

        return result;
    }

    /**
     * Publishes the new filter only when both native creation and file loading succeed; otherwise
     * any previous filter stays in place.
     */
    private static boolean loadKeywordFile() {
        boolean loaded = false;
        WordFilter wordFilter = new WordFilter();
        if (wordFilter.create()) {
            File file = ServiceConfig.getInstance().context().getFileStreamPath(keywordFile);
            if (wordFilter.loadFromFile(file.getAbsolutePath())) {
                loaded = true;
                synchronized (mWordFilterInternalLocker) {
                    mWordFilterInternal = wordFilter;
                }
            }
        }

        return loaded;
    }

    private static void downloadKeywordFile() {
        // Starts when no download is pending or the last began at least five minutes ago; a start
        // at minute 0 blocks a call at minute 2 but not one at minute 6.
        if (!mDownloadingFile || reDownloadInterval <= System.currentTimeMillis() - mDownloadTime) {
            mDownloadingFile = true;
            mDownloader.downloadKeywordFileAnsyc();
            mDownloadTime = System.currentTimeMillis();
        }
    }

    private final static KeywordFileUpdater mDownloader = new KeywordFileUpdater();

    static class KeywordFileUpdater {
        public static final String HIGH_WORD_URL = "http://wordlist.example/HighKWordlist.txt";
        public static final String LOW_WORD_URL = "http://wordlist.example/LowKWordlist.txt";

        private static final String mHighTempKeywordFile = "high_temp_";
        private static final String mLowTempKeywordFile = "low_temp_";

        /**
         * Decodes the high list and then the low list into the same private file; on any exception
         * the stream is closed and the partial file deleted, so a failed write leaves nothing for
         * checkKeywordFile to accept.
         */
        private void combineKeywordFile(String highKeyword, String lowKeyword) {
            OutputStream fos = null;
            try {
                fos = ServiceConfig.getInstance().context()
                        .openFileOutput(keywordFile, Context.MODE_PRIVATE);
                Base64.decode(highKeyword.getBytes(), fos);
                Base64.decode(lowKeyword.getBytes(), fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                YLog.error(TAG, "Keyword parse error" + e);
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
                File file = ServiceConfig.getInstance().context().getFileStreamPath(keywordFile);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        public void downloadKeywordFileAnsyc() {
            // Registered before the requests are sent so neither result arrives unheard; the
            // callback removes itself once both lists are in.
            YyHttpServiceNotifier.add(mCallback);
            YLog.info(TAG, "start download keyword file");
            YyHttpRequestWrapper.ScheduleQueryRequest task = new YyHttpRequestWrapper.ScheduleQueryRequest(HIGH_WORD_URL,
                    YyHttpRequestWrapper.YyHttpRequestPriority.Default, 0);
            // The callback tells the two results apart by comparing these context strings by
            // reference.
            task.mContextObject = mHighTempKeywordFile;
            task.perform();

            task = new YyHttpRequestWrapper.ScheduleQueryRequest(LOW_WORD_URL,
                    YyHttpRequestWrapper.YyHttpRequestPriority.Default, 0);
            task.mContextObject = mLowTempKeywordFile;
            task.perform();
        }

        private CallbackHandler mCallback = new CallbackHandler() {
            private String mHighKeywordString = null;
            private String mLowKeywordString = null;

            @EventNotifyCenter.MessageHandler(message = YyHttpServiceNotifier.CallbackMsg.QUERY_RESULT)
            public void onKeywordDownload(YyHttpRequestWrapper.QueryResult result) {
                // Failed responses are ignored and leave that list's slot null, so combining waits
                // for a later successful result.
                if (result.mResult == HttpResultBase.Result.Success) {
                    if (result.mContextObject == mHighTempKeywordFile) {
                        YLog.info(TAG, "query high keyword success");
                        mHighKeywordString = result.content;
                        // Null content becomes an empty string so the slot still counts as
                        // arrived.
                        if (mHighKeywordString == null) {
                            mHighKeywordString = "";
                        }
                    } else if (result.mContextObject == mLowTempKeywordFile) {
                        YLog.info(TAG, "query low keyword success");
                        mLowKeywordString = result.content;
                        if (mLowKeywordString == null) {
                            mLowKeywordString = "";
                        }
                    }
                    // both lists arrived: write them into one keyword file
                    if (mHighKeywordString != null && mLowKeywordString != null) {
                        // Both slots are copied and cleared before the write is queued, so the
                        // next download round starts with no stale list.
                        final String highKeyword = mHighKeywordString;
                        final String lowKeyword = mLowKeywordString;
                        mHighKeywordString = null;
                        mLowKeywordString = null;
                        YService.asyncRun(new Runnable() {
                            @Override
                            public void run() {
                                YLog.info(TAG, "start combine file");
                                combineKeywordFile(highKeyword, lowKeyword);
                            }
                        });
                        YyHttpServiceNotifier.remove(KeywordFileUpdater.this.mCallback);
                    }
                }
            }
        };
    }
}
