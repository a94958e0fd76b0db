/*
 * Runs the main screen: a navigation drawer swaps song-list fragments into one container, a
 * floating button starts singing, and a broadcast receiver keeps the lists in step. Each fragment
 * is created on first selection and kept in a field, so later selections reuse the same instance.
 * Favourite and download broadcasts carry a Song under the "SONG" extra, and the receiver passes
 * it to every song-list fragment created so far, but never to the record fragment. The receiver is
 * registered in onCreate and unregistered in onDestroy, and these two calls must stay paired.
 */
package com.dalvolix.ekaraoke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalvolix.ekaraoke.App;
import com.dalvolix.ekaraoke.Const;
import com.dalvolix.ekaraoke.R;
import com.dalvolix.ekaraoke.fragment.AllFragment;
import com.dalvolix.ekaraoke.fragment.DownFragment;
import com.dalvolix.ekaraoke.fragment.FavFragment;
import com.dalvolix.ekaraoke.fragment.HotFragment;
import com.dalvolix.ekaraoke.fragment.NewFragment;
import com.dalvolix.ekaraoke.fragment.RecentFragment;
import com.dalvolix.ekaraoke.fragment.RecordFragment;
import com.dalvolix.ekaraoke.model.Song;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created on the main thread in onCreate, so its delayed posts run on the UI thread, where the
     * action bar and fragment manager are touched.
     */
    private Handler handler;
    private RecordFragment recordFragment;
    private NewFragment newFragment;
    private HotFragment hotFragment;
    private RecentFragment recentFragment;
    private AllFragment allFragment;
    private FavFragment favFragment;
    private DownFragment downFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        handler = new Handler();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the shared static playlist in App. An empty list shows a message instead of
                // opening SingActivity.
                if (App.getPlayList().isEmpty()) {
                    Snackbar.make(view, R.string.msg_playlist_empty, Snackbar.LENGTH_LONG)
                            .show();
                } else {
                    startActivity(new Intent(MainActivity.this, SingActivity.class));
                }
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Checks the first menu entry and uses its title because NewFragment, loaded just below,
        // is the first screen shown. The two must be changed together if the menu order changes.
        navigationView.getMenu().getItem(0).setChecked(true);
        getSupportActionBar().setTitle(navigationView.getMenu().getItem(0).getTitle());

        //load new fragment first
        newFragment = new NewFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, newFragment)
                .commit();

        // Listens for both the favourite and download actions from Const. The receiver field is
        // initialised when the activity is constructed, so it already exists when onCreate
        // registers it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Const.INTENT_FILTER_FAV);
        filter.addAction(Const.INTENT_FILTER_DWN);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Must match the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is already shut does it fall
        // through to the default back behaviour.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings and search each open their own activity; any other item goes to the superclass.
        if (id == R.id.action_settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            return true;
        } else if (id == R.id.action_search) {
            startActivity(new Intent(MainActivity.this, SearchActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // The fragment swap runs 300 ms later on the handler, after closeDrawer below has already
        // started closing the drawer. An item with an unknown id does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int id = item.getItemId();

                if (id == R.id.nav_new) {
                    getSupportActionBar().setTitle(R.string._new);
                    // Created on first use and cached. replace removes whichever fragment was
                    // showing, but the field keeps this instance for reuse.
                    if (newFragment == null) {
                        newFragment = new NewFragment();
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, newFragment)
                            .commit();
                } else if (id == R.id.nav_hot) {
                    getSupportActionBar().setTitle(R.string.hot);
                    if (hotFragment == null) {
                        hotFragment = new HotFragment();
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, hotFragment)
                            .commit();
                } else if (id == R.id.nav_recent) {
                    getSupportActionBar().setTitle(R.string.recent);
                    if (recentFragment == null) {
                        recentFragment = new RecentFragment();
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, recentFragment)
                            .commit();
                } else if (id == R.id.nav_all) {
                    getSupportActionBar().setTitle(R.string.all);
                    if (allFragment == null) {
                        allFragment = new AllFragment();
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, allFragment)
                            .commit();
                } else if (id == R.id.nav_fav) {
                    getSupportActionBar().setTitle(R.string.favorite_song);
                    if (favFragment == null) {
                        favFragment = new FavFragment();
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, favFragment)
                            .commit();
                } else if (id == R.id.nav_off) {
                    getSupportActionBar().setTitle(R.string.offline_song);
                    if (downFragment == null) {
                        downFragment = new DownFragment();
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, downFragment)
                            .commit();
                } else if (id == R.id.nav_record) {
                    getSupportActionBar().setTitle(R.string.record_list);
                    if (recordFragment == null) {
                        recordFragment = new RecordFragment();
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, recordFragment)
                            .commit();
                }
            }
        }, 300);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the tapped item as selected.
        return true;
    }

    /**
     * Passes song updates on to the fragments. Fragments not yet created are still null and are
     * skipped.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            Log.d(Const.TAG, intentAction);
            // The song is read under the key "SONG" before the action is checked, so both actions
            // expect that extra.
            Song song = intent.getParcelableExtra("SONG");

            // Favourite changes go through onFavorite to each created song-list fragment; the
            // record fragment is not notified.
            if (intentAction.equals(Const.INTENT_FILTER_FAV)) {
                if (favFragment != null)
                    favFragment.onFavorite(song);
                if (downFragment != null)
                    downFragment.onFavorite(song);
                if (newFragment != null)
                    newFragment.onFavorite(song);
                if (allFragment != null)
                    allFragment.onFavorite(song);
                if (hotFragment != null)
                    hotFragment.onFavorite(song);
                if (recentFragment != null)
                    recentFragment.onFavorite(song);
            } else if (intentAction.equals(Const.INTENT_FILTER_DWN)) {
                if (favFragment != null)
                    favFragment.onDownload(song);
                if (downFragment != null)
                    downFragment.onDownload(song);
                if (newFragment != null)
                    newFragment.onDownload(song);
                if (allFragment != null)
                    allFragment.onDownload(song);
                if (hotFragment != null)
                    hotFragment.onDownload(song);
                if (recentFragment != null)
                    recentFragment.onDownload(song);
            }
        }
    };
}
