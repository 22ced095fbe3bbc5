package com.lorlator.mobile.mediasdk.protocol;

/**
 * Reads the header of a packed media packet: length (4 bytes), uri (4 bytes) and result code
 * (2 bytes), little-endian.
 */
public class MediaDataUtils {
    public static final int HEADER_LENGTH = 10;

    /**
     * The uri of the packet, or -1 when the data is shorter than a header.
     */
    public static int pickUri(byte[] data) {
        if (data == null || data.length < HEADER_LENGTH) {
            return -1;
        }
        return (data[4] & 0xff) | ((data[5] & 0xff) << 8) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 24);
    }
}
