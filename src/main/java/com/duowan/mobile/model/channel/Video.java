/*
 * Keeps a channel's video streams, grouped per app, and picks which ones to show. Stream ids hold
 * a uid in the high 32 bits and a timestamp in the low 32 bits; user group ids hold a sid in the
 * high 32 bits and an app id in the low 32 bits. An app must be registered with addApp before
 * addAll accepts streams for it, and a newer stream for the same uid replaces the older one, which
 * is handed back to the caller as expired. first, second and take choose streams using the
 * channel's current mic speakers and mic queue. The class also holds per-video flags: state,
 * source, auto-start choice, queue position, screen lock, allocation and the previous stream.
 */
package com.duowan.mobile.model.channel;

import android.text.TextUtils;

import com.duowan.mobile.media.IPInfo;
import com.duowan.mobile.parser.ChannelProtoParser;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class Video {
  public static final boolean   MULTI_VIDEO   = true;
  private static final String   TAG           = "ChannelVideo";
  /**
   * Sentinel queue position set by waiting(); str renders it as "100+" instead of the number.
   */
  private static final int      MAX_WAITING   = 10000000;  /* too large to display */
  /**
   * Keyed by app id, which is the low 32 bits of a user group id; filled only through addApp.
   */
  private Map<Integer, AppInfo> mApps         = new ConcurrentHashMap<Integer, AppInfo>();
  private AtomicReference<Stream>   mPrev         = new AtomicReference<Stream>(null);
  private AtomicBoolean         mAllocated    = new AtomicBoolean(false);
  private State                 mState        = State.NONE;
  private Channel               mChannel;
  private int                   width, height;
  private boolean               mLockScreen;
  private AppInfo               currentAppInfo;
  private Source                mSource       = Source.PROXY;
  private AutoStart             mAutoStart    = AutoStart.ASK;
  /**
   * Static, so one reverse() call flips the flag for every Video instance.
   */
  private static boolean        mReverse      = false;
  private int                   mWaitingAt    = 0;

  
  /*
   * ================================================
   * A video space : [stream ... stream] -> playable
   * ================================================
   */
  public static class Stream {
    /**
     * Uid in the high 32 bits, timestamp in the low 32 bits, read back by uidOf and timeStampOf.
     */
    private long mStreamId;
    private long mUserGroupId;
    private boolean  mPlaying;
    
    public Stream()  {}

    /**
     * Copies only the two ids, so the copy starts with mPlaying false whatever the source's flag
     * was.
     */
    public Stream(Stream s) {
      this(s.stream(), s.userGroup());
    }

    public Stream(long streamId, long userGroupId) {
      mStreamId = streamId;
      mUserGroupId = userGroupId;
    }

    /**
     * Equality uses the stream id alone, so two Streams with the same id but different user groups
     * are equal; hashCode matches this by hashing only mStreamId.
     */
    public boolean equals(Object o) {
      if (o instanceof Stream) {
        Stream x = (Stream) o;
        return (stream() == x.stream());
      }
      return false;
    }
    
    public int hashCode() {
      return Long.valueOf(mStreamId).hashCode();
    }

    public String toString() {
      return String.format("app: %d, stream: %d, user group: %d, sid = %d, uid=%d", 
          appOf(userGroup()), stream(), userGroup(), sidOf(mUserGroupId), uidOf(mStreamId));
    }

    public static String toString(long streamId, long userGroupId) {
      return new Stream(streamId, userGroupId).toString();
    }

    public long stream() {
      return mStreamId;
    }

    public long userGroup() {
      return mUserGroupId;
    }

    public Stream play() {
      mPlaying = true;
      YLog.debug(TAG, "start play stream: %s", this);
      return this;
    }

    public Stream stop() {
      mPlaying = false;
      YLog.debug(TAG, "stop play stream: %s", this);
      return this;
    }

    public boolean playing() {
      return mPlaying;
    }

    /**
     * Removes only the first Stream with this id and returns true at once, so the loop never goes
     * on over the changed list; returns false for an empty or absent list or no match.
     */
    public static boolean removeIfContains(List<Stream> streams, long streamId) {
      if (FP.empty(streams))
        return false;

      boolean removed = false;
      for (Stream s : streams) {
        if (s.stream() == streamId) {
          streams.remove(s);
          return true;
        }
      }

      return removed;
    }

    /**
     * True as soon as one stream reports playing; an empty list gives false.
     */
    public static boolean existsPlaying(List<Stream> streams) {
      boolean playing = false;
      if (FP.empty(streams))
        return playing;

      for (Stream s : streams) {
        if (s.playing()) {
          playing = true;
          break;
        }
      }
      return playing;
    }
  }
  
  public static class AppInfo {
    int                         appId;
    long                        userGroupId;
    boolean 			mStopped;
    /**
     * Keyed by stream id; a ConcurrentHashMap, so addStreams can put and remove keys while walking
     * keySet without a ConcurrentModificationException.
     */
    private Map<Long, Stream>   mStreams = new ConcurrentHashMap<Long, Stream>();
    List<IPInfo>                servers;
    int                         frontFlag;
    
    public AppInfo() {}

    /**
     * Replaces the descriptive fields in place but keeps mStreams and mStopped, so existing
     * streams survive a re-registration through addApp.
     */
    public AppInfo overwrite(int app, long usergroup, List<IPInfo> srvs, int flag) {
      appId = app;
      userGroupId = usergroup;
      servers = srvs;
      frontFlag = flag;
      return this;
    }

    public AppInfo(int app, long usergroup, List<IPInfo> srvs, int flag) {
      appId = app;
      userGroupId = usergroup;
      servers = srvs;
      frontFlag = flag;
    }

    public int id() {
      return appId;
    }

    public long userGroup() {
      return userGroupId;
    }

    /**
     * Adding any stream marks the app as no longer stopped.
     */
    public AppInfo put(Stream s) {
      mStopped = false;
      mStreams.put(s.stream(), s);
      return this;
    }

    /**
     * Returns how many inputs were stored; ids already present are skipped. An input whose uid
     * matches an existing key replaces it only when its timestamp is larger, and the old Stream
     * goes into expiredStreams, which must then be non-null. Example: with key (5<<32)|100 held,
     * input (5<<32)|200 replaces it and counts 1, while input (5<<32)|50 sets added and is
     * dropped, counting 0. An input with a new uid is simply added.
     */
    public int addStreams(long[] inputs, List<Stream> expiredStreams) {      
      Map<Long, Stream> streams = mStreams;
      int addedCount = 0;
      
      if (FP.empty(inputs))
        return 0;
      
      for (final long s : inputs)  {
        if (! streams.containsKey(s))  {
          Set<Long> keys = streams.keySet();
          boolean added = false;
          for (long k : keys) {
            // 同一个图像序列版本更新
            if (uidOf(s) != uidOf(k))
              continue;

            added = true;
            // 把原图像流下掉
            // 更新新的图像流
            if (timeStampOf(s) > timeStampOf(k)) {
              streams.put(s, new Stream(s, userGroupId));
              expiredStreams.add(streams.get(k));
              streams.remove(k);
              YLog.info(this, "replace stream %d to stream %d, for same uid %d", k, s, uidOf(k));
              addedCount ++;
              // Stop scanning once replaced, since the old key is gone and the new one shares the
              // uid.
              break;
            }
          }
          
          if (!added) {
            streams.put(s, new Stream(s, userGroupId));
            addedCount ++;
          }
        }
      }
      return addedCount;
    }

    public AppInfo remove(Stream s) {
      mStreams.remove(s.stream());
      YLog.info(TAG, "remove stream: %s", s);
      // The assignment sets mStopped to whether the app is now empty, so removing its last stream
      // marks it stopped.
      if (mStopped = FP.empty(mStreams))
        YLog.info(TAG, "stream for app cleared: %s", this);
      return this;
    }

    public List<Stream> streams() {
      return FP.toList(mStreams.values());
    }

    /**
     * Returns the first stream whose uid matches; the map's iteration order decides which one if
     * several share a uid.
     */
    public Stream find(int uid) {
      Set<Long> keys = mStreams.keySet();
      for (long k : keys) {
        if (Video.uidOf(k) == uid)
          return mStreams.get(k);
      }
      return null;
    }

    public boolean empty() {
      return FP.empty(mStreams);
    }

    public AppInfo clear() {
      YLog.info(TAG, "AppInfo %s stream cleared", this);
      mStreams.clear();
      return this;
    }
    
    /**
     * Unlike clear, also sets mStopped, which stays true until put is called again.
     */
    public AppInfo stop() {
      YLog.info(TAG, "AppInfo %s stream stopped and cleared", this);
      clear();
      mStopped = true;
      return this;
    }
    
    public boolean stopped() {
      return mStopped;
    }

    public List<IPInfo> servers() {
      return servers;
    }

    public int flag() {
      return frontFlag;
    }
    
    public String toString() {
      return String.format("app=%d, user group=%d", this.id(), this
          .userGroup());
    }
  }
  
  
  /**
   * Enum definition start
   */
  
  public static enum AutoStart {
    ASK,
    YES,
    NO,
  }
  
  public static enum Source {
    MEDIA,
    PROXY,
  }

  public static enum State {
    NONE,
    PENDING_START,
    PLAYING,
    PAUSED,
    MANUL_PAUSE,
    STOPPED;
  }
  
  /**
   * Enum definition end
   */ 
  
  /**
   * Static Method start
   */
  
  public static boolean canAutoPlay(State state) {
    // True only for NONE, PENDING_START and PLAYING.
    return state != State.PAUSED && state != State.MANUL_PAUSE  && state != State.STOPPED;
  }

  public static boolean isPauseState(State state) {
    return state == Video.State.PAUSED || state == Video.State.MANUL_PAUSE;
  }
    
  /**
   * Example: for user group (7L<<32)|3, sidOf gives 7 and appOf gives 3.
   */
  public static int sidOf(long userGroupId) {
    return (int) (userGroupId >> 32);
  }

  public static int uidOf(long streamId) {
    return (int) (streamId >> 32);
  }

  public static int appOf(long userGroupId) {
    return (int) userGroupId;
  }
  
  public static long timeStampOf(long streamId)  {
      // Masks with 0xffffffffL so the low 32 bits stay non-negative when widened to long.
      return (streamId &  0xffffffffL);
  }

  public static boolean match(Stream s, Set<Integer> speakers) {
    return match(s.stream(), speakers);
  }

  public static boolean match(long stream, Set<Integer> speakers) {
    int uid = uidOf(stream);
    return speakers.contains(uid);
  }
  
  public static String str(int pos) {
    return (pos == MAX_WAITING)? "100+" : String.format("%d", pos);
  }

  /**
   * Static method end
   */

  private synchronized Stream streamOf(int uid) {
    Stream s = null;
    for (AppInfo app : mApps.values()) {
      s = app.find(uid);
      if (s != null)
        break;
    }
    return s;
  }

  public Video(Channel c) {
    mChannel = c;
  }

  /**
   * Streams are taken only for an app already registered with addApp; otherwise they are logged,
   * dropped and 0 is returned. Replaced streams are appended to expiredStreams.
   */
  public synchronized int addAll(long[] streams, long userGroup,  List<Stream> expiredStreams) {
    int size = 0;
    if (FP.empty(streams)) {
      YLog.info(TAG, "input streams is empty, user group %d", userGroup);
    } else {
      if (userGroup == 0L) {
        YLog.warn(TAG, "user group is 0");
      }

      // With a zero user group, the app id falls back to the low 32 bits of the first stream id.
      int appId = (userGroup != 0L)? appOf(userGroup) : appOf(streams[0]);

      if (mApps.containsKey(appId)) {
        AppInfo app = mApps.get(appId);
        size = app.addStreams(streams, expiredStreams);
      } else {
        YLog.warn(TAG, "appId %d not contained in current, so discard streams %s", appId, 
            TextUtils.join(",", FP.toList(streams)));
      }
    }
    return size;
  }

  public synchronized Video stop(long streamId, long userGroupId) {
    YLog.debug(TAG, "stop stream: %d", streamId);
    
    // Same fallback as addAll: the low 32 bits of the stream id are used when the user group is 0.
    int appId = appOf((userGroupId != 0L) ? userGroupId : streamId);
    if (mApps.containsKey(appId)) {
      mApps.get(appId).remove(new Stream(streamId, userGroupId));
    } else {
      YLog.warn(TAG, "no such app id: %d, for stop stream %d", appId, streamId);
    }
    return this;
  }

  public synchronized Video stop(Stream s) {
    return stop(s.stream(), s.userGroup());
  }

  /**
   * Clears every stream of the app and marks it stopped, rather than removing one stream.
   */
  public synchronized Video stop(long userGroup) {
    int appId = appOf(userGroup);
    if (mApps.containsKey(appId)) {
      mApps.get(appId).stop();
    } else {
      YLog.warn(TAG, "no such app id: %d, for stop user group %d", appId, userGroup);
    }

    return this;
  }

  public boolean hasVideo() {
    for (AppInfo app : mApps.values()) {
      if (!app.empty())
        return true;
    }
    return false;
  }

  public boolean empty() {
    return !hasVideo();
  }

  public void printAll() {
    for (AppInfo app : mApps.values()) {
      YLog.verbose(TAG, "%s", app);
      YLog.verbose(TAG, "    --:%s", TextUtils.join(",", (app.streams())));
    }
  }

  /**
   * In mic-queue style, collects the streams of queued uids in queue order, skipping uids with no
   * stream, and keeps the first n. If the education app exists, the result is replaced by
   * streams(), ignoring n. With neither condition the result is null.
   */
  public synchronized List<Stream> take(int n) {
    List<Stream> ss = new ArrayList<Stream>();
    List<Stream> ret = null;
    YLog.debug("dingning", "Video.take, channel style " + mChannel.current().item().style());
    if(ChannelProtoParser.SessionDetail.Style.MICQUEUE == mChannel.current().item().style()) {
      List<Integer> uids = mChannel.current().micQ().toList();
      YLog.debug("dingning", "Video.take, micQ.size = [" + TextUtils.join(", ", uids) + "]");
      for(int uid : uids){
        Stream s = streamOf(uid);
        if (s != null)
          ss.add(s);
      }
      
      ret = FP.take(n, ss);
    }
    
    if(Apps.inst().get(ChannelProtoParser.AppType.APP_EDUCATION) != null){
      ret = streams();
    }
    
    // This block only writes debug logs; it does not change the result.
    if(FP.first(ret) == null && FP.second(ret) == null){
	YLog.debug("dingning", "Video.take begin---------------");
	YLog.debug("dingning", "Video.take, stream uids = [" + TextUtils.join(", ", streams()) + "]");
	YLog.debug("dingning", "Video.take end===");
    }
    
    return ret;
  }


  /**
   * Walks apps and their streams, stopping at the first stream whose uid is a current mic speaker.
   * If none matches, prev ends as the last stream visited, so some stream is still returned
   * whenever any exists.
   */
  public synchronized Stream first() {
    if (empty())
      return null;

    Stream prev = null;
    Set<Integer> speakers = mChannel.current().micSpeakers();
    YLog.verbose(TAG, "speakers: [%s]", TextUtils.join(",", speakers));
    byApp: for (AppInfo app : mApps.values()) {
      for (Stream s : app.streams()) {
        prev = s;
        if (!match(s, speakers))
          continue;
        break byApp;
      }
    }

    return prev;
  }

  /**
   * Picks the stream of the uid at index 1 of the mic queue; needs at least two queue entries and
   * returns null if that uid has no stream.
   */
  public synchronized Stream second() {
    MicQ q = mChannel.current().micQ();
    if (FP.empty(mApps) || q.size() < 2)
      return null;

    int speaker = q.get(1);
    Stream s = null;
    byApp : for(AppInfo app : mApps.values()) {
      for (Stream test : app.streams()) {
        if (uidOf(test.stream()) == speaker) {
          s = test;
          break byApp;
        }
      }
    }

    return s;
  }

  /**
   * Returns the streams of one non-empty app only, the first in map order, not all apps combined.
   */
  public List<Stream> streams() {
    for (AppInfo app : mApps.values()) {
      if (!app.empty())
        return app.streams();
    }

    return new ArrayList<Stream>();
  }

  public Video clear() {
    YLog.info(TAG, "Video : all apps cleared.");
    for (AppInfo app : mApps.values()) {
      app.clear();
    }
    return this;
  }

  public Video setPrev(Stream s) {
    // Stores a copy, so later play or stop calls on the caller's Stream do not change prev; the
    // copy's playing flag is false.
    mPrev.set((s == null) ? null : new Stream(s));
    return this;
  }

  public Stream prev() {
    return mPrev.get();
  }

  public Video alloc() {
    mAllocated.set(true);
    return this;
  }

  public boolean allocated() {
    return mAllocated.get();
  }

  public Video finish() {
    // Clears streams of every app, forgets the previous stream and moves to STOPPED; app
    // registrations remain.
    return clear().setPrev(null).setState(State.STOPPED);
  }

  /**
   * Same as finish but leaves mState as it was.
   */
  Video finishWithoutChangeState() {
    return clear().setPrev(null);
  }


  public Video release() {
    mAllocated.set(false);
    return this;
  }

  public Video addApp(int appId, long userGroupId, List<IPInfo> servers, int flag) {
    if (mApps.containsKey(appId)) {
      mApps.get(appId).overwrite(appId, userGroupId, servers, flag);
    } else {
      AppInfo app = new AppInfo(appId, userGroupId, servers, flag);
      mApps.put(appId, app);
    }
    return this;
  }

  public boolean hasApp() {
    return !FP.empty(mApps);
  }
  
  /**
   * First app in map order that still has streams, or null if all are empty.
   */
  public AppInfo app() {
    AppInfo app = null;
    for (AppInfo it : mApps.values()) {
      if (!it.empty()) {
        app = it;
        break;
      }
    }
    return app;
  }

  public List<AppInfo> apps() {
    return FP.toList(mApps.values());
  }

  public AppInfo getApp(int appId) {
    return FP.empty(mApps) ? null : mApps.get(appId);
  }

  public Video setSize(int w, int h) {
    width = w;
    height = h;
    return this;
  }

  public int width() {
    return width;
  }

  public int height() {
    return height;
  }

  public Video setState(State s) {
    YLog.verbose(this, "set video state to %s", s);
    mState = s;
    return this;
  }
  
  /**
   * If several apps share the group id, the last one visited wins; with no match the current app
   * is left unchanged.
   */
  public void setCurAppByGroupId(long groupId) {
    for (AppInfo info : mApps.values()) {
      if (info.userGroup() == groupId) {
        currentAppInfo = info;
      }
    }
  }
  
  public void clearCurrentApp() {
    currentAppInfo = null;
  }
  
  public AppInfo currentApp() {
    return currentAppInfo;
  }

  public State state() {
    return mState;
  }

  public Video lockScreen(boolean lock) {
    mLockScreen = lock;
    return this;
  }

  public boolean screenLocked() {
    return mLockScreen;
  }

  public Video setSource(boolean isMedia) {
    // Passing false keeps the current source instead of switching to PROXY.
    mSource = (isMedia) ? Source.MEDIA : mSource;
    return this;
  }

  public Video setSource(Source src) {
    mSource = src;
    return this;
  }

  public Source source() {
    return mSource;
  }

  public Video setAutoStart(boolean auto) {
    mAutoStart = (auto)? AutoStart.YES : AutoStart.NO;
    return this;
  }

  public Video setAutoStartAsk() {
    mAutoStart = AutoStart.ASK;
    return this;
  }

  public AutoStart autoStart() {
    return mAutoStart;
  }

  public int waitingAt() {
    return mWaitingAt;
  }

  public Video waiting(int pos) {
    mWaitingAt = pos;
    return this;
  }

  /**
   * Marks the position as unknown or too large; str shows it as "100+".
   */
  public Video waiting() {
    return waiting(MAX_WAITING);
  }
  
  public void reverse() {
    mReverse = !mReverse;
  }
  
  public boolean reversed() { return mReverse;}
}
