/*
 * Drives the student app under Robolectric through its account screens: logging in and out,
 * changing the password, and editing the user center's alias and photo. Each test starts a local
 * web API server with a known user table on a free port and points the phone at that server's URL.
 * The photo test also starts a teacher server so the app can go online and send update-user-info
 * messages. Helpers wait through phone.until, so the app keeps running while a test waits for a
 * screen to come on top or a message to arrive. tearDown closes the phone before stopping the
 * servers.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentevio.smartclass.student.album.ImagePicker;
import com.rentevio.smartclass.student.utils.WebAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import standin.TeacherServer;
import standin.WebApiServer;

/** Log in, change the password and the user center, against the web API's and the teacher's stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserAccountTest {
    /**
     * JUnit builds one test instance per test method, so each test gets a new phone.
     */
    private final Phone phone = new Phone();
    private WebApiServer web;
    /**
     * Only the photo test sets this; it stays null otherwise, which is why tearDown checks it.
     */
    private TeacherServer teacher;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so the address handed to the phone must come
        // from web.url().
        web = WebApiServer.start("127.0.0.1", 0, WebApiServer.USERS);
        phone.provisionWebApi(web.url());
    }

    @After
    public void tearDown() {
        phone.close();
        web.stop();
        if (teacher != null) {
            teacher.stop();
        }
    }

    /**
     * Waits up to 5 seconds for an activity of class cls to be on top, failing under its simple
     * name, then reads top() again and casts it.
     */
    private <T> T top(Class<T> cls) {
        phone.until(cls.getSimpleName(), 5000, () -> cls.isInstance(phone.top()));
        return cls.cast(phone.top());
    }

    private void click(View v) {
        v.performClick();
        phone.step(0);
    }

    /** The view under root showing text, or the first of class cls when text is null. */
    private static View find(View root, String text, Class<?> cls) {
        // Depth-first, root before children. The cast to TextView only runs when cls matches and
        // text is non-null, so cls must be TextView or a subclass whenever a text is given.
        if (cls.isInstance(root) && (text == null || text.equals(String.valueOf(((TextView) root).getText())))) {
            return root;
        }
        // The loop condition re-checks instanceof ViewGroup, so a leaf view skips the loop and
        // returns null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text, cls);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The next MsgUpdateUserInfo the teacher's stand-in gets, the phone running meanwhile. */
    private TeacherServer.Received sentUserInfo() {
        // One-element array so the lambda can hand its result out, since a captured local must be
        // effectively final.
        TeacherServer.Received[] r = new TeacherServer.Received[1];
        phone.until("update-user-info", 10000, () -> {
            try {
                // A zero wait is passed here; the retrying and the 10-second limit come from
                // phone.until, which keeps the phone running between polls.
                r[0] = teacher.await("update-user-info", 0);
            } catch (InterruptedException e) {
                // The lambda cannot throw the checked InterruptedException, so an interrupt
                // becomes a test failure.
                throw new AssertionError(e);
            }
            return r[0] != null;
        });
        return r[0];
    }

    /** Taps the visible view showing text, as a finger does. */
    private void tap(Activity screen, String text) {
        View v = Phone.findText(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " shown", v);
        click(v);
    }

    /** 用户中心 → 退出登录 while offline: the login screen opens. */
    private UserLoginActivity logOut() {
        click(phone.find(MainActivity.class).findViewById(R.id.mainUserCenter));
        tap(top(UserCenterActivity.class), "退出登录");
        return top(UserLoginActivity.class);
    }

    private void login(String account, String password) {
        UserLoginActivity login = top(UserLoginActivity.class);
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        click(login.findViewById(R.id.login));
        // Succeeds only once the login screen is finishing; a refused login keeps the screen open
        // and makes this wait fail after 10 seconds.
        phone.until("login closed", 10000, login::isFinishing);
    }

    @Test
    public void logsOutOfflineThenLogsIn() {
        phone.launch();
        UserLoginActivity login = logOut();
        EditText account = login.findViewById(R.id.account);
        EditText password = login.findViewById(R.id.password);
        // After logging out, the account field is prefilled with App.getUUID().
        assertEquals(App.getUUID(), account.getText().toString());
        assertFalse(WebAPI.getInstance().isLogin());

        // A single space counts as no account and is rejected with the enter-account error, before
        // any check of the password.
        account.setText(" ");
        click(login.findViewById(R.id.login));
        assertEquals(login.getString(R.string.hint_enter_account), String.valueOf(account.getError()));
        account.setText("student1");
        click(login.findViewById(R.id.login));
        assertEquals(login.getString(R.string.hint_enter_password), String.valueOf(password.getError()));

        password.setText("000000");
        click(login.findViewById(R.id.login));
        // With a wrong password the server's refusal arrives as a toast; the progress dialog that
        // showed the logining text is then dismissed and the screen stays open.
        phone.until("refusal shown", 10000, () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), login.getString(R.string.logining), TextView.class));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());

        // The web API server's table maps student1 with 123456 to user id 1001 and alias 张三.
        login("student1", "123456");
        WebAPI api = WebAPI.getInstance();
        assertTrue(api.isLogin());
        assertEquals("1001", api.getUserID());
        assertEquals("张三", api.getAlias());
        assertTrue(phone.top() instanceof MainActivity);

        // an account with a '+' reaches the server as typed
        logOut();
        login("wang+wu@school.cn", "111111");
        assertEquals("1003", api.getUserID());
    }

    @Test
    public void changesThePasswordAndLogsInAgain() {
        phone.launch();
        // after a refused login there is a password but no user: a change fails without a request
        UserLoginActivity refused = logOut();
        ((EditText) refused.findViewById(R.id.account)).setText("student2");
        ((EditText) refused.findViewById(R.id.password)).setText("000000");
        click(refused.findViewById(R.id.login));
        phone.until("refusal shown", 10000, () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // Backs out of the login screen to the main screen without logging in.
        phone.back();
        click(phone.find(MainActivity.class).findViewById(R.id.mainUserCenter));
        tap(top(UserCenterActivity.class), "修改密码");
        PasswdActivity early = top(PasswdActivity.class);
        ((EditText) early.findViewById(R.id.oldPassword)).setText("000000");
        ((EditText) early.findViewById(R.id.newPassword1)).setText("abcdef");
        ((EditText) early.findViewById(R.id.newPassword2)).setText("abcdef");
        click(early.findViewById(R.id.submit));
        assertEquals(early.getString(R.string.toast_passwd_failure), ShadowToast.getTextOfLatestToast());
        phone.back();
        tap(top(UserCenterActivity.class), "退出登录");
        // 654321 is the password the server holds for student2.
        login("student2", "654321");
        click(phone.find(MainActivity.class).findViewById(R.id.mainUserCenter));
        UserCenterActivity center = top(UserCenterActivity.class);
        assertEquals("student2", ((TextView) center.findViewById(R.id.account)).getText().toString());
        tap(center, "修改密码");
        PasswdActivity passwd = top(PasswdActivity.class);
        EditText old = passwd.findViewById(R.id.oldPassword);
        EditText new1 = passwd.findViewById(R.id.newPassword1);
        EditText new2 = passwd.findViewById(R.id.newPassword2);
        old.setText("123456");
        new1.setText("abcdef");
        new2.setText("abcdeg");
        click(passwd.findViewById(R.id.submit));
        // The old password is checked before the two new ones are compared: 123456 is reported as
        // wrong even though abcdef and abcdeg also differ.
        assertEquals(passwd.getString(R.string.toast_password_error), String.valueOf(old.getError()));
        old.setText("654321");
        click(passwd.findViewById(R.id.submit));
        // With the old password right, the abcdef/abcdeg mismatch is reported on the second
        // new-password field.
        assertEquals(passwd.getString(R.string.toast_password_not_match), String.valueOf(new2.getError()));
        new2.setText("abcdef");
        click(passwd.findViewById(R.id.submit));
        // Success swaps frame1 for frame2 and stores the new password in WebAPI.
        phone.until("second frame", 10000, () -> passwd.findViewById(R.id.frame2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, passwd.findViewById(R.id.frame1).getVisibility());
        assertEquals("abcdef", WebAPI.getInstance().getPassword());

        // back on the user center, the relogin flag opens the login screen; the new password works
        phone.back();
        login("student2", "abcdef");
        assertEquals("1002", WebAPI.getInstance().getUserID());
    }

    @Test
    public void renamesAndSendsANewPhotoToTheTeacher() throws Exception {
        // Uses TeacherServer's fixed UDP and TCP ports rather than port 0.
        teacher = TeacherServer.start("127.0.0.1", TeacherServer.UDP_PORT, TeacherServer.TCP_PORT);
        phone.launchOnline();
        sentUserInfo(); // sent on going online
        click(phone.find(MainActivity.class).findViewById(R.id.mainUserCenter));
        UserCenterActivity center = top(UserCenterActivity.class);
        tap(center, "退出登录");
        // Online, 退出登录 is refused with the online toast and the user center stays open, unlike the
        // offline case in logOut.
        assertEquals(center.getString(R.string.rentevio__main_online), ShadowToast.getTextOfLatestToast());
        assertFalse(center.isFinishing());
        TextView alias = center.findViewById(R.id.alias);
        assertEquals(WebAPI.getInstance().getAlias(), alias.getText().toString());

        click(alias);
        // Tapping the alias opens a dialog fragment tagged EditDialogFragment; the first EditText
        // in its views takes the new name.
        DialogFragment edit = (DialogFragment) center.getSupportFragmentManager().findFragmentByTag("EditDialogFragment");
        ((EditText) find(edit.getDialog().getWindow().getDecorView(), null, EditText.class)).setText("王五");
        // The OK button is found by the platform's ok string.
        click(find(edit.getDialog().getWindow().getDecorView(), center.getString(android.R.string.ok), TextView.class));
        // The rename reaches the teacher as userName in update-user-info, and the label shows it
        // too.
        assertEquals("王五", sentUserInfo().msg.get("userName").getAsString());
        assertEquals("王五", alias.getText().toString());

        // a 300x200 picture in the phone's gallery
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes go into the phone's pictures as picture.png, so the picker has exactly one
        // entry to list.
        phone.addPicture("picture.png", "image/png", png.toByteArray());

        click(center.findViewById(R.id.userPhoto));
        GridView grid = top(ImagePicker.class).findViewById(R.id.gridView);
        // The gallery fills after the picker opens, so the test waits until it lists one item
        // before clicking it.
        phone.until("gallery listed", 5000, () -> grid.getCount() == 1);
        shadowOf(grid).performItemClick(0);
        TeacherServer.Received r = sentUserInfo();
        // The image arrives as encoded bytes in r.data; a 300x200 picture arrives as 200x200, a
        // square whose side is the shorter edge.
        Bitmap sent = BitmapFactory.decodeByteArray(r.data, 0, r.data.length);
        assertEquals(200, sent.getWidth());
        assertEquals(200, sent.getHeight());
        // the photo is shown masked: clear corners around the picture
        ImageView photo = center.findViewById(R.id.userPhoto);
        // Waits for a bitmap whose pixel at (40, 40) has a blue channel above 200 of 255.
        phone.until("photo shown", 10000, () -> photo.getDrawable() instanceof BitmapDrawable
                && Color.blue(((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(40, 40)) > 200);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // Pixel (0, 0) has alpha 0: fully transparent.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
    }
}
