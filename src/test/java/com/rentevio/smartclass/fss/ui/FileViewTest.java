/*
 * Drives the shared file tree on the main screen against a local TeacherServer with FssPart
 * installed. setUp builds a small tree under fss.root, brings the app online and waits for the
 * first listing. The tests cover browsing, opening, menu actions, files pushed by the server and
 * uploads from the app. Any intent that no app activity handles is answered with RESULT_OK and
 * recorded in viewed. Most checks poll with phone.until, because listings and transfers finish
 * asynchronously while the main looper is stepped.
 */
package com.rentevio.smartclass.fss.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.smartclass.fss.AbsFileOperationState;
import com.rentevio.smartclass.fss.FileShareEventHander;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.IRemoteControl;
import com.rentevio.smartclass.student.MainActivity;
import com.rentevio.smartclass.student.Phone;
import com.rentevio.smartclass.student.PhotoWallActivity;
import com.rentevio.smartclass.student.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.FssPart;
import standin.TeacherServer;

/** The shared file tree on the main screen, with the teacher's stand-in as the peer. */
@RunWith(RobolectricTestRunner.class)
public class FileViewTest {
    private final Phone phone = new Phone();
    /**
     * Holds the intents that reached the answer installed in setUp, that is, files handed to an
     * outside viewer.
     */
    private final List<Intent> viewed = new ArrayList<>();
    private TeacherServer server;
    private FssPart fss;
    private FileView view;
    private IRemoteControl rc;

    @Before
    public void setUp() throws Exception {
        // Clears earlier downloads so that a file already in the cache cannot satisfy a later
        // check.
        FileUtil.deleteFile(FileShareEventHander.getCacheDirectory());
        server = TeacherServer.start("127.0.0.1", TeacherServer.UDP_PORT, TeacherServer.TCP_PORT);
        fss = FssPart.install(server);
        new File(fss.root, "docs").mkdirs();
        // The tree is docs/notes.txt, a.txt and a 300×200 solid red PNG. The photo wall test
        // checks a centre pixel of that image.
        write(new File(fss.root, "docs/notes.txt"), "课堂笔记");
        write(new File(fss.root, "a.txt"), "aaa");
        BufferedImage red = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = red.createGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 300, 200);
        g.dispose();
        ImageIO.write(red, "png", new File(fss.root, "图片.png"));
        phone.answer(intent -> {
            viewed.add(intent);
            return new Phone.Answer(Activity.RESULT_OK, null);
        });
        phone.launchOnline();
        rc = App.getRemoteControl();
        FrameLayout container = phone.find(MainActivity.class).findViewById(R.id.container);
        // The FileView is taken as the container's first child.
        view = (FileView) container.getChildAt(0);
        // The listing arrives asynchronously, so the tests start only once docs is shown.
        phone.until("tree listed", 5000, () -> item("docs") != null);
    }

    @After
    public void tearDown() throws Exception {
        // The phone is closed first, so the app lets go of its connections before fss and the
        // server stop.
        phone.close();
        fss.stop();
        server.stop();
    }

    @Test
    public void listsAndEntersAFolder() {
        assertNotNull(item("a.txt"));
        item("docs").performClick();
        // Entering a folder requests a new listing, so the test waits for its entry to appear.
        phone.until("folder entered", 5000, () -> item("notes.txt") != null);
        assertEquals("docs", view.getCurrentDirectory().getName());
        // Back in a subfolder returns to the parent listing instead of finishing MainActivity,
        // which is why MainActivity is still on top.
        phone.back();
        phone.until("back at the top", 5000, () -> item("a.txt") != null);
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensImagesByUrlAndDownloadsOtherFilesThenOpensThem() throws Exception {
        item("图片.png").performClick();
        phone.until("photo wall", 5000, () -> phone.top() instanceof PhotoWallActivity);
        // Images are not downloaded: the photo wall gets an HTTP URL on the server's host.
        assertEquals("http://127.0.0.1:19090/图片.png", phone.top().getIntent().getStringArrayExtra("urls")[0]);
        View wall = phone.top().findViewById(R.id.drawingView);
        // The check waits until the wall has been laid out, renders it into a bitmap and looks for
        // red at its centre, which shows that the picture was loaded.
        phone.until("picture shown", 10000, () -> {
            if (wall.getWidth() == 0) return false;
            Bitmap shown = Bitmap.createBitmap(wall.getWidth(), wall.getHeight(), Bitmap.Config.ARGB_8888);
            wall.draw(new Canvas(shown));
            return shown.getPixel(wall.getWidth() / 2, wall.getHeight() / 2) == Color.RED;
        });
        phone.back();

        phone.until("main screen", 5000, () -> phone.top() instanceof MainActivity);
        item("docs").performClick();
        phone.until("folder entered", 5000, () -> item("notes.txt") != null);
        item("notes.txt").performClick();
        phone.until("file opened", 10000, () -> !viewed.isEmpty());
        // Other files are downloaded into the cache directory under their relative path, and only
        // then opened with ACTION_VIEW.
        File local = new File(FileShareEventHander.getCacheDirectory(), "docs/notes.txt");
        assertEquals("课堂笔记", read(local));
        assertEquals(Intent.ACTION_VIEW, viewed.get(0).getAction());
        assertTrue(viewed.get(0).getData().toString().endsWith("notes.txt"));
    }

    @Test
    public void menuDeletesOwnFilesOnlyDownloadsAndShowsDetails() throws Exception {
        write(new File(fss.root, "mine.txt"), "mine");
        // The owners map is keyed by a path with a leading slash. The value ties mine.txt to this
        // device.
        fss.owners.put("/mine.txt", rc.getClientDeviceId());
        // mine.txt was written after the listing, so a refresh is needed before its row exists.
        view.refresh();
        phone.until("own file listed", 5000, () -> item("mine.txt") != null);

        PopupMenu menu = menu("a.txt");
        // a.txt has no owner entry, so the menu offers no delete for it.
        assertFalse(menu.getMenu().findItem(R.id.delete).isVisible());
        click(menu, R.id.download);
        // The menu download ends with this toast and saves the file to the cache root.
        phone.until("downloaded", 10000, () -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("aaa", read(new File(FileShareEventHander.getCacheDirectory(), "a.txt")));
        // A download from the menu does not open the file.
        assertTrue(viewed.isEmpty());

        click(menu("a.txt"), R.id.detail);
        String detail = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The details show the server-side absolute path and the size of the 3-byte file.
        assertTrue(detail, detail.contains(new File(fss.root, "a.txt").getAbsolutePath()) && detail.contains("3 字节"));

        menu = menu("mine.txt");
        assertTrue(menu.getMenu().findItem(R.id.delete).isVisible());
        click(menu, R.id.delete);
        phone.until("own file removed", 5000, () -> item("mine.txt") == null);
        // Deleting removes the file on the server's disk as well as from the list.
        assertFalse(new File(fss.root, "mine.txt").exists());
    }

    @Test
    public void pushedFileIsReceivedIntoFilesAndThenFoundByVerify() throws Exception {
        // The file is pushed into the folder lesson, which the app creates under its cache
        // directory.
        server.exec("fss-push docs/notes.txt lesson");
        File local = new File(FileShareEventHander.getCacheDirectory(), "lesson/notes.txt");
        phone.until("pushed file received", 10000, () -> local.isFile());
        assertEquals("课堂笔记", read(local));
        // The verify ack is already expected at this point, hence the short 1 s wait.
        assertFalse(await("file-verify-ack", 1000).msg.get("error").getAsBoolean());

        server.exec("fss-push docs/notes.txt");
        // Pushing the same file again without a folder is answered by a verify ack that names the
        // copy already received.
        TeacherServer.Received again = await("file-verify-ack", 5000);
        assertEquals(1, again.msg.get("errorCode").getAsInt());
        assertEquals(local.getAbsolutePath(), again.msg.get("filePath").getAsString());

        // a push of the same name that stops early leaves the received file as it was
        JsonObject m = new JsonObject();
        m.addProperty("session", 77);
        m.addProperty("fileName", "notes.txt");
        m.addProperty("fileSize", 100);
        m.addProperty("dir", "lesson");
        server.send("file-start", m);
        JsonObject part = new JsonObject();
        part.addProperty("session", 77);
        server.send("file-data", part, new byte[10]);
        server.send("file-close", part);
        // The test waits for two file-ack messages for session 77 before checking the file.
        phone.until("chunk acked", 5000, () -> server.received().stream()
                .filter(r -> r.is("file-ack") && r.msg.get("session").getAsLong() == 77).count() == 2);
        // The extra 300 ms let any late write land before the content check.
        phone.run(300);
        assertEquals("课堂笔记", read(local));
    }

    @Test
    public void refusesAPathOutsideFilesAndRequestsToOpen() throws Exception {
        // A push into ../.. must be refused with errorCode -1001 and must write nothing outside
        // the cache.
        server.exec("fss-push a.txt ../..");
        TeacherServer.Received ack = await("file-ack", 5000);
        assertTrue(ack.msg.get("error").getAsBoolean());
        assertEquals(-1001, ack.msg.get("errorCode").getAsInt());
        assertFalse(new File(FileShareEventHander.getCacheDirectory(), "../../a.txt").exists());

        server.exec("fss-open a.txt");
        // An open request for a.txt is expected to be answered with an error.
        assertTrue(await("file-rsp-open", 5000).msg.get("error").getAsBoolean());
    }

    @Test
    public void uploadsInAckedChunksThenSharesTheFile() throws Exception {
        // 300 KiB (307200 bytes) filled with i*31, so a misplaced or repeated chunk would break
        // the byte comparison.
        byte[] content = new byte[300 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        File src = new File(phone.app.getCacheDir(), "作业.bin");
        Files.write(src.toPath(), content);
        // One-element arrays let the anonymous callback hand values back to the test.
        final String[] result = new String[1];
        final long[] session = new long[1];
        AbsFileOperationState state = new AbsFileOperationState() {
            @Override
            public void onSuccess(FileShareEventHander evtHandler, String path) {
                result[0] = path;
                // The session is saved so that share() below can refer to this upload.
                session[0] = getSession();
            }
        };
        rc.getFss().uploadFile(src, "/homework", state, rc.getServerDeviceId());
        phone.until("uploaded", 10000, () -> result[0] != null);
        File stored = new File(result[0]);
        // The success path is where the receiver stored the file: under fss.store, not fss.root.
        assertEquals(new File(fss.store, "homework/作业.bin").getAbsolutePath(), stored.getAbsolutePath());
        phone.until("stored", 5000, stored::isFile);
        assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
        // At least three file-data messages show that the file went in several chunks.
        assertTrue(server.received().stream().filter(r -> r.is("file-data")).count() >= 3);

        // Sharing by session puts the upload into fss.root and records this device as its owner.
        rc.getFss().share(session[0]);
        phone.until("shared", 5000, () -> fss.owners.containsKey("/homework/作业.bin"));
        assertEquals(rc.getClientDeviceId(), fss.owners.get("/homework/作业.bin"));
        assertArrayEquals(content, Files.readAllBytes(new File(fss.root, "homework/作业.bin").toPath()));
    }

    @Test
    public void uploadRefusedByTheReceiverEndsInFailWithItsCode() throws Exception {
        File src = new File(phone.app.getCacheDir(), "big.bin");
        Files.write(src.toPath(), new byte[300 * 1024]);
        // after the stand-in's ack of the first chunk, the receiver reports that it can't write
        server.onReceive(r -> {
            // The count is 1 only for the first chunk, so exactly one error ack with code 7 is
            // sent.
            if (r.is("file-data") && server.received().stream().filter(x -> x.is("file-data")).count() == 1) {
                JsonObject ack = new JsonObject();
                ack.add("session", r.msg.get("session"));
                ack.addProperty("error", true);
                ack.addProperty("errorCode", 7);
                ack.addProperty("errorMessage", "磁盘已满");
                server.send("file-ack", ack);
            }
        });
        // 0 means "not yet", so the wait ends on the first failure code other than 0, or on
        // success.
        final int[] failed = {0};
        final String[] done = new String[1];
        rc.getFss().uploadFile(src, "/homework", new AbsFileOperationState() {
            @Override
            public void onSuccess(FileShareEventHander evtHandler, String path) {
                done[0] = path;
            }

            @Override
            public void onFail(FileShareEventHander evtHandler, int errorCode) {
                failed[0] = errorCode;
            }
        }, rc.getServerDeviceId());
        phone.until("upload ended", 10000, () -> failed[0] != 0 || done[0] != null);
        assertEquals(7, failed[0]);
        assertNull(done[0]);
    }

    /** Waits for a message from the app while the phone runs (the app answers on its main looper). */
    private TeacherServer.Received await(String name, long ms) {
        TeacherServer.Received[] r = new TeacherServer.Received[1];
        // Each tick polls server.await with a 0 timeout instead of blocking, so the main looper
        // keeps running between polls.
        phone.until(name, ms, () -> {
            try {
                return (r[0] = server.await(name, 0)) != null;
            } catch (InterruptedException e) {
                // BooleanSupplier cannot throw checked exceptions, so an interrupt fails the test
                // instead.
                throw new AssertionError(e);
            }
        });
        return r[0];
    }

    private View item(String name) {
        RecyclerView list = view.findViewById(R.id.recyclerView);
        // Only rows currently bound in the RecyclerView are searched. A name with no shown row
        // gives null, and the match must be exact.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.name);
            if (name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private PopupMenu menu(String name) {
        // A long click opens the item's popup, which is then taken from Robolectric's record of
        // the latest PopupMenu.
        assertTrue(item(name).performLongClick());
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void click(PopupMenu menu, int id) {
        // The click listener is invoked directly, then step(0) runs whatever it posted.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        phone.step(0);
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
