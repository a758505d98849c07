/*
 * Shows the class roster, lets the user switch the selected roster entry, and signs that entry in.
 * While resumed, the activity is the remote control's roster listener. Full roster arrays feed the
 * drop-down adapter, and a change of the selected entry updates the shown name and the sign-in
 * button. Tapping the name opens a popup list below it; choosing an item passes that entry's user
 * id to the remote control's changeRoster. Signing in sends a message carrying the selected user
 * id.
 */
package com.rentevio.smartclass.student;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.common.widget.PopupWindow;
import com.rentevio.meeting.msg.MsgSignIn;
import com.rentevio.meeting.msg.MsgUpdateRoster;

/**
 * A roster activity that represents the current classmate information associating to the class.
 *
 */
public class RosterActivity extends BaseActivity implements OnRosterStateListener {

    private TextView  name;
    private TextView  list;
    private View      signIn;
    private RosterAdapter              adapter;
    private PopupWindow                rosterWindow;
    /**
     * The currently selected entry. It is null until the first onRosterChanged, and sign-in does
     * nothing while it is null.
     */
    private MsgUpdateRoster.Roster     roster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentevio__activity_roster);

        name = findViewById(R.id.name);
        list = findViewById(R.id.list);
        list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(v);
            }
        });

        signIn = findViewById(R.id.signIn);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        // Starting with an empty array keeps getCount valid before the first roster update
        // arrives.
        adapter = new RosterAdapter(new MsgUpdateRoster.Roster[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IRemoteControl controller = App.getRemoteControl();
        if (controller != null) {
            // Registering in onResume and clearing in onPause means roster callbacks reach this
            // activity only while it is in the foreground.
            controller.setOnRosterStateListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IRemoteControl controller = App.getRemoteControl();
        if (controller != null) {
            controller.setOnRosterStateListener(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closing any open popup here keeps it from outliving the activity.
        hideList();
    }

    /**
     * The back key is ignored, so the activity cannot be left this way.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onUpdateRosters(MsgUpdateRoster.Roster[] rosters) {
        // The new array replaces the adapter contents. The selected entry is then swapped for its
        // fresh copy matched by userId, so its signed flag is current; if no id matches, the old
        // entry and its flag are kept.
        adapter.setRosters(rosters);
        if (roster != null) {
            for (MsgUpdateRoster.Roster roster : rosters) {
                if (this.roster.userId.equals(roster.userId)) {
                    this.roster = roster;
                    break;
                }
            }
            signIn.setEnabled(!roster.signed);
        } else {
            // With no selection the button is enabled, though signIn() ignores taps until a roster
            // entry is set.
            signIn.setEnabled(true);
        }
    }

    @Override
    public void onRosterChanged(MsgUpdateRoster.Roster roster) {
        this.roster = roster;
        name.setText(roster.userName);
        list.setText(roster.userName);
        signIn.setEnabled(!roster.signed);
    }

    private void signIn() {
        if (roster != null) {
            MsgSignIn msgSignIn = new MsgSignIn();
            msgSignIn.userId = roster.userId;
            sendMsg(msgSignIn);
            // The button is disabled at once to stop repeated sends. Later updates enable it again
            // only if the entry is still unsigned.
            signIn.setEnabled(false);
        }
    }

    private void showList(View anchorView) {
        // Worked example: a screen height of 1920, an anchor bottom of 300 and an anchor height of
        // 100 give 1920 - 300 - 100 = 1520 px for the window.
        int height = getResources().getDisplayMetrics().heightPixels;
        Rect rect = new Rect();
        anchorView.getGlobalVisibleRect(rect);

        // With no height left below the anchor, the roster window wraps its content.
        height = height - rect.bottom - rect.height();
        height = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;

        // A fresh list and popup are built on each call, sharing the one adapter, so roster
        // updates show in an open list.
        ListView listView = (ListView) getLayoutInflater().inflate(R.layout.rentevio__roster_list, null);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IRemoteControl controller = App.getRemoteControl();
                if (controller != null) {
                    MsgUpdateRoster.Roster roster = ((RosterAdapter) parent.getAdapter()).getItem(position);
                    // Only the user id is sent; the activity's own selection is not changed here.
                    controller.changeRoster(roster.userId);
                }
                hideList();
            }
        });
        rosterWindow = new PopupWindow(listView, anchorView.getWidth(), height);
        rosterWindow.setBackgroundResource(R.mipmap.rentevio__roster_list_background);
        rosterWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, anchorView.getHeight() + 5);
        // Any dismissal runs hideList, which clears the field and restores the down arrow icon.
        rosterWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hideList();
            }
        });

        // The up icon marks the list as open; hideList switches it back.
        list.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.rentevio__roster_list_up, 0);
    }

    private void hideList() {
        // With no window, as in onDestroy, this only resets the field and the icon.
        if (rosterWindow != null && rosterWindow.isShowing()) {
            rosterWindow.dismiss();
        }
        rosterWindow = null;

        list.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.rentevio__roster_list_down, 0);
    }

    /**
     * Adapter over a roster array that setRosters replaces whole; the array must not be null.
     */
    private static final class RosterAdapter extends BaseAdapter {

        private MsgUpdateRoster.Roster[] rosters;
        private LayoutInflater           inflater;

        RosterAdapter(@NonNull MsgUpdateRoster.Roster[] rosters) {
            this.rosters = rosters;
        }

        void setRosters(@NonNull MsgUpdateRoster.Roster[] rosters) {
            this.rosters = rosters;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rosters.length;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids.
            return position;
        }

        @Override
        public MsgUpdateRoster.Roster getItem(int position) {
            return rosters[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when possible, and the inflater is created once from the parent's
            // context.
            if (convertView == null) {
                if (inflater == null) {
                    inflater = LayoutInflater.from(parent.getContext());
                }
                convertView = inflater.inflate(R.layout.rentevio__roster_list_item, parent, false);
            }
            MsgUpdateRoster.Roster roster = getItem(position);
            // The row keeps its roster as its tag. String.valueOf on the next line shows a null
            // userName as the text "null".
            convertView.setTag(roster);
            ((TextView) convertView).setText(String.valueOf(roster.userName));
            return convertView;
        }
    }
}
