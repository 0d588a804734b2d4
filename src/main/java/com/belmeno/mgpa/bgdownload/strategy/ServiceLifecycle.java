package com.belmeno.mgpa.bgdownload.strategy;

import android.app.Service;

/**
 * Implemented by parts that follow the pre-download service's lifecycle.
 */
public interface ServiceLifecycle {
    void onCreate(Service service);

    void onDestroy(Service service);
}
