package com.mivorio.dev665279.app896739;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio stations' servers, which cannot be reached from here: a small server on
 * 127.0.0.1 only. Its port is the system property station.port (default 8700); station n
 * (1, 2, 3) listens on port + n, or on any free port when the port is 0.
 * <ul>
 * <li>Each station streams audio live at "/" (8 kHz 8-bit mono WAV, a tone that changes note every
 * ten seconds), with ICY headers and, when asked with "Icy-MetaData: 1", the note playing as
 * StreamTitle every icy-metaint bytes. "/7.html" is its SHOUTcast status line: current listeners,
 * status, peak, max and unique listeners, bitrate and song title, counted from the real
 * connections.</li>
 * <li>The main port serves "/stations.pls" and "/stations.m3u", which list the stations, and plain
 * audio files "/files/&lt;name&gt;.wav" (a three-second tone).</li>
 * </ul>
 * Start it alone with: java -cp target/classes com.mivorio.dev665279.app896739.StationServer
 */
public class StationServer {

    static final String[] STATIONS = {"Mivorio One", "Mivorio Two", "Mivorio Three"};
    private static final String[] NOTES = {"C4", "D4", "E4", "F4", "G4", "A4", "B4"};
    private static final double[] FREQUENCIES = {261.6, 293.7, 329.6, 349.2, 392.0, 440.0, 493.9};
    private static final int RATE = 8000;
    private static final int META_INTERVAL = RATE;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final List<Station> stations = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        StationServer stations = new StationServer(Integer.getInteger("station.port", 8700));
        System.out.println("Stations at " + stations.url("/stations.pls"));
    }

    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (int n = 1; n <= STATIONS.length; n++) {
            stations.add(new Station(STATIONS[n - 1], port == 0 ? 0 : port + n, n));
        }
        server.createContext("/stations.pls", exchange -> reply(exchange, "audio/x-scpls", playlist(true)));
        server.createContext("/stations.m3u", exchange -> reply(exchange, "audio/x-mpegurl", playlist(false)));
        server.createContext("/files/", exchange -> reply(exchange, "audio/wav",
                wav(3 * RATE, Math.floorMod(exchange.getRequestURI().getPath().hashCode(), NOTES.length))));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public String stationUrl(int n) {
        return stations.get(n - 1).url;
    }

    public void stop() {
        for (Station station : stations) {
            station.server.stop(0);
            station.listeners.shutdownNow();
        }
        server.stop(0);
    }

    private String playlist(boolean pls) {
        StringBuilder text = new StringBuilder(pls ? "[playlist]\n" : "#EXTM3U\n");
        for (int n = 1; n <= stations.size(); n++) {
            Station station = stations.get(n - 1);
            text.append(pls ? "File" + n + "=" + station.url + "\nTitle" + n + "=" + station.name + "\nLength" + n + "=-1\n"
                    : "#EXTINF:-1," + station.name + "\n" + station.url + "\n");
        }
        return pls ? text + "NumberOfEntries=" + stations.size() + "\nVersion=2\n" : text.toString();
    }

    private static void reply(HttpExchange exchange, String type, String text) throws IOException {
        reply(exchange, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The note that plays now; it changes every ten seconds. */
    private static int note() {
        return (int) (System.currentTimeMillis() / 10000 % NOTES.length);
    }

    /** A WAV file of samples bytes of the note's tone; a stream announces the largest length. */
    private static byte[] wav(int samples, int note) {
        byte[] wav = new byte[44 + samples];
        int length = samples == 0 ? Integer.MAX_VALUE - 44 : samples;
        String header = "RIFF....WAVEfmt ....";
        System.arraycopy(header.getBytes(StandardCharsets.US_ASCII), 0, wav, 0, 20);
        int[][] fields = {{4, 36 + length}, {16, 16}, {20, 1 | 1 << 16}, {24, RATE}, {28, RATE}, {32, 1 | 8 << 16}, {40, length}};
        for (int[] field : fields) {
            for (int i = 0; i < 4; i++) {
                wav[field[0] + i] = (byte) (field[1] >>> (8 * i));
            }
        }
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
        tone(wav, 44, samples, note, 0);
        return wav;
    }

    private static void tone(byte[] buffer, int offset, int count, int note, long start) {
        for (int i = 0; i < count; i++) {
            buffer[offset + i] = (byte) (128 + 64 * Math.sin(2 * Math.PI * FREQUENCIES[note] * (start + i) / RATE));
        }
    }

    private static final class Station {
        final String name;
        final String url;
        final HttpServer server;
        final Set<String> addresses = new HashSet<>();
        final ExecutorService listeners = Executors.newCachedThreadPool();
        int current;
        int peak;

        Station(String name, int port, int n) throws IOException {
            this.name = name;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/7.html", exchange -> reply(exchange, "text/html", "<html><body>" + status() + "</body></html>"));
            server.createContext("/", this::stream);
            server.setExecutor(listeners);
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        synchronized String status() {
            // A SHOUTcast server reports 0 in the second field when no source is connected, but
            // this status line always says 1. The addresses set is never cleared, so the unique
            // count only grows while the server runs.
            return current + ",1," + peak + "," + MAX_LISTENERS + "," + addresses.size() + "," + RATE * 8 / 1000
                    + "," + name + " - " + NOTES[note()];
        }

        private synchronized void listen(String address, int change) {
            current += change;
            peak = Math.max(peak, current);
            addresses.add(address);
        }

        /** Streams in real time until the listener hangs up. */
        private void stream(HttpExchange exchange) throws IOException {
            boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", name);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(RATE * 8 / 1000));
            if (metadata) {
                exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
            }
            // Length 0 makes the JDK server send an HTTP/1.1 status line with a chunked body,
            // whereas a SHOUTcast v1 server answers with an ICY 200 OK line and an unframed body.
            exchange.sendResponseHeaders(200, 0);
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            listen(address, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] audio = wav(0, 0);
                int untilMetadata = META_INTERVAL;
                for (long sample = 0; ; sample += RATE) {
                    for (int offset = 0; offset < audio.length; ) {
                        int count = metadata ? Math.min(untilMetadata, audio.length - offset) : audio.length - offset;
                        out.write(audio, offset, count);
                        offset += count;
                        untilMetadata -= count;
                        if (metadata && untilMetadata == 0) {
                            byte[] text = ("StreamTitle='" + name + " - " + NOTES[note()] + "';").getBytes(StandardCharsets.UTF_8);
                            byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                            block[0] = (byte) ((block.length - 1) / 16);
                            System.arraycopy(text, 0, block, 1, text.length);
                            out.write(block);
                            untilMetadata = META_INTERVAL;
                        }
                    }
                    out.flush();
                    audio = new byte[RATE];
                    tone(audio, 0, RATE, note(), sample);
                    if (sample > 0) {
                        Thread.sleep(1000);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the listener hung up
            } finally {
                listen(address, -1);
            }
        }
    }
}
