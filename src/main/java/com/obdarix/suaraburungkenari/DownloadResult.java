package com.obdarix.suaraburungkenari;

/**
 * The outcome of a Downloader request: the local file, or null when the download failed.
 */
public class DownloadResult {
    public final String path;

    public DownloadResult(String path) {
        this.path = path;
    }
}
