/*
 * Connects a source property to a method on a target object, so that each value change invokes
 * that method with the new value, optionally passed through a converter. Construction resolves the
 * method, holds the target only weakly, and immediately pushes the current value. register adds
 * the binding as a change handler, stores it in the static mBindings list and increments the
 * source's binding count; removeBinding undoes all three. If a change arrives after the target has
 * been garbage-collected, the binding unregisters itself instead of calling the method.
 */
package com.duowan.ark.bind;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.util.L;
import com.duowan.ark.util.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 要被绑定的类的属性(我们称为binding类), property 作为bindingClass对应的method参数，自动调用bindingClass的对应method
 * 
 *         使用 Binding类进行绑定 
 *         使用 Binding动态绑定 
 * 
 */
public class Binding implements IDependencyProperty.IPropChangeHandler {

    // 可以被绑定的类,WeakReference表示该类在弱引用状态下，进行绑定
    protected WeakReference<Object> mObj;
    private Method mMethod; // 可以被绑定的类的方法
    private IDependencyProperty mSrcProp; // 该方法的参数，绑定值
    private IValueConverter mConverter; // 值转换
    /**
     * Static list of every registered binding, searched by unregister. It is unsynchronized.
     */
    private static List<Binding> mBindings = new ArrayList<Binding>();

    protected Binding(Object obj, E_Property_I dstProp,
            IDependencyProperty srcProp, IValueConverter converter) {
    	// The method is looked up by the name and parameter types that dstProp gives. If the
    	// lookup fails, init's assertion fires.
    	Method m = Utils.getMethod(obj, dstProp.method(), dstProp.paramTypes());
    	init(obj, m, srcProp, converter);
    }
    
    protected Binding(Object obj, E_Property_I dstProp,
            E_DependencyProperty_I srcProp, IValueConverter converter) {
    	Method m = Utils.getMethod(obj, dstProp.method(), dstProp.paramTypes());
    	init(obj, m, srcProp.prop(), converter);
    }
    
    protected Binding(Object obj, Method m, IDependencyProperty srcProp, IValueConverter converter) {
        init(obj, m, srcProp, converter);
    }
    
    protected Binding(Object obj, Method m,
            E_DependencyProperty_I srcProp, IValueConverter converter) {
        init(obj, m, srcProp.prop(), converter);
    }
    
    private void init(Object obj, Method m, 
            IDependencyProperty srcProp, IValueConverter converter) {
    	
    	mObj = new WeakReference<Object>(obj);
    	mSrcProp = srcProp;
    	mConverter = converter;
        mMethod = m;
        Utils.dwAssert(mMethod != null);
    	
    	// 立即将当前值应用到绑定类的对应方法
    	updateValue(); 
    }

    // 将值与绑定类的方法捆绑
    private void updateValue() {
        try {
            Object value = mSrcProp.getObject();
            updateValue(value);
        } catch (Exception e) {
            Utils.dwAssert(false);
        }
    }
    
    protected void updateValue(Object value) {
        // Checked through Utils.assertInMainThread, because the target method is invoked directly
        // on the calling thread.
        Utils.assertInMainThread("Binding");
        // 判断绑定的对象是否还存在
        Object obj = mObj.get();
        // The target has been collected. The binding detaches itself in the same three steps as
        // removeBinding and skips the invocation.
        if (obj == null) {
            mSrcProp.removeBinding();
            mSrcProp.removePropChangeHandler(this);
            mBindings.remove(this);
        } else {
            // 有转换器时使用转换后的值
            Object o = mConverter != null ? mConverter.convert(value) : value;
            try {
                mMethod.invoke(obj, o);
            } catch (Exception e) {
                if (obj != null && mMethod != null) {
                    L.error(this, "updateValue invoke fail.%s, %s",
                            obj.toString(), mMethod.toString());
                }
                Utils.dwAssert(false);
            }
        }
    }
    
    @Override
    public void onPropChange(Object newValue) {
        updateValue(newValue);
    }
    
    public WeakReference<Object> object() {
        return mObj;
    }

    public IDependencyProperty srcProp() {
        return mSrcProp;
    }
    
    public Method method() {
        return mMethod;
    }

    public IValueConverter valueConverter() {
        return mConverter;
    }
    
    @Override
    public String toString() {
        return mObj.toString() + mMethod.toString() + mSrcProp.toString();
    }
    
    public static void register(Object obj, E_Property_I dstProp,
            IDependencyProperty srcProp) {

        register(obj, dstProp, srcProp, null);
    }
    
    /**
     * @param obj
     *            binding，即bindingClass
     * @param dstProp
     *            bindingClass的方法
     * @param srcProp
     *            把该对象赋值给相应的bindingClass的参数
     */
    public static void register(Object obj, E_Property_I dstProp,
    		E_DependencyProperty_I srcProp) {
        register(obj, dstProp, srcProp.prop());
    }

    /**
     * @param obj
     *            binding，即bindingClass
     * @param dstProp
     *            bindingClass的方法
     * @param srcProp
     *            把该对象赋值给相应的bindingClass的参数
     * @param converter
     *            对值进行转换来实现绑定
     */
    public static void register(Object obj, E_Property_I dstProp,
            IDependencyProperty srcProp, IValueConverter converter) {

        if (obj != null) {

            Binding binding = new Binding(obj, dstProp, srcProp, converter);
            register(binding);
        } else {
            Utils.dwAssert(false);
            L.error(BaseApp.gContext, "binding to null object!");
        }
    }
    
    public static void register(Object obj, E_Property_I dstProp,
            E_DependencyProperty_I srcProp,
            IValueConverter converter) {
        register(obj, dstProp, srcProp.prop(), converter);
    }

    public static void register(Binding binding) {
        // 监听值的变化，当值变化时，通知变化
        IDependencyProperty srcProp = binding.mSrcProp;
        // Order: the binding is added as a change handler, recorded in mBindings, and then
        // counted. DependencyProperty notifies handlers only while the count is above zero.
        srcProp.addPropChangeHandler(binding);
        mBindings.add(binding);
        srcProp.addBinding();
    }
        
    
    // 静态绑定的取消
    public static void unregister(Object object, E_Property_I dstProp,
            IDependencyProperty srcProp) {

        unregister(object, dstProp, srcProp, null);
    }

    public static void unregister(Object object, E_Property_I dstProp,
    		E_DependencyProperty_I srcProp) {
        unregister(object, dstProp, srcProp.prop());
    }
    
    public static void unregister(Object obj, E_Property_I dstProp,
            IDependencyProperty srcProp, IValueConverter convert) {

        // Removes at most one binding: the first whose target is the same object, whose source is
        // the same instance, whose method has the same name and whose converter is the same
        // instance. Matching uses identity, not equals.
        for (Binding binding : mBindings) {

            if (binding.object().get() == obj
                    && binding.srcProp() == srcProp
                    && binding.method().getName().equals(dstProp.method())
                    && binding.valueConverter() == convert) {

                removeBinding(binding);
                // The break is required: removeBinding changes mBindings, so continuing the
                // for-each loop would throw ConcurrentModificationException.
                break;
            }
        }
    }
    
    /**
     * Reverses register. The handler is removed, the source's binding count is decremented and the
     * binding is dropped from mBindings.
     */
    public static void removeBinding(Binding binding) {
        IDependencyProperty srcProp = binding.mSrcProp;
        srcProp.removePropChangeHandler(binding);
        srcProp.removeBinding();
        mBindings.remove(binding);
    }
    
    public static void unregister(Object obj, E_Property_I dstProp,
            E_DependencyProperty_I srcProp,
            IValueConverter convert) {
        unregister(obj, dstProp, srcProp.prop(), convert);
    }
}
