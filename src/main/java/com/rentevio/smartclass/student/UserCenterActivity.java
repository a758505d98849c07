/*
 * Shows the signed-in account, app version and the user's name and photo, and lets the user
 * rename, change the photo, change the password or log out. Name and photo edits go to the
 * remote-control service from App.getRemoteControl(). The displayed values refresh through the
 * client state callbacks, which are registered only between onPostResume and onPause. A new photo
 * passes through two activity results in turn: ImagePicker returns a Uri, crop() starts the Crop
 * screen, and that screen's result is sent to the service as a file. Password change and logout
 * end with relogin(), which returns FLAG_RELOGIN to the caller for reading with hasFlag.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.transformation.PortraitTransform;
import com.rentevio.common.utils.Util;
import com.rentevio.smartclass.student.album.ImagePicker;
import com.rentevio.smartclass.student.utils.FileManager;
import com.rentevio.smartclass.student.utils.WebAPI;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class UserCenterActivity extends BaseActivity implements OnClientStateListener, View.OnClickListener, IPositiveButtonDialogListener, WebAPI.OnSQListener {

    /**
     * EXTRA_FLAGS holds a bit set in the result intent, and FLAG_RELOGIN is the only bit this
     * class sets.
     */
    public final static String EXTRA_FLAGS = "flags";
    public final static int FLAG_RELOGIN = 0x10000000;

    /**
     * These are the request codes for the rename dialog, the picker and password screens, and the
     * WebAPI login response; Crop supplies its own code for the crop step.
     */
    private final static int REQUEST_CODE_EDIT_NAME = 1000;
    private final static int REQUEST_CODE_EDIT_PHOTO = 1001;
    private final static int REQUEST_CODE_PASSWD = 1011;
    private final static int REQUEST_CODE_LOGIN = 1012;

    private TextView alias;
    private ImageView userPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_user_center);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView version = findViewById(R.id.versionInfo);
        if (version != null) {
            String content = getString(R.string.version_info);
            content += BuildConfig.VERSION_NAME;
            version.setText(content);
        }

        TextView account = findViewById(R.id.account);
        if (account != null) {
            account.setText(String.valueOf(WebAPI.getInstance().getAccount()));
        }

        alias = findViewById(R.id.alias);
        alias.setOnClickListener(this);
        userPhoto = findViewById(R.id.userPhoto);
        userPhoto.setOnClickListener(this);
        TextView passwd = findViewById(R.id.passwd);
        passwd.setOnClickListener(this);
        TextView logout = findViewById(R.id.logout);
        logout.setOnClickListener(this);

        Drawable tintDrawable = Util.getTintDrawable(this, R.mipmap.ic_login_password, android.R.color.white);
        Drawable arrowDrawable = Util.getTintDrawable(this, R.mipmap.ic_list_arrow, android.R.color.white);
        passwd.setCompoundDrawablesWithIntrinsicBounds(tintDrawable, null, arrowDrawable, null);

        tintDrawable = Util.getTintDrawable(this, R.mipmap.ic_logout, android.R.color.white);
        logout.setCompoundDrawablesWithIntrinsicBounds(tintDrawable, null, null, null);

        // Starts the background check for a newer build, which may show a snackbar over this
        // screen.
        UpgradeFragment.checkUpdate(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.addOnClientStateListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.removeOnClientStateListener(this);
        }
    }

    private void updateUserInfo(String name, String photo, boolean isOnline) {
        // The placeholder doubles as the error image, so a failed load still shows the online or
        // offline default instead of an empty view.
        int holder = isOnline ? R.mipmap.ic_user_photo_online : R.mipmap.ic_user_photo_offline;
        alias.setText(name);
        // A null photo skips Glide entirely and shows the default image for the current state.
        if (photo != null) {
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .placeholder(holder)
                    .error(holder);
            requestOptions = requestOptions.transform(new PortraitTransform(userPhoto.getContext(), R.mipmap.ic_user_photo_mask, false));
            Glide.with(this)
                    .load(photo)
                    .apply(requestOptions)
                    .into(userPhoto);
        } else {
            userPhoto.setImageResource(holder);
        }
    }

    @Override
    public void online(IRemoteControl remoteControl) {
        updateUserInfo(remoteControl.getUserName(), remoteControl.getUserPhoto(), true);
    }

    @Override
    public void offline(IRemoteControl remoteControl) {
        // Offline and info updates are applied only when canUpdateUI() allows them, and an info
        // update always draws the online default image.
        if (canUpdateUI()) {
            updateUserInfo(remoteControl.getUserName(), remoteControl.getUserPhoto(), false);
        }
    }

    @Override
    public void onUpdateInfo(IRemoteControl remoteControl, String name, String photo) {
        if (canUpdateUI()) {
            updateUserInfo(name, photo, true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alias: {
                // The dialog is tagged with the EditDialogFragment simple name so that
                // onPositiveButtonClicked can find it again and read the typed name.
                EditDialogFragment.createBuilder(v.getContext(), getSupportFragmentManager())
                        .setDefaultContent(alias.getText().toString())
                        .setTitle(R.string.change_alias)
                        .setPositiveButtonText(android.R.string.ok)
                        .setNegativeButtonText(android.R.string.cancel)
                        .setRequestCode(REQUEST_CODE_EDIT_NAME)
                        .setTag(EditDialogFragment.class.getSimpleName())
                        .show();
                break;
            }
            case R.id.userPhoto:
                startActivityForResult(new Intent(v.getContext(), ImagePicker.class), REQUEST_CODE_EDIT_PHOTO);
                break;
            case R.id.passwd:
                startActivityForResult(new Intent(this, PasswdActivity.class), REQUEST_CODE_PASSWD);
                break;
            case R.id.logout: {
                final IRemoteControl service = App.getRemoteControl();
                // Logging out is refused with a toast while the service reports being online;
                // otherwise the saved login flag is cleared before the caller is told to log in
                // again.
                if (service != null && service.isOnline()) {
                    Toast.makeText(this, R.string.rentevio__main_online, Toast.LENGTH_SHORT).show();
                } else {
                    WebAPI.getInstance().setLogin(false).save();
                    relogin();
                }
                break;
            }
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == REQUEST_CODE_EDIT_NAME) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(EditDialogFragment.class.getSimpleName());
            // The instanceof test guards the cast in case another fragment holds the same tag.
            if (fragment != null && fragment instanceof EditDialogFragment) {
                EditDialogFragment dialog = (EditDialogFragment) fragment;
                String name = dialog.getContent();
                IRemoteControl remoteControl = App.getRemoteControl();
                if (remoteControl != null) {
                    remoteControl.setUserName(name);
                }
            }
        }
    }

    @Override
    public void onRequestStart(int requestCode) {

    }

    @Override
    public void onRequestError(int requestCode, String error) {

    }

    @Override
    public void onResponse(int requestCode, String json) {
        if (requestCode == REQUEST_CODE_LOGIN) {
            // Only a non-null body for which handleLoginResponse returns null refreshes the
            // header, using the service's current name, photo and online state.
            if (json != null && WebAPI.getInstance().handleLoginResponse(json) == null) {
                handleTaskInForeground(new Runnable() {
                    @Override
                    public void run() {
                        IRemoteControl service = App.getRemoteControl();
                        if (service != null) {
                            updateUserInfo(service.getUserName(), service.getUserPhoto(), service.isOnline());
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PASSWD) {
            if (resultCode == RESULT_OK) {
                relogin();
            }
        } else if (requestCode == REQUEST_CODE_EDIT_PHOTO) {
            if (resultCode == RESULT_OK) {
                // The picked image is not used directly; it is cropped first, and that result
                // comes back under Crop.REQUEST_CROP.
                Uri uri = data.getData();
                if (uri != null) {
                    crop(uri); // 裁剪照片
                }
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                // The output Uri is the file Uri built in crop(), so getPath() yields the
                // temporary jpg that is handed to the service.
                Uri output = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output != null) {
                    IRemoteControl remoteControl = App.getRemoteControl();
                    if (remoteControl != null) {
                        remoteControl.setUserPhoto(new File(output.getPath()));
                    }
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                // Crop errors are only logged, and the photo stays unchanged.
                Log.e("Crop photo", data.toString());
            }
        }
    }

    private void crop(Uri source) {
        File dir = FileManager.DIR_TEMP;
        // If the temp directory neither exists nor can be created, cropping is skipped silently.
        // The file name comes from System.nanoTime(), for example 123456789.jpg, so each crop
        // normally writes a new file. The result is square and at most 200 by 200 pixels.
        if (dir.isDirectory() || dir.mkdirs()) {
            File to = new File(dir, System.nanoTime() + ".jpg");
            Crop.of(source, Uri.fromFile(to))
                    .asSquare()
                    .withMaxSize(200, 200)
                    .cropOnly()
                    .start(this);
        }
    }

    private void relogin() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_FLAGS, FLAG_RELOGIN);
        // The result is set before finish() so that the caller receives FLAG_RELOGIN in
        // EXTRA_FLAGS.
        setResult(RESULT_OK, intent);
        finish();
    }

    public static boolean hasFlag(Intent data, int flag) {
        if (data != null) {
            // A missing extra reads as 0, and every bit of flag must be set. For FLAG_RELOGIN,
            // 0x10000000 & 0x10000000 equals the flag and returns true, while a flag of 0 matches
            // any non-null intent.
            int flags = data.getIntExtra(EXTRA_FLAGS, 0);
            return (flags & flag) == flag;
        }
        return false;
    }
}
