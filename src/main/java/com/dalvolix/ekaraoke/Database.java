/*
 * Stores favourites, offline songs and recordings in a local SQLite database through
 * SQLiteOpenHelper. Songs live in one table, where a favourite or offline song is a row flagged by
 * its fav or dwn column. favoriteSong and offlineSong update an existing row by number and insert
 * the whole song when none matches. Read methods rebuild Song and Record objects by column
 * position, so they depend on the column order declared in onCreate. Each method opens the
 * database, does its work and closes it before returning.
 */
package com.dalvolix.ekaraoke;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalvolix.ekaraoke.enm.SongType;
import com.dalvolix.ekaraoke.model.Record;
import com.dalvolix.ekaraoke.model.Song;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Database extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "eKaraoke.db";
    private static final int DATABASE_VERSION = 3;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The readers' positional getString and getInt indexes rely on this column order, from
        // number at 0 through date at 10. Because number is an INTEGER PRIMARY KEY, it also serves
        // as the row id.
        db.execSQL("create table song(number integer primary key," +
                "name text," +
                "lyrics text," +
                "path text," +
                "keyword text," +
                "sing integer," +
                "down integer," +
                "type text," +
                "fav integer," +
                "dwn integer," +
                "date integer)");
        // Recordings are kept apart from songs. date holds epoch milliseconds and gives
        // getRecordList its newest-first order.
        db.execSQL("create table record(rec_id integer primary key," +
                "name text," +
                "lyrics text," +
                "path text," +
                "url text," +
                "date integer)");
        Log.d(Const.TAG, "Database created!!!");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Writes every column of the song. Dates go in as epoch milliseconds, and flags go in as
     * booleans, which SQLite stores as 1 or 0. insert returns -1 on failure, so only a positive
     * row id counts as success.
     */
    private boolean insertSong(Song song) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("number", song.getNumber());
        values.put("name", song.getName());
        values.put("lyrics", song.getLyrics());
        values.put("path", song.getPath());
        values.put("keyword", song.getKeyword());
        values.put("sing", song.getSing());
        values.put("down", song.getDownload());
        // The type is stored by enum position and read back through SongType.values(), so
        // reordering the SongType constants would change what stored rows mean.
        values.put("type", song.getType().ordinal());
        values.put("fav", song.isFavorite());
        values.put("dwn", song.isDownloaded());
        values.put("date", song.getDate().getTime());

        long row = db.insert("song", null, values);

        db.close();
        return row > 0;
    }

    /**
     * Updates only the fav column of the row with this number. When no row matched (row is 0), the
     * song was never stored, so the whole song is inserted with its flag.
     */
    public boolean favoriteSong(Song song) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fav", song.isFavorite());

        int row = db.update("song", values, "number=?", new String[]{song.getNumber()});

        db.close();
        // The handle is already closed at this point; insertSong opens and closes its own.
        if (row == 0) {
            return insertSong(song);
        } else {
            return true;
        }
    }

    /**
     * Works the same way as favoriteSong, but sets dwn and path together so the stored path stays
     * in step with the offline flag.
     */
    public boolean offlineSong(Song song) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dwn", song.isDownloaded());
        values.put("path", song.getPath());

        int row = db.update("song", values, "number=?", new String[]{song.getNumber()});

        db.close();
        if (row == 0) {
            return insertSong(song);
        } else {
            return true;
        }
    }

    /**
     * Reads rows whose fav is stored as 1, sorted by name under the device locale's collation, and
     * rebuilds each Song by column index. An empty result gives an empty list.
     */
    public List<Song> getFavList() {
        List<Song> songs = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from song " +
                "where fav=1 order by name collate localized asc", null);
        if (cursor.moveToNext()) {
            do {
                Song song = new Song();
                song.setNumber(cursor.getString(0));
                song.setName(cursor.getString(1));
                song.setLyrics(cursor.getString(2));
                song.setPath(cursor.getString(3));
                song.setKeyword(cursor.getString(4));
                song.setSing(cursor.getInt(5));
                song.setDownload(cursor.getInt(6));
                // Throws an index error if a stored ordinal is beyond the current SongType
                // constants.
                song.setType(SongType.values()[cursor.getInt(7)]);
                song.setFavorite(cursor.getInt(8) == 1);
                song.setDownloaded(cursor.getInt(9) == 1);
                song.setDate(new Date(cursor.getLong(10)));

                songs.add(song);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return songs;
    }

    /**
     * Sizes the array from getCount before reading, so it holds exactly the favourite numbers in
     * ascending order. With no favourites the array has length zero.
     */
    public int[] getFavNum() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select number from song " +
                "where fav=1 order by number asc", null);

        int[] favNums = new int[cursor.getCount()];
        int i = 0;
        if (cursor.moveToNext()) {
            do {
                favNums[i++] = cursor.getInt(0);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return favNums;
    }

    /**
     * Uses the same row-to-Song mapping as getFavList, but selects rows whose dwn flag is 1.
     */
    public List<Song> getDownList() {
        List<Song> songs = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from song " +
                "where dwn=1 order by name collate localized asc", null);
        if (cursor.moveToNext()) {
            do {
                Song song = new Song();
                song.setNumber(cursor.getString(0));
                song.setName(cursor.getString(1));
                song.setLyrics(cursor.getString(2));
                song.setPath(cursor.getString(3));
                song.setKeyword(cursor.getString(4));
                song.setSing(cursor.getInt(5));
                song.setDownload(cursor.getInt(6));
                song.setType(SongType.values()[cursor.getInt(7)]);
                song.setFavorite(cursor.getInt(8) == 1);
                song.setDownloaded(cursor.getInt(9) == 1);
                song.setDate(new Date(cursor.getLong(10)));

                songs.add(song);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return songs;
    }

    /**
     * Works like getFavNum, but collects the numbers of downloaded songs.
     */
    public int[] getDownNum() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select number from song " +
                "where dwn=1 order by number asc", null);

        int[] downNums = new int[cursor.getCount()];
        int i = 0;
        if (cursor.moveToNext()) {
            do {
                downNums[i++] = cursor.getInt(0);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return downNums;
    }

    /**
     * A null record is rejected without touching the database. Otherwise the record is inserted
     * under its own rec_id, so an id that already exists makes insert fail and the method returns
     * false.
     */
    public boolean insertRecord(Record record) {
        if (record == null) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rec_id", record.getRecId());
        values.put("name", record.getName());
        values.put("lyrics", record.getLyrics());
        values.put("path", record.getPath());
        values.put("url", record.getUrl());
        values.put("date", record.getRecDate().getTime());

        long row = db.insert("record", null, values);
        db.close();
        return row > 0;
    }

    /**
     * Returns records newest first. Columns are read by position, matching the record table
     * declared in onCreate.
     */
    public List<Record> getRecordList() {
        List<Record> recordList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery("select * from record order by date desc", null);
        if (cursor.moveToNext()) {
            do {
                Record record = new Record();
                record.setRecId(cursor.getLong(0));
                record.setName(cursor.getString(1));
                record.setLyrics(cursor.getString(2));
                record.setPath(cursor.getString(3));
                record.setUrl(cursor.getString(4));
                record.setRecDate(new Date(cursor.getLong(5)));

                recordList.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return recordList;
    }

    /**
     * Returns true when at least one row with this rec_id was deleted; an unknown id gives false.
     */
    public boolean delRecord(long recId) {
        SQLiteDatabase db = getWritableDatabase();
        int row = db.delete("record", "rec_id=?", new String[]{String.valueOf(recId)});
        db.close();
        return row > 0;
    }
}
