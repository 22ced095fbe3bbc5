/*
 * Collects a report about the current channel (a screenshot, a type picked from a spinner and a
 * written reason) and hands it to a ReportUploader to post. The constructor stores the first
 * bitmap and calls init, which inflates the layout, sizes the window and defers asyncInit through
 * Ln.post. Only asyncInit fills the spinner, shows the bitmap and attaches the listeners, so the
 * buttons do nothing before it runs. Commit checks the reason, copies channel properties and the
 * screenshot's PNG bytes into the uploader and shows a progress dialog. The uploader's callbacks
 * close that progress dialog, and close this dialog too only on success.
 */
package com.duowan.pad.report;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.util.StringUtils;
import com.duowan.pad.R;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.DialogManager;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.Properties;

import java.io.ByteArrayOutputStream;

public class ReportDialog extends Dialog {
    private View mContentView;
    private YView<ImageView> mShootImage;
    private YView<Spinner> mReportType;
    private YView<TextView> mReportReason;
    private YView<Button> mCommitBtn;
    private YView<Button> mCloseBtn;
    private YView<TextView> mShootImageHint;
    private YView<Button> mReshoot;
    /**
     * Fixed name sent as the filename of the image part of the upload.
     */
    private String mFileName = "report.png";

    private ArrayAdapter<String> mTypeAdapter;

    /**
     * Last non-null screenshot; setShootBitmap keeps it when given null, and submitReport
     * compresses it.
     */
    private Bitmap mShootBitmap;

    private ReportUploader mUploader = new ReportUploader();

    /**
     * Owns the progress dialog shown while the upload runs; the upload callbacks dismiss it.
     */
    private DialogManager mDialogManager;

    public ReportDialog(Context context, Bitmap initShootBitmap) {
        super(context);
        mShootBitmap = initShootBitmap;
        // The context is cast to Activity, so this dialog must be built from an Activity context
        // or the cast throws ClassCastException.
        mDialogManager = new DialogManager((Activity) context);
        init();
    }

    private void setShootBitmap(Bitmap shootBitmap) {
        // A null bitmap keeps the previous screenshot on screen and switches the hint to the
        // failure text rather than clearing the image.
        if (shootBitmap == null) {
            shootBitmap = mShootBitmap;
            mShootImageHint.get().setText(R.string.shoot_failed);
        } else {
            mShootImageHint.get().setText(R.string.video_shoot);
        }
        mShootBitmap = shootBitmap;
        mShootImage.get().setImageBitmap(mShootBitmap);
    }

    private void init() {
        mContentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_report, null);
        setContentView(mContentView);
        
        // The window width comes from a dimension resource in pixels, while the height wraps the
        // content.
        int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.ndp_800);
        getWindow().setLayout(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setWindowAnimations(R.style.bottom_in_out);
        
        // The YView wrappers are created here, before the deferred step that uses them.
        initViews();
        Ln.post(new Runnable() {
            public void run() {
                asyncInit();
            }
        });
    }

    private void asyncInit() {
        String[] types = getContext().getResources().getStringArray(R.array.report_type);
        mTypeAdapter = new ArrayAdapter<String>(getContext(), R.layout.report_type_item, types);
        mReportType.get().setAdapter(mTypeAdapter);
        mReportType.get().setSelection(0);

        // Re-applies the constructor's bitmap, so a null first bitmap shows the failure hint from
        // the start.
        setShootBitmap(mShootBitmap);

        initListener();
    }

    private void initListener() {
        mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at submit because the text watcher only warns and does not stop
                // longer input.
                if(mReportReason.get().getText().length() > 200) {
                    YToast.show("举报原因不能超过200字哦");
                } else {
                    submitReport();
                }
            }
        });

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.hideKeyboard(v);
                dismiss();
            }
        });

        mUploader.setUploadResponseListener(new ReportUploader.UploadResponseListener() {
            @Override
            public void onSuccess() {
                YToast.show(R.string.errcode_success);
                // On success the progress dialog closes first, then this dialog.
                mDialogManager.dismissDialogs();
                dismiss();
            }

            @Override
            public void onFail() {
                // On failure only the progress dialog closes, so the report stays open and can be
                // sent again.
                YToast.show(R.string.errcode_deny);
                mDialogManager.dismissDialogs();
            }
        });

        // Both are hidden right after setShootBitmap has set the hint text.
        mShootImageHint.setVisibility(View.GONE);
        mReshoot.setVisibility(View.GONE);
    }

    protected void submitReport() {
        String strDescribe = mReportReason.get().getText().toString();
        
        // A reason made only of whitespace is refused: the field is cleared so its hint shows
        // again, and it takes focus.
        if(StringUtils.isNullOrEmpty(strDescribe.trim())) {
            YToast.show(R.string.str_hint_for_edit_report);
            mReportReason.get().setText(null);
            mReportReason.get().requestFocus();
            return;
        }
        
        // Channel identity is read from the global Properties at submit time, not when the dialog
        // opened.
        mUploader.setUid(Properties.uid.get().intValue());
        mUploader.setSid(Properties.channelTopSid.get());
        mUploader.setChannelName(Properties.channelName.get());
        
        int onlineCount = 0; 
        // A channel online count that is not numeric is sent as 0.
        try {
            onlineCount = Integer.valueOf(Properties.channelOnlineCount.get());
        } catch (NumberFormatException ex) {
        }
        
        mUploader.setOnlineCount(onlineCount);
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the bytes.
        mShootBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        byte[] imageData = byteStream.toByteArray();
        
        mUploader.setFileName(mFileName);
        mUploader.setImageData(imageData);

        String reportType = (String) mReportType.get().getSelectedItem();
        mUploader.setReportType(reportType);
        mUploader.setStrDescribe(strDescribe);
        mUploader.upload();
        // The progress dialog appears after upload() starts the request; the response listener set
        // in initListener closes it.
        mDialogManager.showProgressDialog(R.string.sending_waiting, null);
    }

    private void initViews() {
        mShootImage = new YView<ImageView>(mContentView, R.id.shoot_image);
        mReportType = new YView<Spinner>(mContentView, R.id.report_type);
        mReportReason = new YView<TextView>(mContentView, R.id.report_reason);
        mCommitBtn = new YView<Button>(mContentView, R.id.commit_btn);
        mCloseBtn = new YView<Button>(mContentView, R.id.close_btn);
        mShootImageHint = new YView<TextView>(mContentView, R.id.shoot_image_hint);
        mReshoot = new YView<Button>(mContentView, R.id.reshoot);
        
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Warns on every change while the text is over 200 characters, not only when it
                // first crosses the limit.
                if(s.length() > 200) {
                   YToast.show("举报原因不能超过200字哦");
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        };    
        mReportReason.get().addTextChangedListener(textWatcher);
    }
}
