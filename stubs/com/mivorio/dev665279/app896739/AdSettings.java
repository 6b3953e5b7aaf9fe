package com.mivorio.dev665279.app896739;

/**
 * Stand-in for the ad service's settings: the placements the screens ask for.
 */
public class AdSettings {

    public enum AdPlacement {
        CONTENT
    }
}
