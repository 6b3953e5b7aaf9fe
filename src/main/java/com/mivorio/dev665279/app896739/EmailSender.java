/*
 * Routes links and messages out of the app: tryOpen maps a custom link onto one of the app's own
 * activity classes, while openUri, send and buildIntent build view, e-mail and SMS intents.
 * openUri and send both go through start, which adds FLAG_ACTIVITY_NEW_TASK when the context is
 * not an Activity.
 */
package com.mivorio.dev665279.app896739;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands links and messages to the screens of this app and to other apps.
 */
public class EmailSender {

    static final String NAVIGATION_PAGE = "com.mivorio.dev665279.app896739.NAVIGATION_PAGE";

    /**
     * Opens mivorio://&lt;Screen&gt;/&lt;page&gt; as that screen of this app, with the page as its
     * NAVIGATION_PAGE. False when there is no such screen.
     */
    public static boolean tryOpen(Activity activity, Uri uri) {
        try {
            // The class name is the app's package name, a dot and the link's host, so host Radio
            // looks up <package>.Radio; a class is found only when the Java package equals the
            // package name.
            Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + uri.getHost()));
            // getPath keeps the leading slash, so path /jazz is passed on as "/jazz".
            intent.putExtra(NAVIGATION_PAGE, uri.getPath());
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Views the URL in another app; ActivityNotFoundException reaches the caller when none can.
     */
    public static void openUri(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Composes an e-mail to the address with the subject and text, or shows a toast when no app
     * can.
     */
    public static void send(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so services and the application context need the flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The message intent of an sms: or smsto: link, with the text of its ?body= as sms_body.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        String part = uri.getSchemeSpecificPart();
        // For the part "123?body=Hi" the query index is 3, the recipient is "123" and sms_body
        // becomes "Hi"; a later body= parameter overwrites an earlier one. The scheme argument,
        // not the link's own scheme, chooses both the action and the new URI's scheme.
        int query = part.indexOf('?');
        Intent intent = new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW,
                Uri.fromParts(scheme, query < 0 ? part : part.substring(0, query), null));
        if (query >= 0) {
            for (String parameter : part.substring(query + 1).split("&")) {
                if (parameter.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(parameter.substring(5)));
                }
            }
        }
        return intent;
    }
}
