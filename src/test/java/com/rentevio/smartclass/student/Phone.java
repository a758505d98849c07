package com.rentevio.smartclass.student;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;
import android.view.ViewGroup;
import android.view.View;
import android.view.WindowManager;

import com.rentevio.core.system.SystemControlService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * The phone's part (the host), for tests and the start runner: it launches the activities the app
 * starts (the launcher intent first), keeps their back stack, hands results back to the activity
 * that asked for them, answers intents meant for other apps, binds the app's own services for real
 * and runs the main looper in real time.
 */
public final class Phone {
    private static final String TAG = "Phone";

    static {
        // bindService creates and binds the app's own services the way the phone would
        System.setProperty("robolectric.bindRealServices", "true");
    }

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Intent, Activity> requesters = new HashMap<>();
    /** Answers for intents that no activity of the app handles (system UI, other apps). */
    private final List<Function<Intent, Answer>> answers = new ArrayList<>();

    /** An answer: the result given back, or null to pass. */
    public static final class Answer {
        final int resultCode;
        final Intent data;

        public Answer(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    public Phone() {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(true);
        // the system-control app is installed (a system app): binds to its service get its binder
        ComponentName control = new ComponentName("com.rentevio.core.system", SystemControlService.class.getName());
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = control.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        ServiceInfo service = new ServiceInfo();
        service.packageName = pkg.packageName;
        service.name = control.getClassName();
        service.exported = true;
        service.applicationInfo = pkg.applicationInfo;
        pkg.services = new ServiceInfo[]{service};
        shadowOf(app.getPackageManager()).installPackage(pkg);
        Intent bind = new Intent().setComponent(control);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, control,
                Robolectric.setupService(SystemControlService.class).onBind(bind));
    }

    /** Starts the app from the launcher, as a tap on its icon does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        step(0);
        return top();
    }

    /** Starts the app and runs it until it is online with the teacher's (stand-in) server. */
    public void launchOnline() {
        launch();
        until("online", 20000, () -> App.getRemoteControl() != null && App.getRemoteControl().isOnline());
    }

    /**
     * Sets the app's web API server before a launch, as a device's provisioning would: the
     * preference pair that WebAPI.configServerInfo writes.
     */
    public void provisionWebApi(String url) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("smartclass_server_api", url).putString("smartclass_server_name", url).commit();
    }

    /** Puts a picture into the phone's gallery (MediaStore), readable by the app. */
    public void addPicture(String name, String mimeType, byte[] data) {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        image.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    public void answer(Function<Intent, Answer> answer) {
        answers.add(answer);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (cls.isInstance(stack.get(i).get())) {
                return (T) stack.get(i).get();
            }
        }
        return null;
    }

    /** Runs the phone for the given real time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the phone until the condition holds; fails after the timeout. */
    public void until(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step(20);
        }
    }

    /** Turns the phone: the top activity is recreated in the other orientation, as the system does. */
    public void rotate() {
        Configuration c = new Configuration(app.getResources().getConfiguration());
        c.orientation = c.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        stack.get(stack.size() - 1).configurationChange(c);
        step(0);
    }

    /** Presses the back key on the top activity. */
    public void back() {
        Activity top = top();
        if (top != null) {
            top.onBackPressed();
        }
        step(0);
    }

    /** One tick: background threads get time, the main looper runs what is due, then the activity stack follows. */
    public void step(long millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(round == 0 ? millis : 0));
            if (!followStack()) {
                break;
            }
        }
    }

    private boolean followStack() {
        boolean changed = false;
        // finished activities leave the stack and hand their result to whoever asked for it
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (a.isFinishing() || a.isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (!a.isDestroyed()) {
                    c.pause().stop().destroy();
                }
                deliverResult(a);
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
                }
                changed = true;
            }
        }
        // activities started since the last tick, in the order they were started
        ShadowActivity.IntentForResult next;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity any = shadowOf(new Activity());
        while ((next = any.getNextStartedActivityForResult()) != null) {
            started.add(0, next);
        }
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult s : started) {
            start(s.intent, s.requestCode);
            changed = true;
        }
        return changed;
    }

    private void start(Intent intent, int requestCode) {
        Activity requester = top();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            List<Function<Intent, Answer>> all = new ArrayList<>(answers);
            all.add(this::grantScreenCapture);
            for (Function<Intent, Answer> a : all) {
                Answer result = a.apply(intent);
                if (result != null) {
                    if (requester != null && requestCode >= 0) {
                        shadowOf(requester).receiveResult(intent, result.resultCode, result.data);
                    }
                    return;
                }
            }
            Log.w(TAG, "no activity of the app for " + intent);
            if (requester != null && requestCode >= 0) {
                shadowOf(requester).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        int flags = intent.getFlags();
        if ((flags & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().getComponentName().equals(component)) {
                    boolean top = i == stack.size() - 1;
                    if (top || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                        for (int j = stack.size() - 1; j > i; j--) {
                            stack.remove(j).get().finish();
                        }
                        if (!top) {
                            c.restart();
                        }
                        c.pause().newIntent(intent).resume();
                        return;
                    }
                }
            }
        }
        Intent explicit = new Intent(intent).setComponent(component);
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, explicit);
            stack.add(c);
            if (requester != null && requestCode >= 0) {
                requesters.put(intent, requester);
                resultKeys.put(c.get(), intent);
            }
            c.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null) {
            below.stop();
        }
    }

    private final Map<Activity, Intent> resultKeys = new HashMap<>();

    /**
     * The system's screen-capture dialog, granted as the user would: RESULT_OK with the projection
     * token that MediaProjectionManager.getMediaProjection takes (a stand-in IMediaProjection whose
     * calls do nothing; nothing is captured). Tests' own answers come first.
     */
    private Answer grantScreenCapture(Intent intent) {
        MediaProjectionManager mpm = app.getSystemService(MediaProjectionManager.class);
        if (intent.getComponent() == null || !intent.getComponent().equals(mpm.createScreenCaptureIntent().getComponent())) {
            return null;
        }
        Binder token = new Binder();
        IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, args) -> m.getName().equals("asBinder") ? token
                        : m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? (Object) 0 : null);
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Answer(Activity.RESULT_OK, new Intent().putExtras(extras));
    }

    private void deliverResult(Activity finished) {
        Intent request = resultKeys.remove(finished);
        Activity requester = request != null ? requesters.remove(request) : null;
        if (requester != null && !requester.isDestroyed()) {
            ShadowActivity shadow = shadowOf(finished);
            shadowOf(requester).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        }
    }

    /** Ends every activity and unbinds every service connection, so the next test starts clean. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        stack.clear();
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            try {
                app.unbindService(connection);
            } catch (RuntimeException e) {
                Log.w(TAG, "unbind: " + e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // the app's singletons outlive Robolectric's reset of the framework: the next test starts as a new process
        clearStatic(com.rentevio.smartclass.student.utils.WebAPI.class, "webAPI");
        clearStatic(App.class, "uuid");
        try {
            java.lang.reflect.Field f = App.class.getDeclaredField("connection");
            f.setAccessible(true);
            for (String name : new String[]{"remoteControl", "listener", "oneShotListener"}) {
                clear(f.get(null), name);
            }
            // the file provider caches its roots, which name this test's folders
            f = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(Class<?> cls, String field) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Object owner, String field) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's floating windows (overlays) in the order added; touchable ones only if asked. */
    public static List<View> windows(boolean touchable) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams && v.isAttachedToWindow()) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
                if (lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        && (!touchable || (lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0)) {
                    windows.add(v);
                }
            }
        }
        return windows;
    }

    /** The visible view under v that shows text, or null. */
    public static View findText(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
