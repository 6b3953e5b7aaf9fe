/*
 * Mutable holder of three tag strings, each null until set.
 */
package com.mivorio.dev665279.app896739;

/**
 * The tags of a track file.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
