/*
 * Voting screen fed by intent extras, both at creation and through later intents via onNewIntent.
 * Each option becomes a checkbox row in an end-side drawer, and the vote content is shown as an
 * image or web browser fragment. Checking goes through onCheckedChanged, which keeps the checked
 * boxes in order and drops the oldest once maxVoteCount is exceeded. Submitting sends one boolean
 * per row through the remote control when it is online and then disables the button; back is
 * ignored, and destroying the activity submits any unsent choices.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentevio.meeting.msg.MsgVoteStart;
import com.rentevio.meeting.msg.MsgVoteTicket;

import java.util.LinkedList;

/**
 * 投票界面
 */
public class VoteActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Extra keys read in handle; ARG_OPTIONS carries MsgVoteStart.Option parcelables.
     */
    public final static String ARG_OPTIONS = "options";
    public final static String ARG_MAX_VOTE_COUNT = "max_vote_count";
    public final static String ARG_TYPE = "type";
    public final static String ARG_CONTENT_TYPE = "content_type";
    public final static String ARG_CONTENT_URLS = "content_urls";

    /**
     * ARG_TYPE values that pick the title; any other value leaves the title unchanged.
     */
    private final static String TYPE_VOTE = "vote";
    private final static String TYPE_ELECTION = "election";
    private final static String TYPE_YESNO = "yesno";

    private final static String CONTENT_TYPE_IMAGE = "image";
    private final static String CONTENT_TYPE_HTML = "html";

    private DrawerLayout drawerLayout;
    private FrameLayout contentLayer;
    private LinearLayout optionsLayout;
    private TextView title;
    private View submit;
    private int maxVoteCount;
    /**
     * Checked boxes in the order they were checked; the head is the oldest and the first to be
     * unchecked.
     */
    private final LinkedList<CompoundButton> checkedList = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentevio__activity_vote);
        contentLayer = findViewById(R.id.contentLayer);
        optionsLayout = findViewById(R.id.options);
        drawerLayout = findViewById(R.id.drawerLayout);
        // Light scrim: black at alpha 50 of 255.
        drawerLayout.setScrimColor(Color.argb(50, 0, 0, 0));
        title = findViewById(R.id.title);
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled only once a ticket was sent; offline it stays enabled so
                // the user can retry, and onDestroy uses that state.
                if (onSubmit()) {
                    v.setEnabled(false);
                }
            }
        });
        final View arrow = findViewById(R.id.arrow);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.END);
            }
        });
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest vote.
        setIntent(intent);
        handle(intent);
    }

    private void handle(@NonNull Intent intent) {
        // 投票参数
        maxVoteCount = intent.getIntExtra(ARG_MAX_VOTE_COUNT, 0);
        final String type = intent.getStringExtra(ARG_TYPE);
        final String contentType = intent.getStringExtra(ARG_CONTENT_TYPE);
        final String[] contentUrls = intent.getStringArrayExtra(ARG_CONTENT_URLS);
        final Parcelable[] options = intent.getParcelableArrayExtra(ARG_OPTIONS);
        if (options != null) {
            // A new vote replaces the rows and choices of an earlier one.
            optionsLayout.removeAllViews();
            checkedList.clear();
            final LayoutInflater inflater = getLayoutInflater();
            for (Parcelable option : options) {
                // Any other parcelable type in the array throws ClassCastException here.
                final MsgVoteStart.Option opt = (MsgVoteStart.Option) option;
                final View itemView = inflater.inflate(R.layout.rentevio__vote_option, optionsLayout, false);
                final CheckBox checkBox = itemView.findViewById(R.id.tag);
                checkBox.setText(opt.tag);
                checkBox.setEnabled(maxVoteCount > 0);
                checkBox.setOnCheckedChangeListener(this);
                TextView content = itemView.findViewById(R.id.content);
                content.setText(opt.content);
                optionsLayout.addView(itemView);
            }
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerLayout.openDrawer(Gravity.END);
        }
        // Content is changed only when all three extras are present; an unknown contentType keeps
        // the current fragment.
        if (type != null && contentType != null && contentUrls != null) {
            Log.i(getClass().getSimpleName(), "type=" + type + ", maxVoteCount=" + maxVoteCount);
            switch (type) {
                case TYPE_VOTE:
                    title.setText(R.string.rentevio__vote_type1);
                    break;
                case TYPE_ELECTION:
                    title.setText(R.string.rentevio__vote_type2);
                    break;
                case TYPE_YESNO:
                    title.setText(R.string.rentevio__vote_type3);
                    break;
            }
            Log.i(getClass().getSimpleName(), "contentType=" + contentType);
            switch (contentType) {
                case CONTENT_TYPE_IMAGE: {
                    final ImageBrowserFragment fragment = new ImageBrowserFragment();
                    Bundle args = new Bundle();
                    args.putStringArray(ImageBrowserFragment.ARG_IMAGE_URLS, contentUrls);
                    // Starts the image browser at the first image.
                    args.putInt(ImageBrowserFragment.ARG_IMAGE_INDEX, 0);
                    fragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction()
                            .replace(contentLayer.getId(), fragment, ImageBrowserFragment.class.getName()).commit();
                    break;
                }
                case CONTENT_TYPE_HTML: {
                    final WebBrowserFragment fragment = new WebBrowserFragment();
                    Bundle args = new Bundle();
                    // Only the first URL is used for HTML content.
                    args.putString("url", contentUrls[0]);
                    fragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction()
                            .replace(contentLayer.getId(), fragment, WebBrowserFragment.class.getName()).commit();
                    break;
                }
            }
        }
    }

    private boolean onSubmit() {
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null && remoteControl.isOnline()) {
            // ticket[i] matches the i-th row in option order. Example: three options with only the
            // second checked give {false, true, false}. The boxes are disabled so the sent choices
            // cannot change.
            boolean[] ticket = new boolean[optionsLayout.getChildCount()];
            for (int i = 0; i < ticket.length; i++) {
                final CheckBox checkBox = optionsLayout.getChildAt(i).findViewById(R.id.tag);
                checkBox.setEnabled(false);
                ticket[i] = checkBox.isChecked();
            }
            final MsgVoteTicket msg = new MsgVoteTicket();
            msg.ticket = ticket;
            remoteControl.sendMsgAsync(null, msg);
            return true;
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Example with maxVoteCount 2: checking A then B gives [A, B]. Checking C fails the
            // test (3 > 2), so A is unchecked; that re-enters this method with false and removes
            // A, and then C is added, giving [B, C].
            if ((checkedList.size() + 1) <= maxVoteCount) {
                checkedList.add(buttonView);
            } else {
                // Limit reached: uncheck the oldest selection
                if (checkedList.size() > 0) {
                    CompoundButton button = checkedList.get(0);
                    button.setChecked(false);
                }
                checkedList.add(buttonView);
            }
        } else {
            checkedList.remove(buttonView);
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends the current choices when the activity is closed, unless they were sent already; a
        // screen recreated after a configuration change keeps the vote open.
        if (submit.isEnabled() && !isChangingConfigurations()) {
            submit.performClick();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to the web browser fragment first and reach the default handling only when
        // it does not consume them.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(WebBrowserFragment.class.getName());
        if (fragment != null && fragment instanceof WebBrowserFragment) {
            return ((WebBrowserFragment) fragment).onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
