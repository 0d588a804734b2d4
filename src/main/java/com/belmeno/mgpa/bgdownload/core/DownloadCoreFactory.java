package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.strategy.DownloadStrategy;
import com.belmeno.mgpa.bgdownload.strategy.peace.PeaceDownloadStrategy;

/**
 * Makes the download core: the one driving the game's own loader.
 */
public class DownloadCoreFactory {
    public static DownloadStrategy create() {
        return new PeaceDownloadStrategy();
    }
}
