package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * A meeting tip activity that displays the basic information of this meeting.
 *
 */
public class MeetingActivity extends BaseActivity {
    /**
     * Shows the meeting description only when a remote control exists, is online and returns a
     * non-null description. Otherwise the layout's text stays.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentevio__activity_meeting);

        // close this activity
        View close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null && remoteControl.isOnline()) { // 连接在线
            String desc = remoteControl.getMeetingDescription();
            if (desc != null) { // 会议信息不为空
                // display the meeting description.
                TextView textView = findViewById(R.id.textView);
                textView.setText(desc);
            }
        }
    }
}
