package com.belmeno.mgpa.vendor.gamemanager;

/**
 * Told whether a game service could be bound.
 */
public interface ServiceCallback {
    void onServiceBound(ServiceType serviceType);

    void onServiceUnavailable();
}
