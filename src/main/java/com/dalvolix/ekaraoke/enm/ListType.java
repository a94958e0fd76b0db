/*
 * List kinds; GetSongList sends the ordinal, so reordering changes requests.
 */
package com.dalvolix.ekaraoke.enm;

public enum ListType {
    NEW, HOT, RECENT, ALL
}
