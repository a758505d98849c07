/*
 * Plays the Uri from the launching Intent with ExoPlayer into a SurfaceView, and finishes at once
 * if the Intent has no data. The player is built and prepared in onCreate, paused and resumed with
 * the activity, and released in onDestroy. Config decides whether extension renderers are used and
 * supplies the data source factory. Playback errors are logged and shown as a short toast, and the
 * screen stays open.
 */
package com.rentevio.smartclass.student.player;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.rentevio.smartclass.student.BaseActivity;
import com.rentevio.smartclass.student.R;

/**
 * 视频播放界面：用 ExoPlayer 播放 Intent 中的视频地址（本地文件或 http）
 */
public class PlayerActivity extends BaseActivity {

    private static final String TAG = "PlayerActivity";

    /**
     * Null when the activity finished early for lack of a Uri, and after release; every lifecycle
     * method checks for this.
     */
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        Log.i(TAG, "播放 " + uri);

        // The same shared meter is given to the player and to the data source factory.
        DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(Config.useExtensionRenderers()
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        player = new SimpleExoPlayer.Builder(this, renderersFactory)
                .setBandwidthMeter(bandwidthMeter)
                .build();
        player.setVideoSurfaceView((SurfaceView) findViewById(R.id.surfaceView));
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e(TAG, "播放失败", error);
                Toast.makeText(PlayerActivity.this, R.string.student_player_error, Toast.LENGTH_SHORT).show();
            }
        });
        DataSource.Factory dataSourceFactory = Config.buildDataSourceFactory(this, bandwidthMeter);
        // A progressive source plays one media file directly rather than an adaptive manifest.
        player.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri)));
        player.prepare();
        // Playback begins as soon as enough data is buffered.
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Only pauses; the player and its buffer are kept, so onResume continues from the same
            // position.
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // release frees the player's resources, and nulling the field stops later callbacks
            // from using it.
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
