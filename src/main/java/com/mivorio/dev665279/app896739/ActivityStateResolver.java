package com.mivorio.dev665279.app896739;

import android.app.Activity;
import android.content.pm.PackageManager;

public class ActivityStateResolver {

    /**
     * The string resource of the activity's label in the manifest; 0 when it has none.
     */
    public static int resolveId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
