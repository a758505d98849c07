/*
 * Collects the current password and a repeated new one, checks them locally, and submits the
 * change through WebAPI, acting as its own text watcher and request listener. Typing in any of the
 * three fields decides again whether the submit control looks active. Pressing submit or the
 * keyboard action on the last field runs the same validation in passwd(). The request callbacks
 * disable submit while a request is pending and re-enable it with a toast on error. On success
 * they record RESULT_OK and swap the form frame for the confirmation frame.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.smartclass.student.utils.WebAPI;

/**
 * 提交更改密码请求.
 *
 */
public class PasswdActivity extends BaseActivity implements TextWatcher, WebAPI.OnSQListener {

    private EditText oldPasswordEditText;
    private EditText newPassword1EditText;
    private EditText newPassword2EditText;
    private View     submit;
    private View     frame1;
    private View     frame2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_passwd);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            TextView titleTextView = toolbar.findViewById(R.id.title);
            titleTextView.setText(getTitle());
        }

        oldPasswordEditText = findViewById(R.id.oldPassword);
        newPassword1EditText = findViewById(R.id.newPassword1);
        newPassword2EditText = findViewById(R.id.newPassword2);

        // 提交更改密码
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwd();
            }
        });

        // When the old-password field loses focus, its trimmed text is compared with the password
        // WebAPI holds. A mismatch is flagged early, without blocking further input.
        oldPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String oldPassword = oldPasswordEditText.getText().toString().trim();
                    if (!oldPassword.equals(WebAPI.getInstance().getPassword())) {
                        oldPasswordEditText.setError(getString(R.string.toast_password_error));
                    }
                }
            }
        });

        // Any editor action on the second new-password field submits, whatever actionId is, and
        // returning true consumes the event.
        newPassword2EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                passwd();
                return true;
            }
        });

        frame1 = findViewById(R.id.frame1);
        frame2 = findViewById(R.id.frame2);

        // One watcher serves all three fields, so onTextChanged reads every field rather than the
        // CharSequence it is given.
        oldPasswordEditText.addTextChangedListener(this);
        newPassword1EditText.addTextChangedListener(this);
        newPassword2EditText.addTextChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Watchers are detached here, matching the three added in onCreate.
        oldPasswordEditText.removeTextChangedListener(this);
        newPassword1EditText.removeTextChangedListener(this);
        newPassword2EditText.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Submit is marked activated only when all three trimmed fields are non-empty. For example,
     * old 'abc' with new entries '   ' and 'x' stops at the second check, because '   ' trims to
     * length 0. The activated state is only visual: a click still goes through passwd() and its
     * checks.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String oldPassword = oldPasswordEditText.getText().toString().trim();
        if (oldPassword.length() == 0) {
            submit.setActivated(false);
            return;
        }

        String newPassword1 = newPassword1EditText.getText().toString().trim();
        if (newPassword1.length() == 0) {
            submit.setActivated(false);
            return;
        }

        String newPassword2 = newPassword2EditText.getText().toString().trim();
        if (newPassword2.length() == 0) {
            submit.setActivated(false);
            return;
        }

        submit.setActivated(true);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onRequestStart(int requestCode) {
        // View changes are routed through handleTaskInForeground rather than made directly.
        // Disabling submit keeps clicks from starting a second request while one is pending.
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                submit.setEnabled(false);
            }
        });
    }

    @Override
    public void onRequestError(int requestCode, String exceptionMessage) {
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                submit.setEnabled(true);
            }
        });

        // A message from the request is shown when present, otherwise the generic failure string.
        if (exceptionMessage != null) {
            Toast.makeText(this, exceptionMessage, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.toast_passwd_failure, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResponse(int requestCode, String result) {
        // RESULT_OK lets the launching activity learn the change succeeded. frame2 then replaces
        // frame1, so the form is no longer shown.
        setResult(RESULT_OK);
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                frame1.setVisibility(View.GONE);
                frame2.setVisibility(View.VISIBLE);
            }
        });
    }

    private void passwd() {
        String oldPassword = oldPasswordEditText.getText().toString().trim();
        // The trimmed old password must equal WebAPI's stored value; otherwise the error is shown
        // and nothing is sent.
        if (!oldPassword.equals(WebAPI.getInstance().getPassword())) {
            oldPasswordEditText.setError(getString(R.string.toast_password_error));
            return;
        }

        String newPassword1 = newPassword1EditText.getText().toString().trim();
        String newPassword2 = newPassword2EditText.getText().toString().trim();
        // Both new entries must match and be non-empty. The length check catches two blank
        // entries, which would pass the equality test alone.
        if (!newPassword1.equals(newPassword2) || newPassword1.length() <= 0) {
            newPassword2EditText.setError(getString(R.string.toast_password_not_match));
            return;
        }
        // The request code 2 comes back in every WebAPI callback, and this activity handles each
        // callback the same whatever the code.
        WebAPI.getInstance().passwd(2, newPassword1, this);
    }
}
