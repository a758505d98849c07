/*
 * Small resource and hashing helpers: a tinted copy of a drawable, a lookup of a resource id by
 * name in this app's own package, and the MD5 hex digest of a string built with
 * FileUtil.bytes2hex.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 通用工具
 */
public final class Util {

    private Util() {
    }

    /**
     * 取图片并着色（不影响同一资源的其他使用者）
     */
    public static Drawable getTintDrawable(Context context, int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) return null;
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource; wrap lets setTint work on older platform versions.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    /**
     * 按名称查找本应用的资源 ID，找不到返回 0
     */
    public static int getIdentifier(Context context, String name, String type) {
        // The type is a resource type name such as drawable or string; only this app's package is
        // searched.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * 字符串 UTF-8 编码的 MD5（小写十六进制）
     */
    public static String stringToMD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return FileUtil.bytes2hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so a missing algorithm is treated as an
            // impossible state rather than turned into a return value.
            throw new IllegalStateException(e);
        }
    }
}
