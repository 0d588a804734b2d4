package com.belmeno.mgpa.preload;

import java.util.List;

/**
 * A source of game resources that the phone preloaded before the game was installed.
 */
public interface PreloadApi {
    String getFileUri(String md5, String extra);

    boolean hasPreloadedSources(List<String> list);

    void setPreloadState(String id, boolean flag, String value);

    void deleteGameSources(boolean finished);

    boolean isSupported();

    void setPreloadEnabled(boolean enabled);

    String getManufacturerName();
}
