/*
 * Drives FoldScreenManager through activity start, stop and configuration callbacks.
 * WindowInfoTracker is overridden to emit from one static state flow, so each test sets the hinge
 * posture by pushing a new WindowLayoutInfo. Statuses passed to the listener collect in told, and
 * the asserted mapping is 0 for FLAT, 1 for HALF_OPENED and 2 when there is no folding feature.
 * Cloud-config switches are read from SharedPrefUtil and are reset before each test, together with
 * the helper singleton's status.
 */
package com.belmeno.mgpa.foldscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;

import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

@RunWith(RobolectricTestRunner.class)
public class FoldScreenManagerTest {
    /**
     * Every status handed to the registered fold listener, in the order received.
     */
    private final List<Integer> told = new ArrayList<>();
    private Activity activity;
    private FoldScreenManager manager;

    // the device's hinge, as the phone would report it
    private static final MutableStateFlow<WindowLayoutInfo> POSTURE =
            StateFlowKt.MutableStateFlow(new WindowLayoutInfo(Collections.<DisplayFeature>emptyList()));

    /**
     * A null state publishes an empty feature list. Any other state publishes one horizontal fold
     * across a 1080-wide screen, which counts as separating only when half opened.
     */
    private static void setFoldingState(FoldingFeature.State state) {
        List<DisplayFeature> features = new ArrayList<>();
        if (state != null) {
            features.add(new FoldingFeature() {
                public Rect getBounds() { return new Rect(0, 500, 1080, 500); }
                public boolean isSeparating() { return state == FoldingFeature.State.HALF_OPENED; }
                public OcclusionType getOcclusionType() { return OcclusionType.NONE; }
                public Orientation getOrientation() { return Orientation.HORIZONTAL; }
                public State getState() { return state; }
            });
        }
        POSTURE.setValue(new WindowLayoutInfo(features));
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = FoldScreenManager.getInstance();
        // Clearing both config keys and the helper's status removes what earlier tests left in the
        // shared preferences and in the singleton.
        SharedPrefUtil.put(FoldScreenCloudConfig.KEY_FEATURE_OPEN, null);
        SharedPrefUtil.put(FoldScreenCloudConfig.KEY_FOLD_DEVICE, null);
        FoldScreenHelper.getInstance().mFoldStatus = FoldScreenHelper.UNKNOWN;
        // Every tracker the code under test asks for now returns POSTURE, whatever the activity.
        WindowInfoTracker.Companion.overrideDecorator(tracker -> new WindowInfoTracker() {
            public Flow<WindowLayoutInfo> windowLayoutInfo(Activity a) { return POSTURE; }
        });
        // POSTURE is static and keeps the last test's value, so each test starts from flat.
        setFoldingState(FoldingFeature.State.FLAT);
        // The listener is registered before any activity starts, so the first status collected is
        // reported too.
        manager.registerFoldChangeListener(status -> told.add(status));
    }

    // the helper is one per process: it keeps its status and tracker listener across tests
    @After
    public void tearDown() {
        // Stopping the activity used in each test drops its tracker subscription before setUp
        // registers again.
        manager.onActivityStop(activity);
    }

    /**
     * Runs the queued main-looper work, where posture updates reach the manager.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenerToldEachNewStatusFromActivityStart() {
        manager.onActivityStart(activity);
        idle();
        setFoldingState(FoldingFeature.State.HALF_OPENED);
        idle();
        setFoldingState(null);
        idle();
        // Flat, then half opened, then no feature gives 0, 1 and 2, one report for each change.
        assertEquals(Arrays.asList(0, 1, 2), told);
    }

    @Test
    public void foldStatusAndFoldDevice() {
        setFoldingState(FoldingFeature.State.HALF_OPENED);
        manager.onActivityStart(activity);
        idle();
        assertEquals(1, manager.getFoldStatus());
        // A half-opened posture alone does not make a fold device: only the cloud key or the
        // hinge-angle feature does.
        assertFalse(manager.isFoldDevice());
        SharedPrefUtil.put(FoldScreenCloudConfig.KEY_FOLD_DEVICE, "true");
        assertTrue(manager.isFoldDevice());
        SharedPrefUtil.put(FoldScreenCloudConfig.KEY_FOLD_DEVICE, null);
        // With the key cleared, the hinge-angle system feature is enough on its own.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true);
        assertTrue(manager.isFoldDevice());
    }

    @Test
    public void featureSwitchedOffGivesMinusOneAndNoCall() {
        // A feature switch of "false" outweighs a fold-device key of "true": the status is -1,
        // isFoldDevice is false and the listener is never called.
        SharedPrefUtil.put(FoldScreenCloudConfig.KEY_FEATURE_OPEN, "false");
        SharedPrefUtil.put(FoldScreenCloudConfig.KEY_FOLD_DEVICE, "true");
        manager.onActivityStart(activity);
        setFoldingState(FoldingFeature.State.HALF_OPENED);
        idle();
        assertEquals(-1, manager.getFoldStatus());
        assertFalse(manager.isFoldDevice());
        assertTrue(told.isEmpty());
    }

    @Test
    public void repeatedStatusIsNotToldTwice() {
        manager.onActivityStart(activity);
        idle();
        manager.onActivityStop(activity);
        // Restarting in the same flat posture, and then a configuration change, must not report 0
        // again, because only a changed status is passed on.
        manager.onActivityStart(activity);
        idle();
        manager.onActivityConfigurationChange(activity, activity.getResources().getConfiguration());
        assertEquals(Arrays.asList(0), told);
    }

    @Test
    public void stopRemovesTheListener() {
        manager.onActivityStart(activity);
        idle();
        manager.onActivityStop(activity);
        setFoldingState(FoldingFeature.State.HALF_OPENED);
        idle();
        // After stop, the half-opened posture is neither reported nor stored, so the status stays
        // at 0.
        assertEquals(Arrays.asList(0), told);
        assertEquals(0, manager.getFoldStatus());
    }

    @Test
    public void nextActivityStartedBeforeThisOneStopsKeepsTheUpdatesUntilItStops() {
        // The second activity starts before the first stops. Stopping the first must keep the
        // updates running, so HALF_OPENED still gives 1; once the second stops, the empty posture
        // (2) is not reported.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        manager.onActivityStart(activity);
        manager.onActivityStart(next);
        manager.onActivityStop(activity);
        idle();
        setFoldingState(FoldingFeature.State.HALF_OPENED);
        idle();
        manager.onActivityStop(next);
        setFoldingState(null);
        idle();
        assertEquals(Arrays.asList(0, 1), told);
    }
}
