/*
 * Fetches the server's /7.html and splits its text into seven comma-separated fields. Fewer than
 * seven gives the shared TrackInfo.none(). A non-numeric field among the first six makes read
 * throw NumberFormatException.
 */
package com.mivorio.dev665279.app896739;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

/**
 * The info of a live station: the SHOUTcast status line of its server, /7.html on the stream's
 * host and port: current listeners, status, peak, max and unique listeners, bitrate, song title.
 */
public class StreamInfoTask extends InfoTask<String> {

    public StreamInfoTask(ResultHandler resultHandler) {
        super(resultHandler);
    }

    @Override
    protected TrackInfo read(String streamUrl) throws IOException {
        // Without a browser's user agent the server answers with the stream itself.
        HttpURLConnection conn = DownloadHelper.openConnection(new URL(new URL(streamUrl), "/7.html").toString(),
                "text/html", Collections.singletonMap("User-Agent", "Mozilla/5.0 (Linux; Android)"), 10000, 10000);
        String page;
        try (Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // gives "".
            page = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } finally {
            conn.disconnect();
        }
        // fromHtml strips the markup. The limit of 7 keeps later commas inside the song title:
        // 5,1,9,100,4,128,A, B gives the title "A, B".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.none();
        }
        TrackInfo info = new TrackInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.serverStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }
}
