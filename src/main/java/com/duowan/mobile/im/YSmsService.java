/*
 * Sends SMS text messages through the platform SmsManager on a background task and turns the
 * resulting sent, delivered and incoming-SMS broadcasts into events on the UserInfoService given
 * to the constructor. The public sendSmsMessage overloads filter numbers, then
 * sendSmsMessageNative queues a Runnable that builds a fresh SmsExt for each send. SmsExt
 * registers three receivers, sends with one-shot PendingIntents and, in synchronous mode, waits up
 * to 60 seconds before unregistering them. Each receiver forwards to the shared mReceiver
 * listener, which checks result codes and the "SendTo" extra and calls notifyEvent.
 */
package com.duowan.mobile.im;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class YSmsService {
	
	public final String OFFLINE_MSG_TEXT = "[yy:text]";
	
	public final String OFFLINE_MSG_VOICE = "[yy:voice]";
	
	public final String OFFLINE_MSG_PHOTO = "[yy:photo]";
	
	public final String OFFLINE_MSG_CALL = "[yy:call]";
	
	public static final int OFFLINE_MSG_TYPE_TEXT = 0;
	
	public static final int OFFLINE_MSG_TYPE_VOICE = 1;
	
	public static final int OFFLINE_MSG_TYPE_PHOTO = 2;
	
	public static final int OFFLINE_MSG_TYPE_CALL = 3;
	
	/**
	 * System broadcast for incoming SMS; unlike the two app actions below, it is registered
	 * through registerReceiver, without the not-exported flag.
	 */
	public static final String ACTION_RECEIVE_SMS = "android.provider.Telephony.SMS_RECEIVED";
	
	/**
	 * The sent and deliver actions travel in PendingIntents restricted to this package with
	 * setPackage, and on API 33+ are registered as not exported.
	 */
	public static final String ACTION_SENT_SMS = "com.duowan.ymessage.SENT_SMS";
	
	public static final String ACTION_DELIVER_SMS = "com.duowan.ymessage.DELIVER_SMS";
	
	private Context mContext = null;
	private UserInfoService mService = null;
	
	/**
	 * The context comes from the ServiceConfig singleton at construction; every event below goes
	 * to the service passed here.
	 */
	public YSmsService(UserInfoService service) {
		this.mContext = ServiceConfig.getInstance().context();
		this.mService = service;
	}

	/**
	 * matches requires the whole string to be digits, so "+8613800000000" or "" is rejected and
	 * only logged, with no failure event; a null id throws at matches.
	 */
	public void sendSmsMessage(String toUserId, String content) {
		YLog.debug(this, "sendSmsMessage %s to %s", content, toUserId);
		final String smsNumber = toUserId;
		if (!smsNumber.matches("[0-9]+")) {
			YLog.info(this, "The phone number is not valid, number=" + smsNumber);
			return;
		}
		sendSmsMessageNative(smsNumber, content);
	}

	/**
	 * Uses StringUtils.isValidMobileNumber rather than the digit regex; invalid entries are
	 * skipped while the rest are each sent as a separate async task.
	 */
	public void sendSmsMessage(List<String> toUsers, String content) {
		YLog.debug(this, "sendSmsMessages %s to %s", toUsers, content);
		for (String user : toUsers) {
			if (!StringUtils.isValidMobileNumber(user)) {
				YLog.info(this, "The phone number is not valid, number=" + user);
				continue;
			}
			sendSmsMessageNative(user, content);
		}
	}
	
	/**
	 * smsTxtSync is true, so the worker thread blocks for up to 60 seconds; any exception,
	 * including a non-OK sent code, becomes a LOGIN_SMS_SEND false event.
	 */
	private void sendSmsMessageNative(final String toUserPhoneNumber, final String content) {
		YLog.debug(this, "sendSmsMessageNative %s to %s", content, toUserPhoneNumber);
		final Context c = mContext;
		Runnable r = new Runnable() {

			@Override
			public void run() {
				SmsExt sender = new SmsExt();
				try {
					sender.send(c, toUserPhoneNumber, content, mReceiver, true);
				} catch (Exception e) {
					YLog.error(this, "can not send sms: %s", e);
					mService.notifyEvent(UserInfoService.CallbackMessage.LOGIN_SMS_SEND, false);
				}
			}
		};
		YService.asyncRun(r);
	}

	/**
	 * Fields are volatile because send runs on a worker thread while the receivers run on the
	 * thread that delivers broadcasts, and both sides read and clear them.
	 */
	public static class SmsExt {
		private static final int SMS_TIMEOUT_SEC = 60;

		public static class SmsExtException extends Exception {
			public SmsExtException(String message) {
				super(message);
			}
		}

		private volatile Context mContext;
		private volatile BroadcastReceiver mDeliveryReceiver;
		private volatile BroadcastReceiver mSentReceiver;
		private volatile BroadcastReceiver mReceivedReceiver;

		/**
		 * Set just before sendTextMessage so each receiver can log the elapsed time since the
		 * send.
		 */
		private volatile long mSendStartMillis = 0;

		/**
		 * mContext is cleared last because the three release helpers read it; clearing it first
		 * would skip every unregister.
		 */
		public void release() {
			releaseSentReceiver();
			releaseDeliveredReceiver();
			releaseReceivedReceiver();

			mContext = null;
		}

		/**
		 * Copies the volatile fields to locals, unregisters and then nulls the field, so a second
		 * call does nothing; exceptions from unregistering an already removed receiver are
		 * swallowed, since both onReceive and release() call this.
		 */
		private void releaseDeliveredReceiver() {
			Context c = mContext;
			BroadcastReceiver deliveredReceiver = mDeliveryReceiver;
			if (c != null && deliveredReceiver != null) {
				try {
					c.unregisterReceiver(deliveredReceiver);
				} catch (Exception e) {
				}
			}
			mDeliveryReceiver = null;
		}

		private void releaseSentReceiver() {
			Context c = mContext;
			BroadcastReceiver sentReceiver = mSentReceiver;
			if (c != null && sentReceiver != null) {
				try {
					c.unregisterReceiver(sentReceiver);
				} catch (Exception e) {
				}
			}
			mSentReceiver = null;
		}
		
		private void releaseReceivedReceiver() {
			Context c = mContext;
			BroadcastReceiver receivedReceiver = mReceivedReceiver;
			if (c != null && receivedReceiver != null) {
				try {
					c.unregisterReceiver(receivedReceiver);
				} catch (Exception e) {
				}
			}
			mReceivedReceiver = null;
		}

		private void registerReceiver(final Context c, BroadcastReceiver receiverToRegister, String action) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(action);
			c.registerReceiver(receiverToRegister, intentFilter);
		}

		/**
		 * On API 33+ (TIRAMISU) RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this
		 * app; older versions use the plain overload.
		 */
		private void registerAppReceiver(final Context c, BroadcastReceiver receiverToRegister, String action) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(action);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				c.registerReceiver(receiverToRegister, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				c.registerReceiver(receiverToRegister, intentFilter);
			}
		}

		public void send(final Context c, String toNumber, String smsText, final OnSmsListener listener, boolean smsTxtSync) throws Exception {
			// 初始化短信管理器对象[获取默认的短信管理器]
			SmsManager smsMgr = SmsManager.getDefault();
			// 发送短信放送之后传递过来的意图
			PendingIntent sentIntent = PendingIntent.getBroadcast(c, 0, new Intent(ACTION_SENT_SMS).setPackage(c.getPackageName()).putExtra("SendTo", toNumber), PendingIntent.FLAG_ONE_SHOT);
			// 回执是否送达
			PendingIntent deliveryIntent = PendingIntent.getBroadcast(c, 0, new Intent(ACTION_DELIVER_SMS).setPackage(c.getPackageName()).putExtra("SendTo", toNumber), PendingIntent.FLAG_ONE_SHOT);

			// The latch counts 2 while three receivers count down, so the wait ends after the
			// first two callbacks of any kind, e.g. sent then delivered, or on timeout.
			final CountDownLatch latch = smsTxtSync ? new CountDownLatch(2) : null;
			// Set in the sent receiver's onReceive, the only place its result code can be read.
			final int[] sentResultCode = {Activity.RESULT_CANCELED};
			// Wraps the whole sequence so any failure unregisters the receivers before the
			// exception is rethrown.
			try {
				// Drops receivers left over from an earlier send on this instance.
				release();
				BroadcastReceiver sentReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context c, Intent intent) {
						YLog.info(SmsExt.class, "SMS sent, intent %s, time millis %d.", intent, System.currentTimeMillis() - mSendStartMillis);
						sentResultCode[0] = getResultCode();
						printSmsErrorCode(this, intent);
						if (smsTxtSync) {
							latch.countDown();
						}
						// Each receiver unregisters itself after its first broadcast, matching the
						// FLAG_ONE_SHOT intents.
						releaseSentReceiver();
						listener.onSmsSent(this, c, intent);
					}
				};

				BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context c, Intent intent) {
						final String rawPdu = intent == null ? null : intent.getStringExtra("pdu");
						YLog.info(SmsExt.class, "delivered SMS, raw pdu : %s, intent : %s, time millis %d.", rawPdu, intent,
								System.currentTimeMillis() - mSendStartMillis);
						printSmsErrorCode(this, intent);
						if (smsTxtSync) {
							latch.countDown();
						}
						releaseDeliveredReceiver();
						listener.onSmsDelivered(this, c, intent);
					}
				};
				
				BroadcastReceiver receivedReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context c, Intent intent) {
						printSmsErrorCode(this, intent);
						if (smsTxtSync) {
							latch.countDown();
						}
						releaseReceivedReceiver();
						listener.onSmsReceived(this, c, intent);
					}
				};

				// Fields are stored before registering, so if a later registration throws, the
				// catch can still unregister the ones already added.
				mContext = c;
				mSentReceiver = sentReceiver;
				mDeliveryReceiver = deliveredReceiver;
				mReceivedReceiver = receivedReceiver;

				registerAppReceiver(c, sentReceiver, ACTION_SENT_SMS);
				registerAppReceiver(c, deliveredReceiver, ACTION_DELIVER_SMS);
				registerReceiver(c, receivedReceiver, ACTION_RECEIVE_SMS);

				YLog.info(this, "to send text message.");
				mSendStartMillis = System.currentTimeMillis();
				smsMgr.sendTextMessage(toNumber, null, smsText, sentIntent, deliveryIntent);
				YLog.info(this, "to send text message, await.");
				if (smsTxtSync) {
					// A timeout is only logged; if the sent broadcast never came, the result stays
					// RESULT_CANCELED.
					if (!latch.await(SMS_TIMEOUT_SEC, TimeUnit.SECONDS)) {
						YLog.info(this, "timeout on awaiting result of sending text message");
					}
					// Only the synchronous path releases here; otherwise each receiver stays
					// registered until it fires and removes itself.
					release();
				}
				final int ret = sentResultCode[0];
				YLog.debug(this, "text message sent result %d.", ret);
				// RESULT_CANCELED (0) is treated as "no result" and returns normally, RESULT_OK
				// (-1) is success, and any other code, e.g. RESULT_ERROR_GENERIC_FAILURE (1),
				// throws.
				if (ret == Activity.RESULT_CANCELED) {
					YLog.info(SmsExt.class, "result is RESULT_CANCELED.");
				} else if (ret != Activity.RESULT_OK) {
					throw new SmsExtException("Send SMS Error : " + ret);
				}
			} catch (Exception e) {
				// The same exception is rethrown, so sendSmsMessageNative can report the failure.
				release();
				YLog.error(SmsExt.class, "Exception when sending SMS : %s.", e);
				throw e;
			}
		}
	}

	/**
	 * Only logs; for a generic failure it looks for "errorCode" first with getIntExtra, then in
	 * the extras bundle, with Integer.MAX_VALUE marking it absent.
	 */
	private static void printSmsErrorCode(BroadcastReceiver r, Intent data) {
		if (data != null) {
			int resultCode = r.getResultCode();
			if (resultCode != Activity.RESULT_OK) {
				YLog.info(YSmsService.class, "Sms failure, result code is %d", resultCode);
				if (resultCode == SmsManager.RESULT_ERROR_GENERIC_FAILURE) {
					int smsErrorCode = data.getIntExtra("errorCode", Integer.MAX_VALUE);
					if (smsErrorCode == Integer.MAX_VALUE) {
						Bundle ext = data.getExtras();
						if (ext != null) {
							smsErrorCode = ext.getInt("errorCode", Integer.MAX_VALUE);
						}
					}

					if (smsErrorCode != Integer.MAX_VALUE) {
						YLog.info(YSmsService.class, "Sms failure, errorCode is %d", smsErrorCode);
					}
				}
			}
		}
	}

	/**
	 * Shared by every SmsExt send; each method gets the receiver that is still inside onReceive,
	 * so getResultCode is valid there.
	 */
	private OnSmsListener mReceiver = new OnSmsListener() {

		@Override
		public void onSmsReceived(BroadcastReceiver receiver, Context c, Intent intent) {
			Bundle data = intent.getExtras();
			final String action = intent.getAction();
			YLog.debug(this, "Sms onReceive %s", action);
			int resultCode = receiver.getResultCode();
			if (resultCode != Activity.RESULT_OK) {
				YLog.error(this, "onSmsReceived, send failed for %d.", resultCode);
			}
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// retrieve the incoming SMS message and process it:
				Object[] pdusObj = (Object[]) bundle.get("pdus");

				if (pdusObj != null) {
					for (Object p : pdusObj) {
						SmsMessage sms = SmsMessage.createFromPdu((byte[]) p);
						if (sms == null) {
							return;
						}
						String sender = sms.getOriginatingAddress();
						if (sender == null) {
							return;
						}
						String content = sms.getMessageBody();
						YLog.info(this, "sender: " + sender);
						// Called once per part, so a multipart message raises several events; the
						// number passed is whatever the broadcast's "SendTo" key holds, not the
						// sender address.
						onYYSmsReceived(c, content, bundle);
					}
				}
			}
		}

		@Override
		public void onSmsSent(BroadcastReceiver receiver, Context c, Intent intent) {
			Bundle data = intent.getExtras();
			final String action = intent.getAction();
			YLog.debug(this, "Sms onReceive Sent %s", action);
			int resultCode = receiver.getResultCode();
			if (resultCode != Activity.RESULT_OK) {
				YLog.error(this, "ACTION_SENT_SMS, send failed for %d.", resultCode);
			} else {
				// Only a successful send forwards the extras, whose "SendTo" value was put there
				// by send.
				onReceivedSent(data);
			}
		}
		
		@Override
		public void onSmsDelivered(BroadcastReceiver receiver, Context c, Intent intent) {
			Bundle data = intent.getExtras();
			final String action = intent.getAction();
			YLog.debug(this, "Sms onReceive Delivered %s", action);
			int resultCode = receiver.getResultCode();
			if (resultCode != Activity.RESULT_OK) {
				YLog.error(this, "ACTION_DELIVER_SMS, deliver failed for %d.", resultCode);
			} else if (data != null) {
				final String phoneNum = getSendTo(data);
				YLog.info(this, "Deliver a SMS message.");
				mService.notifyEvent(UserInfoService.CallbackMessage.SMS_MESSAGE_DELIVERED, phoneNum);
			}
		}
	};

	private void onReceivedSent(Bundle bundle) {
		if (bundle != null) {
			final String phoneNum = getSendTo(bundle);
			YLog.debug(this, "Send a SMS message. sendTo: %s", phoneNum);
			mService.notifyEvent(UserInfoService.CallbackMessage.SMS_MESSAGE_SENT, phoneNum);
		}
	}
	
	/**
	 * 获取发送到的号码
	 */
	private static String getSendTo(Bundle bundle) {
		return bundle.getString("SendTo");
	}

	/**
	 * An incoming SMS raises SMS_MESSAGE_DELIVERED, the same event as a delivery report; the
	 * content is only logged.
	 */
	private void onYYSmsReceived(Context c, String content, Bundle data) {
		if (data != null) {
			YLog.debug(this, "onYYSmsReceived, sentto %s, content is %s", getSendTo(data), content);
			mService.notifyEvent(UserInfoService.CallbackMessage.SMS_MESSAGE_DELIVERED, getSendTo(data));
		} else {
			YLog.error(this, "onYYSmsReceived : Bundle null.");
		}
	}
	
	/**
	 * The receiver parameter lets implementations read getResultCode while the broadcast is still
	 * being handled.
	 */
	public static interface OnSmsListener {

		void onSmsReceived(BroadcastReceiver receiver, Context c, Intent intent);

		void onSmsSent(BroadcastReceiver receiver, Context c, Intent intent);
		
		void onSmsDelivered(BroadcastReceiver receiver, Context c, Intent intent);
	}
}
