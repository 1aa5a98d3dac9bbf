package org.brivozo.caltr.util;

/**
 * Standard Base64 on one line, as used for HTTP Basic credentials.
 */
public class Base64 {
    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
