// Replacement for the download library com.coolerfall.download (no registry serves it), written from
// this project's callers: the HTTP side of a download.
package com.coolerfall.download;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface Downloader {

    /** Sends the request; the caller closes the response. */
    Response open(String url) throws IOException;

    interface Response extends Closeable {
        int code();

        String message();

        /** -1 when unknown */
        long contentLength();

        InputStream byteStream();
    }
}
