/*
 * Carries the link server transfer over a single TCP socket. doLogin first runs an optional RSA
 * key exchange that installs a stream cipher on the socket, then sends the login record. It
 * accepts only a response that echoes the login GUID and uid. After that, an upload sends the
 * whole file in one request and reads one result, and a download sends an acknowledgement and
 * writes the single returned payload to the local path. Each exchange reads exactly one protocol
 * message from the socket, so the calls must follow login in this order on the same socket.
 */
package com.duowan.mobile.im.p2plinkd;

import android.util.Log;

import com.duowan.mobile.connection.socket.SocketBase;
import com.duowan.mobile.connection.socket.YYTcpSocket;
import com.duowan.mobile.parser.ConnectProtoNative;
import com.duowan.mobile.parser.ConnectProtoParser.PCSExchangeKeyRes;
import com.duowan.mobile.parser.LoginProtoParser.ServerInfo;
import com.duowan.mobile.parser.PP2PLinkdNative;
import com.duowan.mobile.parser.PP2PLinkdParser.DataTransRes;
import com.duowan.mobile.parser.PP2PLinkdParser.PP2PLinkdProto;
import com.duowan.mobile.parser.PP2PLinkdParser.TcpDataDownloadRes;
import com.duowan.mobile.parser.PP2PLinkdParser.TcpDataUpload;
import com.duowan.mobile.parser.PP2PLinkdParser.TcpDataUploadRes;
import com.duowan.mobile.parser.PP2PLinkdParser.TcpLoginRes;
import com.duowan.mobile.protocol.ProtoRSA;
import com.duowan.mobile.utils.EncryptCipher;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class LinkdTcpChannel extends ILinkdChannel {
    
    private final YYTcpSocket mSocket;
    /**
     * Holds the URL the server returns after a successful upload; it stays null otherwise.
     */
    private final AtomicReference<String> mUrl;

    public LinkdTcpChannel(Type type, ServerInfo server, String url, String path) {
        super(type, server, url, path);
        mSocket = new YYTcpSocket();
        mUrl = new AtomicReference<String>();
    }

    /**
     * Any failure here, whether a missing file, a wrong or absent response or an exception, maps
     * to NOT_FOUND. A server response code is returned as-is and is never remapped.
     */
    @Override
    protected DataTransRes doUpload() {
        DataTransRes res;
        final File file = new File(mPath);
        if (file.exists()) {
            Log.d(TAG, "file exists, doUpload, file size = " + file.length());
            final TcpDataUpload data = new TcpDataUpload();
            data.m_strAppData = mLoginInfo.m_strAppData;
            data.m_strCookie = mLoginInfo.m_strCookie;
            data.m_strUrl = mLoginInfo.m_strUrl;
            data.m_strFileName = mLoginInfo.m_strFileName;
            data.m_uUid = mLoginInfo.m_uUid;

            // The whole file is buffered in memory and sent as a single message, with its length
            // truncated to int.
            data.m_strData = new byte[(int) file.length()];
            FileInputStream fin = null;
            try {
                Log.d(TAG, "doUpload, begin read file");
                fin = new FileInputStream(file);
                new DataInputStream(fin).readFully(data.m_strData);
                Log.d(TAG, "doUpload, after read file");
                byte[] protoData = PP2PLinkdNative.toTcpDataUpload(data);
                mSocket.write(protoData);
                // Drops the file bytes once they are serialized and written, so they need not be
                // held while waiting for the ack.
                data.m_strData = null;
                Log.d(TAG, "doUpload, after upload file, wait ack");
                PP2PLinkdProto p = (PP2PLinkdProto) PP2PLinkdNative.parse(mSocket.readOneProto());
                Log.d(TAG, "doUpload, ack = " + (p != null ? p.getUri() : "null"));
                if (p != null && p.getUri() == PP2PLinkdProto.Type.TCP_DATA_UPLOAD_RES) {
                    TcpDataUploadRes rs = (TcpDataUploadRes) p;
                    Log.d(TAG, "doUpload, resCode = " + rs.m_uResCode + ", url = " + rs.m_strUrl);
                    // The returned URL is stored only on SUCCESS, but any code the server sent
                    // becomes the result.
                    if (rs.m_uResCode == DataTransRes.SUCCESS) {
                        mUrl.set(rs.m_strUrl);
                    }
                    res = rs.m_uResCode;
                } else {
                    res = DataTransRes.NOT_FOUND;
                }
            } catch (Exception e) {
                Log.e(TAG, "doUpload fail, " + e);
                res = DataTransRes.NOT_FOUND;
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            Log.d(TAG, "file doesn't exist");
            res = DataTransRes.NOT_FOUND;
        }
        return res;
    }

    @Override
    protected DataTransRes doDownload() {
        DataTransRes res;
        // Sends the login GUID and uid as an acknowledgement before reading; the download payload
        // is read only after this write.
        mSocket.write(PP2PLinkdNative.toAckAckTcp(mLoginInfo.m_strGuid, mLoginInfo.m_uUid));

        FileOutputStream fout = null;
        try {
            Log.d(TAG, "doDownload begin, read proto");
            byte[] protoData = mSocket.readOneProto();
            PP2PLinkdProto p = (PP2PLinkdProto) PP2PLinkdNative.parse(protoData);
            Log.d(TAG, "doDownload, proto = " + (p != null ? p.getUri() : ""));
            if (p != null && p.getUri() == PP2PLinkdProto.Type.TCP_DATA_DOWNLOAD_RES) {
                TcpDataDownloadRes rs = (TcpDataDownloadRes) p;
                Log.d(TAG, "doDownload, resCode = " + rs.m_uResCode + ", data.length = " + rs.m_strData.length);
                // The local file at mPath is created or overwritten only on SUCCESS; other codes
                // leave it untouched.
                if (rs.m_uResCode == DataTransRes.SUCCESS) {
                    fout = new FileOutputStream(mPath);
                    fout.write(rs.m_strData);
                    fout.flush();
                }
                res = rs.m_uResCode;
            } else {
                res = DataTransRes.OTHER;
            }
        } catch (Exception e) {
            Log.e(TAG, "doDownload fail, " + e);
            res = DataTransRes.OTHER;
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
        }
        return res;
    }

    @Override
    public void close() {
        mSocket.close();
    }

    @Override
    protected SocketBase getSocket() {
        return mSocket;
    }

    /**
     * Fails if the key exchange fails, and never sends the login then. Success needs a
     * TCP_LOGIN_RES whose GUID and uid both match this channel's login record.
     */
    @Override
    protected boolean doLogin(SocketBase socket, ProtoRSA rsaKey) {
        boolean ret = false;
        if (exchangeKey(socket, rsaKey)) {
            Log.d(TAG, "login, send login proto");
            socket.write(PP2PLinkdNative.toTcpLogin(mLoginInfo));
            try {
                Log.d(TAG, "login, before read ack");
                PP2PLinkdProto proto = (PP2PLinkdProto) PP2PLinkdNative.parse(socket.readOneProto());
                Log.d(TAG, "login, ack = " + (proto != null ? proto.getUri() : ""));
                if (proto != null && proto.getUri() == PP2PLinkdProto.Type.TCP_LOGIN_RES) {
                    TcpLoginRes ack = (TcpLoginRes) proto;
                    // m_uUid is compared through intValue, so the response value is read as an
                    // int.
                    if (mLoginInfo.m_strGuid.equals(ack.m_strGuid) && mLoginInfo.m_uUid == ack.m_uUid.intValue()) {
                        ret = true;
                        Log.d(TAG, "login, succ");
                    }
                }
            } catch (Exception e) {
                ret = false;
                Log.e(TAG, "login, exception happend, ", e);
            }
        }
        
        return ret;
    }

    /**
     * With a null key there is no exchange and the result is true, so the socket stays without a
     * cipher. Otherwise the RSA modulus and exponent go to the server. Its reply carries an
     * encrypted session key, which the private key decrypts and which becomes the socket's data
     * cipher.
     */
    private boolean exchangeKey(SocketBase socket, ProtoRSA rsaKey) {
        boolean ret = true;
        if (rsaKey != null) {
            Log.d(TAG, "exchangeKey, send request");
            socket.write(ConnectProtoNative.toPCSExchangeKey(rsaKey.getN(), rsaKey.getE()));
            try {
                Log.d(TAG, "exchangeKey, befroe read ack");
                PCSExchangeKeyRes res = (PCSExchangeKeyRes) ConnectProtoNative.parsePCSProto(socket.readOneProto());
                Log.d(TAG, "exchangeKey, res = " + (res != null ? res.getUri() : ""));
                if (res != null) {
                    byte[] rc4key = rsaKey.decryptData(res.encSessionKey);
                    Log.d(TAG, "exchangeKey, rc4key.length = " + rc4key.length);
                    // Installed before doLogin writes the login message, so the login and all
                    // later traffic use this cipher.
                    socket.setDataCipher(new EncryptCipher(rc4key));
                } else {
                    // A null parse result counts as failure, and no cipher is set.
                    ret = false;
                }
            } catch (Exception e) {
                Log.e(TAG, "exchangeKey, exception happend, ", e);
                ret = false;
            }
        }
        return ret;
    }
}
