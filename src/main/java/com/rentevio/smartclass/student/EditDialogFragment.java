/*
 * Simple dialog with a single-line text field whose initial text comes from the builder through
 * fragment arguments; getContent reads the field back.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;

/**
 * 带输入框的对话框，getContent 返回输入的内容
 */
public class EditDialogFragment extends SimpleDialogFragment {

    private static final String ARG_DEFAULT_CONTENT = "default_content";

    private EditText editText;

    public static EditDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new EditDialogBuilder(context, fragmentManager);
    }

    @Override
    protected Builder build(Builder builder) {
        builder = super.build(builder);
        editText = new EditText(builder.getContext());
        editText.setSingleLine(true);
        Bundle args = getArguments();
        String content = args != null ? args.getString(ARG_DEFAULT_CONTENT) : null;
        if (content != null) {
            editText.setText(content);
            // Puts the cursor after the default text so typing appends to it.
            editText.setSelection(content.length());
        }
        builder.setView(editText);
        return builder;
    }

    public String getContent() {
        // Null until build has created the field.
        return editText != null ? editText.getText().toString() : null;
    }

    public static class EditDialogBuilder extends SimpleDialogBuilder<EditDialogBuilder> {
        private String defaultContent;

        EditDialogBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager, EditDialogFragment.class);
        }

        @Override
        protected EditDialogBuilder self() {
            // Returns the builder's own type so chained setters keep the EditDialogBuilder methods
            // available.
            return this;
        }

        public EditDialogBuilder setDefaultContent(String content) {
            defaultContent = content;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle args = super.prepareArguments();
            // Adds the default content to the base arguments; a null value leaves the field empty.
            args.putString(ARG_DEFAULT_CONTENT, defaultContent);
            return args;
        }
    }
}
