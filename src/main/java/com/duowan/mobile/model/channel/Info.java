/*
 * Serializable channel entry with list-level persistence: sid, asid, title and url live in a
 * ChannelInfo, alongside role, exp, the online count and visit statistics. save writes each Info
 * as a separate object into one file. load reads objects until end of file, reattaches the Channel
 * model from YService and resets each count to zero; on unexpected errors it deletes the file. The
 * private writeObject and readObject fix the on-disk field order, so they must change together.
 * CMP orders by recent use and CMP_ROLE by role and then id.
 */
package com.duowan.mobile.model.channel;

import static com.duowan.mobile.parser.ChannelProtoParser.SessionRole.NUL_ROLE;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.duowan.mobile.parser.ChannelProtoParser.ChannelInfo;
import com.duowan.mobile.parser.ChannelProtoParser.SessionRole;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@SuppressLint("DefaultLocale")
public class Info implements Serializable {
  private OnlineInfo online;

  public final static int TYPE_RECENT    = 80001;
  public final static int TYPE_CHANNEL   = 80002;
  public final static int TYPE_FAVORATE  = 80003;
  private int type;

  public void setType(int type) { this.type = type; }
  public int getType() { return type; }

  /**
   * Newest accessTime first, with ties going to the higher accessCount; for x at 100 and y at 200,
   * Long(200).compareTo(100) is positive, so y sorts before x.
   */
  public final static Comparator<Info> CMP = new Comparator<Info>() {
    @Override public int compare(Info x, Info y) {
      int result = Long.valueOf(y.accessTime).compareTo(x.accessTime);
      if (result == 0) {
        result = y.accessCount - x.accessCount;
      }
      return result;
    }
  };
  /**
   * Higher role value first; equal roles sort by ascending asidOrSid.
   */
  public static final Comparator<Info> CMP_ROLE = new Comparator<Info>() {
    @Override public int compare(Info x, Info y) {
      int ret = y.role().value - x.role().value;
      if (ret == 0)
        ret = x.asidOrSid() - y.asidOrSid();
      return ret;
    }};

  private static final long serialVersionUID = 1L;

  /**
   * Not written by writeObject, so load has to set it again after reading each object.
   */
  private Channel mChannel;
  private ChannelInfo info;
  private SessionRole role;
  private int exp = -1; // -1 for not yet know
  /**
   * Mirrored into the OnlineInfo by setCount.
   */
  private int cnt; // online user count

  private int accessCount;
  private long accessTime;

  public Info(Channel c, int sid, int asid, String title, String url) {
    mChannel = c;
    setSids(sid, asid);
    setTitle(title);
    setUrl(url);
    online = new OnlineInfo();
    if (cnt > 0) {
      online.setQueryed();
    }
  }

  public Info(Channel c, ChannelInfo ci) {
    this(c, ci, -1, NUL_ROLE, 0);
  }

  /**
   * A positive user count marks the online info as already queried, so the count is treated as
   * known.
   */
  public Info(Channel c, ChannelInfo ci, int e, SessionRole r, int nUsers) {
    mChannel = c;
    info = ci;
    exp = e;
    role = r;
    cnt = nUsers;
    online = new OnlineInfo();
    if (cnt > 0) {
      online.setQueryed();
    }
  }

  public Info(Channel c) {
    mChannel = c;
    online = new OnlineInfo();
  }

  /**
   * Overwrites the file; on an IOException it logs and stops, and i then holds how many objects
   * were written before the failure.
   */
  public static void save(String file, List<Info> chs) {
    long t0 = System.currentTimeMillis();
    int i = 0;
    try {
      ObjectOutput out = new ObjectOutputStream(
          new BufferedOutputStream(new FileOutputStream(file)));
      try {
        for (Info ch : chs) {
          out.writeObject(ch);
          i++;
        }
      } finally {
        out.close();
      }
    } catch (IOException e) {
      YLog.error("YChannel", e);
    }
    YLog.verbose("YChannel", "write %d info obj to %s in %d [millis]", i, file, System.currentTimeMillis() - t0);
  }

  /**
   * A missing file gives an empty list.
   */
  public static List<Info> load(String file) {
    long t0 = System.currentTimeMillis();
    List<Info> chs = new ArrayList<Info>();
    try {
      FileInputStream fin = new FileInputStream(file);
      ObjectInput in;
      try {
        in = new ObjectInputStream(new BufferedInputStream(fin));
      } catch (IOException e) {
        fin.close();
        throw e;
      }
      try {
        // The loop ends only through an exception; EOFException is the normal end of the list.
        while(true) {
          Info o = (Info) in.readObject();
          // The channel model is not serialized, and stored online counts are discarded by
          // resetting to 0.
          o.mChannel = YService.getInstance().getBizModel(Channel.class);
          o.setCount(0);
          chs.add(o);
        }
      } finally {
        in.close();
      }
    } catch (FileNotFoundException fe) {
    } catch (EOFException e) {
    } catch (Exception e) {
      YLog.error("YChannel", e);
      BasicFileUtils.rm(file);
    }
    YLog.debug("YChannel", "Load : total %d info obj read from %s in %d [millis]", chs.size(), file, System.currentTimeMillis() - t0);
    return chs;
  }

  /**
   * Field order here must match readObject exactly; the role is stored as its number.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(sid());
    out.writeInt(asid());
    out.writeObject(title());
    out.writeObject(url());
    out.writeInt(SessionRole.getNumber(role()));
    out.writeInt(exp());
    out.writeInt(cnt);
    out.writeLong(accessTime);
    out.writeInt(accessCount);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // The default fields are not restored here, so online is null until set; setCount below writes
    // into it, which is why this step must come first.
    setOnline(new OnlineInfo());
    setSids(in.readInt(), in.readInt());
    setTitle((String) in.readObject());
    setUrl((String) in.readObject());
    setRole(SessionRole.valueOf(in.readInt()));
    setExp(in.readInt());
    setCount(in.readInt());
    accessTime = in.readLong();
    accessCount = in.readInt();
  }

  /**
   * Equality uses only title, url, sid and asid; role, exp, counts and visit data are ignored, and
   * hashCode hashes the same four fields.
   */
  @Override public boolean equals(Object other) {
    if (other == null)
      return false;
    if (!(other instanceof Info))
      return false;
    Info ci = (Info) other;
    return FP.eq(title(), ci.title()) && FP.eq(url(), ci.url()) && sid() == ci.sid() && asid() == ci.asid();
  }

  @Override public int hashCode() {
    int res = sid();
    res *= 31;
    res += asid();
    res *= 31;
    res += title() == null ? 0 : title().hashCode();
    res *= 31;
    res += url() == null ? 0 : url().hashCode();
    return res;
  }

  @Override public String toString() {
    return String.format("%d:%s", sid(), title());
  }

  /**
   * Keyed by sid, so for duplicate sids the later entry in the list replaces the earlier one.
   */
  static public SparseArray<Info> toMap(List<Info> xs) {
    SparseArray<Info> m = new SparseArray<Info>();
    for (Info x : xs) {
      m.put(x.sid(), x);
    }
    return m;
  }

  /**
   * True only when a positive sid equals the root sid of the channel that is currently active.
   */
  public boolean isCurrent() {
    return info != null
        && info.sid > 0
        && info.sid == mChannel.current().rootSid();
  }

  /* setters and getters */

  public final String title() {
    return info == null ? "" : info.name;
  }

  public final String url() {
    return info == null ? "" : info.url;
  }

  public final int sid() {
    return info == null || info.sid == null ? 0 : info.sid;
  }

  /**
   * An asid of 0 leaves any existing asid in place rather than clearing it.
   */
  public final Info setSids(int sid, int asid) {
    if (info == null)
      info = new ChannelInfo();
    info.sid = sid;
    if (asid != 0) {
      info.asid = asid;
    }
    return this;
  }

  public int asid() {
    return info == null || info.asid == null ? 0 : info.asid;
  }

  /**
   * For example, asid 0 with sid 123 gives 123.
   */
  public int asidOrSid() {
    return asid() == 0 ? sid() : asid();
  }

  public Info setTitle(String title) {
    if (info == null)
      info = new ChannelInfo();
    info.name = title;
    return this;
  }

  public SessionRole role() {
    // A null role, for example after setRole(null), is replaced with NUL_ROLE on read.
    if (role == null) {
      role = NUL_ROLE;
    }
    return role;
  }

  public Info setRole(SessionRole r) {
    role = r;
    return this;
  }

  public Info setUrl(String url) {
    if (info == null)
      info = new ChannelInfo();
    info.url = url;
    return this;
  }

  public Info setExp(int n) {
    exp = n;
    return this;
  }

  public int exp() {
    return exp;
  }

  /**
   * Updates the two fields CMP sorts by.
   */
  public Info visit() {
    ++accessCount;
    accessTime = System.currentTimeMillis();
    return this;
  }

  public int count() {
    return cnt;
  }

  /**
   * Keeps cnt and the OnlineInfo count in step; online must already be set.
   */
  public void setCount(int n) {
    cnt = n;
    online.setCount(n);
  }

  public OnlineInfo getOnline() {
    return online;
  }

  public void setOnline(OnlineInfo online) {
    this.online = online;
  }
}
