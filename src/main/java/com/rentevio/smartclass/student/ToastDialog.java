/*
 * Shows a message from the launching intent as a dialog over an otherwise empty activity, and
 * finishes the activity once the dialog is answered or dismissed. When the intent also carries a
 * server address that passes IPv4Util.isIPAddress, the dialog offers a reconnect button, which
 * asks the remote-control service to connect to that host. While resumed, the activity listens for
 * client state changes and closes itself as soon as the client reports being online, so a stale
 * prompt does not linger.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.INegativeButtonDialogListener;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.rentevio.common.utils.IPv4Util;

public class ToastDialog extends AppCompatActivity implements ISimpleDialogCancelListener, IPositiveButtonDialogListener, INegativeButtonDialogListener, OnClientStateListener {

    /**
     * These request codes tell the shared dialog callbacks which of the two dialog variants
     * answered; only REQUEST_CODE_RECONNECT leads to any work beyond finishing.
     */
    private final static int REQUEST_CODE_DISMISS = 100;
    private final static int REQUEST_CODE_RECONNECT = 103;
    public final static String ARG_CONTENT = "content";
    public final static String ARG_SERVER_IP = "server_ip";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its dialog back from the fragment manager.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent matters because onPositiveButtonClicked reads the host from
        // getIntent(), which would otherwise still return the first intent's address.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        final String host = intent.getStringExtra(ARG_SERVER_IP);
        final String content = intent.getStringExtra(ARG_CONTENT);
        // Without message text there is nothing to show, so the activity closes at once.
        if (TextUtils.isEmpty(content)) {
            finish();
        } else {
            if (IPv4Util.isIPAddress(host)) {
                SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                        .setMessage(content)
                        .setPositiveButtonText(R.string.reconnect)
                        .setNegativeButtonText(android.R.string.cancel)
                        .setRequestCode(REQUEST_CODE_RECONNECT)
                        .show();
            } else {
                SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                        .setMessage(content)
                        .setPositiveButtonText(android.R.string.ok)
                        .setRequestCode(REQUEST_CODE_DISMISS)
                        .show();
            }
        }
    }

    @Override
    public void onCancelled(int requestCode) {
        finish();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // The OK button of the plain dialog also lands here, so the request code keeps it from
        // reconnecting; the host and service are checked again because the service may be gone by
        // now.
        if (REQUEST_CODE_RECONNECT == requestCode) {
            String host = getIntent().getStringExtra(ARG_SERVER_IP);
            IRemoteControl service = App.getRemoteControl();
            if (service != null && IPv4Util.isIPAddress(host)) {
                service.connect(host);
            }
        }
        finish();
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null) {
            // Registration is tied to onResume and onPause, so state events close the activity
            // only while it is in the foreground.
            remoteControl.addOnClientStateListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.removeOnClientStateListener(this);
        }
    }

    @Override
    public void online(IRemoteControl remoteControl) {
        // Once the client is online a reconnect prompt has no purpose, so either dialog variant
        // closes along with the activity.
        finish();
    }

    @Override
    public void offline(IRemoteControl remoteControl) {

    }

    @Override
    public void onUpdateInfo(IRemoteControl remoteControl, String name, String photo) {

    }
}
