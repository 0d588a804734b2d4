// Stand-in for the permission library: the permission groups the game asks for.
package com.tencent.permissions;

import android.Manifest;

public final class Permission {
    public static final class Group {
        public static final String[] STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        public static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};
    }
}
