/*
 * Main screen: shows the connection status, the user name, a list of shared files, a shared-folder
 * FileView, and buttons for the other screens and live streaming. It binds the remote control
 * asynchronously in onCreate and registers itself for client, share and live callbacks, then
 * removes those registrations in onDestroy. Client callbacks are moved to the main thread before
 * touching views, and online and offline also refresh the live button so its label and enabled
 * state follow the connection.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.smartclass.fss.FileInfo;
import com.rentevio.smartclass.fss.ui.FileView;
import com.rentevio.smartclass.fss.ui.OnFileActionListener;
import com.rentevio.smartclass.student.chat.ChatActivity;
import com.rentevio.smartclass.student.file.FileItem;
import com.rentevio.smartclass.student.utils.FileManager;
import com.rentevio.smartclass.student.utils.WebAPI;

import java.io.File;

/**
 * 主界面：连接状态、共享文件、共享文件夹和各功能入口
 */
public class MainActivity extends BaseActivity implements OnClientStateListener, OnShareStateListener, OnLiveStateListener, View.OnClickListener {

    /**
     * Identifies the user-center result in onActivityResult.
     */
    private final static int REQUEST_CODE_USER_CENTER = 1;

    private IRemoteControl control;
    private TextView status;
    private TextView userName;
    private Button live;
    private TextView emptyHint;
    private ArrayAdapter<String> sharedAdapter;
    /**
     * Starts empty so clicks before any data are ignored.
     */
    private FileItem[] sharedFiles = new FileItem[0];
    private FileView fileView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_main);
        status = findViewById(R.id.status);
        userName = findViewById(R.id.name);
        live = findViewById(R.id.mainLive);
        emptyHint = findViewById(R.id.emptyHint);
        // All six buttons share onClick, which dispatches on the view id.
        for (int id : new int[]{R.id.mainUserCenter, R.id.mainMeeting, R.id.mainChat, R.id.mainFileBrowser, R.id.mainLive, R.id.mainExit}) {
            findViewById(id).setOnClickListener(this);
        }

        // 共享文件列表，点击下载并打开
        ListView listView = findViewById(R.id.listView);
        sharedAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(sharedAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (control != null && position < sharedFiles.length) {
                    control.downloadAndOpen(sharedFiles[position]);
                }
            }
        });

        // 共享文件夹
        fileView = new FileView(this);
        fileView.setOnFileActionListener(new OnFileActionListener() {
            @Override
            public void onCurrentDirectoryChanged(FileInfo info) {
            }

            @Override
            public boolean onOpenUrl(Context context, String url, FileInfo.Type type) {
                // 图片和视频直接在线打开，其它文件先下载
                if (type == FileInfo.Type.Image || type == FileInfo.Type.Video) {
                    FileManager.openUri(context, Uri.parse(url));
                    return true;
                }
                return false;
            }

            @Override
            public boolean onOpenFile(Context context, File file) {
                FileManager.openFile(context, file);
                return true;
            }
        });
        ((FrameLayout) findViewById(R.id.container)).addView(fileView);

        // Starts in the offline state; with no control yet, updateLiveButton shows the start label
        // and disables the button.
        showOffline();
        updateLiveButton();

        // 设备ID
        WebAPI.getInstance().initDeviceInfo(App.getUUID());
        // The login screen opens on top of this one when there is no login, and this screen stays
        // underneath.
        if (!WebAPI.getInstance().isLogin()) {
            startActivity(new Intent(this, UserLoginActivity.class));
        }

        // 绑定远控服务
        App.getRemoteControl(new App.OnRemoteControlListener() {
            @Override
            public void onConnected(IRemoteControl remoteControl) {
                // Binding may finish after this activity is destroyed; registering then would
                // leave listeners that onDestroy, having seen a null control, never removed.
                if (isDestroyed()) {
                    return;
                }
                control = remoteControl;
                remoteControl.setOnShareStateListener(MainActivity.this);
                remoteControl.setOnLiveStateListener(MainActivity.this);
                remoteControl.addOnClientStateListener(MainActivity.this);
                // Refreshes the button now that isLiveStarted and isLiveEnabled can be queried.
                updateLiveButton();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onConnected and drops the reference.
        if (control != null) {
            control.removeOnClientStateListener(this);
            control.setOnShareStateListener(null);
            control.setOnLiveStateListener(null);
            control = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 先返回共享文件夹的上一级
        if (!fileView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mainUserCenter) {
            // Started for a result so the user center can ask for a new login.
            startActivityForResult(new Intent(this, UserCenterActivity.class), REQUEST_CODE_USER_CENTER);
        } else if (id == R.id.mainMeeting) {
            startActivity(new Intent(this, MeetingActivity.class));
        } else if (id == R.id.mainChat) {
            startActivity(new Intent(this, ChatActivity.class));
        } else if (id == R.id.mainFileBrowser) {
            startActivity(new Intent(this, FileBrowser.class));
        } else if (id == R.id.mainLive) {
            // The same button stops a running stream or opens the source picker to start one.
            if (control != null && control.isLiveStarted()) {
                control.closeLive();
            } else {
                startActivity(new Intent(this, LiveSourcePicker.class));
            }
        } else if (id == R.id.mainExit) {
            // Shuts the app down through App before closing this screen.
            App.exit();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Opens the login screen only when the user center returned OK with the relogin flag.
        if (requestCode == REQUEST_CODE_USER_CENTER && resultCode == RESULT_OK
                && UserCenterActivity.hasFlag(data, UserCenterActivity.FLAG_RELOGIN)) {
            startActivity(new Intent(this, UserLoginActivity.class));
        }
    }

    @Override
    public void online(final IRemoteControl client) {
        // 延后执行：服务先通知界面、后让各处理器上线，共享文件夹要等处理器上线后才能刷新
        status.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after destruction, so it bails out before touching
                // views.
                if (isDestroyed()) return;
                status.setText(getString(R.string.student_main_online, String.valueOf(client.getServerIp()),
                        String.valueOf(client.getMeetingRoomName())));
                userName.setText(getString(R.string.student_main_user, client.getUserName()));
                FileItem[] files = client.getSharedFiles();
                // A null shared-file array from the client is shown as an empty list.
                onSharedFileChanged(files != null ? files : new FileItem[0]);
                fileView.refresh();
                updateLiveButton();
            }
        });
    }

    @Override
    public void offline(final IRemoteControl client) {
        // runOnUiThread runs at once when already on the main thread, unlike the post used in
        // online.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;
                showOffline();
                // The user name stays visible while offline, taken from the client.
                userName.setText(getString(R.string.student_main_user, client.getUserName()));
                onSharedFileChanged(new FileItem[0]);
                // Clears the shared folder instead of refreshing it, since there is no server to
                // list.
                fileView.clearData();
                updateLiveButton();
            }
        });
    }

    @Override
    public void onUpdateInfo(IRemoteControl client, final String name, String photo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userName.setText(getString(R.string.student_main_user, name));
            }
        });
    }

    @Override
    public void onSharedFileChanged(FileItem[] fileItems) {
        // Replaces the array and the adapter rows together so list positions stay aligned; the
        // empty hint shows only when there are no files.
        sharedFiles = fileItems;
        sharedAdapter.clear();
        for (FileItem item : fileItems) {
            sharedAdapter.add(item.getName());
        }
        emptyHint.setVisibility(fileItems.length == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLivePermissionChanged(boolean isPermitted) {
        // Permission, start and stop changes all just recompute the live button.
        updateLiveButton();
    }

    @Override
    public void onLiveStarted() {
        updateLiveButton();
    }

    @Override
    public void onLiveStoped() {
        updateLiveButton();
    }

    private void showOffline() {
        status.setText(R.string.student_main_offline);
    }

    private void updateLiveButton() {
        // No control counts as not started.
        boolean started = control != null && control.isLiveStarted();
        live.setText(started ? R.string.student_main_live_stop : R.string.student_main_live_start);
        // Enabled while streaming so the stream can be stopped, or when the control allows live;
        // always disabled without a control.
        live.setEnabled(started || (control != null && control.isLiveEnabled()));
    }
}
