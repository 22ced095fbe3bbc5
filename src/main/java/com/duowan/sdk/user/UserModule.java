/*
 * Keeps the signed-in user's profile in the shared Properties and updates it from SDK callbacks.
 * onSelfInfoReady copies nickname, fans, signature, gender, birthday, location, portrait and imid
 * from SelfInfoModel. Later callbacks refresh the portrait, imid and score, and report failures as
 * events. updateMyInfo pushes the edited Properties back through SelfInfoModel.updateSelfInfo.
 * updateMyPortrait hands a file path to updateHdLogo, and onUpdateHdLogo applies the new portrait
 * or reports failure.
 */
package com.duowan.sdk.user;

import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.duowan.ark.app.E_Const;
import com.duowan.ark.module.Module;
import com.duowan.ark.util.FP;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Properties;
import com.nostra13.universalimageloader.utils.L;
import com.yy.androidlib.util.logging.Logger;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.ImModel;
import com.yy.sdk.LoginModel;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.ImCallback;
import com.yy.sdk.callback.SelfInfoCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserModule extends Module
    implements SelfInfoCallback.SelfInfo, ImCallback.UserPortrait, ImCallback.BuddyInfo,
    ImCallback.UserDetail, ImCallback.UpdateMyPortrait, SelfInfoCallback.HdLogo {
  public UserModule() {
    mName = E_Const.moduleName("yy.user");
    NotificationCenter.INSTANCE.addObserver(this);
  }

  public void loadMyInfo() {
    Log.e("devlog", " loadMyInfo ,nick = " + SelfInfoModel.nickName() + " isUserLogin() = "
        + LoginModel.isUserLogin());

    long myImId = SelfInfoModel.imid();
    // An imid of 0 means it is not known yet, so it is queried by uid, and onUserImid stores a
    // non-zero answer for this uid. Otherwise it is stored directly.
    if (myImId == 0) {
      ImModel.queryUserImId(FP.toList(SelfInfoModel.uid()));
    } else {
      Properties.imid.set(myImId);
    }

    Properties.nickName.set(SelfInfoModel.nickName());

    Properties.fans.set(SelfInfoModel.fans());
    Properties.signature.set(SelfInfoModel.signature());
    Properties.isMale.set(SelfInfoModel.gender() == TypeInfo.Gender.MALE);
    Properties.birthday.set(SelfInfoModel.birthday());
    Properties.location.set(new Pair<>(SelfInfoModel.province(), SelfInfoModel.city()));
    // The 1x1 portrait URL takes priority. When it is empty, the numeric portrait value is stored
    // as its decimal string, e.g. value 5 becomes Uri "5".
    if (!FP.empty(SelfInfoModel.getMyProtrait1x1())) {
      Properties.portrait.set(Uri.parse(SelfInfoModel.getMyProtrait1x1()));
    } else {
      Properties.portrait
          .set(Uri.parse(String.valueOf(SelfInfoModel.myPortraitValue())));
    }
    // This is sent only after every property is set, so listeners read the refreshed profile.
    sendEvent(E_Event_Biz.E_NickNameUpdateEvent, new Object[]{SelfInfoModel.nickName()}); // 该事件携带nickName
  }

  public boolean updateMyInfo() {
    TypeInfo.UserDetailInfo userInfo = new TypeInfo.UserDetailInfo();
    userInfo.userInfo = new TypeInfo.UserInfo();
    userInfo.userInfo.baseInfo = new TypeInfo.UserBaseInfo();
    // Gender defaults to FEMALE, and only a true isMale selects MALE.
    TypeInfo.Gender gender = TypeInfo.Gender.FEMALE;

    if (Properties.isMale.get()) {
      gender = TypeInfo.Gender.MALE;
    }

    userInfo.userInfo.baseInfo.gender = gender;
    userInfo.userInfo.baseInfo.nick = Properties.nickName.get();
    userInfo.userInfo.signature = Properties.signature.get();
    userInfo.province = Properties.location.get().first;
    userInfo.city = Properties.location.get().second;
    userInfo.birthday = Properties.birthday.get();

    userInfo.userInfo.baseInfo.uid = SelfInfoModel.uid();
    userInfo.userInfo.imId = SelfInfoModel.imid();
    userInfo.userInfo.pid = SelfInfoModel.pid();
    userInfo.userInfo.exp = SelfInfoModel.experience();
    userInfo.userInfo.fansCount = SelfInfoModel.fans();
    userInfo.userInfo.imId = SelfInfoModel.imid();

    // The values come straight from Properties, so location must hold a Pair with province first
    // and city second, as loadMyInfo stores it.
    TypeInfo.ModelCallResult result = SelfInfoModel
        .updateSelfInfo(new SelfInfoModel.UpdateInfo().updateBirthday(Properties.birthday.get())
            .updateCity(Properties.location.get().second).updateGender(gender)
            .updateNickName(Properties.nickName.get())
            .updateProvince(Properties.location.get().first)
            .updateSignature(Properties.signature.get()));
    // Only ModelCallResultOk returns true; every other result counts as failure.
    if (result == TypeInfo.ModelCallResult.ModelCallResultOk) {
      Log.e("UserModule", " UserModule -> updateMyInfo  finish ");
      return true;
    } else {
      Log.e("UserModule", " UserModule -> updateMyInfo  fail ");
      return false;
    }
  }

  public void updateMyPortrait(String path) {
    SelfInfoModel.updateHdLogo(path);
  }

  /** 尝试更新，并返回是否成功 */
  private boolean tryUpdateMyPortrait(TypeInfo.UserPortrait portrait, long myUid) {
    // Entries for other users are ignored. A non-empty URL is preferred; otherwise a valueID above
    // 0 is stored as its decimal string. With no URL and a valueID of 0 or less, the portrait is
    // unchanged and false is returned.
    if (portrait.uid == myUid) {
      if (!FP.empty(portrait.portraitUrl)) {
        Properties.portrait.set(Uri.parse(portrait.portraitUrl));
        return true;
      }

      if (portrait.valueID > 0) {
        Properties.portrait.set(Uri.parse(String.valueOf(portrait.valueID)));
        return true;
      }
    }

    return false;
  }

  private void requestMyFlower() {
    // This only clears the flower property; nothing is requested here.
    Properties.flower.reset();
  }

  /***
   * 事件响应
   ****/

  @Override
  public void onUpdateMyInfo(boolean success) {}

  /** 更新失败时通知客户端。 */
  @Override
  public void onUpdateMyPortrait1x1Result(int resCode) {
    // Only negative codes are reported; zero and positive codes produce no event.
    if (resCode < 0) {
      sendEventMain(E_Event_Biz.E_UpdateMyPortrait_Failed, new Object[]{resCode});
    }
  }

  @Override
  public void onUpdateMyProtrait1x1Ack(String url) {
    Properties.portrait.set(Uri.parse(url));
  }

  /** 自己信息ok */
  @Override
  public void onSelfInfoReady() {
    // The profile is loaded first, then the flower property is reset.
    loadMyInfo();
    requestMyFlower();
  }

  /** **************************************************************************************************************** */
  /*
   * 用户详细信息查询 返回
   */

  @Override
  public void onUserDetail(TypeInfo.UserDetailInfo userInfo) {
    Logger.debug(this, "user: %d detail ack", userInfo.userInfo.baseInfo.uid);
    sendEventMain(E_Event_Biz.E_User_GetUserDetail_Success, new Object[]{userInfo});
    // exp is narrowed to int, so values outside the int range wrap around.
    Properties.score.set((int) userInfo.userInfo.exp);
  }

  @Override
  public void onUserDetailFail(long uid) {}

  /**
   * 用户头像信息获取
   */
  @Override
  public void onUserPortrait1x1Ack(List<TypeInfo.UserPortrait> plist) {
    Iterator<TypeInfo.UserPortrait> iterator = plist.iterator();
    long myUid = SelfInfoModel.uid();

    // The loop stops at the first entry that updates this user's portrait, and later entries are
    // never examined.
    while (iterator.hasNext()) {
      TypeInfo.UserPortrait portrait = iterator.next();
      boolean updated = tryUpdateMyPortrait(portrait, myUid);
      if (updated) {//更新成功，不需要继续
        break;
      }

    }
  }

  /**
   * 自己头像信息更改回调
   */
  @Override
  public void onUserPortrait1x1Change(TypeInfo.UserPortrait portrait) {
    long myUid = SelfInfoModel.uid();
    // Only non-null portraits with a non-empty URL get through, so for this user
    // tryUpdateMyPortrait always takes its URL branch here.
    if (portrait != null && !portrait.portraitUrl.equalsIgnoreCase("")) {
      tryUpdateMyPortrait(portrait, myUid);
    }
  }

  @Override
  public void onBuddyList(Map<Integer, TypeInfo.BuddyGroup> buddies) {

  }

  @Override
  public void onUpdateContactPhone(long uid, long phone) {

  }

  /**** 以下方法与加好友有关系 */
  @Override
  public void onBuddyRemark(Map<Long, String> remarks) {

  }

  @Override
  public void onBuddyStatus(Map<Long, TypeInfo.UserStatus> statuses) {

  }

  @Override
  public void onBuddyStatusChange(long uid, TypeInfo.UserStatus status) {

  }

  @Override
  public void onUserInfo(List<TypeInfo.UserInfo> userInfos) {

  }

  /*
   * 用户imid查询返回
   */
  @Override
  public void onUserImid(Map<Long, Long> uidToImid) {
    // The entry is checked for null first because unboxing a missing value would throw. An imid of
    // 0 is ignored, so a known value is never overwritten with 0.
    if (uidToImid.get(SelfInfoModel.uid()) != null) {
      long imid = uidToImid.get(SelfInfoModel.uid());
      if (imid != 0) {
        Properties.imid.set(imid);
      }
    }
  }

  @Override
  public void onUserInfoFromImidAck(long imid, TypeInfo.UserInfo userInfo) {

  }

  @Override
  public void onBuddyRemarkUpdate(boolean success, long uid, String remark) {

  }

  /********* end ***********/

  @Override
  public void onUpdateHdLogo(long resCode, String msg) {
    // Code 200 means success. The portrait becomes the value at index 3 of myPortraitMap's values
    // in iteration order, so the map must hold at least four entries.
    if (resCode == 200) {
      Map<Long, String> map = SelfInfoModel.myPortraitMap();

      ArrayList<String> arrayList = new ArrayList<String>(map.values());

      String portrait = arrayList.get(3);
      Properties.portrait.set(Uri.parse(portrait));

    } else {
      // Any other code is sent with the failure event, and msg is logged.
      sendEventMain(E_Event_Biz.E_UpdateMyPortrait_Failed, new Object[]{resCode});
      L.e("onUpdateHdLogo fail: %s", msg);
    }

  }

}
