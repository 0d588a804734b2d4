package com.belmeno.mgpa.foldscreen;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Every public entry point checks the cloud config first. When the feature is off, calls never
 * reach the helper, and queries return -1 or false.
 */
public class FoldScreenManager {

    /**
     * volatile is needed for the double-checked locking below. Without it, another thread could
     * see a partly constructed instance.
     */
    private volatile static FoldScreenManager mInstance;

    private FoldScreenCloudConfig mConfig = null;

    private FoldScreenManager(){
        mConfig = new FoldScreenCloudConfig();
        // Constructing the manager initialises the helper. The first getInstance call therefore
        // sets the helper's app context.
        FoldScreenHelperProxy.getInstance().invokeInit();
    }

    /**
     * get the instance
     * @return FoldScreenManager instance
     */
    public static FoldScreenManager getInstance() {
        if (mInstance == null) {
            synchronized (FoldScreenManager.class) {
                if (mInstance == null) {
                    mInstance = new FoldScreenManager();
                }
            }
        }
        return mInstance;
    }

    /**
     *  get the Fold status -1 UNKNOWN, 0 FLAT, 1 HALF_FOLD, 2 FOLD
     * @return the fold status
     */
    public int getFoldStatus(){
        // -1 is the UNKNOWN status, the same value the helper reports before any detection.
        if(mConfig.isFoldScreenFeatureNotOpen())
            return -1;
        return FoldScreenHelperProxy.getInstance().invokeGetFoldStatus();
    }

    /**
     * if the current device is fold screen device
     * @return bool
     */
    public boolean isFoldDevice(){
        // 关闭了折叠屏功能。
        if(mConfig.isFoldScreenFeatureNotOpen())
            return false;
        // 如果在云控的加持下了，那么直接判定是折叠屏设备
        if(mConfig.isFoldDeviceInCloud()){
            return true;
        }
        return FoldScreenHelperProxy.getInstance().invokeIsFoldDevice();
    }

    /**
     * onActivityConfigurationChange;
     * @param activity the activity who call it
     * @param configuration new  Configuration
     */
    public void onActivityConfigurationChange(Activity activity, Configuration configuration){
        if(mConfig.isFoldScreenFeatureNotOpen())
            return ;
        FoldScreenHelperProxy.getInstance().invokeOnActivityConfigurationChange(activity, configuration);
    }

    /**
     * onActivityStart
     * @param activity the activity who call it
     */
    public void onActivityStart(Activity activity){
        if(mConfig.isFoldScreenFeatureNotOpen())
            return ;
        FoldScreenHelperProxy.getInstance().invokeOnActivityStart(activity);
    }

    /**
     * onActivityStop
     * @param activity the activity who call it
     */
    public void onActivityStop(Activity activity){
        if(mConfig.isFoldScreenFeatureNotOpen())
            return ;
        FoldScreenHelperProxy.getInstance().invokeOnActivityStop(activity);
    }

    /**
     * registerFoldChangeListener
     * @param listener the listener specified by api invoker
     */
    public void registerFoldChangeListener(OnFoldChangeListener listener) {
        if(mConfig.isFoldScreenFeatureNotOpen())
            return ;
        FoldScreenHelperProxy.getInstance().invokeRegisterFoldChangeListener(listener);
    }
}
