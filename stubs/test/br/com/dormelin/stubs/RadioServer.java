/*
 * Stand-in for the radio's stream server (Icecast/Shoutcast-like) on 127.0.0.1. GET /live is an
 * endless MP3 stream of silent MPEG-1 Layer III frames, paced in real time; a request with
 * "Icy-MetaData: 1" gets "icy-metaint" and a StreamTitle block whenever the song changes. The
 * songs come from stubs/playlist.txt ("Artist - Title|cover"), each playing for songMillis from
 * the first listener on. GET /covers/NAME serves a cover from stubs/covers. It is a plain
 * ServerSocket, since ExoPlayer looks "icy-metaint" up in lower case and com.sun.net.httpserver
 * rewrites header names.
 */
package br.com.dormelin.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class RadioServer implements Closeable {
    /** 32 kbit/s, 48 kHz, mono: 96 bytes, 24 ms a frame; 40 frames between metadata blocks. */
    private static final byte[] FRAME = new byte[96];
    private static final int BYTES_PER_SECOND = 4000;
    private static final int METAINT = 40 * FRAME.length;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x14;
        FRAME[3] = (byte) 0xC0;
    }

    private final List<String[]> playlist;
    private final long songMillis;
    private volatile long start;
    private final ServerSocket socket;

    public RadioServer(long songMillis) throws IOException {
        this.songMillis = songMillis;
        playlist = Files.readAllLines(Path.of("stubs/playlist.txt")).stream()
                .map(line -> line.split("\\|", -1)).toList();
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "radio-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    /** The song on air now: {"Artist - Title", cover file name or ""}. */
    public String[] song() {
        long onAir = start == 0 ? 0 : System.currentTimeMillis() - start;
        return playlist.get((int) (onAir / songMillis % playlist.size()));
    }

    public String coverUrl() {
        String cover = song()[1];
        return cover.isEmpty() ? "" : url("/covers/" + cover);
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread thread = new Thread(() -> serve(client), "radio-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), ISO_8859_1));
            String path = in.readLine().split(" ")[1];
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.equalsIgnoreCase("Icy-MetaData: 1");
            }
            OutputStream out = client.getOutputStream();
            Path cover = Path.of("stubs/covers", path.substring(path.lastIndexOf('/') + 1));
            if (path.startsWith("/covers/") && Files.isRegularFile(cover)) {
                byte[] image = Files.readAllBytes(cover);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/" + path.substring(path.lastIndexOf('.') + 1)
                        + "\r\nContent-Length: " + image.length + "\r\n\r\n").getBytes(ISO_8859_1));
                out.write(image);
            } else if (path.equals("/live")) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                        + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(ISO_8859_1));
                stream(out, icy);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(ISO_8859_1));
            }
        } catch (IOException | InterruptedException gone) {
            // The client closed the connection, or the server was closed.
        }
    }

    private void stream(OutputStream out, boolean icy) throws IOException, InterruptedException {
        long began = System.currentTimeMillis();
        if (start == 0) {
            start = began;
        }
        String sentTitle = null;
        for (long sent = METAINT; ; sent += METAINT) {
            for (int i = 0; i < METAINT; i += FRAME.length) {
                out.write(FRAME);
            }
            if (icy) {
                String title = song()[0];
                if (title.equals(sentTitle)) {
                    out.write(0);
                } else {
                    sentTitle = title;
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(UTF_8);
                    int blocks = (text.length + 15) / 16;
                    out.write(blocks);
                    out.write(text);
                    out.write(new byte[blocks * 16 - text.length]);
                }
            }
            out.flush();
            // Keep at most two seconds of audio ahead of real time.
            long ahead = sent * 1000 / BYTES_PER_SECOND - (System.currentTimeMillis() - began) - 2000;
            if (ahead > 0) {
                Thread.sleep(ahead);
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
