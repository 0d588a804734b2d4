package com.belmeno.mgpa.vendor.binder;

/**
 * Told once a bind attempt of StandardBinder has ended, bound or not.
 */
public interface BindCallback {
    void bindCallBack();
}
