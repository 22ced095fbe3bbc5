/*
 * Turns raw event payloads from the protocol layer into typed login events. onEvent picks a
 * handler by event-type code, and most handlers unmarshal the bytes into a LoginEvent subclass and
 * pass it to LoginImpl.sendEvent for the registered watchers. Some codes take other routes: a
 * successful login first reloads LoginData and reports user activity, an auth update goes to UAuth
 * instead of watchers, and an HTTP send request runs as a GET on the shared thread pool. Codes 33,
 * 999, 10004 and a successful login are also forwarded to the media module, and unknown codes are
 * ignored.
 */
package com.bratevik.login;

import android.util.Log;

import com.duowan.mobile.uauth.UAuth;
import com.bratevik.base.ProtoThreadPool;
import com.bratevik.outlet.IProtoMgr;
import com.bratevik.outlet.LoginEvent;

import java.net.HttpURLConnection;
import java.net.URL;

public class LoginEventHandler
{
    /**
     * The owner that fans events out to watchers and exposes the protocol manager; set once by the
     * constructor.
     */
    private LoginImpl mLogin;
    public LoginEventHandler(LoginImpl login)
    {
        mLogin = login;
    }

    /**
     * Only eType picks the handler; mType is passed on just to the media forwarding calls. For
     * example, eType 12 becomes an ETListKeyVal event through onSyncList, while a code with no
     * case, such as 4 or 6, reaches default and is dropped without any notice.
     */
    public void onEvent(int mType, int eType, byte[] data)
    {

        switch (eType)
        {
        case 1:
            onLoginRes(mType, eType, data);
            break;
        case 2:
            onLogout(data);
            break;
        case 3:
            onAuthUpdate(data);
            break;
        case 5:
            onSendHttpData(data);
            break;
        case 7:
            onDCChanged(data);
            break;
        case 8:
            onRecvSvcData(data);
            break;
        case 11:
            onGetMyInfo(data);
            break;
        case 12:
            onSyncList(data);
            break;
        case 13:
            onUserLogo(data);
            break;
        case 14:
            onLoginPicCode(data);
            break;
        case 15:
            onIMUInfo(data);
            break;
        case 16:
            onUInfoModRes(data);
            break;
        case 17:
            onAddSListRes(data);
            break;
        case 18:
            onRemoveSListRes(data);
            break;
        case 19:
            onLoginKickoff(data);
            break;
        case 20:
            onLinkConnErr(data);
            break;
        case 22:
            onMultiReqChannelInfoRes(data);
            break;
        case 23:
            onLeaveGuildRes(data);
            break;
        case 25:
            onRefreshPicCode(data);
            break;
        case 26:
            onDynamicToken(data);
            break;
        case 27:
            onDynamicTokenErr(data);
            break;
        case 28:
            onSmsCodeRes(data);
            break;
        case 29:
            onGetMyInfoAnonym(data);
            break;
        case 30:
            onAnonymLoginRes(data);
            break;
        case 31:
            onGetMyChanListRes(data);
            break;
        case 32:
            {
                // Codes 32 to 34 are decoded inline with the same unmarshal-then-send pattern used
                // by the separate handlers.
                LoginEvent.ETLoginAuth2GetSMSRes evt = new LoginEvent.ETLoginAuth2GetSMSRes();
                evt.unmarshal(data);
                mLogin.sendEvent(evt);
                break;
            }
        case 33:
            {
                LoginEvent.ETLoginAuth2Res evt = new LoginEvent.ETLoginAuth2Res();
                evt.unmarshal(data);
                // Media receives the untouched raw bytes, not the decoded event, and it gets them
                // before the watchers are notified.
                IProtoMgr.instance().getMedia().onSignal2MediaEvent(mType, eType, data);
                mLogin.sendEvent(evt);
                Log.i("LORLATOR", "handle login auth2 response");
                break;
            }
        case 34:
            {
                LoginEvent.ETLoginAuth2RefreshPicCodeRes evt = new LoginEvent.ETLoginAuth2RefreshPicCodeRes();
                evt.unmarshal(data);
                mLogin.sendEvent(evt);
                break;
            }
        case 999:
            // Codes 999 and 10004 go only to the media module, so no watcher hears about them.
            IProtoMgr.instance().getMedia().onSignal2MediaEvent(mType, eType, data);
            break;
        case 1000:
            onDbgData(data);
            break;
        case 10002:
            onTransmitData(data);
            break;
        case 10004:
            IProtoMgr.instance().getMedia().onSignal2MediaEvent(mType, eType, data);
            break;
        default:
            break;
        }
    }

    private void onUserLogo(byte[] data)
    {
        LoginEvent.ETUInfoLogo event = new LoginEvent.ETUInfoLogo();
        event.unmarshall(data);
        mLogin.sendEvent(event);
    }

    private void onDCChanged(byte[] data)
    {
        LoginEvent.LoginDCChanged event = new LoginEvent.LoginDCChanged();
        event.unmarshall(data);
        mLogin.sendEvent(event);
    }

    /**
     * Only a result code of 200 counts as success. Only then is the stored login row reloaded into
     * LoginData, user activity reported with the anonymous flag, and media told. A failed response
     * skips all three steps but still reaches watchers if it is not anonymous.
     */
    public void onLoginRes(int mType, int eType, byte[] data)
    {
        LoginEvent.LoginResEvent event = new LoginEvent.LoginResEvent();
        event.unmarshall(data);
        if (event.rescode == 200)
        {
            LoginData.getInstance().load();
            mLogin.mProtoMgr.getReport().notifyUserActiveStats(event.isAnonymous);
            // send event to media
            IProtoMgr.instance().getMedia().onSignal2MediaEvent(mType, eType, data);
        }
        Log.i("LORLATOR", "loginImpl logineventHandler isAnony=" + event.isAnonymous);
        // Anonymous responses are not delivered to watchers from here; anonymous login results
        // arrive separately as code 30 through onAnonymLoginRes.
        if (!event.isAnonymous)
            mLogin.sendEvent(event);
    }

    public void onAnonymLoginRes(byte[] data)
    {
        LoginEvent.AnonymLoginResEvent evt = new LoginEvent.AnonymLoginResEvent();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    public void onLogout(byte[] data)
    {
        LoginEvent.ETLogout evt = new LoginEvent.ETLogout();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    public void onLoginKickoff(byte[] data)
    {
        LoginEvent.ETLoginKickoff evt = new LoginEvent.ETLoginKickoff();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 10002.
     */
    public void onTransmitData(byte[] data)
    {
        LoginEvent.ETLoginTransmitData evt = new LoginEvent.ETLoginTransmitData();
        evt.unmarshal(data);
        mLogin.sendEvent(evt);
    }

    public void onLinkConnErr(byte[] data)
    {
        LoginEvent.ETLoginLinkConnErr evt = new LoginEvent.ETLoginLinkConnErr();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Passport and password bytes become Strings in the platform default charset and are stored in
     * UAuth with the ticket; nothing is sent to watchers.
     */
    public void onAuthUpdate(byte[] data)
    {
        LoginEvent.LoginUauthUpdate uauthEvent = new LoginEvent.LoginUauthUpdate();
        uauthEvent.unmarshall(data);
        UAuth.setTicket(new String(uauthEvent.passport), new String(uauthEvent.passwd), uauthEvent.ticket);
    }

    public void onSendHttpData(byte[] data)
    {
        // The event is final so the Runnable can capture it. The work runs on ProtoThreadPool, and
        // the caller gets no result or error back.
        final LoginEvent.LoginSendHttpData event = new LoginEvent.LoginSendHttpData();
        event.unmarshall(data);
        ProtoThreadPool.getInstance().addTask(new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection conn = null;
                try
                {
                    // The URL is built as url + "?" + data, so data must already be a query
                    // string; for example url "x" and data "a=1" give "x?a=1".
                    URL url = new URL(new String(event.url) + "?" + new String(event.data));
                    conn = (HttpURLConnection) url.openConnection();
                    // Each 5000 ms timeout bounds how long a pool thread can block on this
                    // request.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // Opening the input stream is what sends the GET; the response body is never
                    // read.
                    conn.getInputStream();
                }
                catch (Exception e)
                {
                    // Any failure, such as a malformed URL or a timeout, is only printed; nothing
                    // is retried or reported.
                    e.printStackTrace();
                }
                finally
                {
                    // conn is still null if building the URL or opening the connection threw, so
                    // disconnect is skipped.
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    public void onRecvSvcData(byte[] data)
    {
        LoginEvent.LoginSvcData evt = new LoginEvent.LoginSvcData();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    public void onGetUserInfo(byte[] data)
    {
        LoginEvent.ETUserInfoRes evt = new LoginEvent.ETUserInfoRes();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    public void onGetUInfoKeyVal(byte[] data)
    {
        LoginEvent.ETUInfoKeyVal evt = new LoginEvent.ETUInfoKeyVal();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    public void onGetMyInfo(byte[] data)
    {
        LoginEvent.ETMyInfo evt = new LoginEvent.ETMyInfo();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    public void onGetMyInfoAnonym(byte[] data)
    {
        LoginEvent.ETMyInfoAnonym evt = new LoginEvent.ETMyInfoAnonym();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 1000.
     */
    public void onDbgData(byte[] data)
    {
        LoginEvent.ETDebugStatus evt = new LoginEvent.ETDebugStatus();
        evt.unmarshal(data);
        mLogin.sendEvent(evt);
    }

    public void onSyncList(byte[] data)
    {
        LoginEvent.ETListKeyVal evt = new LoginEvent.ETListKeyVal();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 14.
     */
    public void onLoginPicCode(byte[] data)
    {
        LoginEvent.ETPicCode evt = new LoginEvent.ETPicCode();
        evt.unmarshal(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 25.
     */
    public void onRefreshPicCode(byte[] data)
    {
        LoginEvent.ETRefreshPicCode evt = new LoginEvent.ETRefreshPicCode();
        evt.unmarshal(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 26.
     */
    public void onDynamicToken(byte[] data)
    {
        LoginEvent.ETDynamicToken evt = new LoginEvent.ETDynamicToken();
        evt.unmarshal(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 27.
     */
    public void onDynamicTokenErr(byte[] data)
    {
        LoginEvent.ETDynamicTokenErr evt = new LoginEvent.ETDynamicTokenErr();
        evt.unmarshal(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 28.
     */
    public void onSmsCodeRes(byte[] data)
    {
        LoginEvent.ETSmsCodeRes evt = new LoginEvent.ETSmsCodeRes();
        evt.unmarshal(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 15.
     */
    public void onIMUInfo(byte[] data)
    {
        LoginEvent.ETIMUInfoKeyVal evt = new LoginEvent.ETIMUInfoKeyVal();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    public void onUInfoModRes(byte[] data)
    {
        LoginEvent.ETUInfoModRes evt = new LoginEvent.ETUInfoModRes();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 17.
     */
    public void onAddSListRes(byte[] data)
    {
        LoginEvent.ETAddSListRes evt = new LoginEvent.ETAddSListRes();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 18.
     */
    public void onRemoveSListRes(byte[] data)
    {
        LoginEvent.ETRemoveSListRes evt = new LoginEvent.ETRemoveSListRes();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 22.
     */
    public void onMultiReqChannelInfoRes(byte[] data)
    {
        LoginEvent.ETMultiReqChannelInfoRes evt = new LoginEvent.ETMultiReqChannelInfoRes();
        evt.unmarshal(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 23.
     */
    public void onLeaveGuildRes(byte[] data)
    {
        LoginEvent.ETLeaveGuildRes evt = new LoginEvent.ETLeaveGuildRes();
        evt.unmarshal(data);
        mLogin.sendEvent(evt);
    }

    /**
     * Reached through code 31.
     */
    public void onGetMyChanListRes(byte[] data)
    {
        LoginEvent.ETMyChanList evt = new LoginEvent.ETMyChanList();
        evt.unmarshall(data);
        mLogin.sendEvent(evt);
    }
}
