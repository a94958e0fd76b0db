// Stand-in for the com.leff.midi library: a small Standard MIDI File reader
// giving each track's lyric and tempo events, and the file's resolution.
package com.leff.midi;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the whole file, checks the MThd header, then walks the chunks after the header, building a
 * track from each MTrk chunk and skipping any other chunk, with every chunk length checked against
 * the file size.
 */
public class MidiFile {
    private final List<MidiTrack> tracks = new ArrayList<>();
    private final int resolution;

    public MidiFile(File file) throws IOException {
        byte[] d = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(d);
        }
        if (d.length < 14 || !"MThd".equals(new String(d, 0, 4, "ISO-8859-1"))) {
            throw new IOException("Not a MIDI file: " + file);
        }
        int pos = 8 + (int) readInt(d, 4, 4);
        int trackCount = (int) readInt(d, 10, 2);
        resolution = (int) readInt(d, 12, 2);
        while (tracks.size() < trackCount) {
            if (pos + 8 > d.length) {
                throw new IOException("Truncated MIDI file: " + file);
            }
            long length = readInt(d, pos + 4, 4);
            int start = pos + 8;
            if (start + length > d.length) {
                throw new IOException("Truncated MIDI track: " + file);
            }
            pos = start + (int) length;
            if ("MTrk".equals(new String(d, start - 8, 4, "ISO-8859-1"))) {
                tracks.add(new MidiTrack(d, start, pos));
            }
        }
    }

    private static long readInt(byte[] d, int pos, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (d[pos + i] & 0xFF);
        }
        return value;
    }

    public List<MidiTrack> getTracks() {
        return tracks;
    }

    public int getResolution() {
        return resolution;
    }
}
