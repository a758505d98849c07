package com.rentevio.smartclass.student;

/**
 * Listener for changing the state of the client.
 *
 */
public interface OnClientStateListener {

    /**
     * Called when the client is online.
     *
     * @param client The client interface.
     */
    public void online(IRemoteControl client);

    /**
     * Called when the client off the line.
     *
     * @param client The client interface.
     */
    public void offline(IRemoteControl client);

    /**
     * Called when updating the basic information.
     *
     * @param client The client interface.
     * @param name   The name.
     * @param photo  The photo.
     */
    public void onUpdateInfo(IRemoteControl client, String name, String photo);
}
