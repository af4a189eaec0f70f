package com.norvanix.sfu;

import com.norvanix.server.Server;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

/**
 * Two headless Chromium pages with fake cameras and microphones in one room: each decodes the
 * other's video and receives its audio. Skipped where /usr/bin/chromium is missing.
 */
public class SfuChromiumTest {

    private static final File CHROMIUM = new File("/usr/bin/chromium");

    @Test
    public void twoBrowsersExchangeMedia() throws Exception {
        Assume.assumeTrue(CHROMIUM.canExecute());
        Server.main(new String[0]);
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        byte[] page = getClass().getResourceAsStream("/sfu/room.html").readAllBytes();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = "POST".equals(exchange.getRequestMethod()) ? new byte[0] : page;
            results.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        Process chromium = new ProcessBuilder(CHROMIUM.getPath(), "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + Files.createTempDirectory(Path.of("target"), "chromium"), "--use-fake-device-for-media-stream",
                "--use-fake-ui-for-media-stream", "--allow-loopback-in-peer-connection",
                "http://127.0.0.1:" + http.getAddress().getPort() + "/?room=chromium&ws=ws://127.0.0.1:8080/")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        try {
            Set<String> receiving = new HashSet<>();
            Map<String, String> last = new TreeMap<>();
            long end = System.currentTimeMillis() + 90000;
            while (receiving.size() < 2) {
                Assert.assertTrue("Not both receive media; the pages' last: " + last.values(), System.currentTimeMillis() < end);
                String result = results.poll(1, TimeUnit.SECONDS);
                if (result == null || result.isEmpty()) {
                    continue;
                }
                last.put(result.split(" ")[0], result);
                if (result.matches("\\w+ stats connected audio [1-9]\\d* \\d+ video \\d+ [1-9]\\d+")) {
                    receiving.add(result.split(" ")[0]);
                }
            }
        } finally {
            chromium.descendants().forEach(ProcessHandle::destroy);
            chromium.destroy();
            chromium.waitFor(10, TimeUnit.SECONDS);
            http.stop(0);
        }
    }
}
