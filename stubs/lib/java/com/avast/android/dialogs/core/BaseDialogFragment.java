// Replacement for the dialog library com.avast.android.dialogs (no registry serves it), written from
// this project's callers: a support DialogFragment whose content is assembled by a Builder.
package com.avast.android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

/**
 * 对话框基类：子类在 build 中填写标题、消息、自定义视图和按钮。
 */
public abstract class BaseDialogFragment extends DialogFragment {
    public static final String ARG_REQUEST_CODE = "request_code";
    public static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_oto";
    /** 未设置请求码时使用 */
    public static final int DEFAULT_REQUEST_CODE = -1;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(build(new Builder(getActivity())).create());
        Bundle args = getArguments();
        dialog.setCanceledOnTouchOutside(args == null || args.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, true));
        return dialog;
    }

    protected abstract Builder build(Builder builder);

    protected int getRequestCode() {
        Bundle args = getArguments();
        return args == null ? DEFAULT_REQUEST_CODE : args.getInt(ARG_REQUEST_CODE, DEFAULT_REQUEST_CODE);
    }

    /**
     * The target fragment when it implements the listener, else the hosting activity when it does,
     * else null.
     */
    protected <T> T getDialogListener(Class<T> type) {
        // Gives back a single listener, the target fragment ahead of the activity; the library
        // instead collects a list and notifies both the target fragment and the activity when each
        // implements the interface.
        Fragment target = getTargetFragment();
        if (type.isInstance(target)) {
            return type.cast(target);
        }
        return type.isInstance(getActivity()) ? type.cast(getActivity()) : null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ISimpleDialogCancelListener listener = getDialogListener(ISimpleDialogCancelListener.class);
        if (listener != null) {
            listener.onCancelled(getRequestCode());
        }
    }

    /**
     * Collects the parts of the dialog and builds its view in code.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private View.OnClickListener positiveListener;
        private CharSequence negativeText;
        private View.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
        }

        private TextView text(CharSequence content, int sp) {
            TextView textView = new TextView(context);
            textView.setText(content);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            textView.setPadding(dp(24), dp(16), dp(24), 0);
            return textView;
        }

        private void button(LinearLayout bar, CharSequence text, View.OnClickListener listener) {
            if (text != null) {
                Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
                button.setText(text);
                button.setOnClickListener(listener);
                bar.addView(button);
            }
        }

        public View create() {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setMinimumWidth(dp(280));
            if (title != null) {
                TextView titleView = text(title, 20);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                root.addView(titleView);
            }
            if (message != null) {
                root.addView(text(message, 16));
            }
            if (view != null) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout bar = new LinearLayout(context);
            bar.setGravity(Gravity.END);
            bar.setPadding(dp(8), dp(8), dp(8), dp(8));
            button(bar, negativeText, negativeListener);
            button(bar, positiveText, positiveListener);
            root.addView(bar);
            return root;
        }
    }
}
