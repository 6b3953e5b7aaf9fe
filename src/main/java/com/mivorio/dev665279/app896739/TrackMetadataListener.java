/*
 * Callback for a tag lookup; the radio screens' listeners accept a null argument.
 */
package com.mivorio.dev665279.app896739;

public interface TrackMetadataListener {
    void onTrackMetadata(TrackMetadata metadata);
}
