// Replacement for the chat UI library com.stfalcon.chatkit (no registry serves it), written from
// this project's callers.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    /** The avatar's url; the rows here show none. */
    String getAvatar();
}
