/*
 * Models a tree of channels. Each Item wraps a SessionDetail, keeps its direct sub-channels in a
 * map keyed by sid, and links back to its parent; only the root holds a State, and children reach
 * it by walking up the parent links. Trees are combined with merge, overwrite and insert. update()
 * marks nodes so that clean() keeps them and prunes the rest, and map, fold and find walk the
 * tree. save writes the tree in pre-order to a per-root file, using a compact per-item form, and
 * load rebuilds the parent links from each item's pid. Children are listed sorted, and the sorted
 * list is cached until the map changes.
 */
package com.duowan.mobile.model.channel;

import android.annotation.SuppressLint;
import android.util.SparseIntArray;

import com.duowan.mobile.parser.ChannelProtoParser;
import com.duowan.mobile.parser.ChannelProtoParser.SessionDetail;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@SuppressLint("DefaultLocale")
public class Item implements Serializable {
	private static final long serialVersionUID = -4605000563771091241L;
	Info mInfo;
	public boolean mTextDenied;
	public boolean mVoiceDenied;
	State mState; // only root has "state"; children look it up via their parent
	Item mParent;
	ConcurrentHashMapAdapter mSubs = new ConcurrentHashMapAdapter(); // direct sub-channels
	ChannelProtoParser.SessionDetail mDetail;
	boolean mUpdated; // items not marked as updated are dropped by clean()

	int mOrder; // secondary sort key for children()

	/**
	 * A non-null State makes this item that state's root through setRoot; the other constructors
	 * pass null, so their items take their state from a parent.
	 */
	public Item(State st, ChannelProtoParser.SessionDetail se) {
		mState = st;
		mDetail = se;
		if (st != null) st.setRoot(this);  // denote current root
	}

	public Item(int sid) {
		this(null, new ChannelProtoParser.SessionDetail(sid));
	}

	/**
	 * setPid ignores a pid equal to the sid, so Item(5, 5) ends up with no pid.
	 */
	public Item(int sid, int pid) {
		this(sid);
		setPid(pid);
	}
	
	public Item(ChannelProtoParser.SessionDetail s) { this(null, s); }
	public Item() {}

	/**
	 * Works recursively: every descendant loses its detail, state, info and parent. Anything still
	 * holding one of these items afterwards sees sid 0 and an empty title.
	 */
	public Item clear() {
		mDetail = null;
		mState = null;
		mInfo = null;
		mParent = null;
		for (Item child : mSubs.values()) {
			child.clear();
		}
		mSubs.clear();
		return this;
	}

	// NOTE! it merge (copy) the sub item only if it does not contain the sid,
	// if so, they refer to the same object
	public Item merge(Item s) {
		if (s != null) {
			if (mDetail != null) mDetail.merge(s.mDetail);
			for (int sid : s.mSubs.keySet()) {
				if (mSubs.containsKey(sid)) {
					mSubs.get(sid).merge(s.get(sid));
				} else {
					// The child is stored with mSubs.put rather than put(), so its mParent still
					// points into the tree of s and its pid is left as it was.
					mSubs.put(sid, s.get(sid));
				}
			}
			// The flag is ORed, so merging can set mUpdated but never clear it.
			mUpdated |= s.mUpdated;
		}
		return this;
	}

	public Item merge(SessionDetail s) {
		// With no detail of its own, this item adopts s itself, so later changes to either object
		// show in both.
		if (mDetail != null) mDetail.merge(s);
		else mDetail = s;
		return this;
	}

	// overwrite my detail and order; subs present in both are overwritten
	// recursively, subs only in s are added
	public Item overwrite(Item s) {
		if (s != null) {
			// Unlike merge, this also takes mOrder from s.
			mDetail = mDetail == null? s.mDetail : mDetail.overwrite(s.mDetail);
			ConcurrentHashMapAdapter subs = mSubs;
			for (int i : s.mSubs.keySet()) {
				if (subs.containsKey(i)) {
					subs.get(i).overwrite(s.get(i));
				} else {
					subs.put(i, s.get(i));
				}
			}
			mUpdated |= s.mUpdated;
			mOrder = s.order();
		}
		return this;
	}
	
	// clone ONLY myself (from detail to info)
	public Item copy() {
		// Only the detail is copied. mInfo is the same object, and mParent is kept even though the
		// copy is not in that parent's map. The copy has no subs and no state.
		Item ret = new Item(null, mDetail == null? null : mDetail.copy());
		ret.mInfo = mInfo;
		ret.mTextDenied = mTextDenied;
		ret.mVoiceDenied = mVoiceDenied;
		ret.mParent = mParent;
		ret.mOrder = mOrder;
		return ret;
	}

	// Copy my detail, info and the whole tree I am the root of
	public Item deepCopy() {
		Item copy = copy();
		for (Item s : mSubs.values()) {
			// put() makes each copied child point at the new copy and sets its pid to the copy's
			// sid.
			copy.put(s.sid(), s.deepCopy());
		}
		return copy;
	}

	// remove sub-channels that are not marked as updated
	public Item clean() {
		// Each child is cleaned recursively even if it is about to be removed, and a removed child
		// is then cleared. The item clean() is called on is never checked itself. Example: a child
		// A that is updated, with a grandchild B that is not, and a child C that is not updated; B
		// is dropped from A, and C is removed and cleared.
		ArrayList<Integer> removes = new ArrayList<Integer>();
		Iterator<Item> i = mSubs.values().iterator();
		while (i.hasNext()){
			Item s = i.next();
			if(!s.updated()) removes.add(s.sid());
			s.clean();
		}

		Iterator<Integer> ri = removes.iterator();
		while (ri.hasNext()){
			Integer removeId = ri.next();
			Item child = mSubs.remove(removeId);
			if(child != null) child.clear();
		}
		return this;
	}
	
	@Override
	public boolean equals(Object o) {
		// Only sid, pid and title are compared, so the other detail fields and the subs make no
		// difference. hashCode uses a subset of these fields, so equal items always hash alike.
		return o != null && o instanceof Item
				&& FP.eq(sid(), ((Item) o).sid())
				&& FP.eq(pid(), ((Item) o).pid())
				&& FP.eq(title(), ((Item) o).title());
	}
	
	@Override
	public int hashCode() {
		int hash = 17;
		hash = hash * 31 + pid();
		hash = hash * 31 + sid();
		return hash;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Children are nested after the item, for example "<1:a>[<2:b>]" for item 1 titled a with
		// a child 2 titled b.
		sb.append("<").append(sid()).append(":").append(title()).append(">");
		if(mSubs.size() > 0) {
			sb.append("[");
			for(Item s : mSubs.values()) {
				sb.append(s.toString());
			}
			sb.append("]");
		}
		return sb.toString();
	}
	
	public int sid() {
		return mDetail == null ? 0 : mDetail.sid;
	}

	public int pid() {
		// A pid that is null, or equal to the item's own sid, is reported as 0, so 0 means "no
		// parent id".
		return mDetail == null || mDetail.pid == null || mDetail.pid == sid() ? 0 : mDetail.pid;
	}

	public final Item setPid(int pid) {
		if (mDetail == null) {
			mDetail = new SessionDetail(sid());
		}
		if (mDetail != null && pid != sid()) {
			mDetail.pid = pid;
		}

		return this;
	}

	/**
	 * Sets sub.mParent before storing it. If the sid is already present, the existing child is
	 * overwritten with sub and sub itself is not stored. Either way the pid is forced to this sid,
	 * which keeps the saved pids matching the tree shape for load.
	 */
	public Item put(int sid, Item sub) {
		sub.mParent = this;
		if(mSubs.containsKey(sid)) {
			mSubs.get(sid).overwrite(sub);
		} else {
			mSubs.put(sid, sub);
		}
		if (sub.pid() != sid()) sub.setPid(sid());
		
		return this;
	}

	/**
	 * Never returns null: a missing sid gets a blank placeholder child, so plain lookups grow the
	 * tree. That placeholder has no parent link or pid, and asking for this item's own sid returns
	 * this.
	 */
	public Item get(int sid) {
		if (sid == sid()) return this;
		if (!mSubs.containsKey(sid)) mSubs.put(sid, new Item(sid));
		return mSubs.get(sid);
	}

	/**
	 * Returns the shared cached sorted list from the adapter, not a fresh copy.
	 */
	public List<Item> children() {
		return mSubs.list();
	}

	public boolean contains(int sid) {
		return mSubs.containsKey(sid);
	}

	public State state() {
		// Walks up the parent links until it reaches an item that holds a State or has no parent.
		return mState == null && mParent != null ? mParent.state() : mState;
	}

	public Item parent() { return mParent; }

	public SessionDetail detail() {
		return mDetail;
	}

	public boolean hasDetail() {
		return mDetail != null;
	}

	public boolean updated() {
		return mUpdated;
	}

	/**
	 * Marks all ancestors as well, so that clean() running from any level above keeps the path
	 * down to this node.
	 */
	public Item update() {
		mUpdated = true;
		if (mParent != null) mParent.update();
		return this;
	}

	public String title() {
		return mDetail != null && !FP.empty(mDetail.description) ? mDetail.description : "";
	}

	public Item setTitle(String title) {
		if (mDetail == null) {
			mDetail = new SessionDetail(sid());
		}
		if (mDetail != null) {
			mDetail.description = title;
		}
		return this;
	}

	public SessionDetail.Style style() {
		return mDetail == null ? SessionDetail.Style.FREE : mDetail.style;
	}

	public Item setStyle(SessionDetail.Style style) {
		if (mDetail == null) {
			mDetail = new SessionDetail(sid());
		}
		if (mDetail != null) {
			mDetail.style = style;
		}

		return this;
	}

	public boolean pwdProtected() {
		return mDetail != null && mDetail.is_protect != null && mDetail.is_protect;
	}
	
	// fuzzy: looks at myself, my subs and their subs
	public boolean pwdProtected(int suspectedSid) {
		// Looks only three levels deep: this item, its children and its grandchildren.
		boolean prot = sid() == suspectedSid && pwdProtected();
		for (Item s : mSubs.values()) {
			if (s.sid() == suspectedSid && s.pwdProtected()) {
				prot = true;
				break;
			} else if (s.mSubs != null) {
				for (Item x : s.mSubs.values()) {
					if (x.sid() == suspectedSid && x.pwdProtected()) {
						prot = true;
						break;
					}
				}
			}
		}
		return prot;
	}

	// fuzzy: looks at myself and my direct subs
	public boolean guestDenied(int suspectedSid) {
		// Unlike pwdProtected(int), this stops at the direct children.
		boolean denied = sid() == suspectedSid && guestDenied();
		for (Item s : mSubs.values()) {
			if (s.sid() == suspectedSid && s.guestDenied()) {
				denied = true;
				break;
			}
		}
		return denied;
	}

	public Item setPwdProtected(boolean is_protect) {
		if (mDetail == null) {
			mDetail = new SessionDetail(sid());
		}
		if (mDetail != null) {
			mDetail.is_protect = is_protect;
		}

		return this;
	}

	public int sortKey() {
		return mDetail != null && mDetail.sort != null ? mDetail.sort : 0;
	}

	public Item setSortKey(int sort) {
		if (mDetail == null) {
			mDetail = new SessionDetail(sid());
		}
		if (mDetail != null) {
			mDetail.sort = sort;
		}

		return this;
	}

	public int order() {  return mOrder; }
	public Item setOrder(int order) { mOrder = order; return this; }
	public Item setTextDenied(boolean denied) { mTextDenied = denied; return this; }
	public boolean textDenied() { return mTextDenied; }
	public Item setVoiceDenied(boolean denied) { mVoiceDenied = denied; return this; }
	public boolean voiceDenied() { return mVoiceDenied; }
	
	/**
	 * Example: with is_text_limit true and text_limit_guest_only true, a guest is limited and a
	 * member is not; with guest_only false, both are limited. Null flags count as false.
	 */
	public boolean textLimited(boolean guest) {
		boolean is_text_limit = false;
		boolean text_limit_guest_only = false;
		if(mDetail != null) {
			is_text_limit = mDetail.is_text_limit == null ? false : mDetail.is_text_limit;
			text_limit_guest_only = mDetail.text_limit_guest_only == null ? false : mDetail.text_limit_guest_only;
		}
		return (mDetail != null && is_text_limit) && (guest || !text_limit_guest_only);
	}

	/**
	 * Integer.MAX_VALUE is returned when there is no detail or no interval.
	 */
	public int minInterval() {
		return mDetail != null && mDetail.text_limit_intervel != null ? 
				mDetail.text_limit_intervel : Integer.MAX_VALUE;
	}
	
	public boolean guestLimited() {
		return mDetail != null && unbox(mDetail.is_guest_limit);
	}

	public int guestMaxLen() {
		return mDetail != null && mDetail.guest_max_text != null ? 
				mDetail.guest_max_text : Integer.MAX_VALUE;
	}

	public int guestWaitMinutes() {
		return mDetail == null? 0 : unbox(mDetail.guest_wait_time);
	}

	public boolean guestCanJoinMicQ() {
		return mDetail != null && unbox(mDetail.guest_join_mic_queue);
	}
	
	public boolean guestDenied() {
		return mDetail != null && unbox(mDetail.guest_no_enter);
	}
	
	/**
	 * Only guests can be refused, and only when both is_guest_limit and guest_no_speak are true;
	 * with no detail, speaking is allowed.
	 */
	public boolean canSpeak(boolean guest) {
		return !guest || mDetail == null || !unbox(mDetail.is_guest_limit) || !unbox(mDetail.guest_no_speak);
	}
	
	public boolean topAccessLimited() {
		return mDetail != null && unbox(mDetail.top_access_limit);
	}
	
	public boolean hasFrameTransMode() {
		return mDetail != null && mDetail.frame_trans_mode != null;
	}
	
	public Integer frameTransMode() {
		return mDetail == null? null : mDetail.frame_trans_mode;
	}

	public Integer frameNumOfLow() {
		return mDetail == null? null : mDetail.frame_num_of_low;
	}

	public Integer frameNumOfHigh() {
		return mDetail == null? null : mDetail.frame_num_of_high;
	}
	// SERIALIZE / DESERIALIZE //////////////////////////

	static final String FILE = ".meta";
	/**
	 * Each root is saved to PATH/<root sid>/.meta.
	 */
	static final String PATH = Helpers.concatPath(Helpers.getPkgDir(), ".channel");

	/**
	 * A failure at any step is logged and the file is deleted, so a partly written file is not
	 * left for load to read.
	 */
	public void save() {
		final String rootPath = Helpers.concatPath(PATH, String.valueOf(sid()));
		BasicFileUtils.ensureDirExists(rootPath);
		boolean err = false;
		try {
			YLog.info(this, "save tree to %s", rootPath);
			ObjectOutput out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(
					Helpers.concatPath(rootPath, Item.FILE))));
			try {
				save(out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			YLog.error(this, "Failed to save Channel Item for %s", e);
			err = true;
		}
		if (err) {
			BasicFileUtils.rm(Helpers.concatPath(rootPath, Item.FILE));
		}
	}

	/**
	 * Writes in pre-order, each item before its subs. load(ObjectInput) depends on this order to
	 * reattach children.
	 */
	public void save(ObjectOutput out) throws Exception {
		out.writeObject(this);
		for (Item s : mSubs.values()) {
			s.save(out);
		}
	}

	/**
	 * Only sid, pid, the protection flag as an int, sort key, order and title are written; the
	 * other detail fields, the deny flags, mInfo and mSubs are not. readObject must read the same
	 * values in the same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(sid());
		out.writeInt(pid());
		out.writeInt(FP.ord(pwdProtected()));
		out.writeInt(sortKey());
		out.writeInt(order());
		out.writeObject(title());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		mDetail = new SessionDetail(in.readInt());
		setPid(in.readInt());
		setPwdProtected(in.readInt() != 0);
		setSortKey(in.readInt());
		setOrder(in.readInt());
		setTitle((String) in.readObject());
		// Java deserialization does not run this class's field initializers, so without this line
		// mSubs would be null.
		mSubs = new ConcurrentHashMapAdapter(); // MUST reset
	}

	/**
	 * When the file is missing or cannot be read, a fresh Item(rootSid) is returned. A read error
	 * also deletes the file, while FileNotFoundException falls through without deleting it.
	 */
	public static Item load(int rootSid) {
		final String filePath = Helpers.concatPaths(PATH, String.valueOf(rootSid), FILE);
		boolean err = false;
		if (BasicFileUtils.isFileExisted(filePath)) {
			try {
				FileInputStream fis = new FileInputStream(filePath);
				try {
					ObjectInput in = new ObjectInputStream(new BufferedInputStream(fis));
					return load(in);
				} finally {
					fis.close();
				}
			} catch (FileNotFoundException e) {
			} catch (Exception e) {
				YLog.error("Item", YLog.stackTraceOf(e));
				err = true;
			}
			if (err) {
				BasicFileUtils.rm(filePath);
			}
		}
		return new Item(rootSid);
	}

	/* Items are read one by one in the order save() wrote them (pre-order);
	 * each one is attached to the nearest ancestor whose sid is its pid.
	 */
	public static Item load(ObjectInput in) throws Exception {
		Item root = null, p = null;
		try {
			for (;;) {
				Item x = (Item) in.readObject();
				while (p != null && x.pid() != p.sid()) p = p.parent();
				if (p == null) {
					root = x;
				} else {
					p.put(x.sid(), x); // as child
				}
				p = x;
			}
		} catch (EOFException e) {
			return root;
		}
	}

	public void print(Object obj) {
		print(obj, 0);
	}

	public void print() {
		print(this);
	}

	/**
	 * Returns this when a direct child has the sid, except when this item's sid is 0; otherwise it
	 * searches depth-first and returns null if nothing is found.
	 */
	public Item findParent(int sid) {
		Item ret = this;
		for (Item child : mSubs.values()) {
			if (child.sid() == sid && sid() != 0) return ret;
		}
		Item subRet;
		for (Item child : mSubs.values()) {
			subRet = child.findParent(sid);
			if(subRet != null) return subRet;
		}
		return null;
	}

	private void print(final Object obj, final int level) {
		final String tb = "    "; // four space instead of '\t'
		// Each item logs one line for itself, then its children are logged with level increased by
		// one.
		YLog.verbose(obj, "%s%s", FP.take(level, tb), this);
		for (Item child : mSubs.values()) {
			child.print(obj, level + 1);
		}
	}

	/////////////////
	/// GENERAL API
	/////////////////
	public Item insert(Item child) {
		return Item.insert(this, child);
	}

	public static Item insert(Item parent, Item child) {
		return insert(parent, child, null);
	}

	/**
	 * path names the intermediate sids to descend through, and get() creates any that are missing
	 * as placeholders. Example: with path [2, 3] and x of sid 4, 4 is put under 3 under 2. The
	 * returned item is always the top tr.
	 */
	public static Item insert(Item tr, Item x, LinkedList<Integer> path) {
		if (tr.sid() == x.sid()) {
			tr = tr.overwrite(x);
		} else if (FP.empty(path)) {
			tr.put(x.sid(), x);
		} else {
			insert(tr.get(FP.head(path)), x, FP.tail(path));
		}
		return tr;
	}

	public static void map(FP.UnaryFunc<?, Item> f, final Item tr) {
		// Visits the tree in pre-order; the values f returns are ignored.
		f.apply(tr);
		for (Item sub : tr.mSubs.values()) {
			map(f, sub);
		}
	}

	/**
	 * The accumulator is passed through the items in pre-order, each result feeding the next call.
	 */
	public static <S> S fold(FP.BinaryFunc<S, S, Item> op, S r, final Item tr) {
		r = op.apply(r, tr);
		for (Item sub : tr.mSubs.values()) {
			r = fold(op, r, sub);
		}
		return r;
	}

	// Find the channel (sid) below tr, using the "pid table" to walk down
	// through its ancestors. 0 denotes no channel.
	// Returns null if the channel cannot be reached from tr.
	public static Item find(Item tr, final int sid, final SparseIntArray dat) {
		if (sid == 0) return null;
		if (tr == null || tr.sid() == sid) return tr;
		if (tr.contains(sid)) return tr.get(sid);
		// First resolves the sid's parent from the table, then searches under it. Example: with
		// {5→3, 3→1} and tr of sid 1 holding 3, find(tr, 5) finds 3 and then finds 5 inside it. If
		// the parent resolves to tr itself, tr does not hold the sid, so null is returned instead
		// of recursing on tr again.
		Item parent = find(tr, dat.get(sid, 0), dat);
		return FP.eq(tr, parent)? null : find(parent, sid, dat); // deep
	}
	
	public static Item find(Item tr, final int sid, final Map<Integer, Integer> dat) {
		if (sid == 0) return null;
		if (tr == null || tr.sid() == sid) return tr;
		if (tr.contains(sid)) return tr.get(sid);
		// Same as the SparseIntArray version, except that sids missing from the map count as 0
		// through unbox.
		Item parent = find(tr, unbox(dat.get(sid)), dat);
		return FP.eq(tr, parent)? null : find(parent, sid, dat); // deep
	}
	
	private static int unbox(Integer i) {
		return i == null? 0 : i;
	}
	
	private static boolean unbox(Boolean b) {
		return b == null? false : b;
	}
	
	public static LinkedList<Integer> path(int sid, final SparseIntArray dat) {
		// Collects the sid and its ancestors from the table, stopping at the first 0 or missing
		// entry; it returns null when sid is 0.
		LinkedList<Integer> path = null;
		while (sid != 0) {
			path = FP.cons(sid, path);
			sid = dat.get(sid, 0);
		}
		return path;
	}
	
	public static LinkedList<Integer> path(int sid, final Map<Integer, Integer> dat) {
		LinkedList<Integer> path = null;
		while (sid != 0) {
			path = FP.cons(sid, path);
			sid = unbox(dat.get(sid));
		}
		return path;
	}

	public static List<Integer> sids(Item tr) {
		// Folds from null through FP.add, collecting every sid in pre-order.
		return fold(new FP.BinaryFunc<List<Integer>, List<Integer>, Item>(){
			@Override public List<Integer> apply(List<Integer> x, Item r) {
				return FP.add(x, r.sid());
			}}, null, tr);
	}
	
	/////////////////
	static class ComparatorItem implements Comparator<Item>,Serializable{
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Item lhs, Item rhs) {
			// Higher sort keys come first, and ties go to the lower order. Example: C (sort 9), B
			// (sort 5, order 1) and A (sort 5, order 2) are listed C, B, A.
			int result = rhs.sortKey() - lhs.sortKey();
			if(result == 0){
				result = lhs.order() - rhs.order();
			}
			return result;
		}
	}
	
	
	/**
	 * Delegates to a ConcurrentHashMap; every mutating method sets mDirty so that list() sorts
	 * again on its next call.
	 */
	static class ConcurrentHashMapAdapter implements ConcurrentMap<Integer, Item> {
		ConcurrentHashMap<Integer, Item> mSubs = new ConcurrentHashMap<Integer, Item>();
		List<Item> mList = null;
		boolean mDirty = true;
		@Override
		public void clear() { mSubs.clear(); mDirty = true; }
		@Override
		public boolean containsKey(Object key) { return mSubs.containsKey(key); }
		@Override
		public boolean containsValue(Object value) { return mSubs.containsValue(value); }
		@Override
		public Set<java.util.Map.Entry<Integer, Item>> entrySet() { return mSubs.entrySet(); }
		@Override
		public Item get(Object key) { return mSubs.get(key); }
		@Override
		public boolean isEmpty() { return mSubs.isEmpty(); }
		@Override
		public Set<Integer> keySet() { return mSubs.keySet(); }
		@Override
		public Item put(Integer key, Item value) { mDirty = true; return mSubs.put(key, value); }
		@Override
		public void putAll(Map<? extends Integer, ? extends Item> map) { mDirty = true; mSubs.putAll(map); }
		@Override
		public Item remove(Object key) { mDirty = true; return mSubs.remove(key); }
		@Override
		public int size() { return mSubs.size(); }
		@Override
		public Collection<Item> values() { return mSubs.values(); }
		@Override
		public Item putIfAbsent(Integer key, Item value) { mDirty = true; return mSubs.putIfAbsent(key, value); }
		@Override
		public boolean remove(Object key, Object value) { mDirty = true; return mSubs.remove(key, value); }
		@Override
		public Item replace(Integer key, Item value) { mDirty = true; return mSubs.replace(key, value); }
		@Override
		public boolean replace(Integer key, Item oldValue, Item newValue) { mDirty = true; return mSubs.replace(key, oldValue, newValue); }
		
		public List<Item> list() { // values as a sorted list, rebuilt only after changes
			if (mDirty) {
				// The sorted list is a new ArrayList snapshot, and callers share it until the next
				// change through this adapter.
				mList = new ArrayList<Item>(mSubs.values());
				Collections.sort(mList, new ComparatorItem());
				mDirty = false;
			}
			return mList;
		}
	}
}
