/*
 * Fetches one page of songs from the server API on a worker thread and turns the JSON reply into
 * Song objects. The constructor reads the downloaded and favorite song numbers from the local
 * Database once, and doInBackground marks each fetched song against those arrays. The list type,
 * page number and optional keyword form the query. The parsed list and the server's last-page flag
 * go to the GetSongListEvent on the UI thread. A network, JSON or date failure yields a null list,
 * which callers treat as a failed load.
 */
package com.dalvolix.ekaraoke.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvolix.ekaraoke.Const;
import com.dalvolix.ekaraoke.Database;
import com.dalvolix.ekaraoke.Utility;
import com.dalvolix.ekaraoke.enm.ListType;
import com.dalvolix.ekaraoke.enm.SongType;
import com.dalvolix.ekaraoke.model.Song;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSongList extends AsyncTask<Integer, Void, List<Song>> {
    private SimpleDateFormat dateFormat;
    private ListType type;
    /**
     * Song numbers already downloaded and marked favorite; searched with Arrays.binarySearch, so
     * they must be sorted ascending.
     */
    private int[] downNum, favNum;
    private GetSongListEvent event;
    /**
     * Filled from the reply's last field and handed to the listener together with the list.
     */
    private boolean isLast;
    private String keyword;

    /**
     * event is called without a null check, so it must not be null.
     */
    public GetSongList(Context context, ListType type, GetSongListEvent event) {
        this.type = type;
        this.event = event;
        // Expects timestamps with milliseconds and a numeric zone offset such as +0000.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Database database = new Database(context);
        favNum = database.getFavNum();
        downNum = database.getDownNum();
    }

    // Searches: the list of the given type holding only the songs that match the keyword
    public GetSongList(Context context, ListType type, String keyword, GetSongListEvent event) {
        this(context, type, event);
        this.keyword = keyword;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        event.onStartGetList();
    }

    @Override
    protected void onPostExecute(List<Song> songs) {
        super.onPostExecute(songs);
        event.onGetListComplete(songs, isLast);
    }

    @Override
    protected List<Song> doInBackground(Integer... integers) {
        String credential = Utility.getDefaultCredential();
        HttpURLConnection connection;
        try {
            // The type is sent as its ordinal, so NEW is 0 and ALL is 3; the page comes from the
            // first execute argument, e.g. execute(2) requests page=2.
            URL url = new URL(Const.API_URL + "/get-song-list?" +
                    "type=" + type.ordinal() + "&page=" + integers[0] +
                    (keyword == null ? "" : "&keyword=" + URLEncoder.encode(keyword, "UTF-8")));
            Log.d("ekaraoke_debug", url.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.addRequestProperty("Authorization", credential);

            // A 200 reply whose content type is not JSON also falls through to the null result.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK &&
                    connection.getContentType().contains("application/json")) {
                InputStream stream = new BufferedInputStream(connection.getInputStream());
                String s = IOUtils.toString(stream, "UTF-8");
                stream.close();
                JSONObject json = new JSONObject(s);
                // Read before the content is parsed, so it stays set even if a later field fails
                // and null is returned.
                isLast = json.getBoolean("last");

                List<Song> list = new ArrayList<>();
                JSONArray jsonArray = json.getJSONArray("content");
                for (int i = 0, l = jsonArray.length(); i < l; i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    // songNum is read as an int for the lookups below and as a string for the Song
                    // itself.
                    int num = object.getInt("songNum");
                    Song song = new Song();
                    song.setId(object.getLong("songId"));
                    song.setDate(dateFormat.parse(object.getString("uploadDate")));
                    song.setDownload(object.getInt("downloadTimes"));
                    song.setKeyword(object.getString("keyword"));
                    song.setLyrics(object.getString("songLyrics"));
                    song.setFullLyrics(object.getString("songLyricsFull"));
                    song.setName(object.getString("songName"));
                    song.setNumber(object.getString("songNum"));
                    song.setSing(object.getInt("singTimes"));
                    // Type id 1 maps to MID and 2 to MP3; any other id leaves the song type unset.
                    switch (object.getJSONObject("type").getInt("typeId")) {
                        case 1:
                            song.setType(SongType.MID);
                            break;
                        case 2:
                            song.setType(SongType.MP3);
                            break;
                    }
                    // A non-negative binarySearch index means the number is present, e.g. 7 in {3,
                    // 7, 9} gives index 1 and marks the song downloaded.
                    song.setDownloaded(Arrays.binarySearch(downNum, num) >= 0);
                    song.setFavorite(Arrays.binarySearch(favNum, num) >= 0);
                    list.add(song);
                }
                return list;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached on any caught exception or on a non-JSON or non-200 reply.
        return null;
    }

    public interface GetSongListEvent {
        // Event when the task starts
        void onStartGetList();

        // Event when the task completed
        void onGetListComplete(List<Song> songList, boolean isLast);
    }
}
