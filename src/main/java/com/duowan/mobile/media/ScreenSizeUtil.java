/*
 * Reads the default display's width and height in pixels from the window service and returns them
 * as a new Point, with x as width and y as height.
 */
package com.duowan.mobile.media;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class ScreenSizeUtil {

	 public static Point screenSize(Context context) {
         WindowManager wm = (WindowManager) context
        		 .getSystemService(Context.WINDOW_SERVICE);
         Point ret = new Point();
         Display d = wm.getDefaultDisplay();
 		
         ret.x = d.getWidth();
         ret.y = d.getHeight();

         return ret;
	    }
}
