/*
 * Robolectric tests of the preference screen that SettingsActivity shows. Turning on the
 * background-video switch must download the video into the external Movies folder under a
 * WorkingDialog and only then save the choice. A failed download must show an error and leave the
 * switch off. When the file already exists, the switch must turn on without any dialog. The
 * version summary is checked too.
 */
package com.dalvolix.ekaraoke;

import static com.dalvolix.ekaraoke.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.TextView;

import com.dalvolix.ekaraoke.activity.SettingsActivity;
import com.dalvolix.ekaraoke.control.WorkingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SettingsActivity activity;
    private PreferenceFragment fragment;
    private SwitchPreference useBgVideo;
    /**
     * The expected location of the downloaded background video.
     */
    private File video;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        useBgVideo = (SwitchPreference) fragment.findPreference("sett_use_bg_video");
        video = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "bg_video.mp4");
    }

    @After
    public void network() {
        // Restores the network after each test, so a failure test can't make later ones fail.
        TestSupport.failNetwork(false);
    }

    // the user's tap on the switch
    private void tapSwitch() {
        // Calls the preference's onClick by reflection because it isn't public. This goes through
        // the same path as a real tap.
        ReflectionHelpers.callInstanceMethod(useBgVideo, "onClick");
    }

    @Test
    public void showsAppVersion() {
        assertEquals("1.0", fragment.findPreference("app_version").getSummary());
    }

    @Test
    public void turningOnDownloadsTheVideoThenSavesTheChoice() throws Exception {
        tapSwitch();
        // Waits until both the file exists and the switch is checked, because the switch is set
        // only after the download.
        waitFor(() -> video.exists() && useBgVideo.isChecked());
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof WorkingDialog);
        // The first dialog shown is the WorkingDialog, and it has been dismissed by the time the
        // switch is on.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals(activity.getString(R.string.sum_bg_video), useBgVideo.getSummary());
        assertTrue(Utility.getUseBackgroundVideoConfig(activity));

        // Turning the switch off needs no download and is saved at once.
        tapSwitch();
        assertFalse(useBgVideo.isChecked());
        assertFalse(Utility.getUseBackgroundVideoConfig(activity));
    }

    @Test
    public void failedDownloadShowsErrorAndTurnsOff() throws Exception {
        TestSupport.failNetwork(true);
        tapSwitch();
        // Waits for the error alert, a support AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.download_bg_video_err),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(useBgVideo.isChecked());
        assertFalse(video.exists());
        assertFalse(Utility.getUseBackgroundVideoConfig(activity));
    }

    @Test
    public void turningOnWithTheVideoThereJustSaves() throws Exception {
        // Creates the file first, so turning the switch on skips the download and shows no dialog.
        video.getParentFile().mkdirs();
        video.createNewFile();
        tapSwitch();
        assertTrue(useBgVideo.isChecked());
        assertTrue(Utility.getUseBackgroundVideoConfig(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
