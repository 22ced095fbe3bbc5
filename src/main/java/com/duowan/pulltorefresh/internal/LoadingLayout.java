/*
 * Header view for pull-to-refresh that swaps a label, an arrow image and a progress spinner as a
 * pull moves through its states. The constructor inflates the layout and builds two 150 ms
 * rotations; pullToRefresh, releaseToRefresh, refreshing and reset each set the label from stored
 * strings and then show, hide or animate the image and spinner. The label setters only store text,
 * so a new label appears on the next state call.
 */
package com.duowan.pulltorefresh.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.ark.R;

@SuppressLint("ViewConstructor")
public class LoadingLayout extends FrameLayout {

	/**
	 * Milliseconds used by both arrow rotations.
	 */
	static final int DEFAULT_ROTATION_ANIMATION_DURATION = 150;

	private final ImageView mHeaderImage;
	private final ProgressBar mHeaderProgress;

	private final TextView mHeaderText;
	private final TextView mLastRefreshTimeText;

	/**
	 * mRotateAnimation turns the arrow from 0 to 180 degrees about its centre and
	 * mResetRotateAnimation turns it from -180 back to 0, so each undoes the other; fill-after
	 * holds the final angle until the next clearAnimation.
	 */
	private final Animation mRotateAnimation, mResetRotateAnimation;

	private String mPullLabel;
	private String mRefreshingLabel;
	private String mReleaseLabel;

	private Time mLastRefreshTime;

	public LoadingLayout(Context context, int mode, String releaseLabel, String pullLabel, String refreshingLabel) {
        super(context);
        // Inflating with this as root attaches the layout to this FrameLayout, so the lookups
        // below search its children.
        ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
		mHeaderText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		mHeaderImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		mLastRefreshTimeText = (TextView) header.findViewById(R.id.last_refresh_time);

		final Interpolator interpolator = new LinearInterpolator();
		mRotateAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setInterpolator(interpolator);
		mRotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
		mRotateAnimation.setFillAfter(true);

		mResetRotateAnimation = new RotateAnimation(0 - 180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mResetRotateAnimation.setInterpolator(interpolator);
		mResetRotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
		mResetRotateAnimation.setFillAfter(true);

		mReleaseLabel = releaseLabel;
		mPullLabel = pullLabel;
		mRefreshingLabel = refreshingLabel;

        // Sets the base arrow orientation: mode 2 keeps it at 0 degrees and any other mode turns
        // it 180, and the animations are applied on top of this.
        switch (mode) {
            case 2:
                mHeaderImage.setRotation(0f);
                break;

            default:
                mHeaderImage.setRotation(180f);
                break;
        }
    }

	public void reset() {
		mHeaderText.setText(mPullLabel);
		mHeaderProgress.setVisibility(View.INVISIBLE);
		mHeaderImage.setVisibility(View.VISIBLE);
	}

	public void releaseToRefresh() {
		mHeaderText.setText(mReleaseLabel);
		mHeaderImage.clearAnimation();
		mHeaderImage.startAnimation(mRotateAnimation);
	}

	public void setPullLabel(String pullLabel) {
		mPullLabel = pullLabel;
	}

	public void setLastRefreshTime(Time time) {
		// Compared by reference, so changing the fields of the same Time object and passing it
		// again leaves the shown text stale.
		if (mLastRefreshTime != time) {
			mLastRefreshTime = time;
			updateRefreshTime();
		}
	}

	public void hideLastRefreshTime() {
		// The constructor's lookup may have returned null if the layout lacks this view, so both
		// time methods check it.
		if (mLastRefreshTimeText != null) {
			mLastRefreshTimeText.setVisibility(View.GONE);
		}
	}

	public void refreshing() {
		mHeaderText.setText(mRefreshingLabel);
		// Clearing the animation drops the held angle, so the arrow is back at its base
		// orientation when reset shows it again.
		mHeaderImage.clearAnimation();
		mHeaderImage.setVisibility(View.INVISIBLE);
		mHeaderProgress.setVisibility(View.VISIBLE);
	}

	public void setRefreshingLabel(String refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
	}

	public void setReleaseLabel(String releaseLabel) {
		mReleaseLabel = releaseLabel;
	}

	public void pullToRefresh() {
		mHeaderText.setText(mPullLabel);
		mHeaderImage.clearAnimation();
		mHeaderImage.startAnimation(mResetRotateAnimation);
	}

	private void updateRefreshTime() {
		if (mLastRefreshTimeText != null) {
			String refreshLabel = getContext().getResources().getString(R.string.last_refresh_time);
			// The label and time are joined with no separator added, e.g. a time of 14:03:07 is
			// appended directly after the label text.
			String timeString = mLastRefreshTime.format("%H:%M:%S");
			mLastRefreshTimeText.setText(refreshLabel + timeString);
		}
	}

	public void setTextColor(int color) {
		mHeaderText.setTextColor(color);
	}

}
