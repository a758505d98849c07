/*
 * Callbacks reporting live permission changes and when live output starts or stops.
 */
package com.rentevio.smartclass.student;

public interface OnLiveStateListener {
    public void onLivePermissionChanged(boolean isPermitted);

    public void onLiveStarted();

    public void onLiveStoped();
}
