/*
 * Builds the URIs that link handling passes on: tel: URIs for numbers, unchanged URIs, and the web
 * fallback of Android intent: links.
 */
package com.mivorio.dev665279.app896739;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public class IntentFactory {

    /**
     * The tel: URI of a phone number. The kind tells the callers' link groups apart.
     */
    public static Uri buildUri(String number, int kind) {
        // The kind is not read, so every kind gives the same tel: URI.
        return Uri.fromParts("tel", number, null);
    }

    public static Uri buildUri(Uri uri, int kind) {
        return uri;
    }

    /**
     * An intent: link becomes its browser fallback URL, or else its data; other links stay.
     */
    public static Uri toFallbackUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
        // An S.browser_fallback_url extra in the link wins; without one the parsed intent's data
        // is returned, which may be null.
        return fallbackUrl != null ? Uri.parse(fallbackUrl) : intent.getData();
    }
}
