/*
 * A full-screen dialog overlay for a live room or a recorded video, with chat input, a volume
 * slider and mute button, a screen-stretch menu, follow and flower buttons for live, and
 * support/nonsupport voting plus a playback bar for recordings. Callers open it with showLiveBar
 * or showRecordBar, which set the mode before show() so that onCreateView can choose which layout
 * group to reveal; hasCallShow blocks a second show until onDismiss clears it. Sent chat goes out
 * through OnFullScreenChatToolbarListener, and recording actions through OnRecordBarListener. The
 * stretch choice lives in the static ElasticScreen.elasticScreenType, and the volume before muting
 * lives in the static volumeSize, so both outlive this instance.
 */
package com.duowan.pad.liveroom.view;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.def.E_Property;
import com.duowan.ark.def.Event;
import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.datareport.HeartBeatUtil;
import com.duowan.pad.ui.YDialogFragment;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAYView;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.util.UserActionReportHelper;

public class FullScreenChatToolBar extends YDialogFragment {
	private static final String TAG = "FullScreenChatToolBar";

	private LinearLayout mRootView;
	private EditText mInputEdit;
	private Button mSendBtn;
	private ImageButton mSetBtn, mCloseBtn, mHornBtn;
	private SeekBar mSeek;
	private Button mFullBtn, mHalfBtn, mNnoneBtn;
	/**
	 * Volume level saved by the horn button before muting. It is static so a later instance can
	 * still restore it; 0 means nothing is saved.
	 */
	private static int volumeSize = 0;
	private View mDismissView2;
	/**
	 * Set by showLiveBar/showRecordBar and cleared in onDismiss, so repeated show calls while the
	 * dialog is up are ignored.
	 */
	private boolean hasCallShow = false;

	private LinearLayout mSetView, llayout, mFsctRecordLayout, mFsctLiveLayout;
	/**
	 * The keyboard is forced open only on the first successful tap on the input after each view
	 * creation; onCreateView resets this.
	 */
	private boolean firstPressInputEdit = true;
	private ImageButton mFsctSupport;
	private TextView mFsctSupportCount;
	/**
	 * The vote counts are cached because showRecordBar may store them before the view exists;
	 * initView renders these cached values.
	 */
	private long mFsctSupportCnt;
	private ImageButton mFsctNonsupport;
	private TextView mFsctNonsupportCount;
	private long mFsctNonsupportCnt;

	private ImageButton mFsctSendFlower;

	// record playback state
	private RelativeLayout mRecordBar;
	private ImageView mRecordQuitButton;
	private Button mRecordPauseButton;
	private SeekBar mRecordSeekBar;
	private TextView mRecordCurrent, mRecordDuration;
	/**
	 * Cached play state so that initRecordBar can pick the right pause/play icon when setplayState
	 * ran before the view was built.
	 */
	private boolean mRecordPlaying = false;

	private OnRecordBarListener mOnRecordBarListener;
	/**
	 * When true, both vote buttons show a toast instead of reaching the listener. The enabled flag
	 * is reapplied to the record layout in initView.
	 */
	private boolean mSupportJudged = false;
	private boolean mSupportEnabled = false;

	@IABinding(value = E_DependencyProperty_Biz.E_Property_RemainFlowerCount, format = R.string.object_to_string, dstProp = E_Property.E_TextView_Text)
	private YView<TextView> mFsctFlowerCount;
	/**
	 * The selected state mirrors the follow state; onFavorBtnClicked reads it to choose follow or
	 * cancel.
	 */
	@IAYView(selected = E_DependencyProperty_Biz.E_Property_AttentState)
	private YView<ImageButton> mFsctFavor;
	private long mSpeakerUid;

	@IAEvent(E_Event_Biz.E_AttentLiveFail)
	public void onAttentFail(Integer evt, Object[] args) {
		// args[0] is cast to Long as the uid of the failed follow request.
		long uid = (Long) args[0];
		// The toast shows only if the failure is for the current speaker and the button still
		// shows the unfollowed state.
		if (!mFsctFavor.isSelected() && mSpeakerUid == uid) {
			YToast.show(R.string.attent_fail);
		}
	}

	@IAEvent(E_Event_Biz.E_CancelAttentLiveFail)
	public void onCancelAttentFail(Integer evt, Object[] args) {
		long uid = (Long) args[0];
		// Mirror of onAttentFail: the toast shows only while the button still shows followed and
		// the uid matches the current speaker.
		if (mFsctFavor.isSelected() && mSpeakerUid == uid) {
			YToast.show(R.string.cancel_attent_fail);
		}
	}

	@IABinding(E_DependencyProperty_Biz.E_Property_SpeakerUid)
	public void setSpeakerUid(Long speakerUid) {
		mSpeakerUid = speakerUid;
	}

	@com.duowan.ark.event.IAEvent(Event.NetworkStatusChanged)
	public void onNetworkStatusChanged(Boolean status) {
		L.debug(this, "onNetworkStatusChanged");
		// The live state is read again rather than using the event argument. This path only
		// disables controls; re-enabling waits for onJoinChannelSucceed.
		Boolean isNetworkAvailable = Ln.isNetworkAvailable();
		if (!isNetworkAvailable) {
			setBtnsEnabled(false);
		}
	}

	@IAEvent(E_Event_Biz.E_JoinChannel)
	public void onJoinChannelSucceed(Integer evt, Object[] args) {
		setBtnsEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, R.style.Theme_FullScreenDialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Touches outside the dialog window cancel it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves the key to default handling, so the system still changes
				// the volume; this only syncs the horn icon and seek bar to the music stream level
				// read at that moment.
				if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
					AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (currentVolume > 0) {
						mHornBtn.setBackgroundResource(R.drawable.ico_horn);
					} else {
						mHornBtn.setBackgroundResource(R.drawable.ico_horn_silent);
					}
					// setProgress fires the listener set in initVolume, which writes the same
					// level back to the stream and closes the settings menu.
					mSeek.setProgress(currentVolume);
				}
				return false;
			}
		});
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = (LinearLayout) inflater.inflate(R.layout.liveroom_fullscreen_chat_toolbar, container, false);
		// Order matters: initView fills the view fields that the record bar, listeners, volume and
		// stretch-menu setup all use.
		initView();
		initRecordBar();
		initListeners();
		initVolume();
		initmSetMenuBg();
		firstPressInputEdit = true;
		// mInitMode was set by showLiveBar/showRecordBar before show(), so the correct group is
		// visible from the first frame.
		if (mInitMode == InitMode.LIVE) {
			mRecordBar.setVisibility(View.GONE);
			mFsctLiveLayout.setVisibility(View.VISIBLE);
			mFsctRecordLayout.setVisibility(View.GONE);
		} else {
			mRecordBar.setVisibility(View.VISIBLE);
			mFsctLiveLayout.setVisibility(View.GONE);
			mFsctRecordLayout.setVisibility(View.VISIBLE);
		}
		return mRootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		hasCallShow = false;
	}

	private void initView() {
		llayout = (LinearLayout) mRootView.findViewById(R.id.fsct_llayout);
		mSetView = (LinearLayout) mRootView.findViewById(R.id.fsct_set_view);
		mFullBtn = (Button) mRootView.findViewById(R.id.fsct_full_button);
		mHalfBtn = (Button) mRootView.findViewById(R.id.fsct_half_button);
		mNnoneBtn = (Button) mRootView.findViewById(R.id.fsct_none_button);

		mCloseBtn = (ImageButton) mRootView.findViewById(R.id.fsct_quitfullscreen_button);
		mSetBtn = (ImageButton) mRootView.findViewById(R.id.fsct_set_button);
		mSeek = (SeekBar) mRootView.findViewById(R.id.fsct_seek);
		mHornBtn = (ImageButton) mRootView.findViewById(R.id.fsct_horn);
		mSendBtn = (Button) mRootView.findViewById(R.id.fsct_send_button);
		mInputEdit = (EditText) mRootView.findViewById(R.id.fsct_input_edit);
		// The input cannot take focus until a tap passes the login check in its click listener, so
		// opening the dialog does not pop up the keyboard.
		mInputEdit.setFocusableInTouchMode(false);
		mDismissView2 = mRootView.findViewById(R.id.fsct_dismiss_view2);

		mFsctRecordLayout = (LinearLayout) mRootView.findViewById(R.id.fsct_record_layout);
		mFsctSupport = (ImageButton) mRootView.findViewById(R.id.fsct_support);
		mFsctSupportCount = (TextView) mRootView.findViewById(R.id.fsct_support_count);
		mFsctSupportCount.setText(String.valueOf(mFsctSupportCnt));

		mFsctNonsupport = (ImageButton) mRootView.findViewById(R.id.fsct_nonsupport);
		mFsctNonsupportCount = (TextView) mRootView.findViewById(R.id.fsct_nonsupport_count);
		mFsctNonsupportCount.setText(String.valueOf(mFsctNonsupportCnt));

		mFsctLiveLayout = (LinearLayout) mRootView.findViewById(R.id.fsct_live_layout);
		mFsctFavor = new YView<ImageButton>(mRootView, R.id.fsct_favor);
		mFsctFlowerCount = new YView<TextView>(mRootView, R.id.fsct_flower_count);
		mFsctSendFlower = (ImageButton) mRootView.findViewById(R.id.fsct_send_flower);

		// Applies the enabled state cached by setSupportState before the view existed.
		mFsctRecordLayout.setEnabled(mSupportEnabled);
	}

	private void initRecordBar() {
		mRecordBar = (RelativeLayout) mRootView.findViewById(R.id.record_bar);

		mRecordQuitButton = (ImageView) mRootView.findViewById(R.id.back_btn);
		mRecordQuitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener the quit tap does nothing and the dialog stays open.
				if (null != mOnRecordBarListener) {
					mOnRecordBarListener.onSwitchSmall();
					dismiss();
				}
			}
		});

		mRecordPauseButton = (Button) mRootView.findViewById(R.id.pause_btn);

		if (mRecordPlaying) {
			mRecordPauseButton.setBackgroundResource(R.drawable.record_pause);
		} else {
			mRecordPauseButton.setBackgroundResource(R.drawable.record_play);
		}
		mRecordPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mOnRecordBarListener) {
					// Only the listener is told; the icon changes when the caller reports back
					// through setplayState.
					mOnRecordBarListener.onPause();
				}
			}
		});

		mRecordSeekBar = (SeekBar) mRootView.findViewById(R.id.seek_bar);
		mRecordSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (null != mOnRecordBarListener) {
					mOnRecordBarListener.onStopTrackingTouch(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (null != mOnRecordBarListener) {
					// Forwarded for every change, including programmatic ones from
					// setRecordSeekBarProgress, since fromUser is ignored.
					mOnRecordBarListener.onProgressChanged(progress);
				}
			}
		});

		mRecordCurrent = (TextView) mRootView.findViewById(R.id.current);
		mRecordDuration = (TextView) mRootView.findViewById(R.id.duration);
	}

	/**
	 * Gates the chat, vote, follow and flower controls only; volume, stretch and close controls
	 * stay usable offline.
	 */
	private void setBtnsEnabled(boolean enabled) {
		mSendBtn.setEnabled(enabled);
		mInputEdit.setEnabled(enabled);
		mFsctSupport.setEnabled(enabled);
		mFsctNonsupport.setEnabled(enabled);
		mFsctFavor.setEnabled(enabled);
		mFsctSendFlower.setEnabled(enabled);
	}

	// elasticScreenType: 0 = none, 1 = full screen, 2 = half
	private void initmSetMenuBg() {
		// Only type 0 changes the set-button icon here; for 1 and 2 it keeps its layout default.
		// The switch then highlights the chosen option, and any other value highlights none.
		if (ElasticScreen.elasticScreenType == 0) {
			mSetBtn.setBackgroundResource(R.drawable.ico_elastic_none);
		}

		switch (ElasticScreen.elasticScreenType) {
		case 0:
			mNnoneBtn.setBackgroundResource(R.drawable.button_elastic_none_select);
			break;
		case 1:
			mFullBtn.setBackgroundResource(R.drawable.button_elastic_fullscreen_select);
			break;
		case 2:
			mHalfBtn.setBackgroundResource(R.drawable.button_elastic_half_select);
			break;

		default:
			break;
		}
	}

	private void initVolume() {
		final AudioManager audiomanage = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		mSeek.setMax(audiomanage.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// The initial progress is set before the listener is attached, so it writes nothing to the
		// stream. For example, with the stream muted and volumeSize 7, the slider shows 7 while
		// the horn shows silent.
		if (audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 && volumeSize > 0) {
			mSeek.setProgress(volumeSize);
		} else {
			mSeek.setProgress(audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC));
		}

		if (audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
			mHornBtn.setBackgroundResource(R.drawable.ico_horn_silent);
		}
		mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Any volume change, programmatic ones included, closes the stretch menu.
				hideSetView();
				if (progress > 0) {
					mHornBtn.setBackgroundResource(R.drawable.ico_horn);
				} else {
					mHornBtn.setBackgroundResource(R.drawable.ico_horn_silent);
				}
				// Flags 0 change the level without showing system volume UI.
				audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				mSeek.setProgress(progress);
			}
		});
	}

	public void setOnFullScreenChatToolbarListener(OnFullScreenChatToolbarListener listener) {
		this.mOnFullScreenChatToolbarListener = listener;
	}

	/**
	 * An empty field leaves mInputText unchanged, so the last non-empty text, or what setInputText
	 * stored, is returned.
	 */
	public String getInputText() {
		if (null != mInputEdit) {
			if (!FP.empty(mInputEdit.getText().toString())) {
				mInputText = mInputEdit.getText().toString();
			}
		}
		return mInputText;
	}

	public void setInputText(String text) {
		// The stored text is pushed into the field in onResume.
		mInputText = text;
	}

	private void hideInput() {
		UIUtils.hideKeyboard(mInputEdit);
	}

	private void hideSetView() {
		if (mSetView.getVisibility() == View.VISIBLE) {
			mSetView.setVisibility(View.GONE);
		}
	}

	private void initListeners() {
		// One detector is shared by the three dismiss areas, so taps on any of them behave the
		// same.
		final GestureDetector dismissViewGesture = new GestureDetector(getActivity(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// A confirmed single tap waits out the double-tap timeout. The first tap
						// closes an open menu; otherwise it hides the keyboard and dismisses.
						if (mSetView.getVisibility() == View.VISIBLE) {
							mSetView.setVisibility(View.GONE);
						} else {
							hideInput();
							dismiss();
						}
						return false;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						// Claiming the down event makes onTouch return true, so the view keeps
						// getting the rest of the gesture and taps can be recognised.
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// A double tap leaves full screen. In live mode it posts what=2 to
						// ElasticScreen.handler if one is set; in record mode it calls
						// onSwitchSmall instead.
						hideInput();
						dismiss();
						if (mInitMode == InitMode.LIVE) {
							if (ElasticScreen.handler != null) {
								Message msg = new Message();
								msg.what = 2;
								ElasticScreen.handler.sendMessage(msg);
							}
						} else {
							if (null != mOnRecordBarListener) {
								mOnRecordBarListener.onSwitchSmall();
							}
						}
						return true;
					}
				});

		mRootView.findViewById(R.id.fsct_dismiss_view).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return dismissViewGesture.onTouchEvent(event);
			}
		});
		mRootView.findViewById(R.id.fsct_dismiss_view1).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return dismissViewGesture.onTouchEvent(event);
			}
		});
		mDismissView2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return dismissViewGesture.onTouchEvent(event);
			}
		});
		llayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets child controls still receive the touch after the menu is
				// closed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideSetView();
				}
				return false;
			}
		});

		mSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSetView();
				// The listener decides if the trimmed text is accepted. On true the field is
				// cleared and the dialog dismissed; on false the text stays. Reporting runs
				// whenever a listener is set, whatever it returns.
				String text = mInputEdit.getText().toString().trim();
				if (null != mOnFullScreenChatToolbarListener) {
					if (mOnFullScreenChatToolbarListener.onSendText(text)) {
						mInputEdit.setText("");
						hideInput();
						dismiss();
					}
					Ln.reportEvent("channel-sendmessage");
					UserActionReportHelper.getInstance().put("0x10000788", 1);
					HeartBeatUtil.getInstance().put("&smn=", 1);
				}
			}
		});
		mInputEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus and the keyboard are granted only when YY.login returns true.
				if (YY.login(getActivity())) {
					mInputEdit.setFocusableInTouchMode(true);
					mInputEdit.requestFocus();
					if (firstPressInputEdit) {
						UIUtils.showKeyboard(mInputEdit);
						// Always becomes false here, so later taps only focus the field without
						// forcing the keyboard.
						firstPressInputEdit = firstPressInputEdit ? false : true;
					}
				}
			}
		});
		mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action is consumed; other editor actions get default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					UIUtils.hideKeyboard(mInputEdit);
					handled = true;
				}
				return handled;
			}
		});
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideInput();
				dismiss();
				// Unlike the double tap, closing posts the handler message in both modes, and
				// record mode also calls onSwitchSmall.
				if (ElasticScreen.handler != null) {
					Message msg = new Message();
					msg.what = 2;
					ElasticScreen.handler.sendMessage(msg);
				}
				if (mInitMode == InitMode.RECORD) {
					if (null != mOnRecordBarListener) {
						mOnRecordBarListener.onSwitchSmall();
					}
				}
			}
		});
		mSetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSetView.getVisibility() == View.VISIBLE) {
					mSetView.setVisibility(View.GONE);
				} else {
					hideInput();
					// The spacer width is built from the toolbar controls' measured widths plus
					// dimension resources, minus ndp_90, so the menu offset follows the real
					// layout. Measured widths are valid here because the toolbar has been laid out
					// before it can be tapped.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.MATCH_PARENT);
					params.width = mCloseBtn.getMeasuredWidth()
							+ (int) (3 * getResources().getDimension(R.dimen.fullscreen_chat_toolbar_icon_width))
							+ (int) (getResources().getDimension(R.dimen.ndp_3)) + mHornBtn.getMeasuredWidth()
							+ mSeek.getMeasuredWidth() + mSetBtn.getMeasuredWidth() / 2
							- (int) getResources().getDimension(R.dimen.ndp_90);
					mDismissView2.setLayoutParams(params);
					mSetView.setVisibility(View.VISIBLE);
				}
			}
		});

		mFullBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-selecting the current type does nothing. Otherwise the old option's highlight
				// is cleared, the shared static type is updated, and the menu closes.
				if (ElasticScreen.elasticScreenType != 1) {
					if (ElasticScreen.elasticScreenType == 2) {
						mHalfBtn.setBackgroundResource(R.drawable.button_elastic_half);
					} else if (ElasticScreen.elasticScreenType == 0) {
						mNnoneBtn.setBackgroundResource(R.drawable.button_elastic_none);
					}
					ElasticScreen.elasticScreenType = 1;
					mFullBtn.setBackgroundResource(R.drawable.button_elastic_fullscreen_select);
					mSetView.setVisibility(View.GONE);
					mSetBtn.setBackgroundResource(R.drawable.ico_elastic_fullscreen);
				}
			}
		});

		mHalfBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Types 1 and 2 give the set button the same icon; only type 0 uses the none icon.
				if (ElasticScreen.elasticScreenType != 2) {
					if (ElasticScreen.elasticScreenType == 1) {
						mFullBtn.setBackgroundResource(R.drawable.button_elastic_fullscreen);
					} else if (ElasticScreen.elasticScreenType == 0) {
						mNnoneBtn.setBackgroundResource(R.drawable.button_elastic_none);
					}
					ElasticScreen.elasticScreenType = 2;
					mHalfBtn.setBackgroundResource(R.drawable.button_elastic_half_select);
					mSetView.setVisibility(View.GONE);
					mSetBtn.setBackgroundResource(R.drawable.ico_elastic_fullscreen);
				}
			}
		});

		mNnoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ElasticScreen.elasticScreenType != 0) {
					if (ElasticScreen.elasticScreenType == 1) {
						mFullBtn.setBackgroundResource(R.drawable.button_elastic_fullscreen);
					} else if (ElasticScreen.elasticScreenType == 2) {
						mHalfBtn.setBackgroundResource(R.drawable.button_elastic_half);
					}
					ElasticScreen.elasticScreenType = 0;
					mNnoneBtn.setBackgroundResource(R.drawable.button_elastic_none_select);
					mSetView.setVisibility(View.GONE);
					mSetBtn.setBackgroundResource(R.drawable.ico_elastic_none);
				}
			}
		});
		mHornBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudioManager audiomanage = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
				// The horn toggles mute. For example, at level 9 a tap saves 9 and mutes, and a
				// second tap restores 9. If the stream is muted with nothing saved, a tap stores 0
				// and stays muted.
				if (audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 && volumeSize > 0) {
					mHornBtn.setBackgroundResource(R.drawable.ico_horn);
					audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, volumeSize, 0);
					mSeek.setProgress(volumeSize);
				} else {
					volumeSize = mSeek.getProgress();
					mHornBtn.setBackgroundResource(R.drawable.ico_horn_silent);
					audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					mSeek.setProgress(0);
				}
			}
		});

		mFsctSendFlower.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (YY.login(getActivity())) {
					// Sending flowers and following both require YY.login to return true and use
					// the speaker uid from the binding.
					UserToolbar.onSendFlowerBtnClicked(getActivity(), mSpeakerUid);
					Ln.reportEvent("channel-sendflower");
					UserActionReportHelper.getInstance().put("0x10000786", 1);
				}
			}
		});

		mFsctFavor.get().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (YY.login(getActivity())) {
					onFavorBtnClicked();
					Ln.reportEvent("channel-follow");
					UserActionReportHelper.getInstance().put("0x10000787", 1);
				}
			}
		});

		this.mFsctSupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (YY.login(getActivity())) {
					// A vote reaches the listener only before judging. The displayed counts change
					// only when the caller calls setSupportCount.
					if (!mSupportJudged) {
						if (null != mOnRecordBarListener) {
							mOnRecordBarListener.onClickSupport(v);
						}
					} else {
						YToast.show(R.string.already_judged_record);
					}
				}
			}

		});

		this.mFsctNonsupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (YY.login(getActivity())) {
					if (!mSupportJudged) {
						if (null != mOnRecordBarListener) {
							mOnRecordBarListener.onClickNonsupport(v);
						}
					} else {
						YToast.show(R.string.already_judged_record);
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores text stored through setInputText or read by getInputText each time the dialog
		// resumes.
		mInputEdit.setText(mInputText);
	}

	private void onFavorBtnClicked() {
		// A uid of 0 means no speaker is bound. The follow result comes back through the bound
		// follow state, and failures through onAttentFail/onCancelAttentFail.
		if (mSpeakerUid == 0) {
			YToast.show(R.string.no_speaker_to_attent);
		} else {
			if (mFsctFavor.isSelected()) {
				Ln.call(E_Interface_Biz.E_cancelAttentLive, mSpeakerUid);
			} else {
				Ln.call(E_Interface_Biz.E_attentLive, mSpeakerUid);
			}
		}
	}

	public void showLiveBar(android.app.FragmentManager fm) {
		if (!hasCallShow) {
			hasCallShow = true;
			// The mode must be set before show(), because onCreateView reads it.
			mInitMode = InitMode.LIVE;
			this.show(fm, TAG);
		}
	}

	public void showRecordBar(android.app.FragmentManager fm, OnRecordBarListener listener, long supportCount,
			long nonsupportCount) {
		if (!hasCallShow) {
			hasCallShow = true;
			mInitMode = InitMode.RECORD;
			// show() commits the fragment later, so the count views may still be null here. The
			// counts are cached for initView, and existing views are updated directly.
			this.show(fm, TAG);
			mOnRecordBarListener = listener;
			mFsctSupportCnt = supportCount;
			mFsctNonsupportCnt = nonsupportCount;
			if (null != mFsctSupportCount) {
				mFsctSupportCount.setText(String.valueOf(supportCount));
			}
			if (null != mFsctNonsupportCount) {
				mFsctNonsupportCount.setText(String.valueOf(nonsupportCount));
			}
		}
	}

	// for record
	public void setRecordBarCurrent(int current) {
		// These setters skip views that are not built yet; only the play state and support flags
		// are cached for later creation.
		if (null != mRecordCurrent) {
			mRecordCurrent.setText(getTime(current));
		}
	}

	public void setRecordSeekBarEnable(boolean enable) {
		if (null != mRecordSeekBar) {
			mRecordSeekBar.setEnabled(enable);
		}
	}

	/**
	 * The max is taken as milliseconds and also becomes the duration label through getTime.
	 */
	public void setRecordSeekBarMax(int max) {
		if (null != mRecordSeekBar) {
			mRecordSeekBar.setMax(max);
		}

		if (null != mRecordDuration) {
			mRecordDuration.setText(getTime(max));
		}
	}

	public void setRecordSeekBarProgress(int progress) {
		if (null != mRecordSeekBar) {
			mRecordSeekBar.setProgress(progress);
		}
	}

	/**
	 * Enable is applied now if the layout exists and cached for initView. A judged record makes
	 * both vote buttons show a toast instead of voting.
	 */
	public void setSupportState(boolean enable, boolean judged) {
		if (null != mFsctRecordLayout) {
			mFsctRecordLayout.setEnabled(enable);
		}
		mSupportEnabled = enable;
		mSupportJudged = judged;
	}

	/**
	 * The cached counts are not updated, so a recreated view shows the counts passed to
	 * showRecordBar.
	 */
	public void setSupportCount(int support, int nonSupport) {
		if (null != mFsctSupportCount) {
			mFsctSupportCount.setText(String.valueOf(support));
		}
		if (null != mFsctNonsupportCount) {
			mFsctNonsupportCount.setText(String.valueOf(nonSupport));
		}
	}

	public void setplayState(boolean playing) {
		mRecordPlaying = playing;

		if (null != mRecordPauseButton) {
			if (playing) {
				mRecordPauseButton.setBackgroundResource(R.drawable.record_pause);
			} else {
				mRecordPauseButton.setBackgroundResource(R.drawable.record_play);
			}
		}
	}

	// formats milliseconds as h:mm:ss
	private String getTime(int time) {
		// Sub-second parts are dropped. For example, 3725000 ms gives 3725 s: second 5, minute 62,
		// hour 1, minute 2, so the text is "1:02:05".
		int totalSeconds = time / 1000;
		int second = totalSeconds % 60;
		int minute = totalSeconds / 60;
		int hour = minute / 60;
		minute %= 60;
		return String.format("%d:%02d:%02d", hour, minute, second);
	}

	/**
	 * 弹幕发送回调
	 */
	private OnFullScreenChatToolbarListener mOnFullScreenChatToolbarListener;

	/**
	 * 发送弹幕的回调接口
	 */
	public interface OnFullScreenChatToolbarListener {
		/**
		 * Returning true marks the text accepted, so the toolbar clears the field and dismisses
		 * itself.
		 */
		public boolean onSendText(String text);
	}

	/**
	 * Receives the record-mode actions: voting, leaving full screen, pause taps and playback
	 * seek-bar movement.
	 */
	public interface OnRecordBarListener {
		public void onClickSupport(View view);

		public void onClickNonsupport(View view);

		public void onSwitchSmall();

		public void onPause();

		public void onProgressChanged(int progress);

		public void onStopTrackingTouch(int progress);
	}

	private String mInputText = "";
	/**
	 * LIVE is the default, so a plain show() without the show methods builds the live layout.
	 */
	private InitMode mInitMode = InitMode.LIVE;

	private static enum InitMode {
		LIVE, RECORD
	}
}
