/*
 * Shows the songs from the server's sing log, fetched in one request for up to 99 entries of page
 * 0 and rebuilt from scratch on every load. Loading runs in the nested GetSingLog task, which
 * reports back through a GetSingLogEvent written inline in getSongList. When a load starts, the UI
 * is locked and the retry button hidden. When it ends, the adapter is cleared and refilled, or an
 * error dialog and the retry button are shown when the result is null. Each song's downloaded and
 * favorite flags come from song numbers read from the local Database when the task is built.
 */
package com.dalvolix.ekaraoke.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvolix.ekaraoke.Const;
import com.dalvolix.ekaraoke.Database;
import com.dalvolix.ekaraoke.R;
import com.dalvolix.ekaraoke.Utility;
import com.dalvolix.ekaraoke.adapter.SongAdapter;
import com.dalvolix.ekaraoke.enm.SongType;
import com.dalvolix.ekaraoke.model.Song;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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

public class RecentFragment extends ListFragment implements View.OnClickListener
{
    private SongAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter is kept if it already exists, while the load below runs on every onCreate.
        if (adapter == null)
            adapter = new SongAdapter(new ArrayList<Song>(), getContext());

        getSongList();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        recyclerView.setAdapter(adapter);
        btnRetry.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view)
    {
        getSongList();
    }

    @Override
    public void onDownload(Song song)
    {
        adapter.download(song);
    }

    @Override
    public void onFavorite(Song song)
    {
        adapter.favorite(song);
    }

    private void getSongList()
    {
        new GetSingLog(getContext(), new GetSingLog.GetSingLogEvent()
        {
            @Override
            public void onStartGetLog()
            {
                lockUI();

                if (btnRetry != null)
                    btnRetry.setVisibility(View.GONE);
            }

            @Override
            public void onGetLogComplete(List<Song> list)
            {
                unlockUI();
                // Clearing first makes each load replace the list rather than append to it,
                // including when the load fails and leaves it empty.
                adapter.clear();
                adapter.notifyDataSetChanged();

                if (list != null)
                {
                    adapter.addAll(list);
                }
                else
                {
                    if (isVisible())
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.msg_get_list_fail)
                                .setPositiveButton(R.string.ok, null)
                                .create()
                                .show();

                    // The retry button shows on any failure because the list is always empty after
                    // the clear above.
                    if (btnRetry != null)
                        btnRetry.setVisibility(View.VISIBLE);
                }
            }
        }).execute();
    }

    /**
     * Background task that downloads the sing log and turns each entry's nested song object into a
     * Song; it returns null for any failure so the listener takes the error path.
     */
    private static class GetSingLog extends AsyncTask<Void, Void, List<Song>>
    {
        private GetSingLogEvent event;
        /**
         * Parses upload dates with milliseconds and a numeric zone offset; the offset in the text
         * fixes the instant, and GMT applies where no offset is given.
         */
        private SimpleDateFormat dateFormat;
        /**
         * Song numbers the local database lists as downloaded and as favorite, checked with
         * binarySearch, which gives correct answers only when each array is sorted ascending.
         */
        private int[] downNum, favNum;

        GetSingLog(Context context, GetSingLogEvent event)
        {
            this.event = event;
            this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
            this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            // The database is read here, on the thread that builds the task, so the flags reflect
            // the database at that moment rather than when the request finishes.
            Database database = new Database(context);
            favNum = database.getFavNum();
            downNum = database.getDownNum();
        }

        @Override
        protected void onPreExecute()
        {
            if (event != null)
                event.onStartGetLog();
        }

        @Override
        protected void onPostExecute(List<Song> list)
        {
            if (event != null)
                event.onGetLogComplete(list);
        }

        @Override
        protected List<Song> doInBackground(Void... voids)
        {
            final String authStr = Utility.getDefaultCredential();

            try
            {
                // One fixed request for page 0 with size 99, so at most the first 99 log entries
                // are shown.
                URL url = new URL(Const.API_URL + "/get-sing-log?page=0&size=99");
                Log.d("htdu87", url.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                conn.addRequestProperty("Authorization", authStr);

                // Anything other than a 200 response with a JSON content type falls through to the
                // null return, the same as an exception.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK &&
                        conn.getContentType().contains("application/json"))
                {
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    String jsonStr = IOUtils.toString(bis, "UTF-8");
                    bis.close();

                    JSONObject json = new JSONObject(jsonStr);
                    List<Song> list = new ArrayList<>();

                    // Each element of content is a log entry whose song object holds the fields; a
                    // missing field throws JSONException and drops the whole list, not just that
                    // entry.
                    JSONArray songArray = json.getJSONArray("content");
                    for (int i = 0, size = songArray.length(); i < size; i++)
                    {
                        JSONObject singLog = songArray.getJSONObject(i);
                        JSONObject song = singLog.getJSONObject("song");
                        // songNum is read as an int for the lookups in downNum and favNum, and
                        // separately as a string for display.
                        int num = song.getInt("songNum");

                        Song s = new Song();
                        s.setId(song.getLong("songId"));
                        s.setDate(this.dateFormat.parse(song.getString("uploadDate")));
                        s.setDownload(song.getInt("downloadTimes"));
                        s.setKeyword(song.getString("keyword"));
                        s.setLyrics(song.getString("songLyrics"));
                        s.setFullLyrics(song.getString("songLyricsFull"));
                        s.setName(song.getString("songName"));
                        s.setNumber(song.getString("songNum"));
                        s.setSing(song.getInt("singTimes"));
                        s.setDownloaded(Arrays.binarySearch(downNum, num) >= 0);
                        s.setFavorite(Arrays.binarySearch(favNum, num) >= 0);

                        JSONObject type = song.getJSONObject("type");
                        // typeId 1 maps to MID and 2 to MP3; any other id leaves the type unset.
                        switch (type.getInt("typeId"))
                        {
                            case 1:
                                s.setType(SongType.MID);
                                break;
                            case 2:
                                s.setType(SongType.MP3);
                                break;
                        }

                        list.add(s);
                    }

                    return list;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            // Reached for every failure: a bad URL, a network or stream error, malformed JSON, an
            // unparsable date, or an unexpected response.
            return null;
        }

        interface GetSingLogEvent
        {
            void onStartGetLog();

            void onGetLogComplete(List<Song> list);
        }
    }
}
