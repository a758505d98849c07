package com.rentevio.smartclass.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start: runs the app on the phone (Robolectric) in real time, as a user starts it from the
 * launcher. Each screen it shows, and each floating window the app adds, is saved as a PNG under
 * target/screens/ with its visible texts and field errors printed; toasts are printed too. Input
 * lines (from the file named by start.input) are the user's hand and keyboard; README lists them.
 * start.webapi provisions the web API server, start.pictures fills the gallery. The run ends after
 * start.seconds or at the end of the input. Not part of the test suite; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final File dir = new File(System.getProperty("start.dir", "target/screens"));
    private final Set<View> shotWindows = new HashSet<>();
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
        String webApi = System.getProperty("start.webapi");
        if (webApi != null) {
            phone.provisionWebApi(webApi);
        }
        String pictures = System.getProperty("start.pictures");
        File[] files = pictures != null ? new File(pictures).listFiles() : null;
        for (int i = 0; files != null && i < files.length; i++) {
            String type = Files.probeContentType(files[i].toPath());
            if (type != null && type.startsWith("image/")) {
                phone.addPicture(files[i].getName(), type, Files.readAllBytes(files[i].toPath()));
            }
        }
        phone.launch();
        Object shown = null;
        PopupMenu menuShown = null;
        Toast toastShown = null;
        long lastShot = 0;
        long resumeAt = 0;
        while (System.currentTimeMillis() < end) {
            phone.step(50);
            Dialog dialog = ShadowDialog.getLatestDialog();
            Object now = dialog != null && dialog.isShowing() ? dialog : phone.top();
            if (now != shown || System.currentTimeMillis() - lastShot > 5000) {
                shown = now;
                lastShot = System.currentTimeMillis();
                shoot(root(now), now != null ? now.getClass().getSimpleName() : "");
            }
            List<View> windows = Phone.windows(false);
            shotWindows.retainAll(windows);
            for (View w : windows) {
                if (shotWindows.add(w)) {
                    shoot(w, "window-" + w.getClass().getSimpleName());
                }
            }
            PopupMenu menu = popupMenu();
            if (menu != null && menu != menuShown) {
                List<String> titles = new ArrayList<>();
                for (int i = 0; i < menu.getMenu().size(); i++) {
                    if (menu.getMenu().getItem(i).isVisible()) {
                        titles.add(String.valueOf(menu.getMenu().getItem(i).getTitle()));
                    }
                }
                System.out.println("popup menu: " + titles);
            }
            menuShown = menu;
            Toast toast = ShadowToast.getLatestToast();
            if (toast != toastShown) {
                toastShown = toast;
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (System.currentTimeMillis() < resumeAt) {
                continue;
            }
            String line = input.poll();
            if ("\u0004".equals(line)) {
                break;
            } else if (line == null || line.isEmpty()) {
                continue;
            }
            String[] words = line.split(" ", 3);
            View root = root(now);
            if ("back".equals(line)) {
                phone.back();
            } else if (words[0].equals("wait") && words.length == 2) {
                resumeAt = System.currentTimeMillis() + Long.parseLong(words[1]) * 1000;
            } else if (words[0].equals("type") && words.length >= 2) {
                List<EditText> fields = new ArrayList<>();
                collect(root, EditText.class, fields);
                int n = Integer.parseInt(words[1]);
                if (n < fields.size()) {
                    // as the keyboard does: the field takes focus, its text is replaced, an error shown on it goes
                    EditText field = fields.get(n);
                    field.requestFocus();
                    InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
                    keyboard.setSelection(0, field.length());
                    keyboard.commitText(words.length > 2 ? words[2] : "", 1);
                    System.out.println("type: field " + n);
                } else {
                    System.out.println("no text field " + n);
                }
            } else if (words[0].equals("item") && words.length == 2) {
                item(root, Integer.parseInt(words[1]));
            } else if (words[0].equals("swipe") && line.split("\\s+").length == 5) {
                String[] xy = line.split("\\s+");
                List<View> touchable = Phone.windows(true);
                swipe(touchable.isEmpty() ? root : touchable.get(touchable.size() - 1),
                        Float.parseFloat(xy[1]), Float.parseFloat(xy[2]), Float.parseFloat(xy[3]), Float.parseFloat(xy[4]));
            } else if (words[0].equals("long") && words.length >= 2) {
                View v = find(root, line.substring(5));
                while (v != null && !v.isLongClickable() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                if (v == null) {
                    System.out.println("no view shows: " + line.substring(5));
                } else if (!v.isEnabled()) {
                    System.out.println("disabled: " + line.substring(5));
                } else {
                    System.out.println("long: " + line.substring(5));
                    v.performLongClick();
                }
            } else if (!tapMenu(menu, line)) {
                tap(find(root, line), line);
            }
            // the screen and the windows are saved again after each input
            lastShot = 0;
            shotWindows.clear();
        }
        shoot(root(shown), shown != null ? shown.getClass().getSimpleName() : "");
        phone.close();
    }

    private static View root(Object screen) {
        if (screen instanceof Dialog) {
            return ((Dialog) screen).getWindow().getDecorView();
        }
        return screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : null;
    }

    /** The view showing text: in the touchable floating windows, topmost first, then on the screen. */
    private static View find(View screen, String text) {
        List<View> windows = Phone.windows(true);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = Phone.findText(windows.get(i), text);
            if (v != null) {
                return v;
            }
        }
        return Phone.findText(screen, text);
    }

    private static void tap(View v, String text) {
        while (v != null && !v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v == null) {
            System.out.println("no view shows: " + text);
        } else if (!v.isEnabled()) {
            System.out.println("disabled: " + text);
        } else if (v.getParent() instanceof AdapterView) {
            System.out.println("tap: " + text);
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            System.out.println("tap: " + text);
            v.performClick();
        }
    }

    private static PopupMenu popupMenu() {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        return menu != null && shadowOf(menu).isShowing() ? menu : null;
    }

    /** Taps the shown popup menu's visible item with this title, as a finger on the menu does. */
    private static boolean tapMenu(PopupMenu popup, String title) {
        Menu menu = popup != null ? popup.getMenu() : null;
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
                System.out.println("menu: " + title);
                popup.dismiss();
                PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();
                if (listener != null) {
                    listener.onMenuItemClick(item);
                }
                return true;
            }
        }
        return false;
    }

    /** Taps the n-th item of the first list, grid or recycler view shown. */
    private static void item(View root, int n) {
        List<View> lists = new ArrayList<>();
        collect(root, AdapterView.class, lists);
        collect(root, RecyclerView.class, lists);
        if (lists.isEmpty()) {
            System.out.println("no list shown");
        } else if (lists.get(0) instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) lists.get(0);
            if (n < list.getCount()) {
                System.out.println("item: " + n);
                list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
            } else {
                System.out.println("no item " + n);
            }
        } else {
            RecyclerView.ViewHolder holder = ((RecyclerView) lists.get(0)).findViewHolderForAdapterPosition(n);
            System.out.println(holder != null ? "item: " + n : "no item " + n);
            if (holder != null) {
                holder.itemView.performClick();
            }
        }
    }

    /** A finger drag from (x1, y1) to (x2, y2) in the window's coordinates. */
    private static void swipe(View window, float x1, float y1, float x2, float y2) {
        System.out.println("swipe: " + window.getClass().getSimpleName());
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private void shoot(View root, String name) throws Exception {
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File(dir, String.format("%03d-%s.png", ++shots, name));
        try (FileOutputStream os = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView v : views) {
            if (v.getText().length() > 0) {
                texts.add(v.getText().toString());
            }
            if (v.getError() != null) {
                texts.add("error: " + v.getError());
            }
        }
        System.out.println("screen " + png + ": " + texts);
    }

    /** The visible views of class cls under v, depth first. */
    private static <T> void collect(View v, Class<? extends T> cls, List<T> found) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (cls.isInstance(v)) {
            found.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, found);
            }
        }
    }
}
