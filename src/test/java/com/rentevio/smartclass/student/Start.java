package com.rentevio.smartclass.student;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start: runs the app on the phone (Robolectric) in real time, as a user starts it from the
 * launcher. Each screen it shows is saved as a PNG under target/screens/ with its visible texts
 * printed. Input lines (from the file named by start.input) act as the user's finger: "back"
 * presses back, any other line taps the visible view showing that text. The run ends after
 * start.seconds or at the end of the input. Not part of the test suite; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final File dir = new File(System.getProperty("start.dir", "target/screens"));
    private int shots;

    @Test
    public void run() throws Exception {
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 60) * 1000;
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        String inputFile = System.getProperty("start.input");
        if (inputFile != null) {
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new FileReader(inputFile))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        input.add(line.trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                input.add("\u0004");
            });
            reader.setDaemon(true);
            reader.start();
        }
        dir.mkdirs();
        Phone phone = new Phone();
        phone.launch();
        Object shown = null;
        long lastShot = 0;
        while (System.currentTimeMillis() < end) {
            phone.step(50);
            Dialog dialog = ShadowDialog.getLatestDialog();
            Object now = dialog != null && dialog.isShowing() ? dialog : phone.top();
            if (now != shown || System.currentTimeMillis() - lastShot > 5000) {
                shown = now;
                lastShot = System.currentTimeMillis();
                shoot(now);
            }
            String line = input.poll();
            if ("\u0004".equals(line)) {
                break;
            } else if ("back".equals(line)) {
                phone.back();
            } else if (line != null && !line.isEmpty()) {
                View v = Phone.findText(root(now), line);
                while (v != null && !v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
                    v = (View) v.getParent();
                }
                System.out.println(v != null ? "tap: " + line : "no view shows: " + line);
                if (v != null && v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else if (v != null) {
                    v.performClick();
                }
            }
        }
        shoot(shown);
        phone.close();
    }

    private static View root(Object screen) {
        if (screen instanceof Dialog) {
            return ((Dialog) screen).getWindow().getDecorView();
        }
        return screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : null;
    }

    private void shoot(Object screen) throws Exception {
        View root = root(screen);
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File(dir, String.format("%03d-%s.png", ++shots, screen.getClass().getSimpleName()));
        try (FileOutputStream os = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("screen " + png + ": " + texts);
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
