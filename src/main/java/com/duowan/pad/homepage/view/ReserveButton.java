/*
 * setInfo keeps the program and refresh draws the button from its attented flag. A tap asks
 * LiveModule to reserve or to cancel, chosen by that flag. The answer comes back as the
 * AttentProgramResult value of YDataManager, to a listener held only while the button is attached.
 * The listener takes only results whose program has the same aid as the shown one. On success it
 * stores the new flag and redraws; on failure it shows a toast and leaves the flag as it was.
 */
package com.duowan.pad.homepage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.base.communication.YDataManager;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.homepage.tab.LiveModule;
import com.duowan.pad.ui.widget.YToast;

/**
 * The button of a coming program that reserves it, or cancels the reservation, for the signed-in
 * user; it follows the result that LiveModule publishes for its program.
 */
public class ReserveButton extends Button {

    private ChannelInfo.Program mProgram;

    private final YDataManager.onValueSetListener mResultListener = new YDataManager.onValueSetListener() {
        @Override
        public void onValueSet(YData key, Object newValue, Object oldValue) {
            // The value is cast without a check, so anything published under AttentProgramResult
            // must be an AttentProgramResultData or null.
            ChannelInfo.AttentProgramResultData result = (ChannelInfo.AttentProgramResultData) newValue;
            // oldValue is null only for the first call, made when the listener is set
            if (oldValue == null || result == null || result.program == null || mProgram == null
                    || result.program.aid != mProgram.aid) {
                return;
            }
            // result.attent tells which request this was, so on failure it picks the toast for a
            // failed reservation or for a failed cancel.
            if (result.succeed) {
                mProgram.attented = result.attent;
                refresh();
            } else {
                YToast.show(result.attent ? R.string.reserve_fail : R.string.cancel_reserve_fail);
            }
        }
    };

    public ReserveButton(Context context) {
        this(context, null);
    }

    public ReserveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent without a program, or when YY.login returns false.
                if (mProgram != null && YY.login(getContext())) {
                    if (mProgram.attented) {
                        LiveModule.getInstance().cancelAttentProgram(mProgram.aid, mProgram.type, mProgram.sid);
                    } else {
                        LiveModule.getInstance().attentProgram(mProgram.aid, mProgram.type, mProgram.sid);
                    }
                }
            }
        });
    }

    public void setInfo(ChannelInfo.Program program) {
        mProgram = program;
        refresh();
    }

    private void refresh() {
        // With no program the button shows as not reserved.
        boolean attented = mProgram != null && mProgram.attented;
        setSelected(attented);
        setText(attented ? R.string.cancel_reserve : R.string.reserve);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is paired with the attached time of the view; a result that comes while
        // detached is missed, and only setInfo redraws the current flag.
        YDataManager.addListener(YData.AttentProgramResult, mResultListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        YDataManager.removeListener(mResultListener);
        super.onDetachedFromWindow();
    }
}
