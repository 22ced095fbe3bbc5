/*
 * Login module facade that sends requests out and delivers events in. Outgoing requests go to the
 * protocol manager, and inbound events with module type 0 go to a LoginEventHandler, which decodes
 * them and calls back sendEvent to notify every watcher. systemInit gathers device, locale,
 * network and app details into one SystemInfoSetReq and sends it. The token, server-time sync and
 * password hash are thin helpers over UAuth and MessageDigest.
 */
package com.bratevik.login;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.duowan.mobile.uauth.UAuth;
import com.yy.androidlib.util.logging.LogToES;
import com.bratevik.base.IWatcher;
import com.bratevik.base.ProtoEvent;
import com.bratevik.base.ProtoReq;
import com.bratevik.base.LorlaTorService;
import com.bratevik.outlet.ILogin;
import com.bratevik.outlet.LoginRequest;
import com.bratevik.protomgr.ProtoMgrImpl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

public class LoginImpl implements ILogin
{
    /**
     * Guarded by this: watch and revoke change the list under the lock, and sendEvent iterates a
     * copy under the same lock.
     */
    ArrayList<IWatcher> mWatchers;
    LoginEventHandler mEvtHandler;
    ProtoMgrImpl mProtoMgr;

    public LoginImpl(ProtoMgrImpl mgr)
    {
        mWatchers = new ArrayList<IWatcher>();
        mEvtHandler = new LoginEventHandler(this);
        mProtoMgr = mgr;
    }

    @Override
    public int sendRequest(ProtoReq req)
    {
        // A return of -1 means nothing was sent because the request or the manager is null;
        // otherwise the manager's own result is returned.
        if (req != null && mProtoMgr != null)
            return mProtoMgr.sendRequest(req);
        return -1;
    }

    @Override
    public void watch(IWatcher w)
    {
        if (w != null)
        {
            synchronized (this)
            {
                // Duplicates are rejected, so a watcher registered twice still gets each event
                // once.
                if (w != null && mWatchers.contains(w) == false)
                {
                    Log.i("LoginImp", "watch");
                    mWatchers.add(w);
                }
            }
        }
    }

    @Override
    public void revoke(IWatcher w)
    {
        synchronized (this)
        {
            if (w != null && mWatchers.contains(w) == true)
            {
                mWatchers.remove(w);
            }
        }
    }

    public void onEvent(int mType, int eType, byte[] data)
    {
        // only protocol-app events are handled here
        if (mType == 0)
        {
            mEvtHandler.onEvent(mType, eType, data);
        }
    }

    public void sendEvent(ProtoEvent evt)
    {
        if (evt != null)
            synchronized (this)
            {
                // Iterating a copy lets a watcher call watch or revoke from inside onEvent without
                // a ConcurrentModificationException. The lock stays held during the callbacks, so
                // a slow watcher delays other threads that need it.
                for (IWatcher w : new ArrayList<IWatcher>(mWatchers))
                {
                    w.onEvent(evt);
                }
            }
    }

    @SuppressWarnings("deprecation")
    public void systemInit()
    {
        TelephonyManager tm = (TelephonyManager) mProtoMgr.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        Configuration conf = null;
        int mcc = 0, mnc = 0;

        // MCC and MNC come from the resource configuration and are 0 when the configuration leaves
        // them undefined.
        conf = mProtoMgr.getAppContext().getResources().getConfiguration();
        mcc = conf.mcc;
        mnc = conf.mnc;

        LoginRequest.SystemInfoSetReq req = new LoginRequest.SystemInfoSetReq((byte) 0, 
        												LorlaTorService.getNetType(mProtoMgr.getAppContext()));
        req.mnc = mnc;
        req.mcc = mcc;
        req.terminalType = mProtoMgr.getTerminalType();
        req.appname = mProtoMgr.getAppName();
        req.appVer = mProtoMgr.getAppVer();
        req.logFilePath = mProtoMgr.getLogFilePath();

        Locale locale = Locale.getDefault();
        // The three-letter ISO 639-2 code, for example "eng" for English.
        String lcid = locale.getISO3Language();
        req.lcid = lcid;

        // The IMEI, MAC, model and version fields keep the request's defaults whenever the
        // platform returns null.
        String strIMEI = tm.getDeviceId();
        if (strIMEI != null)
        {
            req.imei = strIMEI;
        }

        String mac = null;
        try
        {
            WifiManager wm = (WifiManager) mProtoMgr.getAppContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wm.getConnectionInfo() != null)
                mac = wm.getConnectionInfo().getMacAddress();
        }
        catch (Exception e)
        {
            // If reading Wi-Fi info throws, the MAC becomes an empty string instead of keeping the
            // default.
            mac = "";
        }

        if (mac != null)
        {
            req.macaddr = mac;
        }

        String model = Build.MODEL;
        if (model != null)
        {
            req.mphoneModel = model;
        }

        String ver = Build.VERSION.RELEASE;
        if (ver != null)
        {
            req.mSystemVer = ver;
        }
        
        // With no path from the manager, the log path falls back to the external storage root plus
        // LogToES's path, stored as bytes in the default charset.
        if(req.logFilePath == null)
        {
        	String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        	String logPath = LogToES.getLogPath();
        	if(sdcardPath != null && logPath != null)
        	{
        		String filePath = sdcardPath + logPath;
        		req.logFilePath = filePath.getBytes();
        	}
        }

        SparseArray<byte[]> array = mProtoMgr.getType2Icon();
        // Copies every type-to-icon entry into the request; SparseArray visits its keys in
        // ascending order.
        for (int i = 0; i < array.size(); i++)
        {
            int key = array.keyAt(i);
            req.mType2Icon.put(key, array.get(key));
        }

        Log.i("LORLATOR", "systemInit  DeviceId(IMEI)= " + req.imei + " IMSI MCC (Mobile Country Code)= " + req.mcc
                + " IMSI MNC (Mobile Network Code)= " + req.mnc + " terminalType=" + req.terminalType + " phone model= "
                + req.mphoneModel + " phone system ver=" + req.mSystemVer + " logFilePath=" + req.logFilePath);

        // The send result is ignored, so a -1 here goes unnoticed.
        sendRequest(req);
    }

    @Override
    public byte[] getToken()
    {
        return UAuth.getTokenB("linkd");
    }

    @Override
    public void synServerTime(int srvUTCS)
    {
        UAuth.synServerTime(srvUTCS);
    }

    @Override
    public byte[] getPasswdSha1(String input)
    {
        byte[] value = null;
        try
        {
            MessageDigest md;
            // If SHA-1 is unavailable the catch below runs and the method returns null.
            md = MessageDigest.getInstance("sha-1");

            // The bytes use the platform default charset, which decides the hash for non-ASCII
            // input.
            int byte_count = input.getBytes().length;
            byte[] array = input.getBytes();
            // Empty input skips update, giving the digest of zero bytes.
            if (byte_count > 0)
            {
                md.update(array, 0, byte_count);
            }
            array = md.digest();

            String hexdigits = "0123456789abcdef";
            byte[] HEX_CHARS = new byte[hexdigits.length()];
            HEX_CHARS = hexdigits.getBytes();

            // Each digest byte becomes two hex characters, so SHA-1's 20 bytes give 40 ASCII
            // bytes.
            value = new byte[array.length * 2];

            // lower-case hex encoding of the digest
            for (int j = 0; j < array.length; j++)
            {
                // High nibble first: byte 0xA7 gives 'a' then '7'. Masking after the int promotion
                // keeps both indexes in 0 to 15 even for negative bytes.
                value[j * 2] = HEX_CHARS[(array[j] & 0xf0) >> 4];
                value[j * 2 + 1] = HEX_CHARS[array[j] & 0xf];
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("LORLATOR", "jdoe getPasswdSha1 exception");
            e.printStackTrace();
        }
        return value;
    }

}
