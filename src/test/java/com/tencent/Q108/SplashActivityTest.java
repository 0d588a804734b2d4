package com.tencent.Q108;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchPlaysBothLogosThenStartsMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("from", "push");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        assertTrue(splash.get().findViewById(android.R.id.content) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5080));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(ML_Android.class.getName(), next.getComponent().getClassName());
        assertEquals("push", next.getStringExtra("from"));
        assertTrue(splash.get().isFinishing());
        System.out.println("SplashActivity -> " + next.getComponent().getShortClassName());
        ML_Android main = Robolectric.buildActivity(ML_Android.class, next).setup().get();
        System.out.println("ML_Android started, version " + ML_Android.getVersion());
    }
}
