/*
 * Exercises live streaming from the student to the teacher and the teacher's broadcast to the
 * student. setUp starts a TeacherServer with LivePart installed and brings the phone online,
 * keeping the remote control in a field. tearDown uses that field to close live, then stops media
 * and the server. goLive walks the path shared by the streaming tests: the teacher forces live,
 * the picker opens, a source is chosen, and the server sees req-mira, media-start and a key frame.
 * The tests then check the screen toolbar and drawing board, the camera screen, a refused and then
 * withdrawn live, and the broadcast player with its floating button.
 */
package com.rentevio.smartclass.student.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rentevio.drawing.DrawingView;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.CameraLiveActivity;
import com.rentevio.smartclass.student.IRemoteControl;
import com.rentevio.smartclass.student.LiveSourcePicker;
import com.rentevio.smartclass.student.MainActivity;
import com.rentevio.smartclass.student.MediaPlayerActivity;
import com.rentevio.smartclass.student.Phone;
import com.rentevio.smartclass.student.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import standin.LivePart;
import standin.TeacherServer;

@RunWith(RobolectricTestRunner.class)
public class LiveEventHandlerTest {
    private final Phone phone = new Phone();
    private TeacherServer server;
    /**
     * Stays null if launchOnline throws in setUp, which is why tearDown checks it.
     */
    private IRemoteControl control;

    @Before
    public void setUp() throws Exception {
        server = TeacherServer.start("127.0.0.1", TeacherServer.UDP_PORT, TeacherServer.TCP_PORT);
        LivePart.install(server);
        phone.launchOnline();
        control = App.getRemoteControl();
    }

    @After
    public void tearDown() {
        if (control != null) {
            // Runs before phone.close, while the service still exists.
            control.closeLive(); // the encoders are threads that outlive the service
        }
        // Sent after every test, including those that started no broadcast.
        server.exec("media-stop");
        phone.close();
        server.stop();
    }

    /** The view of a window the app added to the screen itself (floating toolbars, overlays), or null. */
    private View window(int id) {
        // Only an attached match counts, so a view from a window that has been removed is not
        // returned.
        for (View v : Phone.windows(false)) {
            View found = v.findViewById(id);
            if (found != null && found.isAttachedToWindow()) {
                return found;
            }
        }
        return null;
    }

    /** The teacher forces live; the student picks a source and the stand-in answers req-mira with ok. */
    private void goLive(int source) throws Exception {
        // The force variant opens the picker directly. In teacherRefusesThenEndsLive, the plain
        // variant only enables the main live button.
        server.exec("enable-mira force");
        phone.until("source picker", 5000, () -> phone.top() instanceof LiveSourcePicker);
        assertTrue(control.isLiveEnabled());
        // The ids passed in are the picker's source buttons, R.id.liveScreen or R.id.liveCamera.
        phone.top().findViewById(source).performClick();
        // Picking a source sends req-mira. The server's answer decides whether live starts.
        assertNotNull(server.await("req-mira", 5000));
        phone.until("live started", 5000, control::isLiveStarted);
        TeacherServer.Received start = server.await("media-start", 5000);
        assertNotNull(start);
        // The media-start message describes the video, and a width of 0 or less would mean no
        // usable encoder output.
        assertTrue(start.msg.getAsJsonObject("video").get("width").getAsInt() > 0);
        TeacherServer.Received key;
        // Skips frames that are not key frames. A null await ends the loop and then fails at the
        // assertNotNull below.
        do {
            key = server.await("video-data", 5000);
        } while (key != null && !key.msg.get("keyFrame").getAsBoolean());
        assertNotNull(key);
        // a key frame goes with its parameter sets in front
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, Arrays.copyOf(key.data, 5));
    }

    @Test
    public void screenLiveStreamsWithToolbarUntilStopped() throws Exception {
        // Screen live needs a granted MediaProjection, so the test waits for it before going live.
        phone.until("screen capture granted", 10000, () -> control.getMediaProjection() != null);
        goLive(R.id.liveScreen);
        phone.until("toolbar shown", 5000, () -> window(R.id.miracast) != null);
        ArrayList<View> casting = new ArrayList<>();
        // Searches every app window for the running text. Exactly one view showing it is expected.
        for (View v : Phone.windows(false)) {
            v.findViewsWithText(casting, phone.app.getString(R.string.common_miracast_running), View.FIND_VIEWS_WITH_TEXT);
        }
        assertEquals(1, casting.size());
        // the brush opens the drawing board over the screen, its close button dismisses it
        window(R.id.brush).performClick();
        // Lets the click take effect before the board is looked up.
        phone.step(0);
        DrawingView board = (DrawingView) window(R.id.drawingView);
        assertNotNull(board);
        // The brush is hidden while the board is open and shown again after the board closes.
        assertEquals(View.INVISIBLE, window(R.id.brush).getVisibility());
        ((ViewGroup) window(R.id.toolsLayer)).getChildAt(0).performClick();
        // The first child of toolsLayer closes the board. The board's view must be detached after
        // the click.
        assertNull(window(R.id.drawingView));
        assertEquals(View.VISIBLE, window(R.id.brush).getVisibility());
        // the toolbar's live button ends live: media-stop reaches the teacher and the toolbar goes
        window(R.id.miracast).performClick();
        // Ending live from the toolbar must tell the teacher and clear the started state before
        // the toolbar goes.
        assertNotNull(server.await("media-stop", 5000));
        assertFalse(control.isLiveStarted());
        phone.until("toolbar gone", 5000, () -> window(R.id.miracast) == null);
        // With the overlays gone, the student returns to the main screen.
        phone.until("back home", 5000, () -> phone.top() instanceof MainActivity);
    }

    @Test
    public void cameraLiveStreamsUntilStopped() throws Exception {
        goLive(R.id.liveCamera);
        phone.until("camera screen", 5000, () -> phone.top() instanceof CameraLiveActivity);
        // The camera screen's close button ends live the same way the screen toolbar's button
        // does.
        phone.top().findViewById(R.id.close).performClick();
        assertNotNull(server.await("media-stop", 5000));
        assertFalse(control.isLiveStarted());
        phone.until("camera screen closed", 5000, () -> phone.find(CameraLiveActivity.class) == null);
    }

    @Test
    public void teacherRefusesThenEndsLive() throws Exception {
        // Makes the server refuse the next req-mira. Plain enable-mira only turns on the main live
        // button, so the student starts live by hand.
        server.exec("mira-answer full");
        server.exec("enable-mira");
        Button live = phone.find(MainActivity.class).findViewById(R.id.mainLive);
        phone.until("live allowed", 5000, live::isEnabled);
        live.performClick();
        // Lets the picker open before its camera button is clicked.
        phone.step(0);
        phone.top().findViewById(R.id.liveCamera).performClick();
        // The refusal must show exactly this toast text and leave live off.
        phone.until("stage full", 5000, () -> "直播展台已被占满".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(control.isLiveStarted());
        // The next request is accepted, so the same steps now reach the camera screen.
        server.exec("mira-answer ok");
        live.performClick();
        phone.step(0);
        phone.top().findViewById(R.id.liveCamera).performClick();
        phone.until("camera screen", 5000, () -> phone.top() instanceof CameraLiveActivity);
        assertNotNull(server.await("media-start", 5000));
        // the teacher withdraws live: the stream ends and the camera screen closes
        server.exec("disable-mira");
        // Withdrawing live closes the camera screen, sends media-stop and disables the main live
        // button again.
        phone.until("camera screen closed", 5000, () -> phone.find(CameraLiveActivity.class) == null);
        assertNotNull(server.await("media-stop", 5000));
        assertFalse(control.isLiveStarted());
        assertFalse(live.isEnabled());
    }

    @Test
    public void broadcastOpensAndClosesThePlayer() throws Exception {
        // Counts the buffers the registered decoder processes, which shows that frames reach it.
        AtomicInteger decoded = new AtomicInteger();
        // Registers an AVC decoder with 8192-byte buffers, so the player can create its codec.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> decoded.incrementAndGet()));
        server.exec("broadcast 60");
        phone.until("player", 5000, () -> phone.top() instanceof MediaPlayerActivity);
        // once its surface is there, the player decodes the frames the teacher sends
        Surface surface = new Surface(new SurfaceTexture(0));
        ((MediaPlayerActivity) phone.top()).surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            // Only getSurface is overridden; it hands the player the surface made above.
            @Override
            public Surface getSurface() {
                return surface;
            }
        });
        // At least three frames must reach the decoder.
        phone.until("frames decoded", 5000, () -> decoded.get() >= 3);
        phone.until("floating button", 5000, () -> window(R.id.mediaButton) != null);
        // the floating button leaves the player and enters it again
        window(R.id.mediaButton).performClick();
        // The floating button leaves the player while the broadcast goes on. The button itself
        // stays.
        phone.until("player left", 5000, () -> phone.find(MediaPlayerActivity.class) == null);
        // A second press of the same button opens the player again.
        window(R.id.mediaButton).performClick();
        phone.until("player again", 5000, () -> phone.top() instanceof MediaPlayerActivity);
        // Ending the broadcast closes the player and removes the floating button.
        server.exec("media-stop");
        phone.until("player closed", 5000, () -> phone.find(MediaPlayerActivity.class) == null);
        phone.until("floating button gone", 5000, () -> window(R.id.mediaButton) == null);
        assertNull(window(R.id.mediaButton));
    }
}
