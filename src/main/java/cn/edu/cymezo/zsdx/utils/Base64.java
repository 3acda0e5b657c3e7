/*
 * Thin wrapper over Android's Base64: decoding turns malformed input into an IOException, and
 * encoding produces one unbroken line.
 */
package cn.edu.cymezo.zsdx.utils;

import java.io.IOException;

/**
 * Base64 for the images the app exchanges with its server.
 */
public class Base64 {

    public static byte[] decode(String data) throws IOException {
        try {
            return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public static String encodeBytes(byte[] data) {
        // NO_WRAP leaves out line breaks, so the text fits in a single form value.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
