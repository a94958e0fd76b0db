/*
 * Drives SingActivity under Robolectric with songs either fetched from the stub server or written
 * beforehand into the app's downloads directory, some built byte by byte as MIDI or as MP3 with a
 * Lyrics3 tag. Every MediaPlayer the activity creates is collected through the shadow's create
 * listener. The shared media info makes each source last 5000 ms, so song ends and scheduled
 * errors are reached by advancing the main looper. Tests check the lyric rows' words and per-word
 * intervals, the error dialogs, playlist stepping, recording into the database and the background
 * video switch.
 */
package com.dalvolix.ekaraoke;

import static com.dalvolix.ekaraoke.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvolix.ekaraoke.activity.MainActivity;
import com.dalvolix.ekaraoke.activity.SingActivity;
import com.dalvolix.ekaraoke.enm.SongType;
import com.dalvolix.ekaraoke.model.Record;
import com.dalvolix.ekaraoke.model.Song;
import com.dalvolix.karaokeplayer.Lyrics;
import com.dalvolix.karaokeplayer.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every player the activity creates, in creation order; playing() looks only at the newest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Returned for every data source: 5000 ms long with no preparation delay, so a song ends once
     * the looper passes 5 s. The provider lambda reads this field at each request, so an error
     * scheduled on it reaches players created afterwards.
     */
    private ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
    /**
     * Holds the last activity built by start; tearDown pauses only that one.
     */
    private ActivityController<SingActivity> controller;

    @Before
    public void setUp() {
        // The playlist is reached through a static method, so it is emptied before each test to
        // start without songs queued by another.
        App.getPlayList().clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> info);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // Without the storage grant no song plays, which backgroundVideoOnlyWhenSetAndPresent
        // relies on by revoking it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause(); // releases the audio, so the player's polling thread ends
    }

    /**
     * The lyrics text is the name plus " lyrics"; downloaded only sets the flag and writes no
     * file.
     */
    private static Song song(long id, String number, String name, SongType type, boolean downloaded) {
        Song song = new Song();
        song.setId(id);
        song.setNumber(number);
        song.setName(name);
        song.setType(type);
        song.setLyrics(name + " lyrics");
        song.setDownloaded(downloaded);
        return song;
    }

    // A MIDI song already downloaded, its file holding data
    private Song saved(long id, String number, String name, byte[] data) throws IOException {
        // Named by the song number in the external downloads directory, where a downloaded song is
        // read without any request.
        Files.write(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), number).toPath(), data);
        return song(id, number, name, SongType.MID, true);
    }

    private static byte[] midi(String number) throws IOException {
        return Files.readAllBytes(Paths.get("stubs/server/data/songs", number + ".mid"));
    }

    // An MP3 song already downloaded: song 50104's audio, with a Lyrics3 tag of the lyrics JSON if given
    private Song savedMp3(String json) throws IOException {
        // ISO-8859-1 maps each byte to one char and back, so the audio bytes survive the round
        // trip through String.
        String file = new String(Files.readAllBytes(Paths.get("stubs/server/data/songs/50104.mp3")), StandardCharsets.ISO_8859_1);
        // Keeps only what precedes the file's own tag; with json null the result ends here, with
        // neither a lyrics tag nor the trailing 128 bytes.
        String data = file.substring(0, file.indexOf("LYRICSBEGIN"));
        if (json != null) {
            // An IND field of two characters, then the LYR field with its length in five digits: a
            // 40-character json gives LYR00040.
            String fields = "IND0000210LYR" + String.format("%05d", json.length()) + json;
            // The six-digit size counts LYRICSBEGIN (11 characters) plus the fields, then
            // LYRICS200 and the source file's final 128 bytes, where an ID3v1 tag follows a
            // Lyrics3 tag.
            data += "LYRICSBEGIN" + fields + String.format("%06d", 11 + fields.length()) + "LYRICS200"
                    + file.substring(file.length() - 128);
        }
        // Stored under number 50104 with id 4, then retyped as MP3 since saved always builds a MID
        // song.
        Song song = saved(4, "50104", "Bicycle Bells", data.getBytes(StandardCharsets.ISO_8859_1));
        song.setType(SongType.MP3);
        return song;
    }

    // A one-track MIDI file at 48 ticks a beat: pairs of delta ticks and a lyric, or a tempo in BPM
    private static byte[] midiOf(Object... events) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Events come in pairs: a delta written as one byte, exact as a MIDI variable-length value
        // only up to 127, then a String for a lyric or an Integer BPM for a tempo.
        for (int i = 0; i < events.length; i += 2) {
            track.write((Integer) events[i]);
            if (events[i + 1] instanceof String) {
                byte[] text = ((String) events[i + 1]).getBytes(StandardCharsets.UTF_8);
                // Lyric meta event FF 05 with a one-byte length, so the UTF-8 text must stay under
                // 128 bytes.
                track.write(new byte[]{(byte) 0xFF, 0x05, (byte) text.length});
                track.write(text);
            } else {
                // Microseconds per quarter note in three big-endian bytes: 120 BPM gives 500000,
                // 60 BPM gives 1000000.
                int mpqn = 60000000 / (Integer) events[i + 1];
                track.write(new byte[]{(byte) 0xFF, 0x51, 3, (byte) (mpqn >> 16), (byte) (mpqn >> 8), (byte) mpqn});
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("MThd");
        // Header chunk of six bytes: format 0, one track, 48 ticks per quarter note, so a delta of
        // 48 is one beat.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(48);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return file.toByteArray();
    }

    /**
     * Without a song extra the activity plays from the playlist, as playlistNextFinishAndStop
     * relies on.
     */
    private SingActivity start(Song song) {
        Intent intent = new Intent(app, SingActivity.class);
        if (song != null)
            intent.putExtra("SONG", song);
        controller = Robolectric.buildActivity(SingActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * An empty list means nothing has played yet.
     */
    private boolean playing() {
        return !players.isEmpty()
                && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private static String text(SingActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static Lyrics row(SingActivity act, int id) {
        return act.findViewById(id);
    }

    // 0 record, 1 stop, 2 next
    private static View control(SingActivity act, int index) {
        return ((ViewGroup) act.findViewById(R.id.lay_control)).getChildAt(index);
    }

    private static void idleFor(long ms) {
        // Advances the paused main looper's clock, running every task posted within that span,
        // such as a song's end or a scheduled error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Dismissing the matched dialog keeps a following wait for the same message, as in
     * failuresShowTheirDialogs, from passing on this one.
     */
    private void waitForDialog(int message) throws Exception {
        final String want = app.getString(message);
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing()
                    && want.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString());
        });
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void singsMidiFromServerAtItsOwnTempo() throws Exception {
        // Not downloaded, so the song is fetched from the server into the external cache
        // directory, as the file check below shows.
        SingActivity act = start(song(2, "50102", "Slow River Walk", SongType.MID, false));
        assertEquals("Slow River Walk", text(act, R.id.lbl_song_name));
        assertEquals("File type: MID", text(act, R.id.lbl_file_type));
        waitFor(this::playing);
        assertEquals("100%", text(act, R.id.lbl_pro_value));
        assertTrue(new File(app.getExternalCacheDir(), "50102").length() > 0);
        assertEquals(View.VISIBLE, act.findViewById(R.id.karaoke_player).getVisibility());
        Lyrics first = row(act, R.id.first_lyrics);
        assertEquals(Arrays.asList("Walking", "slowly", "by", "the", "river"), first.getWords());
        // 90 BPM: one beat lasts about 667 ms (500 at 120 BPM)
        int[] beats = {2, 2, 1, 1, 2};
        for (int i = 0; i < beats.length; i++)
            assertEquals(beats[i] * 667, first.getIntervals().get(i), 3);
        assertEquals(Arrays.asList("Counting", "pebbles", "one", "by", "one"),
                row(act, R.id.second_lyrics).getWords());
    }

    @Test
    public void singsMp3FromServerWithDecodedWords() throws Exception {
        SingActivity act = start(song(5, "50105", "Starlit Café", SongType.MP3, false));
        waitFor(this::playing);
        assertEquals("100%", text(act, R.id.lbl_pro_value));
        assertEquals(Arrays.asList("Tiny", "lights", "above", "the", "café"), row(act, R.id.first_lyrics).getWords());
        assertEquals(Arrays.asList("Whisper", "softly", "good", "night"), row(act, R.id.second_lyrics).getWords());
    }

    @Test
    public void singsAFavoriteNotYetDownloaded() throws Exception {
        // Stars the New list's second row through SongListTest, then presses the bottom sheet's
        // karaoke button.
        MainActivity main = SongListTest.favorites(1); // Paper Boats, read from the database
        SongListTest.sheet(main, 0, R.id.btn_karaoke);
        // Built from the very intent MainActivity started, so the song arrives as that intent
        // carries it.
        controller = Robolectric.buildActivity(SingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor(this::playing);
        assertEquals("Paper", row(controller.get(), R.id.first_lyrics).getWords().get(0));
    }

    @Test
    public void singsDownloadedSongWithoutRequest() throws Exception {
        // the server has no song 999: a request would end in the download error dialog
        SingActivity act = start(saved(999, "50101", "Blue Kettle", midi("50101")));
        // Progress is already 100% because nothing is fetched.
        assertEquals("100%", text(act, R.id.lbl_pro_value));
        waitFor(this::playing);
        assertEquals("Little", row(act, R.id.first_lyrics).getWords().get(0));
        assertNull(ShadowDialog.getLatestDialog());
        // Unlike a server fetch, nothing is written to the cache directory.
        assertFalse(new File(app.getExternalCacheDir(), "50101").exists());
    }

    @Test
    public void failuresShowTheirDialogs() throws Exception {
        // Number 59999 is absent from the server, so the download fails.
        start(song(999, "59999", "Nowhere", SongType.MID, false));
        waitForDialog(R.string.msg_download_song_err);

        start(saved(3, "50103", "Paper Boats", "not a midi file".getBytes()));
        waitForDialog(R.string.msg_parse_midi_err);

        start(savedMp3(null)); // no lyrics tag
        // An MP3 without lyrics reports the same parse message as a bad MIDI file, and playback
        // never starts.
        waitForDialog(R.string.msg_parse_midi_err);
        assertFalse(playing());

        // Only players created from here on raise the error, 500 ms into playback; idling 1000 ms
        // passes that point.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        start(saved(1, "50101", "Blue Kettle", midi("50101")));
        waitFor(this::playing);
        idleFor(1000);
        waitForDialog(R.string.msg_audio_play_err);
    }

    @Test
    public void singsOneLineMidiThroughItsTempoChange() throws Exception {
        // Ticks: tempo 120 and "One" at 0, "two" at 48, tempo 60 at 48, "three" at 96, the line
        // break at 144; at 120 BPM a beat of 48 ticks is 500 ms, at 60 BPM 1000 ms.
        SingActivity act = start(saved(9, "50109", "Three",
                midiOf(0, 120, 0, "One", 0, " ", 48, "two", 0, 60, 0, " ", 48, "three", 48, "\r\n")));
        waitFor(this::playing);
        Lyrics first = row(act, R.id.first_lyrics);
        assertEquals(Arrays.asList("One", "two", "three"), first.getWords());
        // a beat is 500 ms up to "two", then 1000 ms
        assertEquals(Arrays.asList(500L, 1000L, 1000L), first.getIntervals());
    }

    @Test
    public void singsMp3LinesOfOneWord() throws Exception {
        // "Hi" at 0.4 s and again at 4 s, after a gap of over 3 s
        String hi = "{\"words\":[{\"startTime\":%s,\"text\":\"72 105\"}]}";
        // Each line holds a words array of startTime in seconds and text; savedMp3 puts the json
        // into the LYR field.
        SingActivity act = start(savedMp3("{\"lines\":[" + String.format(hi, "0.4") + "," + String.format(hi, "4.0") + "]}"));
        waitFor(this::playing);
        assertEquals(Arrays.asList("Hi"), row(act, R.id.first_lyrics).getWords());
        assertEquals(Arrays.asList(3900L), row(act, R.id.first_lyrics).getIntervals());
        assertEquals(Arrays.asList(3900L), row(act, R.id.second_lyrics).getIntervals());
    }

    @Test
    public void nextEndsTheLastSongsPoller() throws Exception {
        // Slow River Walk waits in the playlist so next has a song to move to.
        App.getPlayList().add(saved(2, "50102", "Slow River Walk", midi("50102")));
        SingActivity act = start(saved(1, "50101", "Blue Kettle", midi("50101")));
        waitFor(this::playing);
        // Player threads counted while the first song plays.
        long pollers = TestSupport.threads(Player.class);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the next song is read at once
        control(act, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertTrue(playing());
        // Gives the first song's poller time to end; the count then matches only if next stopped
        // it.
        Thread.sleep(200);
        assertEquals(pollers, TestSupport.threads(Player.class));
    }

    @Test
    public void playlistNextFinishAndStop() throws Exception {
        App.getPlayList().add(saved(1, "50101", "Blue Kettle", midi("50101")));
        App.getPlayList().add(saved(2, "50102", "Slow River Walk", midi("50102")));
        App.getPlayList().add(saved(3, "50103", "Paper Boats", midi("50103")));
        // Plays the playlist's first entry and labels the second as next.
        final SingActivity act = start(null);
        final View player = act.findViewById(R.id.karaoke_player);
        assertEquals("Playing: Blue Kettle", text(act, R.id.lbl_playing));
        assertEquals("Next: Slow River Walk", text(act, R.id.lbl_next));
        waitFor(this::playing);

        // Stop hides the player and halts audio, yet next still moves on to the second entry.
        control(act, 1).performClick();
        assertEquals(View.GONE, player.getVisibility());
        assertFalse(playing());

        control(act, 2).performClick();
        assertEquals("Playing: Slow River Walk", text(act, R.id.lbl_playing));
        assertEquals("Next: Paper Boats", text(act, R.id.lbl_next));
        waitFor(this::playing);

        idleFor(6000); // the song ends, the next one starts
        // The next song is read through an AsyncTask, so the label and playback are awaited
        // together.
        waitFor(() -> text(act, R.id.lbl_playing).equals("Playing: Paper Boats") && playing());
        assertEquals("Paper", row(act, R.id.first_lyrics).getWords().get(0));
        // With the playlist's last entry playing, the next label falls back to its prompt.
        assertEquals("Next: choose a song", text(act, R.id.lbl_next));

        idleFor(6000); // the last one ends
        waitFor(() -> text(act, R.id.lbl_playing).equals("Playing: choose a song"));
        assertEquals(View.GONE, player.getVisibility());
    }

    @Test
    public void recordWhileSingingSavesTheRecord() throws Exception {
        SingActivity act = start(saved(1, "50101", "Blue Kettle", midi("50101")));
        waitFor(this::playing);
        View mark = act.findViewById(R.id.img_recording);

        // The first tap starts recording: the mark shows with an animation, and nothing is stored
        // yet.
        control(act, 0).performClick();
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertTrue(mark.getAnimation() != null);
        assertTrue(new Database(app).getRecordList().isEmpty());

        // The second tap stores one record named after the song, its file in the external Music
        // directory under the song number and an underscore.
        control(act, 0).performClick();
        assertEquals(View.GONE, mark.getVisibility());
        List<Record> records = new Database(app).getRecordList();
        assertEquals(1, records.size());
        assertEquals("Blue Kettle", records.get(0).getName());
        assertTrue(records.get(0).getPath().startsWith(
                app.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/50101_"));
    }

    @Test
    public void recordingRunningWhenTheScreenClosesIsSaved() throws Exception {
        SingActivity act = start(saved(1, "50101", "Blue Kettle", midi("50101")));
        waitFor(this::playing);
        control(act, 0).performClick();
        // Closing mid-recording still stores the record; controller is cleared so tearDown does
        // not pause a destroyed activity.
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(1, new Database(app).getRecordList().size());
    }

    @Test
    public void backgroundVideoOnlyWhenSetAndPresent() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // no song plays
        Song song = song(1, "50101", "Blue Kettle", SongType.MID, true);
        // Setting on but no bg_video.mp4 in the Movies directory: the video stays hidden.
        Utility.setUseBackgroundVideoConfig(app, true);
        assertEquals(View.GONE, start(song).findViewById(R.id.video_view).getVisibility());

        new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "bg_video.mp4").createNewFile();
        assertEquals(View.VISIBLE, start(song).findViewById(R.id.video_view).getVisibility());

        // Switching the setting off hides the video although the file exists.
        Utility.setUseBackgroundVideoConfig(app, false);
        assertEquals(View.GONE, start(song).findViewById(R.id.video_view).getVisibility());
    }
}
