/*
 * Sends user feedback text through AppModel and relays the resulting status to listeners. The
 * constructor registers the module with NotificationCenter, and onFeedback logs the status and
 * republishes it with sendEventMain as the single event argument.
 */
package com.duowan.sdk.user;

import com.duowan.ark.util.L;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.AppModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.AppCallback;

public class FeedbackModule extends com.duowan.ark.module.Module implements AppCallback.Feedback {
  public FeedbackModule() {
    mName = E_Const_Biz.moduleName("yy.user.feedback");
    NotificationCenter.INSTANCE.addObserver(this);
    L.info(this, "FeedbackModule constructed");
  }

  public static void feedback(String comments, boolean advanceFeedBack) {
    AppModel.sendFeedback(comments, advanceFeedBack, null);
  }

  @Override
  public void onFeedback(TypeInfo.YYFeedbackStatus arg) {
    L.info(this, "onFeedback: %s", arg.toString());
    sendEventMain(E_Event_Biz.E_FeedbackResult_Arrived, new Object[]{arg});
  }
}
