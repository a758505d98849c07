/*
 * Checks strict dotted-decimal IPv4 text: exactly four parts, each made of one to three ASCII
 * digits, each with a value of at most 255.
 */
package com.rentevio.common.utils;

/**
 * IPv4 地址工具
 */
public final class IPv4Util {

    private IPv4Util() {
    }

    /**
     * 是否为点分十进制的 IPv4 地址，如 "192.168.1.10"
     */
    public static boolean isIPAddress(String text) {
        if (text == null) return false;
        // Limit -1 keeps trailing empty strings, so "1.2.3.4." splits into five parts and is
        // rejected instead of passing as four.
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            // The three-digit cap keeps parseInt within range; leading zeros, as in "010", are
            // still accepted.
            if (part.isEmpty() || part.length() > 3) return false;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') return false;
            }
            if (Integer.parseInt(part) > 255) return false;
        }
        return true;
    }
}
