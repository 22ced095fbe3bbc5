/*
 * Abstract contract for a connection socket: connect directly or through a proxy, read whole
 * protos, write framed or raw bytes, and report connection state. It also holds an optional
 * EncryptCipher in an AtomicReference, so one thread can swap it while another reads it.
 */
package com.duowan.mobile.connection.socket;

import com.duowan.mobile.utils.EncryptCipher;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ISocket{
    /**
     * Empty until setDataCipher is called; get returns null while no cipher is set.
     */
    protected AtomicReference<EncryptCipher> mDataCipher;

    protected ISocket(){
        mDataCipher = new AtomicReference<EncryptCipher>();
    }

    public abstract void connect(InetSocketAddress address, InetSocketAddress proxy) throws Exception;

    public abstract byte[] readOneProto() throws Exception;

    public abstract void close();

    public abstract boolean isConnected();

    public abstract boolean isClosed();

    public abstract boolean write(byte[] data);

    public abstract int rawWrite(byte[] data);

    public abstract int rawRead(byte[] buffer, int offset);

    public abstract InetSocketAddress getRemoteAddress();

    public void setDataCipher(EncryptCipher cipher){
        mDataCipher.set(cipher);
    }

    public EncryptCipher getDataCipher(){
        return mDataCipher.get();
    }
}
