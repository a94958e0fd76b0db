package com.dalvolix.ekaraoke.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalvolix.ekaraoke.fragment.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SettingsFragment is a framework PreferenceFragment, so it goes through the framework manager
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
}
