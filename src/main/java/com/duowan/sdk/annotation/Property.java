/*
 * Enum of bindable properties, each pairing a DependencyProperty from Properties with the single
 * value type its listener method receives. connect and disconnect hand Binding the slot's target,
 * the property and an E_Property_I built from the slot's method name and these types.
 */
package com.duowan.sdk.annotation;

import com.duowan.ark.bind.Binding;
import com.duowan.ark.bind.DependencyProperty;
import com.duowan.ark.bind.E_Property_I;
import com.duowan.ark.event.Signal;
import com.duowan.ark.event.Slot;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.login.LoginModule;

public enum Property implements  Signal{

    LoginMode(Properties.loginMode, LoginModule.LoginMode.class),
    ChannelOnlineCount(Properties.channelOnlineCount, Integer.class),
    NickName(Properties.nickName, String.class),
    PresenterUid(Properties.gameLivePresenterUid, Integer.class),
    GuardianLevel(Properties.gameLiveGuardianLevel, Integer.class),
    IsGameChannel(Properties.gameLiveIsGameChannel, Boolean.class),
    YYCoin(Properties.yyCoin, Double.class),
    AllowFlower(Properties.allowFlower, Boolean.class),
    ChannelName(Properties.channelName, String.class),
    SubChannelName(Properties.subChannelName, String.class),
    ;

    private DependencyProperty<?> mProp;
    /**
     * One-element array holding the value class; getParameterTypes returns this array itself, not
     * a copy.
     */
    private Class<?>[] mParameterTypes = new Class[1];

    Property(DependencyProperty<?> prop, Class<?> clazz) {
        mProp = prop;
        mParameterTypes[0] = clazz;
    }

    @Override
    public Class<?>[] getParameterTypes() {
        return mParameterTypes;
    }

    @Override
    public void connect(final Slot slot) {
        // Binding receives the target object and the method name rather than the Slot itself.
        Binding.register(slot.getTarget(), new E_Property_I() {

            @Override
            public Class<?>[] paramTypes() {
                return mParameterTypes;
            }

            @Override
            public String method() {
                return slot.getMethodName();
            }
        }, mProp);

    }

    @Override
    public void disconnect(final Slot slot) {
        // Builds a fresh E_Property_I carrying the same types and method name as the one built in
        // connect.
        Binding.unregister(slot.getTarget(), new E_Property_I() {

            @Override
            public Class<?>[] paramTypes() {
                return mParameterTypes;
            }

            @Override
            public String method() {
                return slot.getMethodName();
            }
        }, mProp);
    }
}
