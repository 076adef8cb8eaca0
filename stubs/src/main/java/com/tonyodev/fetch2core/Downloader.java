/*
 * Stand-in for the Fetch download library (com.tonyodev.fetch2), which is not served: the members
 * the IPS payment app setup calls, downloading over HttpURLConnection.
 */
package com.tonyodev.fetch2core;

import java.io.File;
import java.io.IOException;

public interface Downloader {
    enum FileDownloaderType { SEQUENTIAL, PARALLEL }

    /** Progress in percent, 0 to 100. */
    interface Progress {
        void onProgress(int percent);
    }

    /**
     * Downloads url into file.
     * @return the HTTP status
     */
    int download(String url, File file, Progress progress) throws IOException;
}
