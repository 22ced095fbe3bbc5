package com.lorlator.mobile.video.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorlator.mobile.audio.audiors.AudioRSP2pStat;

import org.junit.Test;

public class AverageTest {
    private static AudioRSP2pStat stat(float playLoss) {
        AudioRSP2pStat s = new AudioRSP2pStat();
        s.playLossRate = playLoss;
        return s;
    }

    @Test
    public void averagesOnlyTheLastSamplesOfTheWindow() {
        Average<AudioRSP2pStat> avg = new Average<AudioRSP2pStat>(2, new AudioRSP2pStat(), new AudioRSP2pStat());
        assertNull(avg.average());
        avg.push(stat(10));
        assertEquals(10f, avg.average().playLossRate, 0.001f);
        avg.push(stat(20));
        avg.push(stat(40));
        assertEquals(30f, avg.average().playLossRate, 0.001f);
    }

    @Test
    public void keepsTheSmallestValueOfASerialAndDropsTheOldestSerial() {
        UpdateableMinIntAverage avg = new UpdateableMinIntAverage(2);
        assertEquals(-1, avg.avg());
        avg.insertOrUpdate(1, 100);
        avg.insertOrUpdate(1, 60);
        avg.insertOrUpdate(1, 80);
        assertEquals(60, avg.avg());
        avg.insertOrUpdate(2, 20);
        avg.insertOrUpdate(3, 40);
        assertEquals(30, avg.avg());
    }
}
