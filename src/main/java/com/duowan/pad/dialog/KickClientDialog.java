/*
 * Shows a confirmation dialog, titled by the caller, that either joins a channel or backs out of
 * it. The caller builds it through newInstance, which puts the title in the fragment arguments,
 * and then sets sid and subSid. Those two ids are written to the saved state and read back in
 * onCreateDialog, so a recreated fragment still knows which channel to act on. Confirm passes both
 * ids to E_joinChannel; cancel passes sid to E_cancelKickOtherClient and tells the hosting
 * HomePage to quit the channel.
 */
package com.duowan.pad.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.R;
import com.duowan.pad.homepage.HomePage;
import com.duowan.sdk.def.E_Interface_Biz;

public class KickClientDialog extends DialogFragment {
    /**
     * First id sent to the join call and, narrowed to int, the only id sent with the cancel call;
     * defaults to 0 until setSid runs or saved state restores it.
     */
    private long sid;
    private long subSid;
    public void setSid(long sid) {
        this.sid = sid;
    }

    public void setSubSid(long subSid) {
        this.subSid = subSid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateDialog, or a recreated dialog falls
        // back to ids of 0.
        outState.putLong("sid", sid);
        outState.putLong("subSid", subSid);
    }

    /**
     * Only the title goes into the arguments, which the framework restores on its own; sid and
     * subSid must be set afterwards through the setters.
     */
    public static KickClientDialog newInstance(String title) {
        KickClientDialog frag = new KickClientDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The saved state is non-null only when the fragment is recreated, and then the setters
        // have not been called again, so the stored ids are copied back.
        if (savedInstanceState != null) {
            sid = savedInstanceState.getLong("sid");
            subSid = savedInstanceState.getLong("subSid");
        }
        String title = getArguments().getString("title");
        TextView titleTV = new TextView(getActivity());
        titleTV.setText(title);
        // The dimension is already converted to pixels, so it is applied as pixels to avoid
        // scaling it a second time.
        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ssp_min));
        titleTV.setTextColor(getResources().getColor(R.color.text_blue));

        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 20.6 becomes 21.1 and
        // then 21.
        final int padding = (int) (getResources().getDimension(R.dimen.ndp_20) + 0.5f);
        titleTV.setPadding(padding, padding, padding, padding);
        Dialog kickClientDialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(titleTV)
                .setPositiveButton(getActivity().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //在这里调用房间接口
                        ModuleCenter.callInterface(E_Interface_Biz.E_joinChannel,
                                new Object[]{sid, subSid, true, false});

                    }
                })
                .setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast keeps only the low 32 bits, so a sid above Integer.MAX_VALUE
                        // arrives changed. The activity cast in the next step requires the host to
                        // be a HomePage, or it throws ClassCastException.
                        ModuleCenter.callInterface(E_Interface_Biz.E_cancelKickOtherClient, new Object[]{(int) sid});
                        ((HomePage)getActivity()).onQuitChannel(null);
                    }
                }).create();
        // Only taps outside the dialog are ignored; the back key can still cancel it without
        // running either button handler.
        kickClientDialog.setCanceledOnTouchOutside(false);
        return kickClientDialog;
    }

}
