package com.belmeno.mgpa.foldscreen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.belmeno.mgpa.foldscreen.impl.FoldDeviceDetector;
import com.belmeno.mgpa.foldscreen.impl.PrimaryFoldDetector;
import com.belmeno.mgpa.foldscreen.impl.SecondaryFoldDetector;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Process-wide singleton reached through INSTANCE. mFoldStatus holds the last status reported to
 * the listener, one of the STATUS_* values or UNKNOWN.
 */
public class FoldScreenHelper {

    /**
     * registerFoldChangeListener
     * @param listener the listener notified when the fold status changes
     */
    public void registerFoldChangeListener(OnFoldChangeNotifier listener){
        mListener = listener;
    }

    public WindowInfoTrackerCallbackAdapter windowInfoTracker;
    /**
     * The activity whose start created windowInfoTracker, until it stops.
     */
    private Activity mTrackedActivity = null;
    /**
     * Starts as UNKNOWN (-1), so the first detected status is always reported, even FLAT (0).
     */
    public int mFoldStatus = UNKNOWN;
    public Context mAppContext = null;
    public static final String TAG = "MGPA-FoldScreenHelper";
    /**
     * Static and single-valued: registering again replaces the previous listener, and null stops
     * notifications.
     */
    public static OnFoldChangeNotifier mListener = null;

    public static final int STATUS_HALF_FOLD = 1;
    public static final int STATUS_FOLD = 2;
    public static final int STATUS_FLAT = 0;
    public static final int UNKNOWN = -1;

    public static final FoldScreenHelper INSTANCE = new FoldScreenHelper();

    /**
     * get the Instance
     * @return the instance of FoldScreenHelper
     */
    public static FoldScreenHelper getInstance() {
        return INSTANCE;
    }

    public final WindowLayoutCallback layoutStateChangeCallback = new WindowLayoutCallback();

    public final MainThreadExecutor mExecutor = new MainThreadExecutor();


    /**
     * init
     * @param context the context
     */
    public void init(Context context){
        if(context!=null)
            mAppContext = context.getApplicationContext();
    }

    /**
     * onActivityStop
     * @param activity the activity that stops
     */
    public void onActivityStop(Activity activity) {
        // Removes the callback only when the activity of the latest onActivityStart stops. An
        // earlier activity that stops later was removed when the next one started.
        if(windowInfoTracker != null && activity == mTrackedActivity) {
            windowInfoTracker.removeWindowLayoutInfoListener(layoutStateChangeCallback);
            mTrackedActivity = null;
        }
    }

    /**
     * onActivityStart
     * @param activity the activity that starts
     */
    public void onActivityStart(Activity activity) {
        try {
            if(PrimaryFoldDetector.isSupported()) {
                notifyFoldChange(PrimaryFoldDetector.getFoldStatus(activity));
            } else if(SecondaryFoldDetector.isSupported()){
                notifyFoldChange(SecondaryFoldDetector.getFoldStatus(activity));
            } else {
                // Used only when neither detector applies. Layout updates arrive later through
                // layoutStateChangeCallback, run on the main thread by mExecutor. The previous
                // activity's adapter drops the callback, so only the new activity is tracked.
                if(windowInfoTracker != null)
                    windowInfoTracker.removeWindowLayoutInfoListener(layoutStateChangeCallback);
                windowInfoTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.Companion.getOrCreate(activity));
                mTrackedActivity = activity;
                windowInfoTracker.addWindowLayoutInfoListener(activity, mExecutor, layoutStateChangeCallback);
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     *  onActivityConfigurationChange
     * @param activity activity
     * @param newConfig new Configuration
     */
    public void onActivityConfigurationChange(Activity activity, Configuration newConfig){
        // Only the primary detector is re-read here. The secondary path is read once at start, and
        // the window-tracker path updates through its callback.
        if(PrimaryFoldDetector.isSupported())
            notifyFoldChange(PrimaryFoldDetector.getFoldStatus(activity));
    }

    private void notifyFoldChange(int foldStatus){
        // Suppresses repeats: the same status reported twice calls the listener once.
        if(foldStatus != mFoldStatus){
            mFoldStatus = foldStatus;
            if(mListener != null){
                mListener.onFoldChange(foldStatus);
            }
        }
    }

    // Posts the window layout callbacks onto the main thread
    public static class MainThreadExecutor implements Executor {
        public Handler handler = new Handler(Looper.getMainLooper());
        @Override
        public void execute(Runnable r) {
            handler.post(r);
        }
    }

    /**
     *  get the app context
     * @return context
     */
    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * get fold screen status
     * @return FOLD STATUS: -1 UNKNOWN, 0 FLAT, 1 HALF_FOLD, 2 FOLD
     */
    public int getFoldStatus() {
        return mFoldStatus;
    }

    /**
     * whether is Fold device
     * @return bool
     */
    public boolean isFoldDevice() {
        return FoldDeviceDetector.isFoldDevice();
    }

    public class WindowLayoutCallback implements Consumer<WindowLayoutInfo> {
        @Override
        public void accept(WindowLayoutInfo windowLayoutInfo) {
            try {
                List<DisplayFeature> features = windowLayoutInfo.getDisplayFeatures();
                // Starts from the current status, so a feature that is not a FoldingFeature, or an
                // unrecognised state, leaves it unchanged and notifies nobody.
                int foldStatus = mFoldStatus;

                // No display features at all is treated as fully folded.
                if (features.isEmpty()) {
                    foldStatus = STATUS_FOLD;
                } else {
                    // Only the first feature is examined; any others are ignored.
                    DisplayFeature displayFeature = features.get(0);
                    if (displayFeature instanceof FoldingFeature) {
                        FoldingFeature feature = (FoldingFeature) displayFeature;

                        // Matches on the state's string form, "FLAT" or "HALF_OPENED".
                        String foldInfo = feature.getState().toString();
                        if ("FLAT".equals(foldInfo)) {
                            foldStatus = STATUS_FLAT;
                        } else if ("HALF_OPENED".equals(foldInfo)) {
                            foldStatus = STATUS_HALF_FOLD;
                        }
                    }
                }
                notifyFoldChange(foldStatus);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
