package com.lorlator.mobile.mediasdk;

/**
 * Loss distribution of voice packets, whose seqs step by 2. Slot 0 counts every packet lost;
 * slot n (1 to length - 2) counts the runs of n packets lost in a row, and the last slot the
 * longer runs.
 */
public class CalcuLossDistr {
    public static void calcuLossDistr(int currentSeq, int expectSeq, int[] lossArray) {
        int lost = (currentSeq - expectSeq) / 2;
        if (lost <= 0) {
            return;
        }
        lossArray[0] += lost;
        lossArray[Math.min(lost, lossArray.length - 1)]++;
    }
}
