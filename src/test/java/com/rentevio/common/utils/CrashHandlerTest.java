/*
 * Checks that a crash on a background thread is written to a log file by CrashHandler and is then
 * passed on to the default handler that was installed before init.
 */
package com.rentevio.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rentevio.smartclass.student.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Captured when the test object is built, and restored after each test so later tests do not
     * inherit the recording handler.
     */
    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    @Test
    public void uncaughtExceptionIsLoggedThenPassedOn() throws Exception {
        AtomicReference<Throwable> passed = new AtomicReference<>();
        // Installed before init, so that this recording handler is the one the crash is expected
        // to reach.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.set(e));
        // as App.onCreate does in a release build
        CrashHandler crash = CrashHandler.getInstance();
        crash.init(App.getApp());
        File logs = new File(App.getAppFilesDir(), "Logs");
        crash.setLogDir(logs);

        IllegalStateException boom = new IllegalStateException("崩溃测试");
        Thread thread = new Thread(() -> {
            throw boom;
        });
        thread.start();
        thread.join();

        assertSame(boom, passed.get());
        File[] files = logs.listFiles();
        // One crash should leave exactly one file in Logs.
        assertEquals(1, files.length);
        assertTrue(FileUtil.fileToString(files[0]).contains("崩溃测试"));
    }
}
