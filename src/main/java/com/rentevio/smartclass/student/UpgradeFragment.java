/*
 * Checks a remote list for a newer build of this app and, when one is found, offers it in a
 * snackbar whose action asks the remote-control service to download and open the package.
 * checkUpdate(FragmentActivity) replaces any earlier instance of this headless fragment with a new
 * one, and once attached, the new instance fires the HTTP request from onActivityCreated. The
 * response arrives on an OkHttp worker thread, so the UI step is passed to handleTaskInForeground.
 * showUpdateDialog reads the activity again because the fragment may have been detached in the
 * meantime.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.rentevio.smartclass.student.utils.WebAPI;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeFragment extends BaseFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs on every attach, including after the activity is recreated, because no saved
        // state suppresses it.
        checkUpdate();
    }

    public static void checkUpdate(FragmentActivity activity) {
        final String TAG_CHECK_UPDATE = UpgradeFragment.class.getName();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Removing and adding in one transaction leaves a single fragment under this tag even when
        // called repeatedly; commit() applies the change later, not synchronously.
        Fragment fragment = fm.findFragmentByTag(TAG_CHECK_UPDATE);
        if (fragment != null) {
            transaction.remove(fragment);
        }
        fragment = new UpgradeFragment();
        transaction.add(fragment, TAG_CHECK_UPDATE);
        transaction.commit();
    }

    private void showUpdateDialog(@NonNull final UpgradeInfo upgradeInfo) {
        final Activity activity = getActivity();
        if (activity != null) {
            String content = activity.getString(R.string.upgrade_message);
            content = String.format(content, String.valueOf(upgradeInfo.versionName));
            Snackbar.make(activity.findViewById(android.R.id.content), content, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            IRemoteControl remoteControl = App.getRemoteControl();
                            if (remoteControl != null) {
                                remoteControl.downloadAndOpen(upgradeInfo.url);
                            }
                        }
                    })
                    .show();
        }
    }

    private void checkUpdate() {
        String updateUrl = BuildConfig.UPGRADE_URL;
        // No request is made when the build has no upgrade URL or when App.isSharedSystemUid() is
        // true.
        if (!TextUtils.isEmpty(updateUrl) && !App.isSharedSystemUid()) {
            Request request = new Request.Builder()
                    .url(updateUrl)
                    .build();

            WebAPI.getInstance().getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    if (body != null) {
                        try {
                            String json = body.string();
                            Log.d("Upgrade info", json);
                            // The body is expected to be a JSON array of objects, each holding
                            // appId, versionName, versionCode and url; a missing key or malformed
                            // JSON throws into the catch, which ends the scan.
                            JSONArray array = new JSONArray(json);
                            for (int i = 0, l = array.length(); i < l; i++) {
                                JSONObject object = array.getJSONObject(i);
                                String appId = object.getString("appId");
                                // Only the first entry whose appId matches this build counts; the
                                // loop breaks there whether or not that entry is newer.
                                if (BuildConfig.APPLICATION_ID.equals(appId)) {
                                    final UpgradeInfo info = new UpgradeInfo();
                                    info.versionName = object.getString("versionName");
                                    info.versionCode = object.getInt("versionCode");
                                    info.url = object.getString("url");
                                    // For example, with VERSION_CODE 12, an entry of 13 shows the
                                    // snackbar, while 12 or lower does nothing.
                                    if (info.versionCode > BuildConfig.VERSION_CODE) { // 如果有新版本
                                        handleTaskInForeground(new Runnable() {
                                            @Override
                                            public void run() {
                                                showUpdateDialog(info);
                                            }
                                        });
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private static class UpgradeInfo {
        String url;
        String versionName;
        int versionCode;
    }
}
