/*
 * Sends one fixed email by reading its address, subject and body from string resources and passing
 * them to EmailSender.
 */
package com.mivorio.dev665279.app896739;

import android.content.Context;
import android.content.res.Resources;

public class Email29350 {
    /**
     * 
     * @param context Any Context.
     */
    public void runIntent(Context context) {
        // Resources are read through the application context, so a short-lived context passed in
        // works as well.
        Resources res = context.getApplicationContext().getResources();
        EmailSender.send(context, res.getString(R.string.Email29350_address), res.getString(R.string.Email29350_subject), res.getString(R.string.Email29350_text));
    }
}
