/*
 * Decides whether the local user may send text or use the mic in the current sub-channel Item.
 * Roles are ordered by numeric value: NORMAL and below count as guests, and anything above MEMBER
 * counts as a manager. join and setCurrent start the timers, and setRole and setDenied update the
 * role and per-Item bans. prepareSendText checks Item limits and the channel State's read-only
 * sets, fills SImInfo and returns a Filter, while checkMic combines the Item's style with the
 * State's mic queue into a mic state and a reason.
 */
package com.duowan.mobile.model.channel;

import static com.duowan.mobile.model.channel.Policy.MicErr.CHANNEL_DENIED;
import static com.duowan.mobile.model.channel.Policy.MicErr.GUEST_DENIED;
import static com.duowan.mobile.model.channel.Policy.MicErr.GUEST_MICQ_DENIED;
import static com.duowan.mobile.model.channel.Policy.MicErr.MIC_CONTROL_DENIED;
import static com.duowan.mobile.model.channel.Policy.MicErr.NONE;
import static com.duowan.mobile.model.channel.Policy.MicErr.VOICE_DENIED;
import static com.duowan.mobile.parser.ChannelProtoParser.SessionDetail.Style.FREE;
import static com.duowan.mobile.parser.ChannelProtoParser.SessionDetail.Style.MICQUEUE;
import static com.duowan.mobile.parser.ChannelProtoParser.SessionRole.MEMBER;
import static com.duowan.mobile.parser.ChannelProtoParser.SessionRole.NORMAL;
import static com.duowan.mobile.parser.ChannelProtoParser.SessionRole.NUL_ROLE;
import static com.duowan.mobile.parser.ChannelProtoParser.SessionRole.TMPVIP;

import android.util.Pair;

import com.duowan.mobile.parser.ChannelProtoParser;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.atomic.AtomicReference;

public class Policy {

	/**
	 * Argument order is text first, then mic; a null flag is left as it is. Does nothing while no
	 * Item is current, so a ban that arrives before setCurrent is lost.
	 */
	public void setDenied(Boolean txt, Boolean mic){
		Item i = mCurrent.get();
		if(i != null){
			if(mic != null) i.setVoiceDenied(mic);
			if(txt != null) i.setTextDenied(txt);
		}
	}
	
    /**
     * Outcomes of prepareSendText; the shown code returns only OK and the Banned values.
     */
    public enum Filter {
        NotDefined,
        OK,
        NotReady,
        BannedForTextLength,
        BannedForIntervalTimer,
        BannedForFirstJoinTimer,
        BannedForGuest,
        BannedForAllMember,
        BannedForMySelf,
    }

    /**
     * Out-parameter filled by prepareSendText; only fields on the path taken are written.
     */
    public static class SImInfo {
        public int maxAllowedLength;
        public int waitingSeconds;
        public int initWaitingMinutes;
        public int intervalSeconds;
    }

    private ChannelProtoParser.SessionRole mRole = ChannelProtoParser.SessionRole.NORMAL;
    /**
     * Atomic so setCurrent or leave can swap the Item while other methods read it into a local.
     */
    private AtomicReference<Item> mCurrent = new AtomicReference<Item>();  
    private long mJoinTime; // seconds
    /**
     * Time of the last accepted text; 0 after setCurrent means nothing sent yet, which skips the
     * interval wait.
     */
    private long mLastTime; // seconds

    private final Channel mChannel;

    public Policy(Channel channel) {
        mChannel = channel;
    }

    /**
     * Starts the first-join timer used for guest waits and drops the role back to NORMAL.
     */
    public void join() {
        mJoinTime = System.currentTimeMillis() / 1000;
        mRole = NORMAL;
    }

    public Policy setCurrent(Item current) {
        mCurrent.set(current);
        mLastTime = 0;
        return this;
    }

    public void setRole(final ChannelProtoParser.SessionRole role) {
        // A NUL_ROLE argument is ignored unless the current role is NUL_ROLE; any accepted role is
        // raised by value to at least NORMAL.
        if (role != NUL_ROLE || mRole == NUL_ROLE) {
            mRole = ChannelProtoParser.SessionRole.valueOf(Math.max(role.value, NORMAL.value)); // role >= NORMAL
            YLog.debug(this, "update my role to %s, by arg %s", mRole, role);
        }
    }

    public ChannelProtoParser.SessionRole getRole() {
        return mRole;
    }

    public boolean hasRole() {
        return mRole != NUL_ROLE;
    }

    public void leave() {
        mCurrent.set(null);
    }

    /**
     * Only the sign matters: negative when x ranks below y, zero when equal.
     */
    public static int compare(final ChannelProtoParser.SessionRole x, final ChannelProtoParser.SessionRole y) {
        return x.value - y.value;
    }

    private boolean isGuest() {
        return compare(mRole, NORMAL) <= 0;
    }

    public boolean lessThanMember() {
        return lessThanMember(mRole);
    }

    public static boolean lessThanMember(ChannelProtoParser.SessionRole r) {
        return compare(r, MEMBER) < 0;
    }

    boolean isManager() {
        return isManager(mRole);
    }

    public static boolean isManager(ChannelProtoParser.SessionRole r) {
        return compare(r, MEMBER) > 0;
    }

    public Filter prepareSendText(int charCounter, SImInfo imInfo) {
        long ts = System.currentTimeMillis() / 1000;
        // Clamps the join time to now, so a clock set back cannot make elapsed time negative and
        // lengthen the guest wait.
        mJoinTime = Math.min(mJoinTime, ts);
        Item current = mCurrent.get();
        // Managers, and any send with no current Item, pass without limits; the send time is still
        // recorded and never moves backwards.
        if (current == null || isManager()) {
            if (current == null) {
                YLog.warn(this, "cur is NIL");
            }
            mLastTime = Math.max(ts, mLastTime);
            return Filter.OK;
        }
        if(current.textDenied())
            return Filter.BannedForMySelf ;
        return prepareSendTextMember(ts, charCounter, imInfo);
    }

    private Filter prepareSendTextMember(long ts, int charCounter, SImInfo imInfo) {
        final boolean isGuest = isGuest();
        final State current = mChannel.current();
        final Item item = mCurrent.get();
        final int sid = item.sid();
        // Checks run from widest to narrowest: all-member ban, guest ban, guest limits, then the
        // send interval; the first hit wins.
        if (current.isAllTextDisabled(sid)) {
            return Filter.BannedForAllMember;
        }
        if (isGuest && current.isGuestTextDisabled(sid)) {
            return Filter.BannedForGuest;
        }
        if (isGuest && item.guestLimited()) {
            imInfo.maxAllowedLength = item.guestMaxLen();
            if (charCounter > item.guestMaxLen()) {
                return Filter.BannedForTextLength;
            }
            imInfo.initWaitingMinutes = item.guestWaitMinutes();
            // Example: a 5-minute guest wait and a join 100 seconds ago gives 300 - 100 = 200
            // seconds left, so the send is refused.
            imInfo.waitingSeconds = (int) (imInfo.initWaitingMinutes * 60 - (ts - mJoinTime));
            if (imInfo.waitingSeconds > 0) {
                return Filter.BannedForFirstJoinTimer;
            }
        }

        if (item.textLimited(isGuest)) {
            imInfo.intervalSeconds = item.minInterval();
            // Example: a 10-second interval and a last send 4 seconds ago gives 6 seconds to wait;
            // with mLastTime 0 the wait is 0 and the send passes.
            imInfo.waitingSeconds = (mLastTime == 0 ? 0 : (int) (imInfo.intervalSeconds - (ts - mLastTime)));
            if (imInfo.waitingSeconds > 0) {
                return Filter.BannedForIntervalTimer;
            }
        }

        mLastTime = ts;
        return Filter.OK;
    }

    boolean canJoin(final MicQ q) {
        final Item current = mCurrent.get();
        // Needs a current Item and an enabled queue; a guest in a guest-limited Item also needs
        // guestCanJoinMicQ.
        return current != null && !q.disabled() && (!isGuest() || !current.guestLimited() || current.guestCanJoinMicQ());
    }

    public static enum MicErr {
        NONE,
        VOICE_DENIED,
        MIC_DISABLED,
        GUEST_DENIED,
        CHANNEL_DENIED,
        GUEST_MICQ_DENIED,
        MIC_CONTROL_DENIED
    }

    /**
     * Order matters: no Item gives UNKNOWN, a voice ban beats everything else, managers get
     * ENABLE, and only then are member rules checked.
     */
    public Pair<State.Mic, MicErr> checkMic() {
        final Item item = mCurrent.get();

        if (item == null) {
            return Pair.create(State.Mic.UNKNOWN, NONE);
        }
        if(item.voiceDenied()){
        	return Pair.create(State.Mic.DISABLE, VOICE_DENIED);
        }
        if (isManager()) {
            final ChannelProtoParser.SessionDetail.Style style = item.style();
            final MicQ micQ = mChannel.current().micQ();
            if (style == MICQUEUE && !canJoin(micQ)) {
                // A manager still gets ENABLE here. A manager is no guest, so only a disabled
                // queue fails canJoin, and the error reports that.
                return Pair.create(State.Mic.ENABLE, MIC_CONTROL_DENIED);
            }
            return Pair.create(State.Mic.ENABLE, NONE);
        }
        final Pair<State.Mic, MicErr> ret = checkMicMember(item);
        YLog.debug(this, "checkMicMember %s %s style %s", ret.first.name(), ret.second.name(), item.style());
        return ret;
    }

    public State.Mic micState() {
        final State.Mic mic = checkMic().first;
        return mic == null ? State.Mic.UNKNOWN : mic;
    }

    /**
     * FREE style asks the Item whether this role may speak; MICQUEUE depends on the queue; any
     * other style disables the mic, with GUEST_DENIED for guests and CHANNEL_DENIED otherwise.
     */
    private Pair<State.Mic, MicErr> checkMicMember(final Item item) {
    	YLog.debug("hailong", " -- checkMicMember -- ");
    	
        final boolean isGuest = isGuest();
        final ChannelProtoParser.SessionDetail.Style style = item.style();
        if (style == FREE) {
            if (!item.canSpeak(isGuest)) {
                return Pair.create(State.Mic.DISABLE, GUEST_DENIED);
            }
        } else if (style == MICQUEUE) {
            final MicQ q = mChannel.current().micQ();
            YLog.debug(this, " -- checkMicMember muted=%s disabled=%s ", q.muted(), q.disabled());
            // Roles at or above TMPVIP skip this refusal; below it, q.first() still yields ENABLE,
            // and the reason separates a disabled queue from a guest restriction.
            if ( !canJoin(q) && compare(mRole, TMPVIP) < 0) {
            	return Pair.create(q.first() ? State.Mic.ENABLE : State.Mic.DISABLE, q.disabled() ? MIC_CONTROL_DENIED : GUEST_MICQ_DENIED);
            } else if( q.muted()  ){
            	return Pair.create(State.Mic.DISABLE, NONE);
            } else {
                return Pair.create(q.first() ? State.Mic.ENABLE : State.Mic.DISABLE, NONE);
            }
        } else {
            return Pair.create(State.Mic.DISABLE, isGuest ? GUEST_DENIED : CHANNEL_DENIED);
        }
        return Pair.create(State.Mic.ENABLE, NONE);
    }

}
