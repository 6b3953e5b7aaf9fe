/*
 * Static helpers that classify a Uri by its scheme and turn Uri text into display strings.
 */
package com.mivorio.dev665279.app896739;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class UriUtils {

    /**
     * Schemes the WebView loads itself.
     */
    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");

    /**
     * True for the app's own links, mivorio:.
     */
    public static boolean isAppLink(Uri uri) {
        // Compared case-sensitively, unlike isWebUri, so an upper-case scheme is not matched.
        return "mivorio".equals(uri.getScheme());
    }

    public static String getDisplayString(Uri uri) {
        return uri.toString();
    }

    /**
     * Percent escapes turned back into the characters they stand for.
     */
    public static String decodeForDisplay(String text) {
        return Uri.decode(text);
    }

    public static String getPhoneNumber(Uri uri) {
        // For tel:123 this gives 123, everything after the scheme's colon.
        return uri.getSchemeSpecificPart();
    }

    public static boolean isWebUri(Uri uri) {
        // The scheme is lowercased first, so HTTPS matches; a relative Uri has no scheme and gives
        // false.
        return uri.getScheme() != null && WEB_SCHEMES.contains(uri.getScheme().toLowerCase());
    }
}
