/*
 * Login screen that pre-fills the account and password stored in the WebAPI singleton and lights
 * the login button only while both trimmed fields hold text. Pressing the button or the keyboard
 * action on the password field validates the fields and calls WebAPI.login with request code 1 and
 * this activity as listener. The listener callbacks show and hide one progress dialog, toast
 * failures and close the screen once the response parses without error. A settings view opens a
 * dialog listing the sorted WebAPI.SERVERS entries, refreshed once a second while resumed; picking
 * an entry passes it to WebAPI.configServerInfo.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.rentevio.common.utils.Util;
import com.rentevio.smartclass.student.utils.ServerInfo;
import com.rentevio.smartclass.student.utils.WebAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserLoginActivity extends BaseActivity implements TextWatcher, WebAPI.OnSQListener {

    private EditText accountEditText;
    private EditText passwordEditText;
    private View loginButton;

    /**
     * The progress dialog while a login request runs, or null when none is shown; showProgress and
     * hideProgress keep at most one alive.
     */
    private DialogFragment dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_user_login);
        accountEditText = findViewById(R.id.account);
        passwordEditText = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        Drawable drawable = Util.getTintDrawable(this, R.mipmap.ic_login_account, R.color.login_edit);
        accountEditText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        drawable = Util.getTintDrawable(this, R.mipmap.ic_login_password, R.color.login_edit);
        passwordEditText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        WebAPI api = WebAPI.getInstance();
        String account = api.getAccount();
        if (account != null) {
            accountEditText.setText(account);
            accountEditText.requestFocus();
            accountEditText.setSelection(account.length());
        }
        String password = api.getPassword();
        if (password != null) {
            passwordEditText.setText(password);
            // The password's focus request runs after the account's, so when both values are
            // stored the cursor ends at the end of the password.
            passwordEditText.requestFocus();
            passwordEditText.setSelection(password.length());
        }
        // Clears the stored login flag through the fluent setter and saves it each time this
        // screen is created.
        api.setLogin(false).save();
        // Needed because the text watchers are added only later, so the setText calls above never
        // reach onTextChanged. "Activated" changes the look only; the button stays clickable and
        // login() does the real checks.
        loginButton.setActivated(account != null && password != null);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action on the password field, whatever its actionId, starts a login;
                // returning true consumes the event.
                login();
                return true;
            }
        });
        View settings = findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSettings();
            }
        });
        accountEditText.addTextChangedListener(this);
        passwordEditText.addTextChangedListener(this);
        int resID = Util.getIdentifier(this, BuildConfig.COPYRIGHT, "string");
        if (resID > 0) {
            TextView copyright = findViewById(R.id.copyright);
            copyright.setText(resID);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the two registrations made in onCreate.
        accountEditText.removeTextChangedListener(this);
        passwordEditText.removeTextChangedListener(this);
    }

    private void toSettings() {
        ServerDialogFragment.createBuilder(this, getSupportFragmentManager())
                .show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // One watcher serves both fields, so it rereads both instead of using s. Example: account
        // " ab " and password "  " trim to "ab" and "", so the button is not activated.
        String account = accountEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        loginButton.setActivated(account.length() > 0 && password.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onRequestStart(int requestCode) {
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        });
    }

    @Override
    public void onRequestError(int requestCode, String message) {
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
        // Shows a fixed failure text; the message argument is not displayed.
        Toast.makeText(this, R.string.toast_login_fail, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(int requestCode, String data) {
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });

        // handleLoginResponse returns null for a successful login, which closes this screen; any
        // other value is the error text shown in the toast.
        final String errmessage = WebAPI.getInstance().handleLoginResponse(data);
        if (errmessage != null) {
            Toast.makeText(this, errmessage, Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    private void showProgress() {
        // The null check keeps repeated start callbacks from stacking dialogs; the dialog cannot
        // be cancelled, so it stays until a response or error arrives.
        if (dialog == null) {
            dialog = ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setMessage(R.string.logining)
                    .setCancelableOnTouchOutside(false)
                    .setCancelable(false)
                    .show();
        }
    }

    private void hideProgress() {
        if (dialog != null) {
            dialog.dismiss();
            // Reset so the next showProgress builds a fresh dialog.
            dialog = null;
        }
    }

    private void login() {
        // Fields are checked in order, so with both empty only the account shows an error.
        final String account = accountEditText.getText().toString().trim();
        if (account.length() == 0) {
            accountEditText.setError(getString(R.string.hint_enter_account));
            return;
        }
        final String password = passwordEditText.getText().toString().trim();
        if (password.length() == 0) {
            passwordEditText.setError(getString(R.string.hint_enter_password));
            return;
        }
        WebAPI.getInstance().login(1, account, password, this);
    }

    /**
     * Backs the server list; the dialog fragment fills data directly, and selectedItem decides
     * which row gets the check mark.
     */
    private static class ServerAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ServerInfo> data;
        private ServerInfo selectedItem;

        ServerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            data = new ArrayList<>(4);
        }

        void setSelectedItem(ServerInfo selectedItem) {
            this.selectedItem = selectedItem;
            notifyDataSetChanged();
        }

        ServerInfo getSelectedItem() {
            return selectedItem;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public ServerInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rentevio__list_item_text1, null);
                // The tag holds the row's TextView so recycled rows skip findViewById.
                convertView.setTag(convertView.findViewById(R.id.text));
            }
            final ServerInfo item = getItem(position);
            TextView name = (TextView) convertView.getTag();
            name.setText(item.toString());
            // Compared with equals, so after a refresh replaces the list objects an equal entry
            // still shows the check mark.
            if (selectedItem != null && selectedItem.equals(item)) {
                name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.rentevio__ic_list_check, 0);
            } else {
                name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            return convertView;
        }
    }

    public static class ServerDialogFragment extends SimpleDialogFragment {
        private ServerAdapter adapter;

        // Refreshes the server list every second while the dialog is visible
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Skips the refresh while the fragment is not resumed or attached, or before build
                // has created the adapter, yet still reposts below.
                if (isResumed() && isAdded() && adapter != null) {
                    adapter.data.clear();
                    adapter.data.addAll(getData());
                    adapter.notifyDataSetChanged();
                }
                // Reposts with the same what value, so the loop runs until onPause removes message
                // 1.
                sendEmptyMessageDelayed(msg.what, 1000);
            }
        };

        public static ServerDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
            return new ServerDialogBuilder(context, fragmentManager, ServerDialogFragment.class);
        }

        private static List<ServerInfo> getData() {
            // Copies WebAPI.SERVERS so sorting by ServerInfo's natural order leaves the shared
            // list untouched.
            final List<ServerInfo> data = new ArrayList<>(WebAPI.SERVERS);
            Collections.sort(data);
            return data;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Message 1 starts the refresh loop with an immediate first pass.
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onPause() {
            super.onPause();
            handler.removeMessages(1);
        }

        @Override
        protected Builder build(Builder builder) {
            builder = super.build(builder);
            final View view = getActivity().getLayoutInflater().inflate(R.layout.user_login_dialog_servers, null);
            builder.setView(view).setTitle(R.string.select_server);
            final ListView listView = view.findViewById(R.id.listView);
            adapter = new ServerAdapter(getActivity().getLayoutInflater());
            adapter.data.addAll(getData());
            // Preselects the server WebAPI currently uses so its row shows the check mark.
            adapter.setSelectedItem(WebAPI.getServerInfo());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position != -1) {
                        final ServerInfo serverInfo = adapter.data.get(position);
                        // Reference comparison: the server is configured again only when the
                        // clicked object is not the same instance as the current selection; the
                        // dialog closes either way.
                        if (adapter.getSelectedItem() != serverInfo) {
                            adapter.setSelectedItem(serverInfo);
                            WebAPI.configServerInfo(serverInfo);
                        }
                        dismiss();
                    }
                }
            });
            return builder;
        }

        /**
         * Overrides self() so the fluent builder calls keep returning this subclass type.
         */
        static class ServerDialogBuilder extends SimpleDialogBuilder {
            ServerDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> clazz) {
                super(context, fragmentManager, clazz);
            }

            @Override
            protected ServerDialogBuilder self() {
                return this;
            }
        }
    }
}
