/*
 * Enumerates dependency properties, each constant holding the IDependencyProperty returned by
 * prop(); only the end marker exists, holding null.
 */
package com.duowan.ark.def;

import com.duowan.ark.bind.E_DependencyProperty_I;
import com.duowan.ark.bind.IDependencyProperty;

public enum E_DependencyProperty implements E_DependencyProperty_I {

	
	/** 结束标志  */
	E_Property_End(null)
	;

	private IDependencyProperty mProp;
	
	private E_DependencyProperty(IDependencyProperty prop) {
		mProp = prop;
	}
	
	/** 依赖属性  */
	public IDependencyProperty prop() {
		return mProp;
	}
	
}
