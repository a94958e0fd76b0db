/*
 * Keeps process-wide static state shared by the activities: a sample rate, which stays zero until
 * set, and one playlist of songs. MainActivity reads the playlist to decide whether singing can
 * start.
 */
package com.dalvolix.ekaraoke;

import com.dalvolix.ekaraoke.model.Song;

import java.util.ArrayList;
import java.util.List;

public class App {

    private static int sampleRate;

    private static List<Song> playList = new ArrayList<>();

    /**
     * Scans the whole list with equals, so each add costs time linear in the list's length.
     * Returns true only when the song was appended, and false when an equal song was already
     * queued.
     */
    public static boolean add2PlayList(Song song) {
        boolean exist = false;
        for (Song o : playList) {
            if (o.equals(song)) {
                exist = true;
                break;
            }
        }

        if (!exist) {
            playList.add(song);
        }

        return !exist;
    }

    public static void removeFromPlayList(Song song) {
        playList.remove(song);
    }

    /**
     * Returns the live list, not a copy, so any caller that modifies it changes the shared
     * playlist.
     */
    public static List<Song> getPlayList() {
        return playList;
    }

    public static int getSampleRate() {
        return sampleRate;
    }

    public static void setSampleRate(int sampleRate) {
        App.sampleRate = sampleRate;
    }
}
