/*
 * Runs once at launch: it initializes the ads SDK, empties the external cache folder that
 * SingActivity downloads songs into, stores the recording sample rate in App and then opens
 * MainActivity.
 */
package com.dalvolix.ekaraoke.activity;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dalvolix.ekaraoke.App;
import com.dalvolix.ekaraoke.R;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        File direct = getExternalCacheDir();
        // without external storage there is no cache folder to empty
        String[] children = direct == null ? null : direct.list();
        // Each entry is deleted on its own, and a failure is only logged.
        for (String child : children == null ? new String[0] : children) {
            File file = new File(direct, child);
            if (file.delete())
                Log.d("dev42", "Deleted file " + file.getName());
            else
                Log.d("dev42", "Fail to deleted file " + file.getName());
        }

        // pick the highest sample rate the device supports for recording
        int[] samples = {44100, 22050, 16000, 11025, 8000};
        for (int sample :
                samples) {
            // getMinBufferSize returns a negative error code for rates the device cannot record,
            // so the first positive result wins. If no rate passes, App keeps its previous value.
            int minBufferSize = AudioRecord.getMinBufferSize(sample, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize > 0){
                App.setSampleRate(sample);
                break;
            }
        }
        startActivity(new Intent(this, MainActivity.class));
    }
}
