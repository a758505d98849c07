/*
 * Holds the student app's client state and its HTTP calls to the school server. One lazily created
 * instance owns an OkHttpClient with a per-host cookie jar, a Handler that receives every request
 * callback, and a SessionHolder that keeps identity fields (account, password, device id, user id,
 * room, login flag) in memory as one map. The setters chain and change only that map; save or
 * clear writes it to preferences as JSON. The server address is stored separately in preferences
 * and read on each request, so configServerInfo affects the next call. login and passwd build URLs
 * from it and go through request, which posts start, response and error to the Handler.
 */
package com.rentevio.smartclass.student.utils;

import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.rentevio.common.utils.Util;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.BuildConfig;
import com.rentevio.smartclass.student.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebAPI {

    /**
     * Seeded once when the class loads, with the server saved in preferences.
     */
    public static final List<ServerInfo> SERVERS = Collections.synchronizedList(new ArrayList<ServerInfo>());

    private static WebAPI webAPI;

    /**
     * The KEY_ values before KEY_SESSION name entries inside the session map; the last three are
     * keys in the preferences themselves.
     */
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_PHOTO = "photo";

    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_DEVICE_ID = "deviceID";

    private static final String KEY_LOGIN = "login";
    private static final String KEY_USER_ID = "userID";
    private static final String KEY_ROOM_ID = "roomID";
    private static final String KEY_ROOM_NAME = "roomName";

    private static final String KEY_ACCESS_TOKEN = "accessToken";

    private static final String KEY_SESSION = "smartclass_session";
    private static final String KEY_SERVER_NAME = "smartclass_server_name";
    private static final String KEY_SERVER_API = "smartclass_server_api";

    private final Handler handler;
    private final SessionHolder session;
    private final MyCookieJar cookieJar;
    private final OkHttpClient client;

    static {
        ServerInfo nsi = getServerInfo();
        if (nsi != null) {
            SERVERS.add(nsi);
        }
    }

    private WebAPI() {
        handler = App.getHandler();
        session = new SessionHolder(App.getPreferences());
        cookieJar = new MyCookieJar();
        // The single client shares cookieJar, so cookies set by login are sent on later calls to
        // the same host.
        client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).cookieJar(cookieJar).build();
    }

    public static WebAPI getInstance() {
        if (webAPI == null) {
            synchronized (WebAPI.class) {
                if (webAPI == null) {
                    webAPI = new WebAPI();
                }
            }
        }
        return webAPI;
    }

    /**
     * 获取服务端信息
     *
     * @return 服务端信息
     */
    public static ServerInfo getServerInfo() {
        // A missing server name falls back to an empty string; the address comes from
        // getServerAPI.
        final String api = getServerAPI();
        if (api != null) {
            final SharedPreferences preferences = App.getPreferences();
            return new ServerInfo(preferences.getString(KEY_SERVER_NAME, ""), api);
        }
        return null;
    }

    /**
     * 获取服务器API地址
     *
     * @return 服务器API地址
     */
    private static String getServerAPI() {
        String serverUrl = App.getPreferences().getString(KEY_SERVER_API, "http://api.school-server.example");
        if (!TextUtils.isEmpty(serverUrl) && serverUrl.endsWith(File.separator)) {
            serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        }
        return serverUrl;
    }

    /**
     * 保存服务器配置信息
     *
     * @param info 服务端信息
     */
    public static void configServerInfo(ServerInfo info) {
        SharedPreferences.Editor editor = App.getPreferences().edit();
        // apply writes asynchronously and leaves SERVERS unchanged.
        editor.putString(KEY_SERVER_API, info.getWebUrl()).putString(KEY_SERVER_NAME, info.getName()).apply();
    }

    /**
     * 获取访问的cookie
     *
     * @param url 网址
     * @return cookie
     */
    public String getCookie(@NonNull String url) {
        // Joins the host's cookies in header form, e.g. "a=1; b=2"; returns null when the host has
        // none or the URL cannot be parsed.
        List<Cookie> cookies = cookieJar.getCookies(url);
        if (cookies != null && cookies.size() > 0) {
            String value = "";
            for (Cookie cookie : cookies) {
                value += (value.isEmpty() ? "" : "; ") + cookie.name() + "=" + cookie.value();
            }
            return value;
        }
        return null;
    }

    /** 获取登录账户 */
    public String getAccount() {
        return session.getValue(KEY_ACCOUNT);
    }

    /** 设置登录账户 */
    private WebAPI setAccount(String account) {
        session.setValue(KEY_ACCOUNT, account);
        return this;
    }

    /** 获取登录密码 */
    public String getPassword() {
        return session.getValue(KEY_PASSWORD);
    }

    /** 设置登录密码 */
    private WebAPI setPassword(String password) {
        session.setValue(KEY_PASSWORD, password);
        return this;
    }

    /** 获取别名 */
    public String getAlias() {
        return session.getValue(KEY_ALIAS);
    }

    /** 设置别名 */
    public WebAPI setAlias(String alias) {
        session.setValue(KEY_ALIAS, alias);
        return this;
    }

    /** 获取学生头像 */
    public String getPhoto() {
        return session.getValue(KEY_PHOTO);
    }

    /** 设置学生头像 URL */
    public WebAPI setPhoto(String url) {
        session.setValue(KEY_PHOTO, url);
        return this;
    }

    public boolean isLogin() {
        // Stored as the text "true" or "false"; a missing entry counts as logged out.
        String value = session.getValue(KEY_LOGIN);
        if (value != null) {
            return Boolean.valueOf(value);
        } else {
            return false;
        }
    }

    public WebAPI setLogin(boolean value) {
        session.setValue(KEY_LOGIN, String.valueOf(value));
        return this;
    }

    public String getUserID() {
        return session.getValue(KEY_USER_ID);
    }

    public WebAPI setUserID(String value) {
        session.setValue(KEY_USER_ID, value);
        return this;
    }

    public String getRoomID() {
        return session.getValue(KEY_ROOM_ID);
    }

    public WebAPI setRoomID(String value) {
        session.setValue(KEY_ROOM_ID, value);
        return this;
    }

    public String getRoomName() {
        return session.getValue(KEY_ROOM_NAME);
    }

    public WebAPI setRoomName(String value) {
        session.setValue(KEY_ROOM_NAME, value);
        return this;
    }

    public String getAccessToken() {
        return session.getValue(KEY_ACCESS_TOKEN);
    }

    private WebAPI setAccessToken(String value) {
        session.setValue(KEY_ACCESS_TOKEN, value);
        return this;
    }

    private WebAPI setDeviceId(String value) {
        session.setValue(KEY_DEVICE_ID, value);
        return this;
    }

    public String getDeviceId() {
        return session.getValue(KEY_DEVICE_ID);
    }

    /**
     * 初始化设备信息
     */
    public void initDeviceInfo(@NonNull String newDeviceId) {
        String oldDeviceId = getDeviceId();
        // Runs only when the id changes: the account becomes the device id, every other identity
        // field is cleared, the alias becomes the id's hash in hex, the login flag is set, and all
        // of it is saved at once. Calling it again with the same id keeps the stored state.
        if (!newDeviceId.equals(oldDeviceId)) {
            setDeviceId(newDeviceId)
                    .setAccount(newDeviceId).setPassword(null)
                    .setUserID(null).setAlias(numToHex32(newDeviceId.hashCode()))
                    .setPhoto(null).setRoomID(null).setRoomName(null)
                    .setAccessToken(null).setLogin(true).save();
        }
    }

    /**
     * 重置设备信息
     */
    public void resetDeviceInfo() {
        String oldDeviceId = getDeviceId();
        // Same reset as initDeviceInfo but with the stored id; does nothing when no device id is
        // stored.
        if (!TextUtils.isEmpty(oldDeviceId)) {
            setDeviceId(oldDeviceId)
                    .setAccount(oldDeviceId).setPassword(null)
                    .setUserID(null).setAlias(numToHex32(oldDeviceId.hashCode()))
                    .setPhoto(null).setRoomID(null).setRoomName(null)
                    .setAccessToken(null).setLogin(true).save();
        }
    }

    public void clear() {
        // Empties the map and persists the empty map, so a restart also starts with no session.
        session.clear();
        session.flush();
    }

    public void save() {
        session.flush();
    }

    private static String numToHex32(final int value) {
        // Formats the int as eight lowercase hex digits in two's complement, e.g. 255 gives
        // "000000ff" and -1 gives "ffffffff".
        return String.format("%08x", value);
    }

    public OkHttpClient getHttpClient() {
        return client;
    }

    private void request(String url, RequestBody body, final int requestCode, final OnSQListener listener) {
        Request request;
        // A body makes the request a POST; without one it is a GET.
        if (body != null) {
            request = new Request.Builder().url(url).post(body).build();
        } else {
            request = new Request.Builder().url(url).build();
        }
        // OkHttp calls these callbacks on its own thread; each one re-posts to handler so the
        // listener runs on the handler's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Network failures reach the listener with a null message.
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onRequestError(requestCode, null);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody rb = response.body();
                // The body is read here on the network thread, since it can be read only once; any
                // HTTP status, including errors, goes to onResponse with its text, or an empty
                // string when there is no body.
                final String s = rb != null ? rb.string() : "";
                Log.i("response", s);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onResponse(requestCode, s);
                    }
                });
            }
        });
        // Posted after enqueue, so the call is already under way when the listener hears of the
        // start.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRequestStart(requestCode);
            }
        });
        if (BuildConfig.DEBUG) {
            Log.i("request", url);
        }
    }

    /**
     * 登录请求
     *
     * @param requestCode 请求代码
     * @param account     登录账户
     * @param password    登录密码
     * @param listener    请求监听器
     */
    public void login(int requestCode, String account, String password, OnSQListener listener) {
        // The plain password is stored in the session before the request; only its MD5 goes in the
        // query string, and HttpUrl encodes both parameters.
        setAccount(account).setPassword(password).save();
        String url = HttpUrl.get(getServerAPI() + "/Home/GetUserInfo").newBuilder().addQueryParameter("loginName", account)
                .addQueryParameter("password", Util.stringToMD5(password)).build().toString();
        request(url, null, requestCode, listener);
    }

    /**
     * 处理登录返回结果
     *
     * @param s 返回结果
     */
    public String handleLoginResponse(@NonNull String s) {
        try {
            JSONObject jobj = new JSONObject(s), Data, UserInfo;
            // Returns null on success and otherwise a message: the server's errormsg when success
            // is not "10000", Data.ErrorMsg when Data.Success is false, or the local parsing-error
            // text when a field is missing or the JSON is malformed.
            String success = jobj.getString("success");
            if (!"10000".equals(success)) {
                return jobj.getString("errormsg");
            } else {
                Data = jobj.getJSONObject("Data");
                if (Data.getBoolean("Success")) {
                    UserInfo = Data.getJSONObject("UserInfo");
                    final String userId = UserInfo.getString("UserID");
                    final String realName = UserInfo.getString("RealName");
                    // The current time is appended as a query parameter, so the photo URL differs
                    // on each login.
                    final String photo = UserInfo.getString("PictureFileID") + "?time=" + System.currentTimeMillis();
                    JSONArray roles = UserInfo.getJSONArray("DataList");
                    for (int i = 0, count = roles.length(); i < count; i++) {
                        JSONObject role = roles.getJSONObject(i);
                        if (role.getInt("GroupRoleID") == 1) {
                            String OAID = role.getString("OAID");
                            String SchoolName = role.getString("SchoolName");
                            JSONArray OrganizationList = role.getJSONArray("OrganizationList");
                            if (OrganizationList.length() == 0) break;
                            JSONObject Organization = OrganizationList.getJSONObject(0);
                            String OrganizationID = Organization.getString("OrganizationID");
                            String OrganizationName = Organization.getString("OrganizationName");
                            break;
                        }
                    }
                    // A successful login replaces the user id, alias and photo, clears the access
                    // token, and saves at once.
                    setUserID(userId).setAccessToken(null).setAlias(realName).setPhoto(photo).setLogin(true).save();
                    return null;    // 登录成功
                } else {
                    return Data.getString("ErrorMsg");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return App.getApp().getString(R.string.toast_parsing_error);
    }

    /**
     * 修改登录密码请求
     *
     * @param requestCode 请求代码
     * @param newPassword 新的登录密码（明文）
     * @param listener    请求监听器
     */
    public void passwd(int requestCode, final String newPassword, final OnSQListener listener) {
        // A device account that never logged in has no user ID or password to send.
        if (getUserID() == null || getPassword() == null) {
            // This early error runs synchronously on the caller's thread, not through handler.
            if (listener != null) listener.onRequestError(requestCode, null);
            return;
        }
        // The old password is sent as the MD5 of the stored plain password and the new one as
        // given; the locally stored password changes only after the server reports success.
        FormBody formBody = new FormBody.Builder().add("UserID", getUserID())
                .add("oldPassWord", Util.stringToMD5(getPassword()))
                .add("newPassWord", newPassword).build();
        String url = getServerAPI() + "/Home/UpdateApiPassWord";
        // Wraps the caller's listener so it receives a parsed outcome: onResponse with a null
        // string on success, or onRequestError with the server's or the parsing-error message.
        request(url, formBody, requestCode, new OnSQListener() {
            @Override
            public void onRequestStart(int requestCode) {
                if (listener != null) listener.onRequestStart(requestCode);
            }

            @Override
            public void onResponse(int requestCode, String s) {
                String errmessage;
                try {
                    JSONObject jobj = new JSONObject(s);
                    String success = jobj.getString("success");
                    if (!"10000".equals(success)) {
                        errmessage = jobj.getString("errormsg");
                    } else {
                        setPassword(newPassword).save();
                        errmessage = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errmessage = App.getApp().getString(R.string.toast_parsing_error);
                }
                if (listener != null) {
                    if (errmessage != null) {
                        listener.onRequestError(requestCode, errmessage);
                    } else {
                        listener.onResponse(requestCode, null);
                    }
                }
            }

            @Override
            public void onRequestError(int requestCode, String errmessage) {
                if (listener != null) listener.onRequestError(requestCode, errmessage);
            }
        });
    }

    /**
     * Through request, every method is called on the handler's thread; requestCode is passed back
     * unchanged so one listener can tell its calls apart.
     */
    public interface OnSQListener {
        void onRequestStart(int requestCode);

        void onResponse(int requestCode, String s);

        void onRequestError(int requestCode, String errmessage);
    }

    /**
     * An in-memory string map loaded once from the JSON under KEY_SESSION; setValue changes only
     * memory until flush writes the whole map.
     */
    private static class SessionHolder {
        private final HashMap<String, String> cache;
        private final SharedPreferences preferences;

        SessionHolder(SharedPreferences preferences) {
            this.preferences = preferences;
            String json = preferences.getString(KEY_SESSION, null);
            if (json != null) {
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                // Gson rebuilds the map from the stored JSON. Gson leaves null values out of its
                // output by default, so a key set to null reads back as absent after a restart,
                // and getValue still returns null.
                cache = new Gson().fromJson(json, type);
            } else {
                cache = new HashMap<>();
            }
        }

        SessionHolder setValue(String key, String value) {
            cache.put(key, value);
            return this;
        }

        String getValue(String key) {
            return cache.get(key);
        }

        void clear() {
            cache.clear();
        }

        void flush() {
            synchronized (SessionHolder.this) {
                // Serializes the whole map on every flush; apply writes it asynchronously.
                preferences.edit().putString(KEY_SESSION, new Gson().toJson(cache)).apply();
            }
        }
    }

    /**
     * Keeps cookies per host only, with no filtering by path or expiry when they are loaded.
     */
    private static class MyCookieJar implements CookieJar {
        private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

        @Override
        public synchronized void saveFromResponse(@NonNull HttpUrl url, @Nullable List<Cookie> cookies) {
            Log.e(url.toString(), "Set-Cookie");
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    Log.e("-->", cookie.name());
                }
            }
            // A response's cookies replace only the stored ones of the same name.
            List<Cookie> merged = cookies != null ? new ArrayList<>(cookies) : new ArrayList<Cookie>();
            List<Cookie> old = cookieStore.get(url.host());
            if (old != null) {
                for (Cookie stored : old) {
                    boolean replaced = false;
                    for (Cookie cookie : merged) replaced |= cookie.name().equals(stored.name());
                    if (!replaced) merged.add(stored);
                }
            }
            cookieStore.put(url.host(), merged);
        }

        @Override
        public synchronized List<Cookie> loadForRequest(@NonNull HttpUrl url) {
            // Returns every stored cookie for the host, or an empty list, which OkHttp treats as
            // no cookies.
            List<Cookie> cookies = cookieStore.get(url.host());
            return cookies != null ? cookies : new ArrayList<Cookie>();
        }

        private synchronized List<Cookie> getCookies(@NonNull String url) {
            try {
                // A malformed URL is logged and gives null, the same result as a host with no
                // cookies.
                HttpUrl u = HttpUrl.get(new URL(url));
                if (u != null) {
                    return cookieStore.get(u.host());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
