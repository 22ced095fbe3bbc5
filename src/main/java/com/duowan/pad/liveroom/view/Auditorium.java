/*
 * Lays out a seat chart of round avatars inside a FrameLayout: smaller avatars for other channel
 * members on a staggered grid, and one larger avatar for the current user in the middle of the
 * bottom line, with a flower-count label beside it. Styled attributes are read in onInit, and
 * every size change reruns updateAvatarsCount. That method derives the column count, line count
 * and spacings, then hands off to updatePosition, which reuses, creates or drops avatar views and
 * sets their margins. Channel events and the user-info callback push user ids into the existing
 * avatars in list order, while getSuitedAvatar finds or claims an avatar for a given uid.
 */
package com.duowan.pad.liveroom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.bind.Binding;
import com.duowan.ark.bind.IValueConverter;
import com.duowan.ark.def.E_Property;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.FP;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.liveshow.Avatar;
import com.duowan.pad.ui.view.YFrameLayout;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Properties;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.ChannelCallback;

import java.util.ArrayList;
import java.util.List;

/***
 *    观众席
 *
 *
 */
public class Auditorium extends YFrameLayout implements ChannelCallback.ChannelUserInfo {

    /**
     * <p>使用自动适配功能</p>
     */
    public static final int AUTO_FIT = -1;

    // 其他人的头像列表
    private ArrayList<Avatar> mOtherAvatarList = new ArrayList<Avatar>();
    // 自己的头像
    private Avatar mOwnAvatar = null;

    // 头像的列数
    private int mNumColumns = AUTO_FIT;
    // 头像的行数
    private int mNumLines = AUTO_FIT;
    // 期望的头像列数
    private int mRequestedNumColumns = AUTO_FIT;
    // 期望的头像行数
    private int mRequestedNumLines = AUTO_FIT;

    // 头像的默认图
    private int mDefaultAvatarResId = 0;
    // 其他头像的半径
    private int mOtherAvatarRadius = 0;
    // 其他头像的背景
    private Drawable mOtherAvatarBg = null;
    // 自己头像的半径
    private int mOwnAvatarRadius = 0;
    // 自己头像的背景
    private Drawable mOwnAvatarBg = null;
    // 其他头像横向间隔
    private int mHorizontalSpacing = 0;
    // 其他头像纵向间隔
    private int mVerticalSpacing = 0;
    // 期望的其他头像横向间隔
    private int mRequestedHorizontalSpacing = 0;
    // 期望的其他头像纵向间隔
    private int mRequestedVerticalSpacing = 0;

    // 我的鲜花数
    private TextView mMyFlowerCount;

    public Auditorium(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Auditorium(Context context) {
        super(context);
    }

    /**
     * <p>获取自己的Avatar对象。</p>
     * @return  Avatar对象
     */
    public Avatar getOwnAvatar() {
        // Null until initOwnAvatar runs, which for an inflated view happens inside the job queued
        // by onInit.
        return mOwnAvatar;
    }

    /**
     * 根据uid找Avatar对象，不存在就从其他人的Avatar中随机分配一个。
     */
    public Avatar getSuitedAvatar(int uid) {
        // Returns null while there are no other avatars. The loop does not stop at a match, so if
        // several avatars carry the uid the last one wins.
        Avatar targetAvatar = null;
        // Locks the same list that updatePosition grows and trims, so the size and index used
        // below stay consistent during the lookup.
        synchronized (mOtherAvatarList) {
            int count = mOtherAvatarList.size();
            if (count > 0) {
                for (Avatar avatar : mOtherAvatarList) {
                    int avatarUid = avatar.getUid();

                    if (avatarUid == uid) {
                        targetAvatar = avatar;
                    }
                }

                if (targetAvatar == null) {
                    // Math.random() is below 1, so the index falls in 0..count-1; e.g. with 41
                    // avatars, 0.999 gives 40. The chosen avatar is relabelled with the new uid,
                    // replacing whatever user it showed.
                    int index = (int) (Math.random() * count);
                    targetAvatar = mOtherAvatarList.get(index);
                    targetAvatar.setUid(uid);
                }
            }
        }
        return targetAvatar;
    }

    public void onSubSessionUserInfoAck(List<TypeInfo.ChannelUserInformation> attendees) {
        // Pairs avatars with attendees by position: avatar i shows attendee i, and avatars past
        // the end of the list fall back to the default picture. The current user's slot stays on
        // the default image instead of shifting later attendees forward, so attendees [A, me, B]
        // give A, default, B on the first three avatars.
        final int attendeesSize = attendees.size();
        int ownUid = Ln.getUid();

        int i = 0;
        for (Avatar avatar : mOtherAvatarList) {
            if (i >= attendeesSize) {
                avatar.showDefaultAvatar();
            } else {
                TypeInfo.ChannelUserInformation info = attendees.get(i);
                // Narrowed to int so it can be compared with ownUid and passed to setUid.
                int uid = (int) info.userInfo.uid;
                if (uid == ownUid) {
                    avatar.showDefaultAvatar();
                } else {
                    avatar.setUid(uid);
                }
            }
            i++;
        }
    }

    @IAEvent(E_Event_Biz.E_JoinChannel)
    public void onJoinChannelSucceed(Integer eventType, Object[] args) {
        // On entering a channel every other seat is cleared to the default picture before the
        // current user's uid goes on the own avatar; the view then registers as an observer, which
        // happens again on each join.
        for (Avatar avatar : mOtherAvatarList) {
            avatar.showDefaultAvatar();
        }
        mOwnAvatar.setUid(Properties.uid.get());

        connectSessionUserInfoAck();
    }

    @IAEvent(E_Event_Biz.E_LoginSuccessful)
    public void onLoginSuccessful(Integer eventType, Object[] args) {
        // The label is created lazily in updataOwnPositon, so it can still be null here; when it
        // is created later it reads the login state itself.
        if (mMyFlowerCount != null) {
            mMyFlowerCount.setVisibility(YY.isUserLogined() ? View.VISIBLE : View
                    .INVISIBLE);
        }
    }

    @Override
    public void onChannelUserInfo(List<TypeInfo.ChannelUserInformation> list) {
        // An empty list is ignored, so the current seats stay as they are instead of all being
        // reset to default.
        if (!FP.empty(list)) {
            onSubSessionUserInfoAck(list);
        }
    }

    @Override
    public void onUserCapabilityChanged(long uid, long sid, TypeInfo.SessionUserCapability cap) {

    }

    private void connectSessionUserInfoAck() {
        NotificationCenter.INSTANCE.addObserver(this);
    }

    @IAEvent(E_Event_Biz.E_QuitChannel)
    public void onQuitChannel(Integer eventType, Object[] args) {
        // Leaving the channel only clears the other seats; the own avatar keeps its uid.
        for (Avatar avatar : mOtherAvatarList) {
            avatar.showDefaultAvatar();
        }
    }

    /**
     * <p>获取头像的列数，没经过AUTO_FIT值是没啥用的</p>
     * @return  头像列数
     */
    public int getNumColumns() {
        // Returns AUTO_FIT (-1) until updateAvatarsCount has run with a measured size.
        return mNumColumns;
    }

    /**
     * <p>获取头像的行数，没经过AUTO_FIT值是没啥用的</p>
     * @return  头像行数
     */
    public int getNumLines() {
        return mNumLines;
    }

    /**
     * <p>获取头像半径，一般是不用调用此方法的。</p>
     * @return  其他头像半径
     */
    public int getOtherAvatarRadius() {
        return mOtherAvatarRadius;
    }

    /**
     * <p>获取头像直径，一般是不用调用此方法的。</p>
     * @return  其他头像直径
     */
    public int getOtherAvatarDiameter() {
        return mOtherAvatarRadius * 2;
    }

    /**
     * <p>获取自己头像半径，一般是不用调用此方法的。</p>
     * @return  自己头像半径
     */
    public int getOwnAvatarRadius() {
        return mOwnAvatarRadius;
    }

    /**
     * <p>获取自己头像直径，一般是不用调用此方法的。</p>
     * @return  自己头像直径
     */
    public int getOwnAvatarDiameter() {
        return mOwnAvatarRadius * 2;
    }

    /**
     * 获取其它观众头像数量，奇数行多一个头像，并扣除自己头像占用的位置。
     * @return  其它人的Avatar数量
     */
    public int getOtherAvatarCount() {
        // Matches the rows filled by updatePosition: each row holds mNumColumns avatars, odd-index
        // rows one more (mNumLines / 2 such rows), and the last row one fewer to leave the own
        // avatar's slot. E.g. 8 columns and 5 lines give rows of 8, 9, 8, 9, 7, so 8*5 + 2 - 1 =
        // 41.
        return mNumColumns * mNumLines + mNumLines / 2 - 1;
    }

    @Override
    protected void onInit(AttributeSet attrs) {
        super.onInit(attrs);
        if (attrs != null) {
            // The TypedArray is read and recycled inside the queued job, so the attribute setup,
            // own-avatar creation and first count update run whenever ModuleCenter.runAsync
            // executes it rather than inside onInit.
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Auditorium);
            ModuleCenter.runAsync(new Runnable() {
                @Override
                public void run() {
                    initAttrs(a);
                    a.recycle();

                    // The own avatar must exist before updateAvatarsCount, because updatePosition
                    // makes it visible and positions it.
                    initOwnAvatar();
                    updateAvatarsCount();
                }
            });
        } else {
            // Without attributes the radii stay 0, so updateAvatarsCount returns early and only
            // the hidden own avatar exists.
            initOwnAvatar();
        }

    }

    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both this and the attribute job call updateAvatarsCount, so whichever runs once the size
        // is known and the radii are read is the one that lays out the avatars.
        updateAvatarsCount();
    }

    /**
     * 初始化属性
     */
    private void initAttrs(TypedArray a) {
        // 获取列数
        mRequestedNumColumns = a.getInt(R.styleable.Auditorium_numColumns,
                mRequestedNumColumns);
        // 获取行数
        mRequestedNumLines = a.getInt(R.styleable.Auditorium_numLines, mRequestedNumLines);
        // 获取头像默认图
        mDefaultAvatarResId = a.getResourceId(R.styleable.Auditorium_defaultAvatar,
                mDefaultAvatarResId);
        // 获取其他头像半径
        float otherAvatarRadius = a.getDimension(R.styleable.Auditorium_otherAvatarRadius, -1);
        // getDimension defaults to -1 as a not-set marker, so only a declared radius replaces the
        // field; adding 0.5 before the int cast rounds to the nearest pixel, e.g. 20.6 px becomes
        // 21.
        if (otherAvatarRadius >= 0) {
            mOtherAvatarRadius = (int) (otherAvatarRadius + 0.5);
        }
        // 获取其他头像背景
        Drawable otherAvatarBg = a.getDrawable(R.styleable.Auditorium_otherAvatarBg);
        if (otherAvatarBg != null) {
            mOtherAvatarBg = otherAvatarBg;
        }
        // 获取自己头像半径
        float ownAvatarRadius = a.getDimension(R.styleable.Auditorium_ownAvatarRadius, -1);
        if (ownAvatarRadius >= 0) {
            mOwnAvatarRadius = (int) (ownAvatarRadius + 0.5);
        }
        // 获取自己头像背景
        Drawable ownAvatarBg = a.getDrawable(R.styleable.Auditorium_ownAvatarBg);
        if (ownAvatarBg != null) {
            mOwnAvatarBg = ownAvatarBg;
        }
        // 获取其它头像横向间距
        mRequestedHorizontalSpacing = a.getDimensionPixelOffset(
                R.styleable.Auditorium_horizontalSpacing, mRequestedHorizontalSpacing);
        // 获取其它头像纵向间距
        mRequestedVerticalSpacing = a.getDimensionPixelOffset(
                R.styleable.Auditorium_verticalSpacing, mRequestedVerticalSpacing);

    }

    /**
     * 更新头像数量，由于自己头像的半径大于其它人头像的半径
     * 所以要考虑Margin，不然在屏幕边缘可能会有头像偏出。
     * #: 其它头像，@: 自己头像；
     * - 奇数行时
     * <pre> <br>
     *     # # #<br>
     *   # # # #<br>
     *     # # <br> <br>
     * - 偶数行时
     * <pre>       <br>
     *     # # #<br>
     *   # # # #<br>
     *     # @ <br> <br></pre>
     *
     */
    private void updateAvatarsCount() {
        // Skips layout until a radius has been read, since a zero diameter with zero spacing would
        // make the divisors below zero, and until the view has been measured.
        if (getOtherAvatarDiameter() <= 0 || mRequestedHorizontalSpacing < 0
                || mRequestedVerticalSpacing < 0) {
            return;
        }
        int layoutWidth = getWidth();
        int layoutHeight = getHeight();
        if (layoutWidth == 0 || layoutHeight == 0) {
            return;
        }
        // dif is how much wider the own avatar is than another's; it is taken out of the usable
        // width and height so the larger avatar still fits inside the padding.
        int dif = getDifBetweenOwnOther();
        int layoutActualWidth = layoutWidth - getPaddingLeft() - getPaddingRight();
        int layoutActualHeight = layoutHeight - getPaddingTop() - getPaddingBottom();
        if (mRequestedNumColumns == AUTO_FIT) {
            // Fits n + 1 diameters and n spacings into the width after removing dif, then takes
            // one column off, leaving room for the extra avatar on odd rows. E.g. width 500,
            // diameter 40, own diameter 60 (dif 20), spacing 10: (500 + 10 - 20) / 50 - 1 = 8
            // columns.
            mNumColumns = (layoutActualWidth + mRequestedHorizontalSpacing - dif) / (getOtherAvatarDiameter()
                    + mRequestedHorizontalSpacing) - 1;
            if (mNumColumns > 1) {
                // Spreads the leftover width over the gaps and rounds: (500 - 9*40 - 20) / 8 = 15
                // px. With one column or fewer the previous spacing is kept.
                mHorizontalSpacing = (int) (((layoutActualWidth - (mNumColumns + 1) * getOtherAvatarDiameter()
                        - dif) + 0.0f) / mNumColumns + 0.5f);
            }
        } else {
            mNumColumns = mRequestedNumColumns;
            mHorizontalSpacing = mRequestedHorizontalSpacing;
        }
        if (mRequestedNumLines == AUTO_FIT) {
            // Lines use n diameters and n - 1 spacings; height 300 with the same sizes gives (300
            // + 10 - 20) / 50 = 5 lines and a spacing of (300 - 5*40 - 20) / 4 = 20 px.
            mNumLines = (layoutActualHeight + mRequestedVerticalSpacing - dif) / (getOtherAvatarDiameter()
                    + mRequestedVerticalSpacing);
            if (mNumLines > 1) {
                mVerticalSpacing = (int) ((layoutActualHeight - (mNumLines * getOtherAvatarDiameter())
                        - dif) * 1.0f / (mNumLines - 1) + 0.5f);
            }
        } else {
            mNumLines = mRequestedNumLines;
            mVerticalSpacing = mRequestedVerticalSpacing;
        }
        updatePosition();
    }

    private void updatePosition() {
        // A zero or negative count leaves everything, including the hidden own avatar, untouched.
        if (mNumColumns <= 0 || mNumLines <= 0) {
            return;
        }
        mOwnAvatar.setVisibility(View.VISIBLE);
        updataOwnPositon(mOwnAvatar);
        synchronized (mOtherAvatarList) {
            int oldCount = mOtherAvatarList.size();
            int i = 0;
            for (int y = 0; y < mNumLines; ++y) {
                // 其它人每行的Avatar数，要考虑奇数或偶数行的情况
                int avatarCount = getAvatarCount(y);
                for (int x = 0; x < avatarCount; ++x) {
                    Avatar otherAvatar = null;
                    // Existing avatars are reused in order, so a seat keeps its uid and picture
                    // across resizes while its index survives; only indexes past the old size
                    // create new views.
                    if (i < oldCount) {
                        otherAvatar = mOtherAvatarList.get(i);
                    } else {
                        otherAvatar = initOtherAvatar();
                    }
                    updataOtherPosition(otherAvatar, x, y);
                    ++i;
                }
            }
            // 尺寸变化后可能会多出一些Avatar，需要移除。
            int newCount = getOtherAvatarCount();
            int removeCount = oldCount - newCount;
            if (removeCount > 0) {
                for (int j = newCount; j < oldCount; j++) {
                    removeView(mOtherAvatarList.get(j));
                }
                mOtherAvatarList.subList(newCount, oldCount).clear();
            }
        }
    }

    /**
     * The own avatar is added hidden and is shown only by updatePosition once a grid exists.
     */
    private void initOwnAvatar() {
        mOwnAvatar = new Avatar(getContext());
        mOwnAvatar.setDefaultAvatarResId(mDefaultAvatarResId);
        mOwnAvatar.setBackgroundDrawable(mOwnAvatarBg);
        mOwnAvatar.showDefaultAvatar();
        addView(mOwnAvatar);
        mOwnAvatar.setVisibility(GONE);
    }

    /**
     * New avatars are appended to the list and to the view together, keeping list index and seat
     * order aligned.
     */
    private Avatar initOtherAvatar() {
        Avatar otherAvatar = new Avatar(getContext());
        otherAvatar.setDefaultAvatarResId(mDefaultAvatarResId);
        otherAvatar.setBackgroundDrawable(mOtherAvatarBg);
        otherAvatar.showDefaultAvatar();
        mOtherAvatarList.add(otherAvatar);
        addView(otherAvatar);
        return otherAvatar;
    }

    private void updataOwnPositon(Avatar ownAvatar) {
        // The own avatar takes the middle slot of the bottom line; even-index rows shift right by
        // one radius plus half a spacing, the same staggering other avatars use. E.g. 8 columns, 5
        // lines, diameter 40, spacing 15: 4 * 55 = 220, plus 20 + 7 = 247 px.
        int row = mNumLines - 1;
        int column = mNumColumns / 2;
        int marginLeft = column * (getOtherAvatarDiameter() + mHorizontalSpacing);
        int marginTop = row * (getOtherAvatarDiameter() + mVerticalSpacing);
        if (row % 2 == 0) {
            marginLeft += mOtherAvatarRadius + mHorizontalSpacing / 2;
        }
        // The cast relies on the avatar having been added to this FrameLayout without explicit
        // params, which gives it FrameLayout layout params.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ownAvatar.getLayoutParams();
        lp.width = lp.height = getOwnAvatarDiameter();
        lp.leftMargin = marginLeft;
        lp.topMargin = marginTop;
        //获取我的鲜花数
        if (mMyFlowerCount == null) {
            // The flower label is built once and bound to the remaining-flower property; later
            // calls only move it.
            mMyFlowerCount = new TextView(getContext());
            mMyFlowerCount.setBackgroundResource(R.drawable.background_tag);
            mMyFlowerCount.setGravity(Gravity.CENTER);
            Binding.register(mMyFlowerCount, E_Property.E_TextView_Text,
                    E_DependencyProperty_Biz.E_Property_RemainFlowerCount, new IValueConverter() {
                        @Override
                        public Object convert(Object value) {
                            // A value of -1 is shown as 0; any other value is shown as its string.
                            String result = value.toString();
                            // -1 时显示为 0
                            return result.equals("-1") ? Integer.valueOf(0) : result;
                        }
                    });
            addView(mMyFlowerCount);
            mMyFlowerCount.setVisibility(YY.isUserLogined() ? View.VISIBLE
                    : View.INVISIBLE);
        }
        FrameLayout.LayoutParams mfcLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Placed 1.5 own radii right of the own avatar's left margin, on the same top line; e.g.
        // radius 30 puts it 45 px in.
        mfcLP.leftMargin = marginLeft + getOwnAvatarRadius() * 3 / 2;
        mfcLP.topMargin = marginTop;
        mMyFlowerCount.setLayoutParams(mfcLP);
    }

    private void updataOtherPosition(Avatar otherAvatar, int column, int row) {
        int dif = getDifBetweenOwnOther();
        int marginLeft = column * (getOtherAvatarDiameter() + mHorizontalSpacing);
        int marginTop = row * (getOtherAvatarDiameter() + mVerticalSpacing);
        if (row % 2 == 0) {
            marginLeft += mOtherAvatarRadius + mHorizontalSpacing / 2;
        }
        // Columns at or past the middle are pushed right by dif so the wider own avatar fits
        // between the halves.
        if (column >= mNumColumns / 2) {
            marginLeft += dif;
        }
        // On the bottom line smaller avatars drop by dif / 2 to centre them against the own
        // avatar, and the right half skips the slot the own avatar fills. With the numbers above,
        // seat x = 4 lands at 220 + 27 + 20 + 55 = 322, past the own avatar's 247..307.
        if (row == mNumLines - 1) {
            marginTop += dif / 2;
            if (column >= mNumColumns / 2) {
                marginLeft += getOtherAvatarDiameter() + mHorizontalSpacing;
            }
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) otherAvatar.getLayoutParams();
        lp.width = lp.height = getOtherAvatarDiameter();
        lp.leftMargin = marginLeft;
        lp.topMargin = marginTop;
    }

    private int getDifBetweenOwnOther() {
        return getOwnAvatarDiameter() - getOtherAvatarDiameter();
    }

    private int getAvatarCount(int row) {
        // Odd-index rows get one extra avatar and the last row one fewer, for the own avatar; e.g.
        // 8 columns, 5 lines give 8, 9, 8, 9, 7.
        int count = mNumColumns + row % 2;
        if (row == mNumLines - 1) {
            --count;
        }
        return count;
    }
}
