package com.cyratia.share1.ant;

/**
 * A ring of RR intervals in milliseconds. An interval outside [minInterval, maxInterval], or one
 * that differs by more than 25 % from the median of the last medianSize good intervals, is an
 * artefact: it stays in the ring for the time it covers, but not in the statistics.
 */
public class AntRrFilter {
    static final int CAPACITY = 1024;

    final int minInterval;
    final int maxInterval;
    final int medianSize;

    final int[] intervals = new int[CAPACITY];
    final boolean[] artefact = new boolean[CAPACITY];
    int start = 0;
    int count = 0;

    public AntRrFilter(int minInterval, int maxInterval, int medianSize) {
        this.minInterval = minInterval;
        this.maxInterval = maxInterval;
        this.medianSize = medianSize;
    }

    int at(int i) {
        return (start + i) % CAPACITY;
    }

    /**
     * Adds an interval. The caller drops the oldest one when the ring becomes full; a ring that is
     * already full takes the interval over its oldest entry.
     */
    public void add(int interval) {
        int index = at(count);
        artefact[index] = interval < minInterval || interval > maxInterval || deviates(interval);
        intervals[index] = interval;
        if (count < CAPACITY)
            count++;
        else
            start = at(1);
    }

    boolean deviates(int interval) {
        int[] last = new int[medianSize];
        int n = 0;
        for (int i = count - 1; i >= 0 && n < medianSize; i--)
            if (!artefact[at(i)])
                last[n++] = intervals[at(i)];
        if (n < medianSize)
            return false;
        java.util.Arrays.sort(last);
        int median = last[n / 2];
        return Math.abs(interval - median) > median / 4;
    }

    /** The time that the ring covers, in ms. */
    public long span() {
        long sum = 0;
        for (int i = 0; i < count; i++)
            sum += intervals[at(i)];
        return sum;
    }

    public int startIndex() {
        return start;
    }

    /** The slot after the newest interval: equal to startIndex() when the ring is full. */
    public int endIndex() {
        return (count == 0) ? -1 : at(count);
    }

    public void dropFirst() {
        if (count == 0)
            return;
        start = at(1);
        count--;
    }

    public int artefactCount() {
        int n = 0;
        for (int i = 0; i < count; i++)
            if (artefact[at(i)])
                n++;
        return n;
    }

    /** The good intervals, oldest first. */
    int[] good() {
        int[] values = new int[count];
        int n = 0;
        for (int i = 0; i < count; i++)
            if (!artefact[at(i)])
                values[n++] = intervals[at(i)];
        return java.util.Arrays.copyOf(values, n);
    }

    /** Standard deviation of the good intervals, ms; 0 with fewer than two. */
    public float sdnn() {
        int[] v = good();
        if (v.length < 2)
            return 0;
        double mean = 0;
        for (int x : v)
            mean += x;
        mean /= v.length;
        double sum = 0;
        for (int x : v)
            sum += (x - mean) * (x - mean);
        return (float) Math.sqrt(sum / (v.length - 1));
    }

    /** Root mean square of the successive differences of good intervals, ms. */
    public float rmssd() {
        int[] v = good();
        if (v.length < 2)
            return 0;
        double sum = 0;
        for (int i = 1; i < v.length; i++)
            sum += (double) (v[i] - v[i - 1]) * (v[i] - v[i - 1]);
        return (float) Math.sqrt(sum / (v.length - 1));
    }

    /** Share of successive differences of good intervals above 50 ms, in percent. */
    public float pnn50() {
        int[] v = good();
        if (v.length < 2)
            return 0;
        int n = 0;
        for (int i = 1; i < v.length; i++)
            if (Math.abs(v[i] - v[i - 1]) > 50)
                n++;
        return 100f * n / (v.length - 1);
    }
}
