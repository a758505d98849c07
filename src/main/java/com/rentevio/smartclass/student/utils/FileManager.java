/*
 * Defines the app's private storage folders, wipes them, sorts files by extension into MIME types
 * and icon resources, and opens files in a viewer. openFile turns a File into a file URI and calls
 * openUri. openUri gets the extension from the last path segment and maps it through getMIMEType,
 * then sends images to PhotoWallActivity, videos to PlayerActivity and APKs to a fixed installer
 * component. Everything else goes to openDefault, a generic ACTION_VIEW. setDataAndType rewrites
 * file URIs as FileProvider content URIs on Android 7 and later. Each launcher adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
 */
package com.rentevio.smartclass.student.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.smartclass.fss.FileShareEventHander;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.PhotoWallActivity;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.player.PlayerActivity;

import java.io.File;

public final class FileManager {

    /**
     * These paths are resolved once, when the class is initialised, so App.getAppFilesDir() must
     * already work the first time FileManager is touched.
     */
    public static final File DIR_DRAWING_SNAPSHOT = new File(App.getAppFilesDir(), "Drawings");
    public static final File DIR_DOWNLOAD = new File(App.getAppFilesDir(), "Download");
    public static final File DIR_CROP = new File(App.getAppFilesDir(), "Crop");

    /**
     * The avatar folder, the temp folder and the uuid file use dot-prefixed names inside the same
     * files directory.
     */
    public static final File DIR_AVATAR = new File(App.getAppFilesDir(), ".avatar");
    public static final File DIR_TEMP = new File(App.getAppFilesDir(), ".temp");
    public static final File FILE_UUID = new File(App.getAppFilesDir(), ".uuid");
    private static final String EMPTY_STRING = "";

    /**
     * Every entry is lowercase and is matched with equals. Output from getFileExt, which
     * lowercases, therefore matches regardless of how the file name was cased.
     */
    private static final String[] SUPPORT_IMAGE_TYPE_ARRAY = {
            "jpg", "png", "bmp", "gif"
    };
    private static final String[] SUPPORT_AUDIO_TYPE_ARRAY = {
            "aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"
    };
    private static final String[] SUPPORT_VIDEO_TYPE_ARRAY = {
            "mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"
    };
    private static final String[] SUPPORT_DOCUMENT_TYPE_ARRAY = {
            "txt", "html", "pdf", "doc", "docx",
            "ppt", "pptx", "xls", "xlsx", "rtf", "xps"
    };

    /**
     * Only the temp folder is removed, so downloads, drawings and avatars stay.
     */
    public static void clearCache() {
        FileUtil.deleteFile(FileManager.DIR_TEMP);
    }

    /**
     * Removes every content folder, plus a "Camera" folder that has no constant and the file-share
     * cache. FILE_UUID is not in the list, so it survives.
     */
    public static void clearData() {
        FileUtil.deleteFile(FileManager.DIR_DRAWING_SNAPSHOT);
        FileUtil.deleteFile(FileManager.DIR_DOWNLOAD);
        FileUtil.deleteFile(FileManager.DIR_AVATAR);
        FileUtil.deleteFile(FileManager.DIR_TEMP);
        FileUtil.deleteFile(new File(App.getAppFilesDir(), "Camera"));
        FileUtil.deleteFile(FileManager.DIR_CROP);
        FileUtil.deleteFile(FileShareEventHander.getCacheDirectory());
    }

    /**
     * 获取文件扩展名
     */
    public static String getFileExt(String fileFullName) {
        // The extension is the text after the last dot, lowercased. For example, "Report.PDF"
        // gives "pdf", "a.tar.gz" gives "gz", and "README" or null gives the empty string.
        if (fileFullName != null) {
            int idx = fileFullName.lastIndexOf('.');
            if (idx != -1) {
                return fileFullName.substring(idx + 1).toLowerCase();
            }
        }
        return EMPTY_STRING;
    }

    /**
     * 获取文件名
     *
     * @param fullPath 文件完整路径
     * @return 文件名
     */
    public static String getFileName(String fullPath) {
        // The name is the text after the last '/'. For example, "/sdcard/Download/a.pdf" gives
        // "a.pdf". Null, or a path with no '/', gives the empty string.
        if (fullPath != null) {
            int idx = fullPath.lastIndexOf('/');
            if (idx != -1) {
                return fullPath.substring(idx + 1);
            }
        }
        return EMPTY_STRING;
    }

    /**
     * Linear scan with an exact, case-sensitive match. It is false for an empty array.
     */
    private static boolean contains(String[] arr, String type) {
        for (String item : arr) {
            if (item.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取文件 mime type
     *
     * @param end 文件结尾
     * @return mime type
     */
    public static String getMIMEType(String end) {
        String type;

        if (end.equals("apk")) {
            type = "application/vnd.android.package-archive";
        } else if (end.equals("zip")) {
            type = "application/zip";
        } else if (end.equals("rar")) {
            type = "application/x-rar-compressed";
        } else if (end.equals("pdf")) {
            type = "application/pdf";
        } else if (end.equals("xps")) {
            type = "application/vnd.ms-xpsdocument";
        } else if (end.equals("doc") || end.equals("docx")) {
            type = "application/msword";
        } else if (end.equals("ppt") || end.equals("pptx")) {
            type = "application/mspowerpoint";
        } else if (end.equals("xls") || end.equals("xlsx")) {
            type = "application/vnd.ms-excel";
        } else if (end.equals("txt") || end.equals("html")) {
            type = "text/plain";
        } else if (end.equals("rtf")) {
            type = "text/rtf";
        } else if (end.equals("swf")) {
            type = "application/x-shockwave-flash";
        } else if (contains(SUPPORT_VIDEO_TYPE_ARRAY, end)) {
            type = "video/*";
        } else if (contains(SUPPORT_AUDIO_TYPE_ARRAY, end)) {
            type = "audio/*";
        } else if (contains(SUPPORT_IMAGE_TYPE_ARRAY, end)) {
            type = "image/*";
        } else {
            type = "*/*";
        }
        return type;
    }

    /**
     * The checks run from most to least specific. "ppt" and "doc" are prefix matches, so "pptx"
     * and "docx" get the same icons. "mp3" and "mp4" get their own icons before the generic audio
     * and video checks. The document array catches the rest, such as "xls" or "rtf".
     */
    public static int getFileIcon(@NonNull String fullPath) {
        String ext = getFileExt(fullPath);

        if (ext.equals("apk")) {
            return R.mipmap.rentevio__icon_apk;
        } else if (ext.startsWith("ppt")) {
            return R.mipmap.rentevio__icon_ppt;
        } else if (ext.startsWith("doc")) {
            return R.mipmap.rentevio__icon_doc;
        } else if (ext.equals("pdf")) {
            return R.mipmap.rentevio__icon_pdf;
        } else if (ext.equals("txt")) {
            return R.mipmap.rentevio__icon_txt;
        } else if (ext.equals("mp3")) {
            return R.mipmap.rentevio__icon_mp3;
        } else if (ext.equals("mp4")) {
            return R.mipmap.rentevio__icon_mp4;
        } else if (contains(SUPPORT_VIDEO_TYPE_ARRAY, ext)) {
            return R.mipmap.rentevio__icon_video;
        } else if (contains(SUPPORT_AUDIO_TYPE_ARRAY, ext)) {
            return R.mipmap.rentevio__icon_audio;
        } else if (contains(SUPPORT_IMAGE_TYPE_ARRAY, ext)) {
            return R.mipmap.rentevio__icon_image;
        } else if (contains(SUPPORT_DOCUMENT_TYPE_ARRAY, ext)) {
            return R.mipmap.rentevio__icon_document;
        } else {
            return R.mipmap.rentevio__icon_default;
        }
    }

    /**
     * 打开图片墙
     * @param context Context
     * @param urls url
     * @param position 位置
     */
    public static void openPhotos(Context context, String[] urls, int position) {
        Intent i = new Intent(context, PhotoWallActivity.class);
        i.putExtra(PhotoWallActivity.ARG_IMAGE_URLS, urls);
        i.putExtra(PhotoWallActivity.ARG_IMAGE_INDEX, position);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
        // because there is no task to join.
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    public static void openVideo(Context context, @NonNull Uri uri) {
        Intent i = new Intent(context, PlayerActivity.class);
        i.setAction("com.google.android.exoplayer.demo.action.VIEW");
        i.setDataAndType(uri, "video/*");
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    public static void openUri(Context context, @NonNull Uri uri) {
        String ext = FileManager.getFileExt(uri.getLastPathSegment());
        String mime = FileManager.getMIMEType(ext);

        switch (mime) {
            case "image/*":
                openPhotos(context, new String[]{uri.toString()}, 0);
                break;
            case "video/*":
                openVideo(context, uri);
                break;
            case "application/vnd.android.package-archive":
                // An APK goes to a fixed installer component in another package, with a "source"
                // extra naming this app. If that component is not installed, the
                // ActivityNotFoundException falls back to a generic view intent with the same MIME
                // type.
                String pkg = "com.rentevio.core.system";
                String cls = "com.rentevio.core.system.PackageInstallerActivity";
                Intent i = new Intent();
                i.setPackage(pkg);
                i.setComponent(new ComponentName(pkg, cls));
                setDataAndType(context, i, uri, mime);
                i.putExtra("source", context.getApplicationContext().getPackageName());
                if (!(context instanceof Activity)) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    openDefault(context, uri, mime);
                }
                break;
            default:
                openDefault(context, uri, mime);
                break;
        }
    }

    public static void openFile(Context context, File f) {
        Uri uri = Uri.fromFile(f);
        openUri(context, uri);
    }

    private static void openDefault(Context context, @NonNull Uri uri, String mime) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        setDataAndType(context, i, uri, mime);

        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // If no installed app handles the type, a short toast is shown instead of letting the
            // exception escape.
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.file_is_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the data of an intent for another app. From Android 7 a file URI may not leave the app,
     * so it goes through the FileProvider, with a read grant.
     */
    private static void setDataAndType(Context context, Intent i, @NonNull Uri uri, String mime) {
        // The original URI is set first, so non-file URIs, and all URIs on older versions, are
        // passed unchanged.
        i.setDataAndType(uri, mime);

        // 适配Android N
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            String scheme = uri.getScheme();
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
                uri = FileProvider.getUriForFile(context, authority, new File(uri.getPath()));
                i.setDataAndType(uri, mime);
                // The read grant lets the receiving app open the content URI without holding
                // storage permission itself.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }
}
