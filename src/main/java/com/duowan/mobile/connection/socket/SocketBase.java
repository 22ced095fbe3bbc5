/*
 * Keeps a growable receive buffer and cuts a byte stream into whole frames for subclasses that
 * supply connect, raw read and write, and frame parsing. readOneProto first tries a frame already
 * buffered. Otherwise loopRead calls readSome, which reads and decrypts into the free tail of
 * mReadBuffer, and retries pickupProto after each read. pickupProto asks getProtoSize how long the
 * frame at the buffer start is, resizes the buffer while bytes are missing, then hands the frame
 * to getProtoData and shifts the rest forward. On sending, write frames data with getWriteData,
 * encrypts it and passes it to writeToSocket. mStart gates the read loops.
 */
package com.duowan.mobile.connection.socket;

import com.duowan.mobile.utils.EncryptCipher;
import com.duowan.mobile.utils.YLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base socket class
 * 
 * @see ISocket
 */
public abstract class SocketBase extends ISocket {
    protected static final String TAG = "socket";
    /**
     * Size in bytes of the length header at the start of every frame.
     */
    protected static final int SIZE_LEN = 4;
    protected static final int DEFAULT_BUFFER_SIZE = 8*1024;
    
    public static final int CONNECT_TIMEOUT = 12 * 1000;
    public static final int READ_TIMEOUT = 20 * 1000;
    
    protected AtomicReference<InetSocketAddress> mRemoteAddress = new AtomicReference<InetSocketAddress>();
    /**
     * Count of valid bytes at the front of mReadBuffer; the next read appends here.
     */
    protected int mReadBufferPos;
    /**
     * Most bytes readSome may fill. After resizeBuffer this can be smaller than the array length.
     */
    protected int mReadBufferLimit;
    protected byte[] mReadBuffer;
    protected AtomicBoolean mStart = new AtomicBoolean(true);
    
    public SocketBase() {
        mReadBufferPos = 0;
        mReadBufferLimit = DEFAULT_BUFFER_SIZE;
        mReadBuffer = new byte[mReadBufferLimit];
    }

    @Override
    public void close() {
        mStart.set(false);
    }
    
    @Override
    public void connect(InetSocketAddress address, InetSocketAddress proxy) throws Exception {
        // mStart is set to true only when doConnect succeeds. On failure it is cleared so any read
        // loop stops, and the exception is rethrown.
        mRemoteAddress.set(address);
        try {
            doConnect(address, proxy);
            mStart.set(true);
        } catch (Exception e) {
            mStart.set(false);
            throw e;
        }
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return mRemoteAddress.get();
    }

    @Override
    public byte[] readOneProto() throws Exception {
        try {
            byte[] proto = pickupProto();
            if (null == proto) {
                proto = loopRead();
            }
            return proto;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (SocketException e) {
            // Timeouts reported as a SocketException whose message contains "timed out" are turned
            // into SocketTimeoutException, so callers handle one type.
            if (e.getMessage().contains("timed out")) {
                throw new SocketTimeoutException(e.getMessage());
            } else {
                throw e;
            }
        } catch (Exception e) {
            throw e;
        }
    }
    
    @Override
    public boolean write(byte[] data) {
        boolean succ = false;
        
        // Returns false without writing when data is null or the socket is not connected. Only
        // IOException is caught here.
        if (null != data && isConnected()) {
            try {
                data = getWriteData(data);
                // Framing happens before encryption, so the cipher also covers the length header.
                // Success means writeToSocket reported more than zero bytes.
                succ =  writeToSocket(encrypt(data)) > 0;
            } catch (IOException e) {
                YLog.warn(TAG, "write fail, %s", e);
            }// catch
        }// if
        
        return succ;
    }
    
    protected void resizeBuffer(int len) throws IOException {
        // check if we need to re-new the buffer
        boolean renew = len > mReadBufferLimit;
        // check the longtime history buffer size
        if (!renew && len < mReadBufferLimit && needShrinkBuffer()) {
            renew = true;
        }// if
        
        // A new buffer is made when the frame is longer than the limit, or shorter when the
        // subclass asks to shrink. The array is at least 8 KiB, but the limit becomes len exactly,
        // so readSome stops at the frame's end. Example: limit 8192, pos 4, frame 100 with
        // shrinking gives an 8192-byte array, limit 100, and the next read fills at most 96 bytes.
        if (renew) {
            // Frames above 2 MiB are refused with an IOException instead of allocating.
            if (len > 1024*1024*2) {
                YLog.error(this, "Expect " + len + " bytes buffer size. maybe OOM. give up");
                throw new IOException("too large buffer size");
            }// if

            // normal size change
            byte[] buffer = new byte[Math.max(len, DEFAULT_BUFFER_SIZE)];
            // Bytes already received are kept at the front of the new array.
            System.arraycopy(mReadBuffer, 0, buffer, 0, mReadBufferPos);
            mReadBuffer = buffer;
            mReadBufferLimit = len;
        }// if
    }
    
    protected boolean needShrinkBuffer() {
        return false;
    }
    
    protected void adjustBufferReadPos(int dataLength) {
        // Moves unconsumed bytes to the front. Example: pos 150 and frame size 100 move 50 bytes
        // to offset 0 and leave pos at 50.
        int readedRemain = mReadBufferPos - dataLength;
        if (readedRemain > 0) {
            System.arraycopy(mReadBuffer, dataLength, mReadBuffer, 0, readedRemain);
        }// if
        
        mReadBufferPos = readedRemain;
    }
    
    protected byte[] loopRead() throws Exception {
        byte[] bs = null;
        
        // Returns null without reading once mStart is cleared.
        while (mStart.get()) {
            int readed = readSome();
            // readSome codes: -1 end of stream gives EOFException, -2 a full buffer gives a
            // generic Exception, and 0 or other negatives give SocketTimeoutException.
            if (-1 == readed) {
                throw new EOFException();
            } else if (-2 == readed) {
                throw new Exception("No buffer space to hold data");
            } else if (readed <= 0) {
                throw new SocketTimeoutException();
            }
            
            bs = pickupProto();
            if (null != bs) {
                break;
            } else {
                YLog.info(this, "readSome returns null proto, continue");
            }// else
        }// while
        
        return bs;
    }
    
    protected int readSome() throws IOException {
        int readed = 0;
        int remain = mReadBufferLimit - mReadBufferPos;
        
        // There is no room when the buffer filled up without holding a complete frame. -2 tells
        // loopRead to fail.
        if (remain <= 0) {
            YLog.debug(this, "No space to hold data");
            if (remain < 0) {
                YLog.error(TAG, "Socket read error: current position is out of bound pos %d, limit %d, buffer length %d.", mReadBufferPos, mReadBufferLimit, mReadBuffer.length);
            }
            readed = -2;
        } else {
            readed = doRead(mReadBuffer, mReadBufferPos, remain);
            YLog.debug(TAG, "get proto, readSome, doRead reads %d bytes, mReadBufferPos = %d", readed, mReadBufferPos);
            
            if (readed > 0) {
                // Each chunk is decrypted in place as it arrives, in arrival order, so pickupProto
                // always parses plaintext.
                decrypt(mReadBuffer, mReadBufferPos, readed);
                mReadBufferPos += readed;
            }// if
        }
        
        return readed;
    }
    
    protected byte[] pickupProto() throws Exception {
        byte[] bs = null;
        // A header needs at least SIZE_LEN bytes; fewer means null and another read.
        if (mStart.get() && mReadBufferPos >= SIZE_LEN) {
            int size = getProtoSize(mReadBuffer, 0);
            if (size < 0) {
                YLog.error(TAG, "invalid proto size %d", size);
                throw new IOException("invalid proto size");
            }
            // Too few bytes for the whole frame: the buffer is resized to fit it and null is
            // returned so the caller reads more.
            if (mReadBufferPos < size) {
                resizeBuffer(size);
            } else {
                // pick up the data
                bs = getProtoData(mReadBuffer, 0, size);
                adjustBufferReadPos(size);
                YLog.debug(TAG, "get proto, pickupProto, size = %d, mReadBufferPos = %d", size, mReadBufferPos);
            }
        }
        
        return bs;
    }
    
    protected abstract void doConnect(InetSocketAddress addr, InetSocketAddress proxy) throws Exception;
    protected abstract int getProtoSize(byte[] buffer, int offset);
    protected abstract byte[] getProtoData(byte[] buffer, int offset, int len);
    protected abstract int doRead(byte[] buffer, int offset, int len) throws IOException;
    protected abstract int writeToSocket(byte[] data) throws IOException;
    
    @Override
    public int rawRead(byte[] buffer, int offset) {
        // Does nothing here and reports 0 bytes.
        return 0;
    }
    
    @Override
    public int rawWrite(byte[] data) {
        // Does nothing here and reports 0 bytes.
        return 0;
    }
    
    protected byte[] encrypt(byte[] data) {
        EncryptCipher cipher = mDataCipher.get();
        // With no cipher set, data passes through unchanged.
        return cipher != null ? cipher.encrypt(data) : data;
    }
    
    protected void decrypt(byte[] data, int start, int len) {
        EncryptCipher cipher = mDataCipher.get();
        if (null != cipher) {
            cipher.decrypt(data, start, len);
        }// if
    }
    
    protected byte[] getWriteData(byte[] data) {
        // No framing by default; subclasses that need a header override this.
        return data;
    }

    /**
     * Reads an HTTP tunnel's reply up to the blank line that ends its headers, keeping its first
     * data.length bytes in data. Returns the number of bytes read.
     */
    protected static int readTunnelReply(InputStream in, byte[] data) throws IOException {
        // tail holds the last four bytes read, so the loop stops right after CR LF CR LF.
        // readCount keeps counting past data.length, though only the first data.length bytes are
        // stored; 0 means the stream ended at once.
        int readCount = 0;
        int tail = 0;
        int b;
        while ((b = in.read()) != -1) {
            if (readCount < data.length) {
                data[readCount] = (byte) b;
            }
            readCount++;
            tail = (tail << 8) | (b & 0xff);
            if (tail == 0x0D0A0D0A) {
                break;
            }
        }
        return readCount;
    }
}
