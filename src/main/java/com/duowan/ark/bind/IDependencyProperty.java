/*
 * Untyped contract for a bindable property: value access, reset, a binding count, and change
 * handlers called with each new value.
 */
package com.duowan.ark.bind;

/**
 * 作为参数影响bindingClass的的属性
 * 
 */
public interface IDependencyProperty
{

	Object getObject();
	
	void setObject(Object v);
	
	void reset();
	
	void addBinding();
	
	void removeBinding();
	
	void addPropChangeHandler(IPropChangeHandler handler);
	
	void removePropChangeHandler(IPropChangeHandler handler);
	
	interface IPropChangeHandler
	{
		void onPropChange(Object newValue);
	}
}
