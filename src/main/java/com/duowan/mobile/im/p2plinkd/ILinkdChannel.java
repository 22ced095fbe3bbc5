/*
 * Runs the shared part of a single upload or download transfer against one link server, with the
 * wire protocol left to subclasses. The constructor fills a login record from the transfer type,
 * the current session's cookie and uid, a fresh GUID and the URL. For uploads it also adds the
 * local file's size and image dimensions. A caller then runs login, which opens a socket and
 * delegates to doLogin, followed by doTask, which dispatches to doUpload or doDownload, and
 * finally close.
 */
package com.duowan.mobile.im.p2plinkd;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.duowan.mobile.connection.socket.SocketBase;
import com.duowan.mobile.framework.ServerAddrManager;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.LoginProtoParser.ServerInfo;
import com.duowan.mobile.parser.PP2PLinkdParser.DataTransRes;
import com.duowan.mobile.parser.PP2PLinkdParser.DatalinkdLoginInfo;
import com.duowan.mobile.parser.PP2PLinkdParser.ServiceType;
import com.duowan.mobile.protocol.ProtoRSA;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;

public abstract class ILinkdChannel {
    public final static String TAG = "p2p";
    public static final String KEY_ALGORTHM = "RSA";

    public enum Type {
        TCP_UPLOAD,
        TCP_DOWNLOAD,
        UDP_UPLOAD,
        UDP_DOWNLOAD,
    }
    
    /**
     * Fixed at construction; getServiceType maps it to the service type sent in the login record
     * and checked by doTask.
     */
    protected final Type mType;
    protected final ServerInfo mServer;
    protected final String mUrl, mPath;
    protected final DatalinkdLoginInfo mLoginInfo;

    /**
     * Fields must be assigned before initLoginInfo runs because it reads mType, mUrl and mPath; it
     * runs before any subclass constructor body, so subclass fields are still unset at that point.
     */
    public ILinkdChannel(Type type, ServerInfo server, String url, String path) {
        mType = type;
        mServer = server;
        mUrl = url;
        mPath = path;
        mLoginInfo = new DatalinkdLoginInfo();
        initLoginInfo();
    }

    private void initLoginInfo() {
        mLoginInfo.m_eServiceType = getServiceType();
        // The current time in milliseconds as a decimal string; LinkdTcpChannel copies it into the
        // upload request.
        mLoginInfo.m_strAppData = String.valueOf(System.currentTimeMillis());
        mLoginInfo.m_strCookie = LoginInfo.getInstance().getCookie();
        mLoginInfo.m_uUid = LoginInfo.getInstance().getUid();
        // A new random GUID per channel; LinkdTcpChannel accepts a login response only if it
        // echoes this value and the uid.
        mLoginInfo.m_strGuid = UUID.randomUUID().toString();
        // Every occurrence of the first literal in the URL is replaced with the second before it
        // is sent; mUrl itself keeps the original text.
        mLoginInfo.m_strUrl = mUrl.replace("yystatic", "duowan");
        mLoginInfo.m_strFileName = BasicFileUtils.getFileName(mUrl);
        
        final File file = new File(mPath);
        // Size and dimensions are filled only for uploads of an existing file; downloads, or
        // uploads of a missing file, leave these fields at their defaults.
        if (mLoginInfo.m_eServiceType == ServiceType.ENUM_SS_UPLOAD && file.exists()) {
            // The length is truncated to int by the cast.
            mLoginInfo.m_uFileSize = (int) file.length();
            
            final Size size = getImageSize(mPath);
            // Dimensions are copied only when both are positive, so a non-image file sends no
            // width or height.
            if (size.isValid()) {
                mLoginInfo.m_uHeight = size.height;
                mLoginInfo.m_uWidth = size.width;
            }
        }
    }
    
    /**
     * Returns false without connecting when the server, its IPv4 address or its TCP port list is
     * missing. It also returns false if the connect throws. Otherwise the result comes from the
     * subclass's doLogin on the connected socket.
     */
    public boolean login(ProtoRSA rsaKey) {
        Log.d(TAG, mServer + "");
        if (mServer != null && mServer.ipv4 != null && !FP.empty(mServer.tcp_ports)) {
            // The port used is the first entry of the list returned by shuffleList.
            List<Integer> tcpPorts = ServerAddrManager.shuffleList(mServer.tcp_ports);
            String ip = NetworkUtils.getIpString(mServer.ipv4);
            InetSocketAddress address = new InetSocketAddress(ip, tcpPorts.get(0));
            SocketBase socket = getSocket();
            Log.d(TAG, "login, addr = " + address);
            try {
                socket.connect(address, NetworkUtils.getTunnelProxy());
            } catch (Exception e) {
                Log.d(TAG, "login, connect fail");
                return false;
            }
            Log.d(TAG, "login, socket.isConnected = " + socket.isConnected() + ", remoteAddress = " + socket.getRemoteAddress());
            
            return doLogin(socket, rsaKey);
        }
        return false;
    }
    
    /**
     * Chooses the transfer from the service type fixed in the constructor; an unknown type yields
     * OTHER without any I/O.
     */
    public DataTransRes doTask() {
        if (mLoginInfo.m_eServiceType == ServiceType.ENUM_SS_UPLOAD) {
            return doUpload();
        } else if (mLoginInfo.m_eServiceType == ServiceType.ENUM_SS_DOWNLOAD) {
            return doDownload();
        } else {
            return DataTransRes.OTHER;
        }
    }
    

    /**
     * inJustDecodeBounds makes BitmapFactory read only the header and fill outWidth and outHeight
     * without allocating pixels. If the file cannot be decoded those values are not positive; any
     * Throwable gives 0 by 0.
     */
    protected Size getImageSize(String file) {
        Size ret;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file, options);
            ret = new Size(options.outWidth, options.outHeight);
        } catch (Throwable e) {
            ret = new Size(0, 0);
        }
        return ret;
    }
    
    public abstract void close();
    protected abstract SocketBase getSocket();
    protected abstract boolean doLogin(SocketBase socket, ProtoRSA rsaKey);
    protected abstract DataTransRes doUpload();
    protected abstract DataTransRes doDownload();

    /**
     * Folds the four transport variants into two service types, for example UDP_UPLOAD gives
     * ENUM_SS_UPLOAD.
     */
    public ServiceType getServiceType() {
        ServiceType type;
        switch (mType) {
        case TCP_DOWNLOAD:
        case UDP_DOWNLOAD:
            type = ServiceType.ENUM_SS_DOWNLOAD;
            break;
        case TCP_UPLOAD:
        case UDP_UPLOAD:
            type = ServiceType.ENUM_SS_UPLOAD;
            break;
        default:
            type = ServiceType.ENUM_SERVICE_UNKNOWN;
            break;
        }
        return type;
    }
    
    protected static class Size {
        public final int width, height;

        public Size(int w, int h) {
            width = w;
            height = h;
        }
        
        /**
         * Both sides must be strictly positive.
         */
        boolean isValid() {
            return width > 0 && height > 0;
        }
    }
}
