package com.lorlator.mobile.audio.statistics.outlet;

import java.util.Arrays;

/**
 * Playback statistics of the voice player.
 */
public interface IPlayStat {
    class VoiceStat {
        public int linkVoiceRecvTotal;
        public int linkVoiceRecvNormal;
        public int linkVoiceRecvDup;
        public int voicePlay;
        public int voiceDiscard;
        public int voiceSilenceDiscard;
        public int voiceLoss;
        /** Loss distributions, 7 buckets each. */
        public int[] voiceLinkLossDist = new int[7];
        public int[] voicePlayLossDist = new int[7];
        public int jitterLen;

        public void reset() {
            linkVoiceRecvTotal = 0;
            linkVoiceRecvNormal = 0;
            linkVoiceRecvDup = 0;
            voicePlay = 0;
            voiceDiscard = 0;
            voiceSilenceDiscard = 0;
            voiceLoss = 0;
            Arrays.fill(voiceLinkLossDist, 0);
            Arrays.fill(voicePlayLossDist, 0);
            jitterLen = 0;
        }
    }

    void getVoiceStat(VoiceStat vstat);
}
