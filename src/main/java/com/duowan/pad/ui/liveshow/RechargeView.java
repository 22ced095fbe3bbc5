/*
 * Lets the user type or pick a recharge amount and submit it through YPay. Six preset buttons
 * write their amount into the input field and mark themselves as the only selected preset. The
 * recharge button validates the text and checks the network. It then disables itself for five
 * seconds and calls YPay.recharge with the parsed amount, showing a toast when no products are
 * available or the call returns false.
 */
package com.duowan.pad.ui.liveshow;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.duowan.Ln;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.R;
import com.duowan.pad.base.utils.YPay;
import com.duowan.pad.ui.annotation.IAViewGroup;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.pad.ui.view.YRelativeLayout;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;

@IAViewGroup(R.layout.recharge_view)
public class RechargeView extends YRelativeLayout {
    private YView<Button> mRecharge;
    private YView<EditText> mValue;

    private YView<CheckedTextView> mOneCoin;
    private YView<CheckedTextView> mFiveCoins;
    private YView<CheckedTextView> mTenCoins;
    private YView<CheckedTextView> mThirtyCoins;
    private YView<CheckedTextView> mFiftyCoins;
    private YView<CheckedTextView> mOneHundredCoins;

    public RechargeView(Context context) {
        super(context);

    }

    public RechargeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RechargeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs after super.onInit, and the listeners below dereference every YView field, so each must
     * be set by then.
     */
    @Override
    protected void onInit(AttributeSet attrs) {
        super.onInit(attrs);
        mRecharge.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText valueET = mValue.get();
                String value = valueET.getText().toString();
                // An empty field only shows a prompt; the keyboard stays open and no payment
                // starts.
                if (value == null || value.equals("")) {
                    YToast.show(R.string.input_recharge_value);
                    return;
                }
                UIUtils.hideKeyboard(valueET);

                if (!Ln.isNetworkAvailable()) {
                    YToast.show(R.string.livecast_no_network);
                } else {
                    // Disabling the button before the payment starts keeps repeated taps within
                    // five seconds from starting a second recharge.
                    pauseClickable();
                    // A null product list is reported as failure without calling recharge;
                    // getContext() must be an Activity here or the cast throws ClassCastException.
                    if (YPay.getProducts() == null
                        || !YPay.recharge(Integer.valueOf(value), (Activity) getContext())) {
                        YToast.show(R.string.recharge_fail);
                    }
                }
            }
        });

        // Each preset carries its amount as text, which lands in the input field and is parsed
        // only when recharge is tapped.
        mOneCoin.setOnClickListener(new CoinClick("1"));
        mFiveCoins.setOnClickListener(new CoinClick("5"));
        mTenCoins.setOnClickListener(new CoinClick("10"));
        mThirtyCoins.setOnClickListener(new CoinClick("30"));
        mFiftyCoins.setOnClickListener(new CoinClick("50"));
        mOneHundredCoins.setOnClickListener(new CoinClick("100"));
    }

    /**
     * Clears every preset first, then selects the tapped one, so at most one preset shows as
     * selected.
     */
    private class CoinClick implements OnClickListener {
        String mCount = "0";

        public CoinClick(String count) {
            mCount = count;
        }

        @Override
        public void onClick(View v) {
            cancelSelect();
            v.setSelected(true);
            mValue.get().setText(mCount);
        }

    }

    /**
     * Re-enables the button after 5000 ms whatever the outcome of the recharge call.
     */
    private void pauseClickable() {
        mRecharge.setEnabled(false);
        ModuleCenter.runAsyncDelayed(new Runnable() {

            @Override
            public void run() {
                mRecharge.setEnabled(true);
            }
        }, 5000);
    }

    private void cancelSelect() {
        mOneCoin.setSelected(false);
        mFiveCoins.setSelected(false);
        mTenCoins.setSelected(false);
        mThirtyCoins.setSelected(false);
        mFiftyCoins.setSelected(false);
        mOneHundredCoins.setSelected(false);
    }
}
