/*
 * Update dialog content built on a ViewFlipper with four children, addressed by the Flipper_*
 * constants. setUpdateResult is the entry point for a check result. An available update fills the
 * prompt text and flips to child 3. Every other result closes UpdateDialog, with a toast for the
 * not-available and downloading cases. The owner wires the close, update-now and no-reminder
 * buttons through the listener setters, and sizes the flipper and the prompt scroll area through
 * setSize and setUpdateInfoViewHeight.
 */
package com.duowan.pad.dialog.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.duowan.ark.util.VersionUtil;
import com.duowan.pad.R;
import com.duowan.pad.dialog.UpdateDialog;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.net.UpdateModule;
import com.yy.androidlib.util.logging.Logger;

public class UpdateView extends FrameLayout {

    private final static int Flipper_First = 0;

    private final static int Flipper_Second = 1;

    private final static int Flipper_Third = 2;

    private final static int Flipper_User_Prompts = 3;

    private ViewFlipper mViewFlipper = null;
    private ImageButton mCloseButton = null;
    private ImageButton mCloseButton2 = null;
    private ImageButton mCloseButton3 = null;
    private Button mUpdateNow = null;
    private Button mUpdateCancelNoRemaind = null;
    private TextView mUpdateInfo = null;
    private TextView mUpdateInfo2 = null;
    private TextView mUpdateInfo3 = null;
    private TextView mUpdateInfoPrompts = null;
    private ProgressBar mUpdateProgress = null;
    private ProgressBar mUpdateProgress2 = null;
    private ProgressBar mUpdateProgress3 = null;
    private ScrollView mUpdatePromptsView = null;

    public UpdateView(Context context) {
        super(context);
        init();
    }

    // State
    public void setUpdateResult(UpdateModule.UpdateResult result, String patchNote) {

        // result must be non-null, because both toString and the enum switch dereference it. Every
        // case except UPDATE_AVAILABLE ends by closing UpdateDialog, so this view stays on screen
        // only for that result.
        Logger.debug("setUpdateResult", result.toString());
        switch (result) {
            case UPDATE_AVAILABLE:
                onUpdate(patchNote);
                break;
            case UPDATE_NOT_AVAILABLE_FORCECHECK:
                YToast.show(R.string.update_not_available);
                UpdateDialog.close();
                break;
            case UPDATE_DOWNLOADING:
                YToast.show(R.string.update_downloading);
                UpdateDialog.close();
                break;
            default:
                UpdateDialog.close();
                break;
        }
    }

    public void setUpdatePatchNote(String patchNote) {
        mUpdateInfoPrompts.setText(patchNote);
    }

    // Listener
    public void setCloseListener(View.OnClickListener listener) {
        mCloseButton.setOnClickListener(listener);
        mCloseButton2.setOnClickListener(listener);
        mCloseButton3.setOnClickListener(listener);
    }

    public void setUpdateNowListener(View.OnClickListener listener) {
        mUpdateNow.setOnClickListener(listener);
    }

    public void setUpdateCancelNoRemaindListener(View.OnClickListener listener) {
        mUpdateCancelNoRemaind.setOnClickListener(listener);
    }

    // Size
    public void setSize(int width, int height) {
        // Changes the flipper's current layout params instead of creating new ones, so the params
        // type set by the inflated layout is kept. setLayoutParams is then called again so the new
        // size triggers a layout pass.
        ViewGroup.LayoutParams lp = mViewFlipper.getLayoutParams();
        lp.height = height;
        lp.width = width;
        mViewFlipper.setLayoutParams(lp);
    }

    public void setUpdateInfoViewHeight(int height) {
        ViewGroup.LayoutParams lp = mUpdatePromptsView.getLayoutParams();
        lp.height = height;
        mUpdatePromptsView.setLayoutParams(lp);
    }

    /**
     * Returns the laid-out height, which is 0 until the flipper has been laid out.
     */
    public int height() {
        return mViewFlipper.getHeight();
    }

    // Inner methods
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_update_view, this);

        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

        mCloseButton = (ImageButton) findViewById(R.id.update_close);
        mCloseButton2 = (ImageButton) findViewById(R.id.update_close2);
        mCloseButton3 = (ImageButton) findViewById(R.id.update_close3);

        mUpdateNow = (Button) findViewById(R.id.update_now);
        mUpdateCancelNoRemaind = (Button) findViewById(R.id.update_cancel_noremaind);

        mUpdateInfo = (TextView) findViewById(R.id.update_info);
        mUpdateInfo2 = (TextView) findViewById(R.id.update_info2);
        mUpdateInfo3 = (TextView) findViewById(R.id.update_info3);
        mUpdateInfoPrompts = (TextView) findViewById(R.id.update_info_Prompts);

        mUpdateProgress = (ProgressBar) findViewById(R.id.updating_progress);
        mUpdateProgress2 = (ProgressBar) findViewById(R.id.updating_progress2);
        mUpdateProgress3 = (ProgressBar) findViewById(R.id.updating_progress3);

        mUpdatePromptsView = (ScrollView) findViewById(R.id.updatePromptsView);
    }

    private void onGotNewVersion() {
        displayChild(Flipper_User_Prompts);
    }

    private void onCheck() {
        setUpdateInfo(R.string.checking_update);
        setProgressVisible(View.VISIBLE);
        displayChild(Flipper_First);

        mViewFlipper.setOutAnimation(getContext(), R.anim.right_out);
        mViewFlipper.setInAnimation(getContext(), R.anim.left_in);

        mViewFlipper.setDisplayedChild(Flipper_First);
    }

    private void onError(int resId) {
        // Shows child 0 first, so setUpdateInfo and setProgressVisible target child 0's views.
        // displayChild then toggles from 0 to child 1, because Flipper_Second is not one of its
        // direct-jump cases.
        mViewFlipper.setDisplayedChild(Flipper_First);

        setUpdateInfo(resId);
        setProgressVisible(View.GONE);
        displayChild(Flipper_Second);
    }

    private void onDownLoading() {
        Logger.debug("setUpdateResult", "onDownLoading");
        mUpdateInfo3.setText(R.string.downloading_update);
        setProgressVisible(View.VISIBLE);

        mViewFlipper.setDisplayedChild(Flipper_Third);
    }

    public void onUpdate(String patchNote) {

        // patchNote must be non-null, and an empty note leaves the prompt's existing text. For
        // snapshot builds the note is put into the has_new_snapshot_version string at its
        // "{svnversion}" placeholder; other builds show the note as it is.
        if (!patchNote.isEmpty()) {
            if (VersionUtil.isSnapShot(getContext())) {
                String noteFormat = getResources().getString(R.string.has_new_snapshot_version);
                String note = noteFormat.replace("{svnversion}", patchNote);
                setUpdatePatchNote(note);
            } else {
                setUpdatePatchNote(patchNote);
            }
        }

        mViewFlipper.setOutAnimation(getContext(), R.anim.right_out);
        mViewFlipper.setInAnimation(getContext(), R.anim.left_in);

        mViewFlipper.setDisplayedChild(Flipper_User_Prompts);
    }

    private void setUpdateInfo(int resId) {
        // Picks the text view by the child currently displayed, with children 0 and 1 mapped
        // crosswise: child 0 writes mUpdateInfo2 and child 1 writes mUpdateInfo. Child 3 has no
        // text view here and is ignored.
        int cur = mViewFlipper.getDisplayedChild();
        if (Flipper_First == cur) {
            mUpdateInfo2.setText(resId);
        } else if (Flipper_Second == cur) {
            mUpdateInfo.setText(resId);
        } else if (Flipper_Third == cur) {
            mUpdateInfo3.setText(resId);
        }
    }

    private void setProgressVisible(int visible) {
        // Uses the same crosswise mapping as setUpdateInfo for the three progress bars, and child
        // 3 is ignored.
        int cur = mViewFlipper.getDisplayedChild();
        if (Flipper_First == cur) {
            mUpdateProgress2.setVisibility(visible);
        } else if (Flipper_Second == cur) {
            mUpdateProgress.setVisibility(visible);
        } else if (Flipper_Third == cur) {
            mUpdateProgress3.setVisibility(visible);
        }
    }

    private void displayChild(int flipper) {
        Logger.debug("setUpdateResult", "displayChild " + flipper);
        // The in and out animations are set before any setDisplayedChild call, so every switch
        // made here animates the same way.
        mViewFlipper.setOutAnimation(getContext(), R.anim.right_out);
        mViewFlipper.setInAnimation(getContext(), R.anim.left_in);
        if (Flipper_User_Prompts == flipper) {
            mViewFlipper.setDisplayedChild(Flipper_User_Prompts);
            Logger.debug("setUpdateResult", "displayChild " + flipper);
            return;
        }
        if (Flipper_Third == flipper) {
            mViewFlipper.setDisplayedChild(Flipper_Third);
            Logger.debug("setUpdateResult", "displayChild " + flipper);
            return;
        }

        // Indices 3 and 2 jump straight to that child. Any other argument is overwritten, and the
        // call toggles between children 0 and 1: from child 0 it goes to 1, and from any other
        // child it goes to 0. For example, displayChild(Flipper_First) while child 1 is shown
        // displays child 0.
        int cur = mViewFlipper.getDisplayedChild();
        if (0 == cur) {
            flipper = Flipper_Second;
        } else {
            flipper = Flipper_First;
        }
        mViewFlipper.setDisplayedChild(flipper);
        Logger.debug("setUpdateResult", "displayChild " + flipper);
    }
}
