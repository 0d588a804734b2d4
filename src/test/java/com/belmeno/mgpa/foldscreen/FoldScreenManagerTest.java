package com.belmeno.mgpa.foldscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;

import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoldScreenManagerTest {
    private final List<Integer> told = new ArrayList<>();
    private Activity activity;
    private FoldScreenManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = FoldScreenManager.getInstance();
        // the helper is one per process: it keeps its status and tracker listener across tests
        manager.onActivityStop(activity);
        SharedPrefUtil.put(FoldScreenCloudConfig.KEY_FEATURE_OPEN, null);
        SharedPrefUtil.put(FoldScreenCloudConfig.KEY_FOLD_DEVICE, null);
        FoldScreenHelper.getInstance().mFoldStatus = FoldScreenHelper.UNKNOWN;
        WindowInfoTracker.setFoldingState(FoldingFeature.State.FLAT);
        manager.registerFoldChangeListener(status -> told.add(status));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenerToldEachNewStatusFromActivityStart() {
        manager.onActivityStart(activity);
        idle();
        WindowInfoTracker.setFoldingState(FoldingFeature.State.HALF_OPENED);
        idle();
        WindowInfoTracker.setFoldingState(null);
        idle();
        assertEquals(Arrays.asList(0, 1, 2), told);
    }

    @Test
    public void foldStatusAndFoldDevice() {
        WindowInfoTracker.setFoldingState(FoldingFeature.State.HALF_OPENED);
        manager.onActivityStart(activity);
        idle();
        assertEquals(1, manager.getFoldStatus());
        assertFalse(manager.isFoldDevice());
        SharedPrefUtil.put(FoldScreenCloudConfig.KEY_FOLD_DEVICE, "true");
        assertTrue(manager.isFoldDevice());
        SharedPrefUtil.put(FoldScreenCloudConfig.KEY_FOLD_DEVICE, null);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true);
        assertTrue(manager.isFoldDevice());
    }

    @Test
    public void featureSwitchedOffGivesMinusOneAndNoCall() {
        SharedPrefUtil.put(FoldScreenCloudConfig.KEY_FEATURE_OPEN, "false");
        SharedPrefUtil.put(FoldScreenCloudConfig.KEY_FOLD_DEVICE, "true");
        manager.onActivityStart(activity);
        WindowInfoTracker.setFoldingState(FoldingFeature.State.HALF_OPENED);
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
        WindowInfoTracker.setFoldingState(FoldingFeature.State.HALF_OPENED);
        idle();
        assertEquals(Arrays.asList(0), told);
        assertEquals(0, manager.getFoldStatus());
    }
}
