/*
 * Mirrors the flower-gift count and the countdown to the next flower from EntModel into
 * Properties. Flower callbacks from NotificationCenter and successful sends refresh
 * remainFlowerCount, which is 0 when the user is not logged in. Each ModuleUpdate event refreshes
 * remainSecondNextFlower, and leaving a channel clears the fields and the flower properties
 * through ChannelFlowerModuleData.
 */
package com.duowan.sdk.channel;

import com.duowan.Ln;
import com.duowan.ark.def.E_Event;
import com.duowan.ark.module.Module;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.Utils;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.Event_Biz;
import com.duowan.sdk.def.Properties;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.EntModel;
import com.yy.sdk.callback.EntCallback;

public class ChannelFlowerModule extends Module implements EntCallback.Flower {

    protected ChannelFlowerModuleData mData = null;
    private int mMaxCount = 0;
    private int mGrownPeriod = 0;
    private int mRemainTime = 0;
    private long mLastTimeStamp = 0;

    public ChannelFlowerModule() {
        mName = E_Const_Biz.moduleName("yy.channel.flower");
        mData = new ChannelFlowerModuleData();
        addData(mData);

        ModuleCenter.addEventTo(E_Event.E_ModuleUpdate, this, "onUpdate");
        Event_Biz.LeaveChannel.connect(this, "onLeaveChannel");
        NotificationCenter.INSTANCE.addObserver(this);
    }

    /**
     * 送鲜花
     */
    public void sendFlowerGift(Long uid) {
        // Sends exactly one flower, and only while the cached count is positive. Otherwise nothing
        // is sent and dwAssert is called with false.
        if (Properties.remainFlowerCount.get() > 0) {
            boolean ret = EntModel.sendFlower(uid, 1L);
            if (ret) {
                // 送花成功，最新不知花的数目
                int ownedCount = 0;
                if (Ln.isUserLogined()) {
                    // The count is read again from EntModel rather than cut by one locally, so it
                    // follows the model's value after the send.
                    ownedCount = (int) EntModel.getOwnedCount();
                }
                Properties.remainFlowerCount.set(ownedCount);
            }

        } else {
            Utils.dwAssert(false);
        }
    }

    public void onUpdate(Integer evt, Object[] args) {
        // 更新剩余时间
        long lasting = EntModel.getNextFlowerRemainedSeconds();
        // The long number of seconds is narrowed to int for the property.
        Properties.remainSecondNextFlower.set((int) lasting);
    }

    public void onLeaveChannel() {
        onResetProto();
    }

    public void onResetProto() {
        mMaxCount = 0;
        mGrownPeriod = 0;
        mRemainTime = 0;
        mLastTimeStamp = 0;
        mData.resetData();
    }


    private void flowerConfigChanged() {
    }

    @Override
    public void onFlowerInfoUpdate() {
        long lasting = EntModel.getNextFlowerRemainedSeconds();
        // Stores the countdown in seconds and publishes the same value, then reads the owned count
        // again.
        mGrownPeriod = (int) lasting;
        Properties.remainSecondNextFlower.set(mGrownPeriod);
        int ownedCount = 0;
        if (Ln.isUserLogined()) {
            // 若用户已经登录，则拉取可以花束的数目
            ownedCount = (int) EntModel.getOwnedCount();
        }
        Properties.remainFlowerCount.set(ownedCount);
    }
}
