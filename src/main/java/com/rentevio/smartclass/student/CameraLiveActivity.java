/*
 * Shown while the camera live stream runs; its close button asks the remote control to stop the
 * stream and closes the screen, even when no remote control is bound.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.view.View;

/**
 * 摄像头直播中的提示界面，可停止直播
 */
public class CameraLiveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_camera_live);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IRemoteControl remoteControl = App.getRemoteControl();
                if (remoteControl != null) {
                    remoteControl.closeLive();
                }
                finish();
            }
        });
    }
}
