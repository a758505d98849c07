/*
 * Ensures the remote control service is bound whenever any broadcast reaches this receiver.
 */
package com.rentevio.smartclass.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
        {
        App.checkRemoteService();
        }
    }
