/*
 * Robolectric tests for the splash screen. On a first launch it shows the VideoTcLogoView clip,
 * then the VideoMfLogoView clip, then starts ML_Android and finishes; a later launch in the same
 * process goes straight to ML_Android. The static initFlag is reset before each test so every test
 * begins as a first launch, and time moves on by idling the main looper for set durations.
 */
package com.tencent.Q108;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void firstLaunchOfTheProcess() throws Exception {
        java.lang.reflect.Field initFlag = SplashActivity.class.getDeclaredField("initFlag");
        initFlag.setAccessible(true);
        initFlag.set(null, false);
    }

    private static SplashActivity launch() {
        // The from=push extra lets assertStartedMain check that the splash forwards its intent
        // extras to ML_Android.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("from", "push");
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * The view the splash currently shows, the first child of the content frame.
     */
    private static Object content(SplashActivity splash) {
        return ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertStartedMain(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ML_Android.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Builds the main activity from the very intent the splash started, proving that the
        // intent alone is enough to bring it up.
        ML_Android main = Robolectric.buildActivity(ML_Android.class, next).setup().get();
        assertEquals(main, ML_Android.getActivity());
        assertEquals("push", main.getIntent().getStringExtra("from"));
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void launchPlaysBothLogosThenStartsMain() {
        SplashActivity splash = launch();
        // Cumulative timeline: at 5000 ms the first clip still shows, at 5080 ms the second shows,
        // at 12980 ms main has not started, and by 13080 ms it has.
        idle(5000);
        assertTrue(content(splash) instanceof VideoTcLogoView);
        idle(80);
        assertTrue(content(splash) instanceof VideoMfLogoView);
        idle(7900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(100);
        assertStartedMain(splash);
        System.out.println("SplashActivity -> ML_Android running");
    }

    @Test
    public void secondLaunchGoesStraightToMain() {
        // The first launch sets initFlag, so the second one skips both clips.
        launch();
        SplashActivity again = launch();
        assertStartedMain(again);
    }

    /**
     * Makes the first logo view's constructor throw; instrumentedPackages is needed because
     * Robolectric only applies shadows to instrumented classes, and the app's own package is not
     * instrumented by default.
     */
    @Implements(VideoTcLogoView.class)
    public static class ShadowBrokenTcLogo {
        @Implementation
        protected void __constructor__(Context context) {
            throw new IllegalStateException("no video");
        }
    }

    @Test
    @Config(shadows = ShadowBrokenTcLogo.class, instrumentedPackages = "com.tencent.Q108")
    public void brokenLogoClipFallsBackToStaticImage() {
        // The failed clip is replaced by a static image, and after 1500 ms the second clip
        // follows.
        SplashActivity splash = launch();
        assertTrue(content(splash) instanceof ImageView);
        idle(1500);
        assertTrue(content(splash) instanceof VideoMfLogoView);
    }

    @Test
    public void backOpensExitDialog() {
        SplashActivity splash = launch();
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling for 0 ms runs the dismissal that the button click posts.
        idle(0);
        assertTrue(!dialog.isShowing());
    }
}
