/*
 * Adds length-prefixed framing with optional deflate compression on top of SocketBase's read
 * buffer. Each frame starts with a 4-byte little-endian header. Its low 31 bits give the payload
 * length, not counting the header, and its top bit marks a zlib-deflated payload. getWriteData
 * builds such frames for outgoing data. On the read side, pickupProto in SocketBase calls
 * getProtoSize to learn how many buffered bytes make one frame, then getProtoData to strip the
 * header and inflate the payload when flagged. Closing only sets a local flag that isClosed
 * reports.
 */
package com.duowan.mobile.connection.socket;

import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public abstract class ProtobufSocketBase extends SocketBase {
    /**
     * Top bit of the header; when set, the payload is deflated and the real length is the other 31
     * bits.
     */
    protected static final int COMPRESS_MASK = 0x80000000;
    /**
     * Payloads longer than this (129 bytes and up) are compressed before sending.
     */
    protected static final int COMPRESS_CONDITION = 128;
    
    private AtomicBoolean mClosed = new AtomicBoolean();
    
    @Override
    public boolean isClosed() {
        return mClosed.get();
    }

    @Override
    public void close() {
        mClosed.set(true);
    }

    @Override
    protected int getProtoSize(byte[] data, int start) {
        // The header is always read from the start of mReadBuffer, and SIZE_LEN is added so the
        // caller waits for header plus payload. For example, header 0x80000064 gives 100 + 4 = 104
        // bytes.
        int len = NetworkUtils.getLittleEndianInt(mReadBuffer, 0);
        int realLen = (len & 0x7fffffff);
        
        return realLen + SIZE_LEN;
    }
    
    @Override
    protected byte[] getProtoData(byte[] data, int start, int dataLen) {
        int len = NetworkUtils.getLittleEndianInt(mReadBuffer, 0);
        int realLen = (len & 0x7fffffff);
        
        YLog.debug(TAG, "get proto, realLen = %d", realLen);
        
        // check if the proto is compressed
        byte[] protoData;
        // The flag bit decides whether the payload after the header is inflated or copied out as
        // is.
        if (COMPRESS_MASK == (len & COMPRESS_MASK)) {
            protoData = decompressData(data, SIZE_LEN, realLen);
        } else {
            protoData = new byte[realLen];
            System.arraycopy(mReadBuffer, SIZE_LEN, protoData, 0, realLen);
        }
        return protoData;
    }
    
    protected byte[] decompressData(byte[] buffer, int offset, int realLen) {
        byte[] decompressData = null;
        // Inflated output is capped at 2 MiB, the same ceiling SocketBase.resizeBuffer uses for
        // the read buffer.
        final int maxDecompressedLen = 1024 * 1024 * 2;
        InflaterInputStream iin = null;
        try {
            /* decompress the buffer first, before parse proto */
            ByteArrayInputStream compressIn = new ByteArrayInputStream(buffer, offset, realLen);
            iin = new InflaterInputStream(compressIn);
            ByteArrayOutputStream decompressOut = new ByteArrayOutputStream();
            byte[] buff = new byte[256];
            int count;
            while ((count = iin.read(buff)) != -1) {
                // The check runs before each write, so the collected output never passes the cap.
                if (decompressOut.size() + count > maxDecompressedLen) {
                    iin.close();
                    throw new IOException("decompressed data too large");
                }
                decompressOut.write(buff, 0, count);
            }
            decompressData = decompressOut.toByteArray();
            decompressOut.close();
            iin.close();
            compressIn.close();
        } catch (Exception e) {
            YLog.error(TAG, "decompressData fail, %s", e);
        } finally {
            if (iin != null) {
                try {
                    iin.close();
                } catch (IOException e) {
                }
            }
        }// catch
        return decompressData;
    }
    
    protected byte[] compressData(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream compressOut = new DeflaterOutputStream(out);
        compressOut.write(data, 0, data.length);
        compressOut.close();
        byte[] buffer = out.toByteArray();
        out.close();
        
        YLog.verbose(this, "before compressed length:%d, compressed length:%d", data.length, buffer.length);
        
        return buffer;
    }

    @Override
    protected byte[] getWriteData(byte[] data) {
        byte[] toBeWritten = data;
        int length = toBeWritten.length;
        // Example: a 300-byte payload that deflates to 120 bytes gets header 120 | 0x80000000 =
        // 0x80000078, sent as bytes 78 00 00 80.
        if (data.length > COMPRESS_CONDITION) {
            try {
                toBeWritten = compressData(data);
                // If compressData throws, the data goes out uncompressed with a plain length and
                // no flag.
                length = toBeWritten.length | COMPRESS_MASK;
            } catch (IOException e) {
            }// catch
        }// if
        
        ByteBuffer buffer = ByteBuffer.allocate(SIZE_LEN);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length);
        ((Buffer) buffer).flip();
        
        byte[] sendData = new byte[toBeWritten.length + SIZE_LEN];
        
        // The backing array is copied directly, so the flip above does not change which four bytes
        // are sent.
        System.arraycopy(buffer.array(), 0, sendData, 0, SIZE_LEN);
        System.arraycopy(toBeWritten, 0, sendData, SIZE_LEN, toBeWritten.length);
        
        return sendData;
    }
}
