/*
 * Shows a QR code scanning guide as a cancelable dialog, whose scan button just closes it. Each
 * dismissal, whether from the button or by cancelling, stores the "qrcodePrompt" preference as the
 * inverse of the "no more prompt" checkbox, so ticking it saves false.
 */
package com.duowan.pad.homepage;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.duowan.pad.R;
import com.duowan.pad.base.utils.YPreferences;
import com.duowan.pad.ui.YDialogFragment;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.annotation.IAYView;
import com.duowan.pad.ui.view.YView;

@IAFragment(R.layout.homepage_qrcode_guide)
public class QrcodeGuide extends YDialogFragment {

    @IAYView
    private YView<Button> mQrcodeScan;
    @IAYView
    private YView<CheckBox> mNoMorePrompt;

    //@formatter:off
    @Override
    public void onInit(Bundle savedInstanceState, boolean created) {
        super.onInit(savedInstanceState, created);

        mQrcodeScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing beyond closing the dialog; the preference is written in
                // onDismiss.
                dismiss();
            }
        });

        setCancelable(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The stored value is true when the box is unchecked, so the prompt keeps showing until
        // the user ticks the box.
        YPreferences.putValue(getActivity(), "qrcodePrompt", !mNoMorePrompt.get().isChecked());
    }
    //@formatter:on
}
