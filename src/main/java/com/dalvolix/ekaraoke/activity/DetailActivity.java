/*
 * Shows one song handed over in the starting intent: its name as both the screen title and a
 * label, its number, file type, sing and download counts, and its lyrics under a heading.
 */
package com.dalvolix.ekaraoke.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dalvolix.ekaraoke.R;
import com.dalvolix.ekaraoke.model.Song;

import java.util.Locale;

public class DetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Precondition: the intent must carry a Song under the key "SONG", because every later
        // line reads from it. That song must also have a type, since its name() is shown. The
        // lyrics label prefers fullLyrics and falls back to the short lyrics only when fullLyrics
        // is null.
        Song song = getIntent().getParcelableExtra("SONG");
        setTitle(song.getName());

        ((TextView) findViewById(R.id.lbl_song_name)).setText(song.getName());
        ((TextView) findViewById(R.id.lbl_number)).setText(
                String.format("%s %s", getText(R.string.song_number), song.getNumber()));
        ((TextView) findViewById(R.id.lbl_file_type)).setText(
                String.format("%s %s", getText(R.string.file_type), song.getType().name()));
        ((TextView) findViewById(R.id.lbl_sing_times)).setText(
                String.format(Locale.getDefault(), "%s %d", getText(R.string.sing_times), song.getSing()));
        ((TextView) findViewById(R.id.lbl_download_times)).setText(
                String.format(Locale.getDefault(), "%s %d", getText(R.string.download_times), song.getDownload()));
        ((TextView) findViewById(R.id.lbl_lyrics)).setText(
                String.format("%s\n%s", getText(R.string.lyrics),
                        song.getFullLyrics() != null ? song.getFullLyrics() : song.getLyrics()));
    }
}
