/*
 * Builds the settings screen from a preference resource, shows the app version and manages the
 * background-video switch. Turning the switch on enables the setting at once when the video file
 * already exists in the app's external movies folder. Otherwise it starts a DownloadFile task
 * whose callbacks keep the screen on, show a working dialog and report progress in the switch
 * summary. When the download ends, the switch and the stored setting are both set to whether it
 * succeeded, and a failed download's file is deleted.
 */
package com.dalvolix.ekaraoke.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalvolix.ekaraoke.Const;
import com.dalvolix.ekaraoke.R;
import com.dalvolix.ekaraoke.Utility;
import com.dalvolix.ekaraoke.async.DownloadFile;
import com.dalvolix.ekaraoke.control.WorkingDialog;

import java.io.File;

public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, DownloadFile.DownloadFileEvent
{
    private SwitchPreference useBgVideo;
    private WorkingDialog dialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        Preference appVersion = findPreference("app_version");
        String[] version = Utility.getAppVersion(getActivity());
        // Uses the second element of the array from Utility.getAppVersion as the shown version.
        appVersion.setSummary(version[1]);

        useBgVideo = (SwitchPreference) findPreference("sett_use_bg_video");
        useBgVideo.setOnPreferenceChangeListener(this);
        // The switch starts from the stored config rather than its own saved preference value.
        useBgVideo.setChecked(Utility.getUseBackgroundVideoConfig(getActivity()));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o)
    {
        if (preference.getKey().equals("sett_use_bg_video"))
        {
            // o is the switch's proposed new state.
            if ((boolean) o)
            {
                String url = Const.SVR_URL + "/files/Planet_Earth_Amazing_nature_scenery_1080p_HD_mute.mp4";
                String path = getActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                        + "/" + Const.BG_VIDEO_NAME;
                File file = new File(path);

                // Returning the result of storing the config lets the switch change only when
                // setUseBackgroundVideoConfig returns true.
                if (file.exists())
                    return Utility.setUseBackgroundVideoConfig(getActivity(), true);
                else
                    new DownloadFile(url, path, this).execute();
            }
            else
            {
                return Utility.setUseBackgroundVideoConfig(getActivity(), false);
            }
        }

        // Returning false keeps the switch as it was; while a download runs, onCompleted later
        // sets the switch to the download's outcome.
        return false;
    }

    @Override
    public void onStartDownload()
    {
        // Keeps the display from sleeping during a long download; onCompleted clears the flag
        // again.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dialog = new WorkingDialog(getActivity());
        dialog.show();

        useBgVideo.setSummary(R.string.downloading_bg_video);
    }

    @Override
    public void onUpdate(int progress)
    {
        // Appends the progress as a percentage, so 42 shows as the downloading text followed by
        // 42%.
        useBgVideo.setSummary(String.format(getString(R.string.downloading_bg_video) + "%d%%", progress));
    }

    @Override
    public void onCompleted(boolean success, int code, String savePath)
    {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        useBgVideo.setSummary(R.string.sum_bg_video);
        dialog.dismiss();

        if (!success)
        {
            File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                    + "/" + Const.BG_VIDEO_NAME);

            // Deletes any partly written file, so a later switch-on does not find it and enable
            // the setting with an incomplete video.
            if (file.exists())
                file.delete();

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.download_bg_video_err)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show();
        }
        else
        {
            Toast.makeText(getActivity(), R.string.download_bg_video_suc, Toast.LENGTH_SHORT).show();
        }

        // Both the switch and the stored config end up matching the outcome: on for success and
        // off for failure.
        useBgVideo.setChecked(success);
        Utility.setUseBackgroundVideoConfig(getActivity(), success);
    }
}
