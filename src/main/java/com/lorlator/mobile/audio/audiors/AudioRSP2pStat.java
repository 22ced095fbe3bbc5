/*
 * Fixed 30-byte record of per-user loss, restore and resend rates. It can be serialized and read
 * back, and accumulated, subtracted and averaged through the Calcable methods. The sum, difference
 * and division methods touch only the four rates, so uid is left unchanged.
 */
package com.lorlator.mobile.audio.audiors;

import com.lorlator.mobile.video.protocol.Marshallable;
import com.lorlator.mobile.video.stat.Calcable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioRSP2pStat implements Marshallable, Calcable<AudioRSP2pStat> {
    public static final int SIZE = 30;
    public float linkLossRate;
    public float playLossRate;
    public float resendRate;
    public float restoreRate;
    public int uid;

    /**
     * 4 + 4 + 2 header bytes plus a 4-byte uid and four 4-byte floats give 30.
     */
    public int size() {
        return SIZE;
    }

    public ByteBuffer marshall(ByteBuffer bb) {
        // The caller's byte order is used here, while unmarshall forces little-endian, so the
        // buffer should be little-endian for a round trip.
        bb.putInt(SIZE);
        bb.putInt(5379074);
        bb.putShort((short) 200);
        bb.putInt(this.uid);
        bb.putFloat(this.linkLossRate);
        bb.putFloat(this.playLossRate);
        // restoreRate is written before resendRate, and unmarshall reads them in the same order.
        bb.putFloat(this.restoreRate);
        bb.putFloat(this.resendRate);
        return bb;
    }

    public void unmarshall(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(10);
        this.uid = bb.getInt();
        this.linkLossRate = bb.getFloat();
        this.playLossRate = bb.getFloat();
        this.restoreRate = bb.getFloat();
        this.resendRate = bb.getFloat();
    }

    public void sumTo(AudioRSP2pStat to) {
        to.linkLossRate += this.linkLossRate;
        to.playLossRate += this.playLossRate;
        to.restoreRate += this.restoreRate;
        to.resendRate += this.resendRate;
    }

    public void minusFrom(AudioRSP2pStat from) {
        from.linkLossRate -= this.linkLossRate;
        from.playLossRate -= this.playLossRate;
        from.restoreRate -= this.restoreRate;
        from.resendRate -= this.resendRate;
    }

    public void divide(int scale, AudioRSP2pStat to) {
        // A zero scale leaves the target unchanged instead of producing infinities.
        if (scale != 0) {
            to.linkLossRate = this.linkLossRate / ((float) scale);
            to.playLossRate = this.playLossRate / ((float) scale);
            to.restoreRate = this.restoreRate / ((float) scale);
            to.resendRate = this.resendRate / ((float) scale);
        }
    }

    public void reset() {
        this.resendRate = 0.0f;
        this.restoreRate = 0.0f;
        this.playLossRate = 0.0f;
        this.linkLossRate = 0.0f;
    }
}
