/*
 * A chat input bar that inflates its layout and switches between a text field and a hold-to-talk
 * button inside one ViewAnimator. It can also toggle an emoticon pager below the bar and open a
 * popup with photo options. Sending, voice press and release, photo picks and pager show/hide are
 * all forwarded to the one registered listener. The type button's click handler is replaced on
 * every mode switch, so that one button alternates between the two modes.
 */
package com.duowan.pad.Im;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.duowan.ark.util.FP;
import com.duowan.ark.util.NetworkUtil;
import com.duowan.pad.R;
import com.duowan.pad.base.smile.DefaultSmile;
import com.duowan.pad.dialog.view.SmileViewPager;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.pad.ui.widget.YToast;

public class ImChatInputFrame extends FrameLayout {

    /**
     * Receives every callback from this bar. The handlers call it directly, so it needs to be set
     * before the user can interact with the views.
     */
    private InputLnstener mInputLnstener;
    /**
     * Child positions inside mInputAnimator: the text field row is child 0 and the voice button is
     * child 1.
     */
    private static final int TEXT_INPUT_INDEX = 0;
    private static final int VOICE_INPUT_INDEX = 1;

    private static final int SMILE_VIEW_INDEX = 0;
    private static final int PICTURE_VIEW_INDEX = 1;

    private ViewAnimator mInputAnimator;
    private SmileViewPager mSmileViewPager;

    private EditText mChatInput;
    private Button mEmoticonBtn;
    private Button mInputTypeBtn;
    private Button mVoiceInputBtn;
    private Button mMoreBtn;
    /**
     * Created on the first tap of the more button and reused for every later tap.
     */
    private PopupWindow mImgPopupWindow;
    /**
     * Its height is used as the popup's vertical offset, which lifts the popup above the input
     * row.
     */
    private RelativeLayout mRelInput;

    public interface InputLnstener {
        /**
         * Called only when the emoticon pager actually changes between visible and gone, so the
         * host can relayout.
         */
        void onHeightChanged();
        void onMsgSend(String msg);
        void onTakePhoto();
        void onChoosePicture();

        void onRecordVoiceStart();
        void onRecordVoiceStop();
    }

    /**
     * Each constructor ends in init(), so the child views and listeners exist whatever path
     * inflates this view.
     */
    public ImChatInputFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public ImChatInputFrame(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ImChatInputFrame(Context context) {
        super(context);

        init();
    }

    public void setInputListener(InputLnstener listener) {
        this.mInputLnstener = listener;
    }

    /**
     * Closes the emoticon pager, which fires onHeightChanged only if it was open, and then hides
     * the soft keyboard.
     */
    public void hideInput() {
        hideSmileVIew();
        UIUtils.hideKeyboard(mChatInput);
    }

    /**
     * Disabling also forces text mode; otherwise the bar could stay on the voice button with the
     * toggle hidden and no way back.
     */
    public void enableVoiceInput(boolean enable) {
        if (enable) {
            mInputTypeBtn.setVisibility(View.VISIBLE);
        } else {
            mInputTypeBtn.setVisibility(View.GONE);
            switchToTextMode();
        }
    }

    public void clearInput() {
        // Passing null to setText leaves the field with empty text.
        mChatInput.setText(null);
    }

    private void init() {
        // Inflating with this as the root attaches the layout's views to the frame, so the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.im_chat_input, this);

        mMoreBtn = (Button) findViewById(R.id.more_btn);
        mEmoticonBtn = (Button) findViewById(R.id.emoticon_btn);
        mInputTypeBtn = (Button) findViewById(R.id.input_type_btn);
        mVoiceInputBtn = (Button) findViewById(R.id.voice_input_btn);
        mChatInput = (EditText) findViewById(R.id.chat_input);
        mInputAnimator = (ViewAnimator) findViewById(R.id.input_animator);
        mSmileViewPager = (SmileViewPager) findViewById(R.id.smile_view_pager);
        mRelInput = (RelativeLayout) findViewById(R.id.rl_input);

        // Runs after the lookups because it uses mInputAnimator and mInputTypeBtn, and it installs
        // the first toggle handler.
        switchToTextMode();
        initListener();
    }

    private void initListener() {
        mChatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the IME send action is consumed here; any other action returns false and
                // gets the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    // With no network, a toast is shown and the text is kept, so the user can
                    // retry.
                    if(!NetworkUtil.isNetworkAvailable()){
                        YToast.show(getResources().getString(R.string.livecast_no_network));
                        return true;
                    }

                    // The text is trimmed first, so input of only spaces counts as empty and is
                    // not sent. Non-empty text is passed trimmed and then the field is cleared.
                    String msg = textView.getText().toString().trim();
                    if (FP.empty(msg)) {
                        YToast.show(getContext().getString(R.string.can_not_send_empty_msg));
                    } else {
                        mInputLnstener.onMsgSend(msg);
                        textView.setText(null);
                    }
                    return true;
                }

                return false;
            }
        });

        mChatInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Closes the pager on touch-down so the keyboard can take its place. Returning
                // false lets the EditText still take focus and open the keyboard.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    hideSmileVIew();
                }
                return false;
            }
        });

        mEmoticonBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToSmileMode();
            }
        });

        mSmileViewPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {
                // Each pager grid item is a smile key string. DefaultSmile turns it into a
                // spannable that is appended at the end of the text, not at the cursor.
                String key = (String) ((GridView) adapterView).getAdapter().getItem(position);
                mChatInput.append(DefaultSmile.getSpannableString(getContext(), key));
            }
        });

        mVoiceInputBtn.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_UP and ACTION_CANCEL stop recording. Moves and other actions fall to
                // default and change nothing. Returning false keeps the button's own pressed-state
                // handling.
                switch (event.getActionMasked()) {
                    // Pressing starts recording and swaps the label to the release hint; ACTION_UP
                    // restores the label.
                    case MotionEvent.ACTION_DOWN:
                        mVoiceInputBtn.setText(R.string.im_release_to_send);
                        mInputLnstener.onRecordVoiceStart();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mVoiceInputBtn.setText(R.string.im_press_to_speak);
                        mInputLnstener.onRecordVoiceStop();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        mMoreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToPictureMode();
            }
        });


    }

    private void switchToTextMode() {
        mInputAnimator.setDisplayedChild(TEXT_INPUT_INDEX);

        mInputTypeBtn.setBackgroundResource(R.drawable.voice_icon);
        // Rebinding here makes the next tap on the same button go to voice mode.
        mInputTypeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToVoiceMode();
            }
        });
    }

    private void switchToVoiceMode() {
        // The text field is about to be hidden, so the keyboard and the pager are closed first.
        hideInput();
        mInputAnimator.setDisplayedChild(VOICE_INPUT_INDEX);

        mInputTypeBtn.setBackgroundResource(R.drawable.keyboard_icon);
        // Rebinding here makes the next tap return to text mode.
        mInputTypeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToTextMode();
            }
        });
    }

    private void switchToPictureMode() {
        if (mImgPopupWindow == null)
            initPopMenu();
        hideInput();
        // BOTTOM and END anchor the popup to the window's bottom-end corner. The x offset is half
        // the button's height in from the end edge, and the y offset is the input row's height up
        // from the bottom.
        mImgPopupWindow.showAtLocation(mMoreBtn, Gravity.BOTTOM | Gravity.END, mMoreBtn.getHeight() / 2, mRelInput.getHeight());
    }

    private void switchToSmileMode() {
        if (mSmileViewPager.getVisibility() != View.VISIBLE) {
            // Text mode is restored first because the smile keys are appended to the text field,
            // which is hidden in voice mode.
            switchToTextMode();
            UIUtils.hideKeyboard(mChatInput);
            mSmileViewPager.setVisibility(View.VISIBLE);
            mInputLnstener.onHeightChanged();
        } else {
            hideSmileVIew();
        }
    }

    private void hideSmileVIew() {
        // The visibility check keeps onHeightChanged from firing when the pager is already gone.
        if (mSmileViewPager.getVisibility() == View.VISIBLE) {
            mSmileViewPager.setVisibility(View.GONE);
            mInputLnstener.onHeightChanged();
        }
    }

    private void initPopMenu() {
        View popupView = inflate(getContext(), R.layout.take_image_message_layout, null);
        // The popup is created focusable. With a background drawable set and outside touches
        // enabled, a tap outside the popup dismisses it.
        mImgPopupWindow = new PopupWindow(popupView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mImgPopupWindow.setTouchable(true);
        mImgPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mImgPopupWindow.setOutsideTouchable(true);
        //建议在弹出稍微封装一下 照相或者拍摄
        popupView.findViewById(R.id.shoot).setOnClickListener(new OnClickListener() {
                                                                  @Override
                                                                  public void onClick(View view) {
                                                                      // Each option notifies the listener and then
                                                                      // dismisses the popup itself.
                                                                      mInputLnstener.onTakePhoto();
                                                                      mImgPopupWindow.dismiss();
                                                                  }
                                                              }
        );
        popupView.findViewById(R.id.local).setOnClickListener((new OnClickListener() {
                                                                   @Override
                                                                   public void onClick(View view) {
                                                                       mInputLnstener.onChoosePicture();
                                                                       mImgPopupWindow.dismiss();
                                                                   }
                                                               }
        ));
    }

}
