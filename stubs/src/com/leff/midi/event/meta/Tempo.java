// Stand-in for the com.leff.midi library's tempo meta event (type 0x51).
package com.leff.midi.event.meta;

public class Tempo {
    private final long tick;
    private final float bpm;

    public Tempo(long tick, float bpm) {
        this.tick = tick;
        this.bpm = bpm;
    }

    // Absolute tick: the sum of delta times up to this event.
    public long getTick() {
        return tick;
    }

    public float getBpm() {
        return bpm;
    }
}
