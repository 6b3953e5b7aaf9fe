/*
 * Has a single constant, STREAM, the default PodcastPreferences falls back on.
 */
package com.mivorio.dev665279.app896739;

/**
 * How tracks reach the player.
 */
public enum PlayerMode {
    STREAM
}
