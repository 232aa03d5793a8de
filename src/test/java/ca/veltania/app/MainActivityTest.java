package ca.veltania.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch(String amUrl) {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("am_url", amUrl)).setup().get();
    }

    @Test
    public void launchLoadsTheAskedPageUnderTheSplashInTheAppTheme() {
        MainActivity a = launch("/#/phone");
        assertEquals("https://www.frontdesk.example/#/phone", shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(R.drawable.splash_moose, shadowOf(a.splashImage.getDrawable()).getCreatedFromResId());
        TypedValue background = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(0xFF070B16, background.data);

        // Only a "/" path is honoured; anything else opens home.
        assertEquals("https://www.frontdesk.example/", shadowOf(launch("https://elsewhere.example/x").webView).getLastLoadedUrl());
    }
}
