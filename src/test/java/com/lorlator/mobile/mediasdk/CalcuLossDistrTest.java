package com.lorlator.mobile.mediasdk;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CalcuLossDistrTest {
    @Test
    public void countsLostPacketsAndRunsByLength() {
        int[] loss = new int[7];
        CalcuLossDistr.calcuLossDistr(10, 8, loss);   // one packet missing (seq 8)
        CalcuLossDistr.calcuLossDistr(20, 14, loss);  // three in a row
        CalcuLossDistr.calcuLossDistr(50, 30, loss);  // ten in a row: the last slot
        CalcuLossDistr.calcuLossDistr(30, 30, loss);  // none
        assertArrayEquals(new int[] {14, 1, 0, 1, 0, 0, 1}, loss);
    }
}
