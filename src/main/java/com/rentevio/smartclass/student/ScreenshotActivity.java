package com.rentevio.smartclass.student;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * A screenshot activity that must be started to share the screen to the client.
 *
 */
public class ScreenshotActivity extends AppCompatActivity {
    /**
     * Asks for screen-capture permission and passes the resulting MediaProjection to the remote
     * control, then finishes.
     */
    private static final int REQUEST_CODE_SETUP = 1;
    private MediaProjectionManager mediaProjectionManager;
    private int counter; // Number of attempts to apply for screen sharing permissions.

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager != null) {
            // Ask the user for screen capture permission.
            Intent screenCaptureIntent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(screenCaptureIntent, REQUEST_CODE_SETUP);
            // This first request counts as attempt 1.
            counter = 1;
        } else {
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_CODE_SETUP == requestCode) {
            IRemoteControl controller = App.getRemoteControl();
            if (controller != null) {
                // If the controller already holds a projection, the result is not used and the
                // activity just finishes.
                if (controller.getMediaProjection() == null) {
                    // resultCode が RESULT_CANCELED の場合は、data が null
                    // getMediaProjection() が失敗した場合は、null を返却
                    MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                    if (mediaProjection != null) {
                        // Hand the media projection over to the remote control.
                        controller.setupMediaProjection(mediaProjection);
                    } else if (counter++ < 3) {
                        // Authorization failed, apply again (at most three requests in total).
                        Intent screenCaptureIntent = mediaProjectionManager.createScreenCaptureIntent();
                        startActivityForResult(screenCaptureIntent, REQUEST_CODE_SETUP);
                        return;
                    }
                }
            }
        }
        finish();
    }
}
