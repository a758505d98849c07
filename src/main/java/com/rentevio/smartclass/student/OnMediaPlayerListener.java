/*
 * Callbacks delivering video width, height, rotation with a list of byte arrays, and per-frame
 * bytes.
 */
package com.rentevio.smartclass.student;

import java.util.List;

public interface OnMediaPlayerListener {
    public void onVideoConfig(int width, int height, int rotation, List<byte[]> csd);

    public void onVideoFrame(byte[] data);
}
