/*
 * Shadows SystemClock for Robolectric so sleep blocks the calling thread with Thread.sleep, and
 * otherwise inherits the paused clock's behaviour.
 */
package com.belmeno.tgpatask;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** SystemClock.sleep that really waits: the SDK's probes time themselves with it. */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, since sleep declares no checked exception.
            Thread.currentThread().interrupt();
        }
    }
}
