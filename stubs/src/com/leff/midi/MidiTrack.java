// Stand-in for the com.leff.midi library's track: parses one MTrk chunk,
// keeping only its lyric and tempo meta events.
package com.leff.midi;

import com.leff.midi.event.meta.Lyrics;
import com.leff.midi.event.meta.Tempo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses one MTrk chunk, following running status, and keeps only lyric and tempo meta events with
 * their absolute ticks, unlike the library's MidiTrack, which keeps every event; all other events
 * are skipped by their length.
 */
public class MidiTrack {
    private final List<Lyrics> lyrics = new ArrayList<>();
    private final List<Tempo> tempos = new ArrayList<>();
    private final byte[] d;
    private final int end;
    private int pos;

    MidiTrack(byte[] data, int start, int end) throws IOException {
        this.d = data;
        this.pos = start;
        this.end = end;
        long tick = 0;
        int running = 0;
        while (pos < end) {
            tick += readVarLen();
            int status = next();
            if (status < 0x80) {
                if (running == 0) {
                    throw new IOException("Data byte without status");
                }
                pos--;
                status = running;
            }
            if (status == 0xFF) {
                int type = next();
                int length = (int) readVarLen();
                int at = skip(length);
                if (type == 0x05) {
                    lyrics.add(new Lyrics(tick, new String(d, at, length, StandardCharsets.UTF_8)));
                } else if (type == 0x51 && length >= 3) {
                    int mpqn = ((d[at] & 0xFF) << 16) | ((d[at + 1] & 0xFF) << 8) | (d[at + 2] & 0xFF);
                    tempos.add(new Tempo(tick, 60000000F / mpqn));
                }
            } else if (status == 0xF0 || status == 0xF7) {
                skip((int) readVarLen());
            } else if (status < 0xF0) {
                running = status;
                int kind = status & 0xF0;
                skip(kind == 0xC0 || kind == 0xD0 ? 1 : 2);
            } else {
                throw new IOException("Bad MIDI status byte " + status);
            }
        }
    }

    private int next() throws IOException {
        if (pos >= end) {
            throw new IOException("Truncated MIDI track");
        }
        return d[pos++] & 0xFF;
    }

    private long readVarLen() throws IOException {
        long value = 0;
        int b;
        do {
            b = next();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    // Skips length bytes and returns where they began.
    private int skip(int length) throws IOException {
        if (length < 0 || length > end - pos) {
            throw new IOException("Truncated MIDI track");
        }
        pos += length;
        return pos - length;
    }

    public List<Lyrics> getLyricsEvents() {
        return lyrics;
    }

    // Tempo events in the order of their ticks.
    public List<Tempo> getTempoEvents() {
        return tempos;
    }

    // Beats per minute of the track's first tempo event, or 120 when it has none.
    public float getBpm() {
        return tempos.isEmpty() ? 120F : tempos.get(0).getBpm();
    }
}
