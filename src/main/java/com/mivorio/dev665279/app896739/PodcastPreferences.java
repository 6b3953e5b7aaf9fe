/*
 * Reads the player mode from the default shared preferences.
 */
package com.mivorio.dev665279.app896739;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    /**
     * The player mode setting, "player_mode"; STREAM unless set.
     */
    public static PlayerMode getPlayerMode(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerMode
        // constant.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name()));
    }
}
