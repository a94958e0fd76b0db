// Stand-in for the com.leff.midi library's lyric meta event (type 0x05).
package com.leff.midi.event.meta;

public class Lyrics {
    private final long tick;
    private final String lyric;

    public Lyrics(long tick, String lyric) {
        this.tick = tick;
        this.lyric = lyric;
    }

    public String getLyric() {
        return lyric;
    }

    // Absolute tick: the sum of delta times up to this event.
    public long getTick() {
        return tick;
    }
}
