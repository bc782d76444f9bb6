/*
 * Exercises AntRrFilter built with 500 and 2000 ms bounds. Good intervals feed SDNN, RMSSD and
 * pNN50, while artefacts are counted and add only to the span; the ring's start and end indices
 * are checked at their limits.
 */
package com.cyratia.share1.ant;

import static org.junit.Assert.*;

import org.junit.Test;

public class AntRrFilterTest {
    final AntRrFilter f = new AntRrFilter(500, 2000, 5);

    void add(int... intervals) {
        for (int i : intervals)
            f.add(i);
    }

    @Test
    public void statisticsOfGoodIntervals() {
        add(800, 850, 800, 900, 850);
        assertEquals(4200, f.span());
        // The mean of 840 leaves squared deviations summing to 7000; 7000 / 4 = 1750, and
        // sqrt(1750) ≈ 41.833.
        assertEquals(41.833f, f.sdnn(), 0.001); // sample standard deviation
        // Differences 50, −50, 100 and −50 square to 17500; 17500 / 4 = 4375, and sqrt(4375) ≈
        // 66.144.
        assertEquals(66.144f, f.rmssd(), 0.001);
        assertEquals(25f, f.pnn50(), 0); // 1 of 4 differences above 50 ms
    }

    @Test
    public void artefactsCoverTimeButNotStatistics() {
        add(800, 850, 800, 900, 850);
        // below the minimum, above the maximum, and 250 ms off the median 850 (more than 25 %)
        add(499, 2001, 1100);
        assertEquals(3, f.artefactCount());
        assertEquals(4200 + 499 + 2001 + 1100, f.span());
        assertEquals(41.833f, f.sdnn(), 0.001);
        add(1062); // 212 ms off: good
        assertEquals(3, f.artefactCount());
        f.dropFirst();
        // 7800 is 4200 + 499 + 2001 + 1100; dropFirst removes the first 800, and 1062 was added.
        assertEquals(7800 - 800 + 1062, f.span());
    }

    @Test
    public void ringIndices() {
        // −1 marks an empty ring.
        assertEquals(-1, f.endIndex());
        for (int i = 0; i < 1024; i++)
            f.add(1000);
        // After 1024 adds, start and end indices coincide; one drop separates them again.
        assertEquals(f.startIndex(), f.endIndex());
        f.dropFirst();
        assertNotEquals(f.startIndex(), f.endIndex());
    }
}
