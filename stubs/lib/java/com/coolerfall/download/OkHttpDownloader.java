// Replacement for the download library com.coolerfall.download (no registry serves it), written from
// this project's callers: hands the transfer to OkHttp.
package com.coolerfall.download;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class OkHttpDownloader implements Downloader {
    private final OkHttpClient client;

    private OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    public static OkHttpDownloader create(OkHttpClient client) {
        return new OkHttpDownloader(client);
    }

    @Override
    public Response open(String url) throws IOException {
        final okhttp3.Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        return new Response() {
            @Override
            public int code() {
                return response.code();
            }

            @Override
            public String message() {
                return response.message();
            }

            @Override
            public long contentLength() {
                return response.body() == null ? -1 : response.body().contentLength();
            }

            @Override
            public InputStream byteStream() {
                return response.body().byteStream();
            }

            @Override
            public void close() {
                response.close();
            }
        };
    }
}
