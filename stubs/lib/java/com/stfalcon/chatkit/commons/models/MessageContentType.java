// Replacement for the chat UI library com.stfalcon.chatkit (no registry serves it), written from
// this project's callers.
package com.stfalcon.chatkit.commons.models;

/**
 * Marks a message with content other than text; the nested types say which.
 */
public interface MessageContentType extends IMessage {

    /** A message shown as an image row when getImageUrl() is not null. */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
