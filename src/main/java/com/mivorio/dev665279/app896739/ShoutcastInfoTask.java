/*
 * Asks a server for ICY data with an Icy-MetaData: 1 request header and reads the answer from that
 * one response. serverStatus 1 marks that an answer came. The connection is disconnected in
 * finally on every return or exception.
 */
package com.mivorio.dev665279.app896739;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The info of a URL that is not a live station, from the server's ICY answer: its bitrate header
 * and the StreamTitle of the first metadata block. A server without an ICY answer gives none.
 */
public class ShoutcastInfoTask extends InfoTask<String> {

    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    public ShoutcastInfoTask(ResultHandler resultHandler) {
        super(resultHandler);
    }

    @Override
    protected TrackInfo read(String url) throws IOException {
        HttpURLConnection conn = DownloadHelper.openConnection(url, "*/*", Collections.singletonMap("Icy-MetaData", "1"), 10000, 10000);
        try {
            String bitrate = conn.getHeaderField("icy-br");
            if (bitrate == null) {
                return TrackInfo.none();
            }
            TrackInfo info = new TrackInfo();
            info.serverStatus = 1;
            // Only the part before the first comma is parsed, so "128,128" gives 128. A non-number
            // throws NumberFormatException out of read.
            info.bitrate = Integer.parseInt(bitrate.split(",")[0].trim());
            String metaInterval = conn.getHeaderField("icy-metaint");
            if (metaInterval != null) {
                DataInputStream in = new DataInputStream(conn.getInputStream());
                // icy-metaint counts the audio bytes before the first metadata block; they are
                // read and thrown away.
                in.readFully(new byte[Integer.parseInt(metaInterval.trim())]);
                // The length byte times 16 gives the block size: 3 gives 48 bytes, 0 an empty
                // block and so no title.
                byte[] metadata = new byte[in.readUnsignedByte() * 16];
                in.readFully(metadata);
                Matcher title = STREAM_TITLE.matcher(new String(metadata, "UTF-8"));
                // The lazy match stops at the first "';", so StreamTitle='A - B'; gives A - B.
                // Without a match songTitle stays empty.
                if (title.find()) {
                    info.songTitle = title.group(1);
                }
            }
            return info;
        } finally {
            conn.disconnect();
        }
    }
}
