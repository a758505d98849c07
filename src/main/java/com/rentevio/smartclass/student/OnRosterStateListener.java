/*
 * Callbacks for a full roster array update and for a single roster entry changing.
 */
package com.rentevio.smartclass.student;

import com.rentevio.meeting.msg.MsgUpdateRoster;

public interface OnRosterStateListener {
    void onUpdateRosters(MsgUpdateRoster.Roster[] rosters);

    void onRosterChanged(MsgUpdateRoster.Roster roster);
}
