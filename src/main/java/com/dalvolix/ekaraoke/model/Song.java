/*
 * Holds one song's catalogue data, its local state (favorite, downloaded, path, date) and
 * list-only progress fields. All of these travel together through a Parcel. writeToParcel and the
 * Song(Parcel) constructor must list the fields in the same order. Null type and date are written
 * as -1 and turned back into null on reading. Equality and hashing use only the number.
 */
package com.dalvolix.ekaraoke.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvolix.ekaraoke.enm.SongType;

import java.util.Date;

/**
 * Parcelable model of one song plus its download progress shown in the list. Songs read back from
 * the database carry no id, so two songs are equal when their numbers are.
 */
public class Song implements Parcelable {
    private long id;
    private String number;
    private String name;
    private String lyrics;
    /**
     * May be null. DetailActivity then shows the short lyrics instead.
     */
    private String fullLyrics;
    private String path;
    private String keyword;
    /**
     * Sing count, shown as the sing times in the detail screen.
     */
    private int sing;
    /**
     * Download count, shown as the download times in the detail screen.
     */
    private int download;
    private SongType type;
    private boolean favorite;
    private boolean downloaded;
    private Date date;
    /**
     * The progress fields are parcelled too, so a copy carries the row's current progress display.
     */
    private boolean showProgress;
    private int progress;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getFullLyrics() {
        return fullLyrics;
    }

    public void setFullLyrics(String fullLyrics) {
        this.fullLyrics = fullLyrics;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getSing() {
        return sing;
    }

    public void setSing(int sing) {
        this.sing = sing;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public SongType getType() {
        return type;
    }

    public void setType(SongType type) {
        this.type = type;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Song() {
    }

    @Override
    public boolean equals(Object o) {
        // Only the number is compared. For example, two songs numbered "50102" with different ids
        // are equal. A song whose number is null equals nothing, not even itself.
        return o instanceof Song && number != null && number.equals(((Song) o).number);
    }

    @Override
    public int hashCode() {
        // Uses 0 for a null number and otherwise the number's hash, so equal songs always hash
        // alike.
        return number == null ? 0 : number.hashCode();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in Song(Parcel) in the same order.
        dest.writeLong(this.id);
        dest.writeString(this.number);
        dest.writeString(this.name);
        dest.writeString(this.lyrics);
        dest.writeString(this.fullLyrics);
        dest.writeString(this.path);
        dest.writeString(this.keyword);
        dest.writeInt(this.sing);
        dest.writeInt(this.download);
        // The type travels as its ordinal, with -1 for no type.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        // Each boolean takes one byte: 1 for true, 0 for false. Song(Parcel) reads any non-zero
        // byte as true.
        dest.writeByte(this.favorite ? (byte) 1 : (byte) 0);
        dest.writeByte(this.downloaded ? (byte) 1 : (byte) 0);
        // The date is written as epoch milliseconds, with -1 for no date.
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeByte(this.showProgress ? (byte) 1 : (byte) 0);
        dest.writeInt(this.progress);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. Reading one field out of place would shift
     * every field after it.
     */
    protected Song(Parcel in) {
        this.id = in.readLong();
        this.number = in.readString();
        this.name = in.readString();
        this.lyrics = in.readString();
        this.fullLyrics = in.readString();
        this.path = in.readString();
        this.keyword = in.readString();
        this.sing = in.readInt();
        this.download = in.readInt();
        int tmpType = in.readInt();
        // Indexes SongType.values() by the stored ordinal, for example 0 gives the first constant.
        // Writer and reader must use the same enum order.
        this.type = tmpType == -1 ? null : SongType.values()[tmpType];
        this.favorite = in.readByte() != 0;
        this.downloaded = in.readByte() != 0;
        long tmpDate = in.readLong();
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
        this.showProgress = in.readByte() != 0;
        this.progress = in.readInt();
    }

    /**
     * Used by the framework to rebuild a Song from a Parcel, as when DetailActivity calls
     * getParcelableExtra("SONG").
     */
    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
