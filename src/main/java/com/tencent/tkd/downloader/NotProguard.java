package com.tencent.tkd.downloader;

/**
 * Marks the public API, which a shrinker must keep under its names.
 */
public @interface NotProguard {
}
