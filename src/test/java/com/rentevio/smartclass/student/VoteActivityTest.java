/*
 * Drives the vote screen through a teacher server that RosterActivityTest brings online and later
 * shuts down. Tests send vote-open, vote-start, vote-stop and vote-close through server.exec and
 * watch the phone react: options listed, checkboxes, image pages turned by drags, and vote-ticket
 * messages sent back. A ticket is read as a JSON array of checked flags, one per option in order.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.TeacherServer;

@RunWith(RobolectricTestRunner.class)
public class VoteActivityTest {
    private final Phone phone = new Phone();
    private TeacherServer server;

    @Before
    public void setUp() throws Exception {
        // Reuses RosterActivityTest's online setup, which returns the connected teacher server.
        server = RosterActivityTest.online(phone);
    }

    @After
    public void tearDown() throws Exception {
        RosterActivityTest.close(phone, server);
    }

    /**
     * Builds a one-pointer event at horizontal position x and the view's vertical middle, with
     * both the down time and the event time set to now.
     */
    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
    }

    @Test
    public void imageVoteTicketOnStop() throws Exception {
        File png = File.createTempFile("vote", ".png");
        png.deleteOnExit();
        // A blank 40x30 image in a temp file; its file URI is listed twice below, giving the vote
        // two pages.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        server.exec("vote-open");
        // vote-open shows the screen before any vote starts, so there are no options yet.
        phone.until("empty vote screen", 5000, () -> phone.top() instanceof VoteActivity);
        VoteActivity vote = (VoteActivity) phone.top();
        LinearLayout options = vote.findViewById(R.id.options);
        assertEquals(0, options.getChildCount());
        server.exec("vote-start yesno 1 image " + png.toURI() + "," + png.toURI() + " A=同意 B=反对 C=弃权");
        phone.until("options shown", 5000, () -> options.getChildCount() == 3);
        // The yesno type titles the screen 表决.
        assertEquals("表决", ((TextView) vote.findViewById(R.id.title)).getText().toString());
        assertEquals("反对", ((TextView) options.getChildAt(1).findViewById(R.id.content)).getText().toString());
        // one choice at most: checking B unchecks A
        CheckBox a = options.getChildAt(0).findViewById(R.id.tag);
        CheckBox b = options.getChildAt(1).findViewById(R.id.tag);
        a.performClick();
        b.performClick();
        assertFalse(a.isChecked());
        // two pages: a drag past the right edge turns to the second
        phone.step(0);
        View image = vote.findViewById(R.id.drawingView);
        View left = vote.findViewById(R.id.leftArrow);
        View right = vote.findViewById(R.id.rightArrow);
        // On page one the left arrow is hidden and the right one shown.
        touch(image, MotionEvent.ACTION_DOWN, 200);
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        touch(image, MotionEvent.ACTION_MOVE, 100);
        // Dragging from x=200 to x=100 activates the right arrow.
        assertTrue(right.isActivated());
        touch(image, MotionEvent.ACTION_UP, 100);
        touch(image, MotionEvent.ACTION_DOWN, 200);
        touch(image, MotionEvent.ACTION_UP, 200);
        // After the drag and a still tap at x=200, the arrows show page two of two: left shown,
        // right hidden.
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        // stop closes the screen, which hands in the choice
        server.exec("vote-stop");
        // Only B ended up checked, so the ticket is false, true, false for A, B, C.
        assertEquals("[false,true,false]", RosterActivityTest.await(phone, server, "vote-ticket").msg.get("ticket").toString());
        phone.until("vote screen closed", 5000, () -> !(phone.top() instanceof VoteActivity));
    }

    @Test
    public void htmlVoteShowsPageAndSubmitSendsTicketThenClose() throws Exception {
        server.exec("vote-start vote 2 html file:///tmp/vote.html A=甲 B=乙");
        phone.until("vote screen", 5000, () -> phone.top() instanceof VoteActivity);
        // turning the phone recreates the screen and hands in nothing
        phone.rotate();
        VoteActivity vote = (VoteActivity) phone.top();
        // Gives the phone 300 ms in which a ticket could be sent before counting.
        phone.run(300);
        assertEquals(0, tickets());
        assertEquals("投票", ((TextView) vote.findViewById(R.id.title)).getText().toString());
        // The page sits in the fragment tagged with WebBrowserFragment's class name, whose view is
        // the WebView.
        WebView web = (WebView) vote.getSupportFragmentManager().findFragmentByTag(WebBrowserFragment.class.getName()).getView();
        assertEquals("file:///tmp/vote.html", shadowOf(web).getLastLoadedUrl());
        LinearLayout options = vote.findViewById(R.id.options);
        options.getChildAt(0).findViewById(R.id.tag).performClick();
        options.getChildAt(1).findViewById(R.id.tag).performClick();
        vote.findViewById(R.id.submit).performClick();
        // Both options are checked and handed in together; submitting then disables the submit
        // button.
        assertEquals("[true,true]", RosterActivityTest.await(phone, server, "vote-ticket").msg.get("ticket").toString());
        assertFalse(vote.findViewById(R.id.submit).isEnabled());
        server.exec("vote-close");
        phone.until("vote screen closed", 5000, () -> !(phone.top() instanceof VoteActivity));
        // the closing screen does not hand it in again
        phone.run(300);
        assertEquals(0, tickets());
    }

    /** Tickets received and not yet taken. */
    private long tickets() {
        // Counts only messages named vote-ticket that are still in server.received().
        return server.received().stream().filter(r -> r.is("vote-ticket")).count();
    }
}
