package com.mivorio.dev665279.app896739;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: no ad is loaded, and the ad
 * container stays empty.
 */
public class AdLoader {

    public static void load(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
    }

    public static void reset() {
    }
}
