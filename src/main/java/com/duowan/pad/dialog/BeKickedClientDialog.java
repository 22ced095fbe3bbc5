/*
 * newInstance stores the title in the arguments and onCreateDialog reads it from there, so the
 * title comes back when the fragment is created again by the system. The one button does nothing
 * more than call doNegativeClick on the host activity, and only when that host is a LiveRoom.
 */
package com.duowan.pad.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.duowan.pad.R;
import com.duowan.pad.liveroom.LiveRoom;

/**
 * Tells the user that another client took the account out of the channel; its button leaves the
 * live room.
 */
public class BeKickedClientDialog extends DialogFragment {

    public static BeKickedClientDialog newInstance(String title) {
        BeKickedClientDialog frag = new BeKickedClientDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setNegativeButton(getActivity().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getActivity();
                        // Any other host, or none, gets nothing from the button; instanceof is
                        // also false on a null activity.
                        if (activity instanceof LiveRoom) {
                            ((LiveRoom) activity).doNegativeClick();
                        }
                    }
                }).create();
        // A tap outside no longer closes it, so the user has to reach the button.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
