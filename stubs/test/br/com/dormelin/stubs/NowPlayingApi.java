/*
 * Stand-in for the radio's now-playing API (MainActivity.URL_API_) on 127.0.0.1. GET answers JSON
 * computed at the time of asking: capa_musica is the cover address of the song that the stream
 * stand-in plays now ("" for a song without a cover), and programa, locutor, prg_inicio and
 * prg_fim come from the entry of stubs/schedule.txt ("start|end|program|host") that holds the
 * current time. Only a test's own calls to answerNext make it give other answers, once each.
 */
package br.com.dormelin.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class NowPlayingApi implements Closeable {
    private final HttpServer server;
    private final List<String[]> schedule;
    private final Queue<Answer> nextAnswers = new ConcurrentLinkedQueue<>();

    private record Answer(int status, String body) {
    }

    public NowPlayingApi(RadioServer radio) throws IOException {
        schedule = Files.readAllLines(Path.of("stubs/schedule.txt")).stream()
                .map(line -> line.split("\\|")).toList();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Answer answer = nextAnswers.poll();
            if (answer == null) {
                answer = new Answer(200, nowPlaying(radio.coverUrl()));
            }
            byte[] bytes = answer.body.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer.status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** A later GET, in the order of these calls, gets this status and body. */
    public void answerNext(int status, String body) {
        nextAnswers.add(new Answer(status, body));
    }

    private String nowPlaying(String cover) {
        String now = LocalTime.now().toString().substring(0, 5);
        for (String[] entry : schedule) {
            if (entry[0].compareTo(now) <= 0 && now.compareTo(entry[1]) < 0) {
                return String.format("{\"capa_musica\":\"%s\",\"programa\":\"%s\",\"locutor\":\"%s\","
                        + "\"prg_inicio\":\"%s\",\"prg_fim\":\"%s\"}", cover, entry[2], entry[3], entry[0], entry[1]);
            }
        }
        throw new IllegalStateException("stubs/schedule.txt holds no entry for " + now);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
