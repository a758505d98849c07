/*
 * Checks the chat screen offline and online. Online tests start a teacher server, install a
 * ChatPart on it to act as the call server, go online and then wait for the app's register message
 * before sending. Messages the app sends are read from the chat part's received queue. Incoming
 * ones are made with server.exec and looked for among the visible views of the message list.
 */
package com.rentevio.smartclass.student.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.rentevio.smartclass.student.MainActivity;
import com.rentevio.smartclass.student.Phone;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.utils.WebAPI;
import com.stfalcon.chatkit.messages.MessagesList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import standin.ChatPart;
import standin.TeacherServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Phone phone = new Phone();
    private TeacherServer server;
    /**
     * Null unless the test went online; tearDown checks both it and server.
     */
    private ChatPart chat;

    @After
    public void tearDown() {
        phone.close();
        if (chat != null) {
            chat.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void sentMessageReachesStandIn() throws Exception {
        ChatActivity activity = openChatOnline();
        // the keyboard's action key on blank input sends nothing
        EditText input = activity.findViewById(R.id.input);
        input.setText("  ");
        // If the blank input were sent, take below would return it first and the text check would
        // fail.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        send(activity, "老师好");
        TeacherServer.Received r = take(ChatPart.CMD);
        assertEquals("老师好", r.msg.get("devDesc").getAsString());
        assertEquals(WebAPI.getInstance().getDeviceId(), r.msg.get("devId").getAsString());
        // devId is the phone's own device id, while meetingId carries the teacher server's devId.
        assertEquals(server.devId, r.msg.get("meetingId").getAsString());
        // the own message is listed at once and the input cleared
        assertEquals("", ((EditText) activity.findViewById(R.id.input)).getText().toString());
        phone.until("own row", 3000, () -> shows(activity, "老师好"));
    }

    @Test
    public void standInMessageShowsInList() throws Exception {
        ChatActivity activity = openChatOnline();
        assertTrue(server.exec("chat 下午三点交作业"));
        phone.until("teacher's row", 5000, () -> shows(activity, "下午三点交作业"));
        // an incoming row names its sender
        assertTrue(shows(activity, server.name));
    }

    @Test
    public void sendWhileOfflineShowsToast() {
        ChatActivity activity = openChat();
        send(activity, "有人吗");
        assertEquals(activity.getString(R.string.rentevio__chat_offline), ShadowToast.getTextOfLatestToast());
        // Offline, sending keeps the typed text in the input and lists nothing.
        assertEquals("有人吗", ((EditText) activity.findViewById(R.id.input)).getText().toString());
        assertFalse(shows(activity, "有人吗"));
    }

    private ChatActivity openChat() {
        phone.launch();
        phone.find(MainActivity.class).findViewById(R.id.mainChat).performClick();
        phone.step(0);
        return phone.find(ChatActivity.class);
    }

    /** Online in the meeting, with the chat linked to the call server. */
    private ChatActivity openChatOnline() throws Exception {
        server = TeacherServer.start("127.0.0.1", TeacherServer.UDP_PORT, TeacherServer.TCP_PORT);
        chat = ChatPart.install(server);
        phone.launchOnline();
        ChatActivity activity = openChat();
        // Consumes the register message so that later takes start after it.
        take("register");
        return activity;
    }

    private TeacherServer.Received take(String name) {
        AtomicReference<TeacherServer.Received> got = new AtomicReference<>();
        phone.until(name + " at the call server", 10000, () -> {
            // Each poll removes one message; any with another name is dropped, so a take consumes
            // everything up to its match.
            TeacherServer.Received r = chat.received.poll();
            if (r != null && r.is(name)) {
                got.set(r);
            }
            return got.get() != null;
        });
        return got.get();
    }

    private void send(ChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.input)).setText(text);
        activity.findViewById(R.id.send).performClick();
        phone.step(0);
    }

    private static boolean shows(ChatActivity activity, String text) {
        MessagesList list = activity.findViewById(R.id.messagesList);
        return shows((ViewGroup) list, text);
    }

    private static boolean shows(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Only visible views count, and an invisible group hides all its children from the
            // search.
            if (v.getVisibility() == View.VISIBLE && (v instanceof TextView && text.contentEquals(((TextView) v).getText())
                    || v instanceof ViewGroup && shows((ViewGroup) v, text))) {
                return true;
            }
        }
        return false;
    }
}
