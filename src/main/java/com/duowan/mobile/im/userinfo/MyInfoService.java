/*
 * Sends the current user's profile, password, registration, bound-mobile and SMS password-query
 * requests through the UserInfoService's writeProto, and handles the matching acks.
 * setProtoHandlers registers one handler per ack type on a Dispatcher, and no reply is processed
 * until it has been called. Each handler casts the incoming proto, updates local storage where
 * needed (the user detail or the account list), and then raises a UserInfoService callback event.
 * Passwords pass through StringUtils.getHashIfPassIsPlainText before they are sent or stored. The
 * latest register ack is kept in an AtomicReference so that getRegisterInfo returns it.
 */
package com.duowan.mobile.im.userinfo;

import android.util.Log;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.im.UserInfoService;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.utils.SmsRegisterUtil;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.model.accountdb.AccountDBHelper.AccountInfo;
import com.duowan.mobile.model.accountdb.AccountManager;
import com.duowan.mobile.parser.UserProtoNative;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.parser.UserProtoParser.ChangePasswordAck;
import com.duowan.mobile.parser.UserProtoParser.GetBindMobileAck;
import com.duowan.mobile.parser.UserProtoParser.ImUserDetail;
import com.duowan.mobile.parser.UserProtoParser.ImUserInfo;
import com.duowan.mobile.parser.UserProtoParser.MyInfoAck;
import com.duowan.mobile.parser.UserProtoParser.Operate;
import com.duowan.mobile.parser.UserProtoParser.QueryUserPassAck;
import com.duowan.mobile.parser.UserProtoParser.RegisterAck;
import com.duowan.mobile.parser.UserProtoParser.Result;
import com.duowan.mobile.parser.UserProtoParser.UpdateMyInfoAck;
import com.duowan.mobile.parser.UserProtoParser.YYUserProto;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.BasicUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MyInfoService {

    private UserInfoService mService;

    /**
     * Holds the most recent RegisterAck of any result and is replaced on each REGISTER_ACK; it is
     * null until the first one arrives.
     */
    private AtomicReference<RegisterAck> mRegister = new AtomicReference<RegisterAck>();

    public MyInfoService(UserInfoService service) {
        this.mService = service;
    }

    public void start() {

    }

    public void stop() {

    }

    /**
     * Copies the profile fields of userInfo into the nested ImUserDetail, ImUserInfo and UserInfo
     * structure the encoder takes, then sends it, and the reply arrives as UPDATE_MY_INFO_ACK.
     * Each nested object is created before its fields are set, because the assignments would throw
     * NullPointerException on a null parent.
     */
    public void updateMyInfoReq(UserInfo userInfo) {
        ImUserDetail detail = new ImUserDetail();
        detail.im_user_info = new ImUserInfo();
        detail.im_user_info.user_info = new UserProtoParser.UserInfo();

        detail.im_user_info.user_info.gender = userInfo.getGender();
        detail.im_user_info.user_info.nickname = userInfo.nickname;
        detail.im_user_info.user_info.uid = userInfo.uid;

        detail.im_user_info.exp = userInfo.exp;
        detail.im_user_info.imid = userInfo.imid;
        detail.im_user_info.signature = userInfo.signature;

        detail.area = userInfo.area;
        detail.birthday = userInfo.birthday;
        detail.city = userInfo.city;
        detail.province = userInfo.province;
        mService.writeProto(UserProtoNative.toUpdateMyInfoReq(detail));
    }

    public void changePassword(String newPass, String mobile, String verify) {
        // Hashes the password unless it is already hashed, so the request carries only the hashed
        // form, while SmsRegisterUtil below still receives the raw newPass.
        String pass = StringUtils.getHashIfPassIsPlainText(newPass);

        byte[] changePasswordReq = UserProtoNative.toChangePasswordReq(pass, mobile, verify);
        if (ServiceConfig.getInstance().isDebuggable()) {
            YLog.debug(this, "changePasswordReq uid is %d %d %B, mobile %s, verify %s", LoginInfo.getInstance().getMyUid(), 
                                LoginInfo.getInstance().getUid(), YService.getConnectManager().isOnline(), 
                                        mobile, verify);
        }
        mService.writeProto(changePasswordReq);
        // SmsRegisterUtil is told only after the request is written, and its matching
        // onChangePasswordAck is called later by ChangePasswordAckHandler.
        SmsRegisterUtil.onChangePasswordReq(newPass);
    }
    
    public void getBindMobile() {
        mService.writeProto(UserProtoNative.toGetBindMobileReq());
    }
    
    public void registerReq(String mobile, String verify, String pass, Operate op) {
        // Hashes the password the same way as changePassword; the reply is handled by
        // RegisterAckHandler, which stores the account.
        pass = StringUtils.getHashIfPassIsPlainText(pass);
        mService.writeProto(UserProtoNative.toRegisterReq(mobile, verify, pass, op));
    }
    
    public void queryLoginUserPass(String spNumberUsed, String timeStamp) {
        Log.d("imdebug", "queryLoginUserPass, timeStamp = " + timeStamp);
        YLog.debug(this, "queryLoginUserPass, timeStamp = %s, sp number = %s", timeStamp, spNumberUsed);
        final String imei = BasicUtils.getImei();
        // Sends the device IMEI, the given timestamp and SP number, a fixed 1, and the SIM
        // operator; the answer comes back as QUERY_USER_PASS_ACK.
        byte[] data = UserProtoNative.toQueryUserPassReq(imei, timeStamp, spNumberUsed, 1, NetworkUtils.getSimOperator());
        mService.writeProto(data);
    }

    public void setProtoHandlers(Dispatcher dp) {
        dp.addHandler(YYUserProto.Type.MY_INFO_ACK, new MyInfoAckHandler());
        dp.addHandler(YYUserProto.Type.UPDATE_MY_INFO_ACK, new UpdateMyInfoAckHandler());
        dp.addHandler(YYUserProto.Type.CHANGE_PASSWORD_ACK, new ChangePasswordAckHandler());
        dp.addHandler(YYUserProto.Type.REGISTER_ACK, new RegisterAckHandler());
        dp.addHandler(YYUserProto.Type.GET_BIND_MOBILE_ACK, new GetBindMobileAckHandler());
        dp.addHandler(YYUserProto.Type.QUERY_USER_PASS_ACK, new QueryUserPassAckHandler());
    }

    public RegisterAck getRegisterInfo() {
        return mRegister.get();
    }

    private class MyInfoAckHandler implements IProtoHandler {
        public void onProto(IProto imp) {
            MyInfoAck ack = (MyInfoAck) imp;
            // On any other result nothing is saved and MY_INFO_ACK is not sent.
            if (ack.result == Result.SUCCESS) {
                // Saves the detail before notifying, so MY_INFO_ACK listeners that read
                // IMUserManager already see the new data.
                IMUserManager.getInstance().saveMyDetail(ack.my_detail);

                int myUid = LoginInfo.getInstance().getMyUid();
                // When the logged-in uid is 0 the portrait query is skipped; otherwise the user's
                // own portrait is requested as a one-item list.
                if (!(myUid == 0)) {
                    mService.queryUserPortraits(FP.toList(Integer.valueOf(myUid)));
                } 
                
                ImUserDetail myDetail = ack.my_detail;
                // Logs exp only when both the detail and its im_user_info are present, because the
                // ack may carry neither.
                if (myDetail != null && myDetail.im_user_info != null)
                    YLog.verbose(this, "Kai EXP MyInfoAckHandler exp: %d", myDetail.im_user_info.exp);

                mService.notifyEvent(UserInfoService.CallbackMessage.MY_INFO_ACK);
            }
        }
    }

    private class UpdateMyInfoAckHandler implements IProtoHandler {
        public void onProto(IProto imp) {
            UpdateMyInfoAck ack = (UpdateMyInfoAck) imp;
            // UPDATE_MY_INFO_ACK fires for every result, and listeners must check it.
            mService.notifyEvent(UserInfoService.CallbackMessage.UPDATE_MY_INFO_ACK, ack.result);
        }
    }

    private class ChangePasswordAckHandler implements IProtoHandler {
        public void onProto(IProto imp) {
            ChangePasswordAck ack = (ChangePasswordAck) imp;
            // Listeners receive the raw result code, and SmsRegisterUtil gets the full ack only
            // after they have been notified.
            mService.notifyEvent(UserInfoService.CallbackMessage.CHANGE_PASSWORD_ACK, ack.result);
            YLog.debug(this, "Change password error code %s", ack.result);
            SmsRegisterUtil.onChangePasswordAck(ack);
        }
    }
    
    private class RegisterAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto imp) {
            RegisterAck ack = (RegisterAck) imp;
            // Normalizes the returned password to its hashed form before it reaches mRegister or
            // the account store.
            if (ack.password != null) {
                ack.password = StringUtils.getHashIfPassIsPlainText(ack.password);
            }
            // Stored before the result check, so getRegisterInfo also returns failed acks.
            mRegister.set(ack);
            if (ack.result == RegisterAck.Result.SUCCESS) {
                List<AccountInfo> accountInfo = AccountManager.getInstance().getAccounts();
                boolean isExist = false;
                AccountInfo info = null;
                if (accountInfo != null) {
                    // Searches linearly for the first saved account with the same mobile, and info
                    // stays on that entry when the loop breaks; info is read only when isExist is
                    // true. A null ack.mobile never matches, so nothing is deleted.
                    for (int i = 0; i < accountInfo.size(); i++) {
                        info = accountInfo.get(i);
                        if (info != null && info.mobile != null 
                                && ack.mobile != null
                                && (info.mobile.equals(ack.mobile))) {
                            isExist = true;
                            break;
                        }
                    }    
                }
                                
                if (isExist) {
                    // Removes the earlier entry for this mobile by its username before saving. For
                    // example, re-registering a mobile that was stored under an old user name
                    // replaces that record with one under the new name.
                    AccountManager.getInstance().deleteAccount(info.username);
                }
                
                AccountInfo acc = new AccountInfo();
                acc.mobile = ack.mobile;
                acc.username = ack.user;
                acc.password = ack.password;
                // Records the save time as wall-clock milliseconds.
                acc.timeStamp = System.currentTimeMillis();
                AccountManager.getInstance().saveAccount(acc);
                YLog.debug(MyInfoService.class, " MyInfoService  AccountManager.getInstance().saveAccount(acc) mobile %s, user %s", ack.mobile, ack.user);
            }
            // REGISTER_ACK fires for every result, after any account save.
            mService.notifyEvent(UserInfoService.CallbackMessage.REGISTER_ACK, ack);
        }
        
    }
    
    
    private class GetBindMobileAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto imp) {
            GetBindMobileAck ack = (GetBindMobileAck) imp;
            // Updates the stored mobile for the returned user before listeners are told, so they
            // read the updated account.
            AccountManager.getInstance().updateAccountMobile(ack.user, ack.mobile);
            
            mService.notifyEvent(UserInfoService.CallbackMessage.GET_BIND_MOBILE_ACK, ack);
        }
    }
    
    private class QueryUserPassAckHandler implements IProtoHandler {

        @Override
        public void onProto(IProto imp) {
            YLog.verbose(this, "QueryUserPassAckHandler onProto %s", imp);
            QueryUserPassAck ack = (QueryUserPassAck) imp;
            // SmsRegisterUtil sees the ack before QUERY_USER_PASS_ACK listeners.
            SmsRegisterUtil.onQueryUserPassAck(ack);
            mService.notifyEvent(UserInfoService.CallbackMessage.QUERY_USER_PASS_ACK, ack);
        }
        
    }
}
