/*
 * Runs one karaoke song at a time: the song comes from the intent or is taken off the front of the
 * shared playlist in App, is downloaded through DownloadFile if it is not yet on disk, and its
 * lyric timing is parsed on a background task before being handed to the Player view. MIDI files
 * yield timing from lyric and tempo events, while MP3 files yield it from a Lyrics3 tag holding
 * JSON. Both parsers produce the same four lists and end in play, which starts the player. When
 * playback ends, the next queued song goes through the same path. Storage permission must be
 * granted before processKaraoke runs, and the record button toggles a MediaRecorder whose Record
 * is saved to the database when it stops.
 */
package com.dalvolix.ekaraoke.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dalvolix.ekaraoke.App;
import com.dalvolix.ekaraoke.Const;
import com.dalvolix.ekaraoke.Database;
import com.dalvolix.ekaraoke.R;
import com.dalvolix.ekaraoke.Utility;
import com.dalvolix.ekaraoke.async.DownloadFile;
import com.dalvolix.ekaraoke.enm.SongType;
import com.dalvolix.ekaraoke.model.Record;
import com.dalvolix.ekaraoke.model.Song;
import com.dalvolix.karaokeplayer.Player;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.meta.Lyrics;
import com.leff.midi.event.meta.Tempo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.farng.mp3.MP3File;
import org.farng.mp3.TagException;
import org.farng.mp3.lyrics3.AbstractLyrics3;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for download progress, player events and the end of the
 * control-bar fade.
 */
public class SingActivity extends AppCompatActivity implements DownloadFile.DownloadFileEvent, Player.PlayerEvent,
        Animation.AnimationListener {
    private Database database;
    private Animation blinkAnim;
    private Animation fadeInOutAnim;
    private Player player;
    private ProgressBar proDownload;
    private LinearLayout layControl;
    private LinearLayout laySongInfo;
    private TextView lblSongName;
    private TextView lblProValue;
    private TextView lblPlaying;
    private TextView lblNext;
    private TextView lblSingTimes;
    private TextView lblDownloadTimes;
    private TextView lblFileType;
    private TextView lblLyrics;
    private ImageView imgRecording;
    /**
     * The Record built by startRecord for the recording in progress; processRecordAudio saves it
     * when recording is toggled off.
     */
    private Record record;
    private InterstitialAd interstitialAd;
    /**
     * True only between a successful startRecord and the next toggle, since a failed start flips
     * it back.
     */
    private boolean recording;
    /**
     * Non-null only while recording; startRecord sets it and stopRecord releases and clears it.
     */
    private MediaRecorder recorder;
    /**
     * The song now shown; next and onFinish replace it with the head of the playlist.
     */
    private Song song;
    private AdView adView;

    /**
     * Parses track 0 of a MIDI file on a worker thread and, on the UI thread, passes the lists to
     * play. The activity is held weakly, so a task that outlives it is simply dropped.
     */
    private static class ParseMidiAndPlay extends AsyncTask<String, Void, Boolean> {
        private WeakReference<SingActivity> weakReference;
        /**
         * Outer lists are per lyric line: lyricsInterval and lyricsWords are kept in step, starts
         * holds each line's start in ms, and countDowns holds times 3 s before a line start.
         */
        private List<List<Long>> lyricsInterval;
        private List<List<String>> lyricsWords;
        private List<Long> starts;
        private List<Long> countDowns;
        private String path;

        ParseMidiAndPlay(SingActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            SingActivity activity = weakReference.get();
            if (activity != null) {
                activity.play(result, lyricsInterval, lyricsWords, starts, countDowns, path);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            path = params[0];
            File file = new File(path);
            try {
                lyricsInterval = new ArrayList<>();
                lyricsWords = new ArrayList<>();
                starts = new ArrayList<>();
                countDowns = new ArrayList<>();
                List<Long> interval = new ArrayList<>();
                List<String> lyrics = new ArrayList<>();
                MidiFile midi = new MidiFile(file);
                MidiTrack tempoTrack = midi.getTracks().get(0);
                float bpm = tempoTrack.getBpm();
                int resolution = midi.getResolution();
                // milliseconds per tick at the first tempo of track 0 (120 BPM when it sets none),
                // changed at each later tempo event; base is the time in ms at baseTick
                float mspt = 60000 / (bpm * resolution);
                List<Tempo> tempos = tempoTrack.getTempoEvents();
                int tempoIndex = 0;
                float base = 0;
                long baseTick = 0;
                long start = 0;
                long last = 0;
                long countDown;
                boolean isSpace = false;
                boolean isEnter = true;
                long now;
                StringBuilder word = new StringBuilder();
                // Lyric events are tokens: " " ends a word, "\r\n" ends a line, and any other text
                // is appended to the word being built.
                for (Lyrics lyric : tempoTrack.getLyricsEvents()) {
                    String text = lyric.getLyric();
                    // Every tempo change at or before this lyric's tick is folded into base. For
                    // example, at resolution 480 and 120 BPM mspt is about 1.0417; a change to 60
                    // BPM at tick 960 gives base 1000 ms and mspt about 2.083, so a lyric at tick
                    // 1440 lands at 2000 ms.
                    while (tempoIndex < tempos.size() && tempos.get(tempoIndex).getTick() <= lyric.getTick()) {
                        Tempo tempo = tempos.get(tempoIndex++);
                        base += (tempo.getTick() - baseTick) * mspt;
                        baseTick = tempo.getTick();
                        mspt = 60000 / (tempo.getBpm() * resolution);
                    }
                    now = (long) (base + (lyric.getTick() - baseTick) * mspt);
                    // After a space, the time since the previous word boundary becomes that word's
                    // duration.
                    if (isSpace) {
                        interval.add(now - last);
                        last = now;
                    }
                    // The first lyric and each lyric after a line break open a line. A countdown
                    // is added only if the line starts at least 3 s after the previous line ended,
                    // or, for the first line, 3 s into the song.
                    if (isEnter) {
                        starts.add(now);
                        countDown = now - 3000;
                        if (countDown >= start) {
                            countDowns.add(countDown);
                        }
                        start = last = now;
                    }
                    isSpace = text.equals(" ");
                    isEnter = text.equals("\r\n");
                    // A line break closes both the current word and the line, and the last word's
                    // duration runs up to the break.
                    if (isEnter || isSpace) {
                        lyrics.add(word.toString());
                        word = new StringBuilder();
                        if (isEnter) {
                            interval.add(now - last);
                            // Lines holding fewer than two entries are not kept in lyricsWords or
                            // lyricsInterval.
                            if (lyrics.size() > 1) {
                                lyricsWords.add(lyrics);
                                lyricsInterval.add(interval);
                            }
                            lyrics = new ArrayList<>();
                            interval = new ArrayList<>();
                            start = now;
                        }
                    } else {
                        word.append(text);
                    }
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Reads timing from the MP3's Lyrics3 tag, whose song lyric is JSON shaped as lines, then
     * words, each word having a startTime in seconds and a text. Results reach play the same way
     * as in the MIDI task.
     */
    private static class ParseMP3AndPlay extends AsyncTask<String, Void, Boolean> {
        private WeakReference<SingActivity> weakReference;
        private List<List<Long>> lyricsInterval;
        private List<List<String>> lyricsWords;
        private String path;
        private List<Long> starts;
        private List<Long> countDowns;

        ParseMP3AndPlay(SingActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            SingActivity activity = weakReference.get();
            if (activity != null) {
                activity.play(result, lyricsInterval, lyricsWords, starts, countDowns, path);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            path = params[0];
            lyricsInterval = new ArrayList<>();
            lyricsWords = new ArrayList<>();
            starts = new ArrayList<>();
            countDowns = new ArrayList<>();
            try {
                MP3File mp3File = new MP3File(path);
                AbstractLyrics3 lyrics = mp3File.getLyrics3Tag();
                // A file without a Lyrics3 tag falls through to return false.
                if (lyrics != null) {
                    List<Long> interval = new ArrayList<>();
                    long last = 0;
                    String lyric = lyrics.getSongLyric();
                    JSONObject object = new JSONObject(lyric);
                    JSONArray jsonLines = object.getJSONArray("lines");
                    int countLines = jsonLines.length();
                    for (int i = 0; i < countLines; i++) {
                        List<String> lines = new ArrayList<>();
                        JSONObject item = jsonLines.getJSONObject(i);
                        JSONArray words = item.getJSONArray("words");
                        int countWord = words.length();
                        for (int j = 0; j < countWord; j++) {
                            item = words.getJSONObject(j);
                            double value = item.getDouble("startTime") * 1000;
                            // At the first word of each line after the first, the previous line's
                            // interval list is closed with a hold for its last word. The hold is
                            // 70% of the gap when that gap is under 3 s, otherwise 130% of the
                            // last interval. For example, a gap of 2000 ms adds 1400, and a 5000
                            // ms gap after a 400 ms interval adds 520.
                            if (i != 0 && j == 0) {
                                long gap = (long) value - last;
                                if (gap < 3000){
                                    interval.add(gap - 30 * gap / 100);
                                } else {
                                    // a line of one word has no earlier word to go by: 3 s
                                    gap = interval.isEmpty() ? 3000 : interval.get(interval.size() - 1);
                                    interval.add(gap + gap * 30L / 100L);
                                }
                                lyricsInterval.add(interval);
                                interval = new ArrayList<>();
                            }
                            // word text is stored as space-separated UTF-8 byte values
                            String[] strings = item.getString("text").split(" ");
                            byte[] byteValues = new byte[strings.length];
                            for (int k = 0; k < byteValues.length; k++) {
                                byteValues[k] = Byte.parseByte(strings[k]);
                            }
                            lines.add(new String(byteValues, "UTF-8").trim());
                            // A line's first word sets its start, and its countdown is kept only
                            // when at least 3 s have passed since the previous word. Later words
                            // add their gap from the word before.
                            if (j == 0) {
                                if (((long) value) - last >= 3000) {
                                    countDowns.add((long) value - 3000);
                                }
                                starts.add((long) value);
                            } else {
                                interval.add((long) value - last);
                            }
                            last = (long) value;
                        }
                        lyricsWords.add(lines);
                    }
                    // The last line has no following line, so its hold is always 130% of its last
                    // interval; a final line of one word gets 3900 ms.
                    long gap = interval.isEmpty() ? 3000 : interval.get(interval.size() - 1);
                    interval.add(gap + gap * 30L / 100L);
                    lyricsInterval.add(interval);
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TagException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sing);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        blinkAnim = AnimationUtils.loadAnimation(this, R.anim.blink_animation);
        fadeInOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_out_animation);
        fadeInOutAnim.setAnimationListener(this);
        database = new Database(this);
        // Without a SONG extra, the head of the playlist is taken and removed, so the playlist
        // must then be non-empty.
        song = getIntent().getParcelableExtra("SONG");
        if (song == null) {
            song = App.getPlayList().get(0);
            App.getPlayList().remove(0);
        }
        player = findViewById(R.id.karaoke_player);
        player.setPlayerEventListener(this);

        laySongInfo = findViewById(R.id.lay_song_info);
        layControl = findViewById(R.id.lay_control);
        proDownload = findViewById(R.id.pro_download);
        lblSongName = findViewById(R.id.lbl_song_name);
        lblProValue = findViewById(R.id.lbl_pro_value);
        lblNext = findViewById(R.id.lbl_next);
        lblPlaying = findViewById(R.id.lbl_playing);
        lblFileType = findViewById(R.id.lbl_file_type);
        lblSingTimes = findViewById(R.id.lbl_sing_times);
        lblDownloadTimes = findViewById(R.id.lbl_download_times);
        lblLyrics = findViewById(R.id.lbl_lyrics);
        imgRecording = findViewById(R.id.img_recording);
        LinearLayout adContainer = findViewById(R.id.ad_container);

        File videoFile = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/" + Const.BG_VIDEO_NAME);
        // The background video plays only when the setting is on and the file exists. It is muted,
        // starts at a random position, restarts when it completes, and is hidden if playback
        // fails.
        if (Utility.getUseBackgroundVideoConfig(this) && videoFile.exists()) {
            final Random random = new Random();
            final VideoView videoView = findViewById(R.id.video_view);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(videoFile.getAbsolutePath());
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setVolume(0.0F, 0.0F);
                    mp.seekTo(random.nextInt(mp.getDuration()));
                    mp.start();
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.start();
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    videoView.setVisibility(View.GONE);
                    return false;
                }
            });
        }

        // The playlist labels are filled before the permission check, so they show even if storage
        // access is refused.
        setUpPlaylist();
        // processKaraoke runs here only when write permission is already held. Otherwise
        // onRequestPermissionsResult starts it after a grant, and a refusal leaves nothing
        // playing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.msg_explanation_write_ext_storage)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SingActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_CODE);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_CODE);
            }
        } else {
            processKaraoke();
        }

        // The banner is created in code and added to the container. The interstitial is loaded now
        // and shown in onFinish only if it has loaded by then.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adContainer.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Request codes that tell the two permission results apart in onRequestPermissionsResult.
     */
    private final int REQUEST_WRITE_EXTERNAL_STORAGE_CODE = 2806;
    private final int REQUEST_RECORD_AUDIO_CODE = 1508;

    @Override
    protected void onPause() {
        // The player is released whenever the activity leaves the foreground, and onResume does
        // not restart it.
        player.release();
        adView.pause();
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onDestroy() {
        // a recording still running is stopped and saved, as its button does
        if (recording) {
            processRecordAudio();
        }
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                processKaraoke();
            }
        } else if (requestCode == REQUEST_RECORD_AUDIO_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                processRecordAudio();
            }
        }
    }

    /**
     * A song already on disk is parsed from the downloads folder under its number. Otherwise the
     * sing API link is built, with device and app details URL-encoded, and the file is downloaded;
     * onCompleted then starts parsing.
     */
    private void processKaraoke() {
        setUpSongInfo();
        laySongInfo.setVisibility(View.VISIBLE);
        if (song.isDownloaded()) {
            lblProValue.setText("100%");
            proDownload.setProgress(100);

            // Any type other than MID is treated as MP3.
            if (song.getType() == SongType.MID) {
                new ParseMidiAndPlay(this).execute(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + song.getNumber());
            } else {
                new ParseMP3AndPlay(this).execute(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + song.getNumber());
            }
        } else {
            lblProValue.setText("0%");
            proDownload.setProgress(0);
            String link;
            String[] appVersion = Utility.getAppVersion(this);
            try {
                link = Const.API_URL + "/sing?songId=" + song.getId()
                        + "&songNumber=" + song.getNumber()
                        + "&userId=" + Const.DEF_UID
                        + "&devName=" + URLEncoder.encode(Utility.getDeviceModel(), "UTF-8")
                        + "&osName=" + URLEncoder.encode(Utility.getDeviceOsInfo(), "UTF-8")
                        + "&appVer=" + URLEncoder.encode(appVersion == null ? "" : appVersion[1], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If the link cannot be encoded, no download starts and the info panel stays at
                // 0%.
                return;
            }

            // The download goes to the external cache, which SplashActivity empties at every
            // launch.
            new DownloadFile(link, getExternalCacheDir() + "/" + song.getNumber(), this).execute();
        }
    }

    // Plays a parsed MIDI or MP3 song, or tells that its file could not be read
    private void play(boolean parsed, List<List<Long>> lyricsInterval, List<List<String>> lyricsWords,
                      List<Long> starts, List<Long> countDowns, String path) {
        // A file that parses but yields no line starts is reported the same way as a parse
        // failure.
        if (parsed && !starts.isEmpty()) {
            laySongInfo.setVisibility(View.GONE);
            player.setSongData(lyricsInterval, lyricsWords, starts, countDowns, path);
            player.setVisibility(View.VISIBLE);
            player.start();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_parse_midi_err)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show();
        }
    }

    /**
     * The next label names the head of the playlist without removing it, or shows a prompt to
     * choose a song when the playlist is empty.
     */
    private void setUpPlaylist() {
        lblPlaying.setText(String.format(getString(R.string.playing) + " %s", song.getName()));
        if (!App.getPlayList().isEmpty()) {
            lblNext.setText(String.format(getString(R.string.next) + " %s", App.getPlayList().get(0).getName()));
        } else {
            lblNext.setText(String.format("%s %s", getString(R.string.next), getString(R.string.choice_song)));
        }
    }

    private void setUpSongInfo() {
        lblSongName.setText(song.getName());
        lblFileType.setText(String.format("%s %s", getText(R.string.file_type), song.getType().name() ));
        lblSingTimes.setText(String.format(Locale.getDefault(), "%s %d", getText(R.string.sing_times), song.getSing()));
        lblDownloadTimes.setText(String.format(Locale.getDefault(), "%s %d", getText(R.string.download_times), song.getDownload()));
        lblLyrics.setText(String.format("%s %s", getText(R.string.lyrics), song.getLyrics()));
    }

    /**
     * The path and recId share one millisecond timestamp, so each take of the same song gets its
     * own file in the music folder. Audio is AAC in MPEG-4 at 32 kbps, using the sample rate
     * SplashActivity stored in App. If prepare fails, the recorder is released and null is
     * returned.
     */
    private Record startRecord(Song song) {
        long recId = System.currentTimeMillis();
        Record res = new Record();
        res.setLyrics(song.getLyrics());
        res.setName(song.getName());
        res.setPath(getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath() + "/" + song.getNumber() + "_" + recId);
        res.setRecDate(new Date());
        res.setRecId(recId);

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(32000);
        recorder.setAudioSamplingRate(App.getSampleRate());
        recorder.setOutputFile(res.getPath());
        try {
            recorder.prepare();
            recorder.start();
            return res;
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
        return null;
    }

    /**
     * The null guard makes this a no-op when no recorder was started.
     */
    private void stopRecord() {
        if (recorder != null) {
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Record button handler, using the same permission flow as storage; after a grant,
     * onRequestPermissionsResult performs the toggle.
     */
    public void record(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.msg_explanation_record_audio)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SingActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_CODE);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_CODE);
            }
        } else {
            processRecordAudio();
        }
    }

    /**
     * Each call toggles the recording state. A start that returns null flips it back, so the next
     * tap tries to start again. Stopping ends the recorder, clears the blinking icon and saves the
     * Record, and a toast shows only when the insert succeeds.
     */
    private void processRecordAudio() {
        recording = !recording;
        if (recording) {
            record = startRecord(song);
            if (record != null) {
                imgRecording.setVisibility(View.VISIBLE);
                imgRecording.startAnimation(blinkAnim);
                Toast.makeText(this, R.string.recording, Toast.LENGTH_SHORT).show();
            } else {
                recording = !recording;
            }
        } else {
            stopRecord();
            blinkAnim.cancel();
            blinkAnim.reset();
            imgRecording.clearAnimation();
            imgRecording.setVisibility(View.GONE);

            if (database.insertRecord(record)) {
                Toast.makeText(this, R.string.msg_save_record_succ, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stops the current song without touching the playlist and resets the playing label to its
     * bare text.
     */
    public void stop(View view) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        player.release();
        player.setVisibility(View.GONE);
        lblPlaying.setText(R.string.playing);
    }

    /**
     * Does nothing when the playlist is empty. Otherwise it takes the head of the playlist,
     * releases the current player and runs processKaraoke, which may download first.
     */
    public void next(View view) {
        if (!App.getPlayList().isEmpty()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            song = App.getPlayList().get(0);
            App.getPlayList().remove(0);

            setUpPlaylist();
            player.release();
            player.setVisibility(View.GONE);
            processKaraoke();
        }
    }

    @Override
    public void onStartDownload() {
        Log.d("dev42", "Starting download...");
    }

    @Override
    public void onUpdate(int percent) {
        Log.d("dev42", "Downloaded..." + percent);
        lblProValue.setText(String.format(Locale.getDefault(), "%d%%", percent));
        proDownload.setProgress(percent);
    }

    @Override
    public void onCompleted(boolean isOk, int responseCode, String filePath) {
        Log.d("dev42", "Download complete with " + isOk + " with code " + responseCode);
        if (isOk) {
            if (song.getType() == SongType.MID) {
                new ParseMidiAndPlay(this).execute(filePath);
            } else {
                new ParseMP3AndPlay(this).execute(filePath);
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_download_song_err)
                    .setPositiveButton(R.string.ok, null)
                    .create().show();
        }
    }

    @Override
    public void onFinish() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        player.release();
        player.setVisibility(View.GONE);
        if (!App.getPlayList().isEmpty()) {
            song = App.getPlayList().get(0);
            App.getPlayList().remove(0);
            setUpPlaylist();
            processKaraoke();
        } else {
            lblPlaying.setText(String.format("%s %s",
                    getString(R.string.playing),
                    getString(R.string.choice_song)));
        }

        if (interstitialAd.isLoaded())
            interstitialAd.show();
    }

    @Override
    public void onError(int what, int extra) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.msg_audio_play_err)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        layControl.setVisibility(View.VISIBLE);
        layControl.startAnimation(fadeInOutAnim);
        return super.onTouchEvent(event);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        layControl.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
