package com.belmeno.mgpa.bgdownload.strategy;

/**
 * Which loader a download core drives.
 */
public enum DownloaderLibType {
    PEACE
}
