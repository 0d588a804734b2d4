/*
 * Drives FoldScreenHelper by reflection on its class name instead of a direct call. The
 * constructor looks up the helper's singleton through its static getInstance method, and also
 * loads the OnFoldChangeNotifier interface. Both must resolve for mInitSuccess to become true, and
 * every invoke method checks that flag first. Each invoke method then calls the helper method of
 * the same purpose by its name string. Any Throwable is logged and swallowed, so callers get a
 * default value (false, -1) or nothing instead of an exception.
 */
package com.belmeno.mgpa.foldscreen;

import android.app.Activity;
import android.content.res.Configuration;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;

public class FoldScreenHelperProxy {

    public static final String TAG = "MGPA-FoldMgrProxy";

    private static final FoldScreenHelperProxy INSTANCE = new FoldScreenHelperProxy();

    private Object mFoldScreenHelperObj = null;
    private Class<?> mFoldScreenHelperClazz = null;
    private Class<?> mFoldNotifierClass = null;
    /**
     * Set only in the constructor and never reset, so a failed lookup disables every invoke method
     * for the life of the process.
     */
    private boolean mInitSuccess = false;

    public static final String CLASS_FOLD_SCREEN_HELPER = "com.belmeno.mgpa.foldscreen.FoldScreenHelper";
    public static final String CLASS_ON_FOLD_CHANGE_NOTIFIER = "com.belmeno.mgpa.foldscreen.OnFoldChangeNotifier";

    private static final String METHOD_NAME_GET_INSTANCE = "getInstance";
    public static final String METHOD_NAME_GET_FOLD_STATUS = "getFoldStatus";
    public static final String METHOD_NAME_IS_FOLD_DEVICE = "isFoldDevice";
    private static final String METHOD_NAME_INIT = "init";
    public static final String METHOD_NAME_REGISTER_FOLD_CHANGE_LISTENER = "registerFoldChangeListener";

    public static final String METHOD_NAME_ON_ACTIVITY_START = "onActivityStart";
    public static final String METHOD_NAME_ON_ACTIVITY_CONFIGURATION_CHANGE = "onActivityConfigurationChange";
    public static final String METHOD_NAME_ON_ACTIVITY_STOP = "onActivityStop";
    /**
     * Runs once, when the static INSTANCE is built; an exception here is only logged and leaves
     * mInitSuccess false.
     */
    private FoldScreenHelperProxy(){
        try {
            // Calling getInstance returns FoldScreenHelper.INSTANCE, so this proxy and any direct
            // user share one helper and its fold state.
            mFoldScreenHelperObj = Reflect.onClass(CLASS_FOLD_SCREEN_HELPER).call(METHOD_NAME_GET_INSTANCE).get();
            mFoldNotifierClass = Reflect.onClass(CLASS_ON_FOLD_CHANGE_NOTIFIER).get();
            if(mFoldScreenHelperObj != null && mFoldNotifierClass != null)
                mInitSuccess = true;
        } catch (Throwable e){
            LogUtil.error("[FoldScreenHelperProxy] init exception!", e);
        }
        LogUtil.d(TAG, "[FoldScreenHelperProxy]: reflect result: " + mInitSuccess);
    }

    public static FoldScreenHelperProxy getInstance(){
        return INSTANCE;
    }


    public void invokeInit() {
        if(!mInitSuccess)
            return;
        try{
            // The helper keeps only the application context of what it receives, and ignores a
            // null context.
            Reflect.on(mFoldScreenHelperObj).call(METHOD_NAME_INIT, AppUtil.getAppContext());
        } catch (Throwable e){
            LogUtil.error("[FoldScreenHelperProxy] invokeInit invoke exception!", e);
        }
    }


    public void invokeRegisterFoldChangeListener(OnFoldChangeListener listener){
        if(!mInitSuccess || listener == null){
            return;
        }
        try{
            // The helper's registerFoldChangeListener takes the notifier type, not
            // OnFoldChangeListener, so the listener is first wrapped as that type. The helper
            // stores the listener in a static field, so each registration replaces the previous
            // one.
            Object notifier = Reflect.on(listener).as(mFoldNotifierClass);
            Reflect.on(mFoldScreenHelperObj).call(METHOD_NAME_REGISTER_FOLD_CHANGE_LISTENER, notifier);
        } catch (Throwable e){
            LogUtil.error("[FoldScreenHelperProxy] RegisterFoldChangeListener invoke exception!", e);
        }
    }


    public boolean invokeIsFoldDevice(){
        // Stays false when the proxy is disabled or the reflective call throws, so callers cannot
        // tell that case from a device that does not fold.
        boolean result = false;
        if(!mInitSuccess)
            return result;
        try{
            result = Reflect.on(mFoldScreenHelperObj).call(METHOD_NAME_IS_FOLD_DEVICE).get();
        } catch (Throwable e){
            LogUtil.error("[FoldScreenHelperProxy] isFoldDevice invoke exception!", e);
        }
        return result;
    }

    public void invokeOnActivityStart(Activity activity){
        if(!mInitSuccess)
            return;
        try{
            // On the helper's fallback path this registers a layout listener for the activity, so
            // it should be paired with invokeOnActivityStop.
            Reflect.on(mFoldScreenHelperObj).call(METHOD_NAME_ON_ACTIVITY_START, activity);
        } catch (Throwable e){
            LogUtil.error("[FoldScreenHelperProxy] OnActivityStart invoke exception!", e);
        }
    }

    public void invokeOnActivityConfigurationChange(Activity activity, Configuration configuration){
        if(!mInitSuccess)
            return;
        try{
            Reflect.on(mFoldScreenHelperObj).call(METHOD_NAME_ON_ACTIVITY_CONFIGURATION_CHANGE, activity, configuration);
        } catch (Throwable e){
            LogUtil.error("[FoldScreenHelperProxy] OnActivityConfigurationChange invoke exception!", e);
        }
    }

    public int invokeGetFoldStatus(){
        // -1 equals the helper's UNKNOWN status, so a disabled proxy or a failed call reads as an
        // unknown fold state.
        int result = -1;
        if(!mInitSuccess)
            return result;
        try{
            result = Reflect.on(mFoldScreenHelperObj).call(METHOD_NAME_GET_FOLD_STATUS).get();
        } catch (Throwable e){
            LogUtil.error("[FoldScreenHelperProxy] getFoldStatus invoke exception!", e);
        }
        return result;
    }

    public void invokeOnActivityStop(Activity activity){
        if(!mInitSuccess)
            return;
        try{
            // The helper drops its layout listener only if this activity is the one passed to the
            // most recent start call; otherwise nothing changes.
            Reflect.on(mFoldScreenHelperObj).call(METHOD_NAME_ON_ACTIVITY_STOP, activity);
        } catch (Throwable e){
            LogUtil.error("[FoldScreenHelperProxy] OnActivityStop invoke exception!", e);
        }
    }

}
