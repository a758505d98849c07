/*
 * Drives the file events that a teacher sends: a shared list that the student opens, pushed
 * downloads with progress reports, open and cancel, and a failed download next to a good one.
 * setUp starts a TeacherServer, installs FilesPart so that it serves the files in its folder,
 * writes a random PNG there and throttles serving through files.rate, all before the phone goes
 * online. Tests read download state from two places: the FileTask objects held by
 * App.getRemoteControl(), and the rows of the download list dialog, through the task and status
 * helpers. tearDown closes the phone before stopping the file part and the server.
 */
package com.rentevio.smartclass.student.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.FileDownloadActivity;
import com.rentevio.smartclass.student.MainActivity;
import com.rentevio.smartclass.student.Phone;
import com.rentevio.smartclass.student.PhotoWallActivity;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.utils.FileManager;
import com.rentevio.smartclass.student.utils.FileTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

import standin.FilesPart;
import standin.TeacherServer;

@RunWith(RobolectricTestRunner.class)
public class FilesEventHandlerTest {
    private final Phone phone = new Phone();
    private TeacherServer server;
    private FilesPart files;

    @Before
    public void setUp() throws Exception {
        // The server must already be listening when launchOnline runs, so the phone has a teacher
        // to connect to.
        server = TeacherServer.start("127.0.0.1", TeacherServer.UDP_PORT, TeacherServer.TCP_PORT);
        // FilesPart serves files out of files.folder at files.rate bytes per second; a rate of 0
        // lifts the limit.
        files = FilesPart.install(server);
        // a noisy PNG of some 190 KB, sent at 1 KB/s until a test lifts the limit
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        // Random pixels leave PNG compression little to remove: 256 * 256 pixels of 3 bytes each
        // give 196608 raw bytes. At 1024 bytes per second the download therefore stays in progress
        // long enough to be observed.
        Random random = new Random();
        for (int i = 0; i < 256 * 256; i++) {
            // Index i walks row by row. For example, i = 300 gives x = 300 % 256 = 44 and y = 300
            // / 256 = 1.
            image.setRGB(i % 256, i / 256, random.nextInt());
        }
        ImageIO.write(image, "png", new File(files.folder, "photo.png"));
        // Set before going online, so every download in every test starts out throttled.
        files.rate = 1024;
        phone.launchOnline();
    }

    @After
    public void tearDown() {
        // The phone is closed first, while the server and file part are still up, so its downloads
        // end before their source goes away.
        phone.close();
        files.stop();
        server.stop();
    }

    @Test
    public void sharedFileDownloadsWithProgressThenOpensAndCachedCopyOpensAtOnce() {
        // The second argument shows that one command can share several files.
        server.exec("files-share photo.png sample.png");
        ListView list = phone.find(MainActivity.class).findViewById(R.id.listView);
        // The list fills once the event arrives, and it keeps the shared order: photo.png first,
        // sample.png second.
        phone.until("shared list", 5000, () -> list.getAdapter().getCount() == 2);
        assertEquals("photo.png", list.getAdapter().getItem(0));
        assertEquals("sample.png", list.getAdapter().getItem(1));

        // photo.png is not cached yet, so this click starts a download and opens the download
        // list. Because of the throttle, the row still reads as downloading when checked.
        list.performItemClick(null, 0, 0);
        phone.until("download list", 20000, () -> phone.top() instanceof FileDownloadActivity);
        assertEquals(phone.app.getString(R.string.task_state_downloading), status("photo.png"));
        // done: the list closes and the image opens in the photo wall
        files.rate = 0;
        // Once the limit is lifted, the rest of the file arrives and the download list gives way
        // to the photo wall.
        phone.until("photo wall", 20000, () -> phone.top() instanceof PhotoWallActivity);
        assertNull(phone.find(FileDownloadActivity.class));
        // The photo wall receives a file uri under FileManager.DIR_DOWNLOAD with the shared name
        // as the first of its image urls.
        assertEquals(Uri.fromFile(new File(FileManager.DIR_DOWNLOAD, "photo.png")).toString(), phone.top().getIntent().getStringArrayExtra(PhotoWallActivity.ARG_IMAGE_URLS)[0]);

        // the cached copy has the shared MD5: it opens without a download
        phone.back();
        // After only a single step, the photo wall must already be on top with no download list.
        // This shows the cached copy skips the download.
        list.performItemClick(null, 0, 0);
        phone.step(0);
        assertTrue(phone.top() instanceof PhotoWallActivity);
        assertNull(phone.find(FileDownloadActivity.class));
    }

    @Test
    public void pushedDownloadsReportProgressOpenAndCancel() throws Exception {
        // The first argument names a subfolder under DIR_DOWNLOAD, as the getFile check below
        // shows. The files that follow are downloaded into it.
        server.exec("files-download 课件 sample.png photo.png");
        phone.until("download list", 20000, () -> phone.top() instanceof FileDownloadActivity);
        FileTask sample = task("sample.png");
        FileTask photo = task("photo.png");
        assertEquals(new File(FileManager.DIR_DOWNLOAD, "课件/photo.png"), photo.getFile());
        // The waits end once sample.png has finished and the throttled photo.png has at least
        // started.
        phone.until("progress", 10000, () -> sample.isDone() && photo.getProgress() > 0);

        // Asks the phone for the progress of the named files. The answer comes back as a MsgFiles
        // message.
        server.exec("files-progress sample.png photo.png");
        phone.until("progress answer", 5000, () -> server.received().stream().anyMatch(r -> r.is("MsgFiles")));
        // The message was already seen by the previous wait, so no waiting time is given here.
        TeacherServer.Received answer = server.await("MsgFiles", 0);
        // Action 3 marks a progress answer. Its urls and progress arrays follow the asked order,
        // so index 1 is photo.png.
        assertEquals(3, answer.msg.get("action").getAsInt());
        assertEquals(files.url("photo.png"), answer.msg.getAsJsonArray("urls").get(1).getAsString());
        JsonArray progress = answer.msg.getAsJsonArray("progress");
        assertEquals(100, progress.get(0).getAsInt());
        // For example [100, 37]: sample.png is complete and photo.png is partway.
        assertTrue(progress.get(1).getAsInt() > 0 && progress.get(1).getAsInt() < 100);

        // Opening an image the phone has finished downloading shows it in the photo wall, using
        // the file uri of its task.
        server.exec("files-open sample.png");
        phone.until("photo wall", 10000, () -> phone.top() instanceof PhotoWallActivity);
        assertEquals(Uri.fromFile(sample.getFile()).toString(), phone.top().getIntent().getStringArrayExtra(PhotoWallActivity.ARG_IMAGE_URLS)[0]);

        server.exec("files-cancel photo.png");
        // The cancel is applied asynchronously, so the test waits for the task state.
        phone.until("cancelled", 5000, photo::isCancelled);
        phone.back();
        // Gives the cancel time to stop the transfer and delete the partial file before the checks
        // below.
        phone.run(1500);
        assertFalse(photo.isDownloading());
        // A cancelled download leaves no file behind.
        assertFalse(photo.getFile().exists());
        // status expects the download list on top, which back has returned to after the photo
        // wall.
        assertEquals(phone.app.getString(R.string.task_state_canceled), status("photo.png"));
        assertEquals(phone.app.getString(R.string.task_state_success), status("sample.png"));
    }

    @Test
    public void failedPushedDownloadShowsFailureAndTheGoodOneStillCompletes() {
        // Full speed, so sample.png can finish within the wait.
        files.rate = 0;
        // missing.txt is not in the served folder, so its download must fail while sample.png
        // succeeds.
        server.exec("files-download 资料 missing.txt sample.png");
        phone.until("download list", 20000, () -> phone.top() instanceof FileDownloadActivity);
        FileTask missing = task("missing.txt");
        FileTask sample = task("sample.png");
        phone.until("both ended", 10000, () -> sample.isDone() && missing.isFailure());
        // an address that a teacher did not percent-encode keeps its name
        JsonObject raw = new JsonObject();
        // Action 1 is the same pushed download that files-download produces. The message is built
        // by hand so its address reaches the phone unencoded.
        raw.addProperty("action", 1);
        JsonArray urls = new JsonArray();
        // The '%' in "100%.txt" is not followed by two hex digits. If the name were decoded, it
        // would not come out as written.
        urls.add(files.url("sample.png").replace("sample.png", "100%.txt"));
        raw.add("urls", urls);
        // Sent with the full message class name as its type.
        server.send("com.rentevio.smartclass.msg.MsgFiles", raw);
        phone.until("task listed", 5000, () -> App.getRemoteControl().getDownloadFiles().stream().anyMatch(t -> t.getName().equals("100%.txt")));
        // Gives the new task time to start, then checks that it did not disturb the rows of the
        // earlier two tasks.
        phone.run(1500);
        assertEquals(phone.app.getString(R.string.task_state_failure), status("missing.txt"));
        assertEquals(phone.app.getString(R.string.task_state_success), status("sample.png"));
    }

    /**
     * Returns the first task with the given name. A missing task fails the test with that name
     * instead of a NullPointerException later.
     */
    private FileTask task(String name) {
        for (FileTask t : App.getRemoteControl().getDownloadFiles()) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        throw new AssertionError("no task " + name);
    }

    /** The status shown in the download list's row of the named task. */
    private String status(String name) {
        // Requires FileDownloadActivity to be on top and its dialog to be added under the
        // "DownloadListDialog" tag; otherwise the cast or the lookup throws.
        DialogFragment dialog = (DialogFragment) ((FileDownloadActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("DownloadListDialog");
        RecyclerView recycler = dialog.getDialog().findViewById(R.id.recyclerView);
        // Lets pending work on the phone run first, so the rows are read after the latest state
        // updates.
        phone.step(0);
        // Only laid-out children are searched, so a row scrolled out of view counts as missing.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.status)).getText().toString();
            }
        }
        throw new AssertionError("no row " + name);
    }
}
