/*
 * Lets the user start a live stream from the screen or the camera, then closes.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.view.View;

/**
 * 选择直播源：屏幕或摄像头
 */
public class LiveSourcePicker extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_live_picker);
        findViewById(R.id.liveScreen).setOnClickListener(this);
        findViewById(R.id.liveCamera).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null) {
            // Any click other than the camera button requests the screen source.
            remoteControl.openLive(v.getId() == R.id.liveCamera
                    ? IRemoteControl.LiveSource.Camera : IRemoteControl.LiveSource.Screen);
        }
        // Closes even when no remote control is bound, in which case nothing is started.
        finish();
    }
}
