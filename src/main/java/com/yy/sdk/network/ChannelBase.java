/*
 * Adds an optional RC4 layer to a channel, keyed through an RSA exchange. A non-zero exchange-key
 * URI at construction creates the cipher. Subclasses then call getRC4Key to send a fresh RSA
 * public key, readRC4Key on the server's reply to decrypt and install the session key, and encrypt
 * or decrypt on each packet afterwards. The RSA pair is kept between those two calls, so
 * readRC4Key requires an earlier successful getRC4Key.
 */
package com.yy.sdk.network;

import com.duowan.mobile.protocol.ProtoRSA;
import com.lorlator.mobile.util.RC4Crypt;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.PExchangeKey;
import com.yy.sdk.proto.PExchangeKeyRes;
import com.yy.sdk.util.Log;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public abstract class ChannelBase extends AbstractChannel {
    /**
     * Connection states.
     */
    protected static final int CONN_INIT = 0;
    protected static final int CONN_CONNECTING = 1;
    protected static final int CONN_EXCHANGE_KEY = 2;
    protected static final int CONN_RECV_DATA = 3;
    protected static final int CONN_CLOSE = 4;

    /**
     * The request URI is always PExchangeKeyURI and the response URI comes from the constructor;
     * both stay 0 when encryption is off.
     */
    private int mExchangeKeyUriReq;
    private int mExchangeKeyUriRes;

    private RC4Crypt mCrypt = null;
    private ProtoRSA rsa = null;

    public ChannelBase(InetSocketAddress sockAddr, int exchangeKeyUri,
                       ILinkHandler linkHandler) {
        super(sockAddr, linkHandler);
        // using rc4 to encrypt data when exchangeKeyUri != 0
        if (exchangeKeyUri != 0) {
            mCrypt = new RC4Crypt();
            mExchangeKeyUriReq = IProtoHelper.PExchangeKeyURI;
            mExchangeKeyUriRes = exchangeKeyUri;
        }
    }

    protected boolean needCrypt() {
        return mCrypt != null;
    }

    protected boolean getRC4Key() {
        Log.i("lorlator-network", "Exchange key with server " + mSockAddr.toString());
        ByteBuffer out = null;
        boolean result = true;

        // Up to five attempts are made to generate an RSA pair; each exception is logged and
        // retried, and the loop stops at the first success.
        for (int i = 0; i < 5; ++i) {
            try {
                rsa = ProtoRSA.generate();
            } catch (Exception e) {
                Log.w("lorlator-network", "ProtoRSA.generate fail", e);
            }
            if (rsa != null) {
                break;
            }
        }

        if (rsa == null) {
            Log.e("lorlator-network", "ProtoRSA.generate fail finally");
            result = false;
        } else {
            // BigInteger.toByteArray gives big-endian two's-complement bytes, so the exponent and
            // modulus may carry a leading zero byte.
            byte[] rsa_e = rsa.getPublicKey().getPublicExponent().toByteArray();
            byte[] rsa_n = rsa.getPublicKey().getModulus().toByteArray();

            PExchangeKey exchangeKey = new PExchangeKey(mExchangeKeyUriReq, rsa_e, rsa_n);

            out = IProtoHelper.protoToByteBuffer(exchangeKey.uri, exchangeKey);

            // The doSend result is not checked, so true here means only that a key pair was
            // generated and the request was handed to doSend.
            doSend(out);
        }

        return result;
    }

    protected boolean readRC4Key(ByteBuffer data) {
        PExchangeKeyRes res = null;
        // A reply is accepted only if its URI is the expected response and its header length
        // equals the buffer limit, meaning exactly one complete packet.
        if (IProtoHelper.peekUri(data) == mExchangeKeyUriRes &&
                IProtoHelper.peekLength(data) == data.limit()) {
            res = new PExchangeKeyRes();
            IProtoHelper.skipHeader(data);
            try {
                res.unmarshall(data);
            } catch (InvalidProtocolData e) {
                e.printStackTrace();
                return false;
            }
            // An empty session key and a failed RSA decryption are both rejected, leaving the
            // cipher without a key.
            if (res.encSessionKey.length > 0) {
                byte[] rc4key = rsa.decryptData(res.encSessionKey);
                if (rc4key == null) {
                    Log.e("lorlator-network", "rc4key from media server is not valid");
                    return false;
                } else {
                    mCrypt.setKey(rc4key);
                    Log.i("lorlator-network", "Exchange key Succeed");
                    return true;
                }
            } else {
                Log.e("lorlator-network", "rc4key from media server is not valid");
                return false;
            }
        } else {
            Log.e("lorlator-network", "rc4key from media server is not valid");
            return false;
        }
    }

    /**
     * Encrypt data and make it transportable
     * @param data
     * @return the buffer, encrypted in place (as it is when no crypt is set), or null on failure
     */
    protected ByteBuffer encrypt(ByteBuffer data) {
        return mCrypt == null || mCrypt.encrypt(data) ? data : null;
    }

    /**
     * Decrypt data in buffer directly
     * @param data
     * @return false when no crypt is set
     */
    protected boolean decrypt(ByteBuffer data) {
        return mCrypt != null ? mCrypt.decrypt(data) : false;
    }

    protected abstract int doSend(ByteBuffer out);
}
