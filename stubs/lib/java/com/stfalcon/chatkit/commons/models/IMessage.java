// Replacement for the chat UI library com.stfalcon.chatkit (no registry serves it), written from
// this project's callers.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
