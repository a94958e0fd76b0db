/*
 * Holds one recording's details together with playback state for its on-screen entry (playing
 * flag, current and total seconds, whether the player is showing), and lets the whole object pass
 * through an Android Parcel. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor reads them back in that same order, so the two must always change together. Android
 * calls CREATOR to rebuild single instances or arrays from a Parcel.
 */
package com.dalvolix.ekaraoke.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Record implements Parcelable {
    private long recId;
    private String name;
    private String lyrics;
    private String path;
    private String url;
    private Date recDate;
    private boolean isPlaying;
    private int curSecond;
    private boolean isPlayerShowing;
    private int totalSecond;

    public long getRecId() {
        return recId;
    }

    public void setRecId(long recId) {
        this.recId = recId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getRecDate() {
        return recDate;
    }

    public void setRecDate(Date recDate) {
        this.recDate = recDate;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public int getCurSecond() {
        return curSecond;
    }

    public void setCurSecond(int curSecond) {
        this.curSecond = curSecond;
    }

    public boolean isPlayerShowing() {
        return isPlayerShowing;
    }

    public void setPlayerShowing(boolean playerShowing) {
        isPlayerShowing = playerShowing;
    }

    public int getTotalSecond() {
        return totalSecond;
    }

    public void setTotalSecond(int totalSecond) {
        this.totalSecond = totalSecond;
    }

    /**
     * A new Record has null strings and date, zero id and seconds, and both flags false.
     */
    public Record() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.recId);
        dest.writeString(this.name);
        dest.writeString(this.lyrics);
        dest.writeString(this.path);
        dest.writeString(this.url);
        // A long cannot carry null, so a missing date is written as -1 and read back as null; a
        // real date of exactly -1 ms would also come back as null.
        dest.writeLong(this.recDate != null ? this.recDate.getTime() : -1);
        // Each boolean takes one byte, 1 for true and 0 for false; the reader treats any nonzero
        // byte as true.
        dest.writeByte(this.isPlaying ? (byte) 1 : (byte) 0);
        dest.writeInt(this.curSecond);
        dest.writeByte(this.isPlayerShowing ? (byte) 1 : (byte) 0);
        dest.writeInt(this.totalSecond);
    }

    /**
     * Reads must follow writeToParcel's exact order and types, or every later field is read from
     * the wrong bytes.
     */
    protected Record(Parcel in) {
        this.recId = in.readLong();
        this.name = in.readString();
        this.lyrics = in.readString();
        this.path = in.readString();
        this.url = in.readString();
        long tmpRecDate = in.readLong();
        this.recDate = tmpRecDate == -1 ? null : new Date(tmpRecDate);
        this.isPlaying = in.readByte() != 0;
        this.curSecond = in.readInt();
        this.isPlayerShowing = in.readByte() != 0;
        this.totalSecond = in.readInt();
    }

    public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel source) {
            return new Record(source);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };
}
