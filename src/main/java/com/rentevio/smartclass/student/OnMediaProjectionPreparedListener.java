/*
 * Single callback handing a ready MediaProjection to listeners, together with the remote-control
 * client.
 */
package com.rentevio.smartclass.student;

import android.media.projection.MediaProjection;

public interface OnMediaProjectionPreparedListener {
    void onMediaProjectionPrepared(IRemoteControl client, MediaProjection mediaProjection);
}
