// Replacement for the chat UI library com.stfalcon.chatkit (no registry serves it), written from
// this project's callers.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/**
 * Supplied by the app: loads url into imageView (the library itself loads no images).
 */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
