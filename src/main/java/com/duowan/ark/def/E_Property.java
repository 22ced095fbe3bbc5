/*
 * Lists bindable view properties, each pairing a setter method name with its parameter types taken
 * from E_Const. Binding code can then find the target method by name and signature through
 * method() and paramTypes().
 */
package com.duowan.ark.def;

import com.duowan.ark.app.E_Const;
import com.duowan.ark.bind.E_Property_I;

public enum E_Property implements E_Property_I {
       
	 	E_TextView_Text("setText", 															E_Const.CharSequenceArgs),
	 	E_ImageView_Image("setImageURI",													E_Const.UriArgs),
	 	E_ImageView_ImageBitmap("setImageBitmap",											E_Const.BitmapArgs),
	 	E_View_Enable("setEnabled", 														E_Const.booleanArgs),
	 	E_View_Selected("setSelected", 														E_Const.booleanArgs),
	 	E_RemainFlowerCount("setRemainFlowerCount",											E_Const.IntegerArgs),
	 	E_JoinGameLiveChannel("joinGameLiveChannel",										E_Const.BooleanArgs),
	    
      /** 结束标志  */
	    E_Property_End("", null)
	    ;

	    private String mMethod;
	    /**
	     * Null for the E_Property_End marker, whose method name is also empty, so code walking all
	     * constants has to skip that entry.
	     */
	    private Class<?>[] mParamTypes;
	    private E_Property(String method, Class<?>[] paramTypes) {
	        mMethod = method;
	        mParamTypes = paramTypes;
	    }

	    /** 获得要绑定的方法的名称  */
	    public String method() { 
	        return mMethod;
	    }

	    /** 要绑定的方法的参数类型列表  */
	    public Class<?>[] paramTypes() {
	        return mParamTypes;
	    }
}
