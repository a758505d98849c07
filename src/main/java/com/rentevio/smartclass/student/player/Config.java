/*
 * Builds the ExoPlayer data-source factories that the player package uses, and reads the build
 * flavor to decide whether extension renderers are on. The plain factory wraps the HTTP one, and
 * both share the caller's bandwidth meter.
 */
package com.rentevio.smartclass.student.player;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.rentevio.smartclass.student.BuildConfig;

class Config {

    /**
     * Returns a {@link DataSource.Factory}.
     */
    static DataSource.Factory buildDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory serves local, asset and content URIs itself and hands http(s)
        // URIs to the wrapped HTTP factory. Passing the same meter to both means every transfer
        // feeds one bandwidth estimate.
        return new DefaultDataSourceFactory(context.getApplicationContext(), bandwidthMeter,
                buildHttpDataSourceFactory(context, bandwidthMeter));
    }

    /**
     * Returns a {@link HttpDataSource.Factory}.
     */
    static HttpDataSource.Factory buildHttpDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
        // Util.getUserAgent combines the app's name and version with the given "ExoPlayer" label,
        // so each HTTP request made through this factory carries that agent string.
        String userAgent = Util.getUserAgent(context.getApplicationContext(), "ExoPlayer");
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    static boolean useExtensionRenderers() {
        // True only for the "withExtensions" build flavor; any other flavor name gives false.
        return BuildConfig.FLAVOR.equals("withExtensions");
    }
}
