/*
 * Callback with a single method that receives the shared file list as one FileInfo.
 */
package com.rentevio.smartclass.fss;

public interface OnFileShareListener {
    void onSharedFilesList(FileInfo info);
}
