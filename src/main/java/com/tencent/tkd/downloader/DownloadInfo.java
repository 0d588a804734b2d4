/*
 * An immutable value built through a Builder that carries only the url. The private constructor
 * makes build() the only way to create one.
 */
package com.tencent.tkd.downloader;

/**
 * What to download. Tasks are matched by url.
 */
@NotProguard
public final class DownloadInfo {

    public final String url;

    private DownloadInfo(Builder builder) {
        this.url = builder.url;
    }

    @Override
    public String toString() {
        return "url=[" + url + "]";
    }

    @NotProguard
    public static final class Builder {
        private final String url;

        public Builder(String url) {
            this.url = url;
        }

        public DownloadInfo build() {
            return new DownloadInfo(this);
        }
    }
}
