/*
 * Shows a bare video player as the entire screen of a live-show activity.
 */
package com.duowan.pad.liveroom;

import android.os.Bundle;

import com.duowan.pad.ui.liveshow.LiveShowActivity;
import com.duowan.pad.ui.widget.VideoPlayer;

public class FullScreen extends LiveShowActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoPlayer vp = new VideoPlayer(this);

		setContentView(vp);
		// resume is called only after the player has been set as the content view.
		vp.resume();
	}

}
