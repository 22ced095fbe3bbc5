/*
 * Title-bar fragment that shows the subchannel name through an annotation binding, shows toasts
 * when adding or removing a favorite succeeds or fails, and polls the channel online count.
 * startUpdateChannelCount and stopUpdateChannelCount start and cancel a runnable that reposts
 * itself on the main looper, and updateOnline stops a second chain from being started.
 * setOnNightClickListener has to be called before onInit, because the listener is attached to
 * mPattern only there.
 */
package com.duowan.pad.liveroom;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.ui.YFragment;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.annotation.IAYView;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Properties;

@IAFragment(R.layout.liveroom_title_bar)
public class RoomTitle extends YFragment {

    /**
     * Delay between online-count refreshes, in milliseconds (5000).
     */
    private static final long MEMBER_COUNT_UPDATE_DURATION = 5 * 1000;

    private View.OnClickListener onNightClickListener;

    @IAYView(text = E_DependencyProperty_Biz.E_Property_SubChannelName)
    private YView<TextView> mChannelName;
    private YView<TextView> mUserNum;
    private YView<Button> mPattern;

    /**
     * True while the refresh runnable is scheduled; without this, repeated start calls would post
     * parallel chains that refresh more often.
     */
    private boolean updateOnline = false;
    /**
     * Bound to the main looper, so the runnable touches views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public void setOnNightClickListener(View.OnClickListener onNightClickListener) {
        this.onNightClickListener = onNightClickListener;
    }

    @IAEvent(E_Event_Biz.E_AddFavoriteSuccess)
    public void onAddFavoriteSuccess(Integer message, Object[] values) {
        YToast.show("收藏频道成功");
    }

    @IAEvent(E_Event_Biz.E_AddFavoriteFail)
    public void onAddFavoriteFail(Integer message, Object[] values) {
        YToast.show("收藏频道出错");
    }

    @IAEvent(E_Event_Biz.E_RemoveFavoriteSuccess)
    public void removeFavoriteSuccess(Integer message, Object[] values) {
        YToast.show("取消收藏成功");
    }

    @IAEvent(E_Event_Biz.E_RemoveFavoriteFail)
    public void removeFavoriteFail(Integer message, Object[] values) {
        YToast.show("取消收藏出错");
    }

    @Override
    protected void onInit(Bundle savedInstanceState, boolean fragmentInit) {
        super.onInit(savedInstanceState, fragmentInit);
        // The listener is read at this point; setting it later does not reach the button.
        mPattern.setOnClickListener(onNightClickListener);
    }

    public void startUpdateChannelCount() {
        if(!updateOnline){
            // The first refresh runs at once; later ones follow at the fixed delay.
            mHandler.post(updateChannelOnlineRunnable);
            updateOnline = true; 
        }
    }

    public void stopUpdateChannelCount() {
        if(updateOnline){
            // Cancels the pending delayed post, which ends the chain.
            mHandler.removeCallbacks(updateChannelOnlineRunnable);
            updateOnline = false;
        }
    }

    Runnable updateChannelOnlineRunnable = new Runnable(){

        @Override
        public void run() {
            // Formats the online_count string with the current value of the channel online count
            // property.
            String onlineText = String.format(getString(R.string.online_count), Properties.channelOnlineCount.get());
            // Skips setText when the text is unchanged.
            if(!onlineText.equals(mUserNum.get().getText().toString())){
                mUserNum.get().setText(onlineText);
            }
            // Reposts itself, so the count refreshes every five seconds until
            // stopUpdateChannelCount is called.
            mHandler.postDelayed(updateChannelOnlineRunnable, MEMBER_COUNT_UPDATE_DURATION);
        }
        
    };
}
