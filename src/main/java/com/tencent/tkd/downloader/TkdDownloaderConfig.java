package com.tencent.tkd.downloader;

/**
 * Settings of a downloader. The manager takes one; no setting is read yet.
 */
@NotProguard
public final class TkdDownloaderConfig {
}
