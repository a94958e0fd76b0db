/*
 * Checks the entry screens: the splash screen empties the external cache, sets the sample rate and
 * hands over to MainActivity, which opens on the New list with the newest upload first. The login
 * button also leads to MainActivity.
 */
package com.dalvolix.ekaraoke;

import static com.dalvolix.ekaraoke.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dalvolix.ekaraoke.activity.LoginActivity;
import com.dalvolix.ekaraoke.activity.MainActivity;
import com.dalvolix.ekaraoke.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashClearsCacheAndOpensMainWithNewList() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "50101");
        // An empty file in the cache directory, expected gone once the splash screen has run.
        cached.createNewFile();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(cached.exists());
        assertEquals(44100, App.getSampleRate());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent the splash screen started, so MainActivity gets whatever extras it
        // carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("New", main.getSupportActionBar().getTitle());
        final RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // A measure spec of 0 is UNSPECIFIED with size 0; the layout then gives the list 1000 by
        // 2000 pixels, enough to bind its first row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // newest upload first
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lbl_name);
        assertEquals("Starlit Café", first.getText().toString());
    }

    @Test
    public void loginOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
