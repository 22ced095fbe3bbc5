/*
 * Contract for a jitter buffer that takes voice frames through putFrame and hands out one Data
 * holder per getFrame call, with loss and receive counters alongside. It also defines the status
 * codes and slot types that the implementation shares.
 */
package com.lorlator.mobile.mediasdk;

import com.lorlator.mobile.audio.AudioIntefaces;

public interface IJitterBuffer {
    int INVALID_OFFSET = -9999;
    int MAX_BURST_MSEC = 2000;
    int INIT_CYCLE = 10;

    /**
     * Status codes from the insert step; success is 4, not 0.
     */
    int PJ_SUCCESS = 4;    /**< Success						*/
    int PJ_ETOOSMALL = 1;    /**< Too small			*/
    int PJ_ETOOMANY = 2;    /**< Too many				*/
    int PJ_EEXISTS = 3;    /**< Object already exists		*/
    int PJ_EIGNORED = 5;    /**< Return no error, but ignore	*/

    int PJMEDIA_JB_DEFAULT_INIT_DELAY = 15;

    /**
     * Slot and frame types. MISSING marks an empty slot, the two ZERO types are fillers returned
     * while prefetching or empty, and DISCARDED marks a silent frame dropped to shrink the
     * backlog.
     */
    int PJMEDIA_JB_MISSING_FRAME = 0;        // PKFT_LOST
    int PJMEDIA_JB_NORMAL_FRAME = 1;
    int PJMEDIA_JB_ZERO_PREFETCH_FRAME = 2;
    int PJMEDIA_JB_ZERO_EMPTY_FRAME = 3;
    int PJMEDIA_JB_NOT_PLAY_FRAME = 4;
    int PJMEDIA_JB_DISCARDED_FRAME = PJMEDIA_JB_NOT_PLAY_FRAME + 1;

    /**
     * A mutable holder filled by getFrame; value holds a frame for the normal and discarded types.
     */
    class Data {
        int type;
        VoiceFrame value;

        public Data() {
            type = PJMEDIA_JB_NORMAL_FRAME;
            value = null;
        }

        public void setType(int t) {
            type = t;
        }

        public void setValue(VoiceFrame v) {
            value = v;
        }
    }

    /**
     * Missing frame callback.
     */
    interface IMissingPacket {
        /**
         * Callback for missing frame.
         *
         * @param seq packet seq
         */
        void missingPacket(int seq);
    }

    void setMissingPacketHandler(IMissingPacket handler);

    void setConnectionStatusRender(AudioIntefaces.IConnectionStatusRender render);

    void reset();

    int putFrame(VoiceFrame frame);

    Data getFrame(int leftBytesToPlay);

    int size();

    int[] getLinkLossArray();

    int[] getPlayLossArray();

    int getPlayCount();

    int getPlaySilenceDiscard();

    int getLinkRecvAll();

    int getLinkRecvNormal();

    int getLinkRecvDup();
}
