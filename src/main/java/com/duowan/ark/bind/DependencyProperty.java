/*
 * Holds a typed value with a default and notifies its change handlers when set() stores a
 * different value, but only while at least one binding is counted. Binding.register and
 * removeBinding manage the handlers and the count together.
 */
package com.duowan.ark.bind;

import com.duowan.ark.util.Utils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class DependencyProperty<T> implements IDependencyProperty {

    private T mValue; // 属性值
    private T mDefaultValue; // 默认值
    private AtomicInteger mRefCounted = new AtomicInteger(0); // 记录该属性被绑定引用的个数
    
    // 该属性的值被修改后，需要通知的handler
    Set<IDependencyProperty.IPropChangeHandler> mHandlers = new HashSet<IDependencyProperty.IPropChangeHandler>();

    public DependencyProperty(T defaultVal) {
        mDefaultValue = defaultVal;
        // The count is still zero here, so storing the default notifies no handler.
        reset();
    }

    public synchronized T get() {
        return mValue;
    }

    // 将属性值改为v，新值通知相应的Handler
    public synchronized void set(T v) {
        
        // An equal value is ignored. A null current value always counts as a change, even when v
        // is also null, so handlers are notified again.
        if (mValue == null || !mValue.equals(v)) {
            mValue = v;
            if (mRefCounted.get() > 0) {
                // Handlers are copied first because a handler may remove itself during the
                // callback, as Binding does when its target is gone.
                Set<IDependencyProperty.IPropChangeHandler> copyHandlers = new HashSet<IDependencyProperty.IPropChangeHandler>(
                        mHandlers);
                for (IDependencyProperty.IPropChangeHandler handler : copyHandlers) {
                    handler.onPropChange(v);
                }
            }
        }
    }

    @Override
    public Object getObject() {
        return get();
    }
    
    @Override
    public void setObject(Object v) {
        set((T) v);
    }

    @Override
    public void reset() {
        set(mDefaultValue);
    }

    @Override
    public void addBinding() {
        mRefCounted.getAndIncrement();
    }

    @Override
    public void removeBinding() {
        
        int count = mRefCounted.getAndDecrement();
        // getAndDecrement returns the count before decrementing, so the assertion catches a
        // removal with no matching addBinding.
        Utils.dwAssert(count >= 1);
    }

    @Override
    public synchronized void addPropChangeHandler(IDependencyProperty.IPropChangeHandler handler) {
        Utils.dwAssert(!mHandlers.contains(handler));
        mHandlers.add(handler);
    }

    @Override
    public synchronized void removePropChangeHandler(IDependencyProperty.IPropChangeHandler handler) {
        mHandlers.remove(handler);
    }
}
