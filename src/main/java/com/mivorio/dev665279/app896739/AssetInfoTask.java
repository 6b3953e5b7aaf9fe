/*
 * Implements InfoTask's read step for assets: the track's tags are read through
 * MediaMetadataRetriever over the descriptor's byte range and turned into a TrackInfo.
 */
package com.mivorio.dev665279.app896739;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The info of an asset track from its own tags: "artist - title" as the song title, and the
 * bitrate. A track without a title tag gives none.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(ResultHandler resultHandler) {
        super(resultHandler);
    }

    @Override
    protected TrackInfo read(AssetFileDescriptor file) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out this asset's bytes within the package file it shares
            // with the other assets.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null) {
                return TrackInfo.none();
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            TrackInfo info = new TrackInfo();
            info.serverStatus = 1;
            info.songTitle = artist != null ? artist + " - " + title : title;
            // The tag is in bits per second, so dividing by 1000 gives kbps; for example, "128000"
            // becomes 128.
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
            return info;
        } finally {
            retriever.release();
            file.close();
        }
    }
}
