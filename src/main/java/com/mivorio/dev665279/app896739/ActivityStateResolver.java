/*
 * Finds the label an activity shows: resolveId reads the activity's label resource through the
 * package manager, and resolveName turns that id into text, using the application's label when the
 * id is 0.
 */
package com.mivorio.dev665279.app896739;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityStateResolver {

    /**
     * The string resource of the activity's label in the manifest; 0 when it has none.
     */
    public static int resolveId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            // An activity the package manager does not know counts as having no label.
            return 0;
        }
    }

    /**
     * The text of the string resource, or the app's name for 0.
     */
    public static String resolveName(Context context, int id) {
        return id != 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
