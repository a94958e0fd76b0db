/*
 * Song formats; GetSongList maps server type ids 1 and 2 to MID and MP3.
 */
package com.dalvolix.ekaraoke.enm;

public enum SongType {
    MID, MP3, MP4, MKV, AVI
}
