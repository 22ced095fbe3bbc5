package com.lorlator.mobile.audio;

import java.nio.ByteBuffer;

/**
 * The volume table of audio capture, kept in LorlaTorData as 32-bit values.
 */
public class LorlaTorDataVolInfo {
    private static final String NAME = "volume_info";

    /**
     * Fills values from what was kept, as far as both reach; the rest is left as it is.
     */
    public void loadObject(int[] values) {
        byte[] data = LorlaTorData.inst().get(NAME);
        if (data == null) {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(data);
        for (int i = 0; i < values.length && bb.remaining() >= 4; i++) {
            values[i] = bb.getInt();
        }
    }

    public void saveObject(int[] values) {
        ByteBuffer bb = ByteBuffer.allocate(values.length * 4);
        for (int v : values) {
            bb.putInt(v);
        }
        LorlaTorData.inst().put(NAME, bb.array());
    }
}
