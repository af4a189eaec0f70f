package com.norvanix.loadtest;

import com.norvanix.server.Server;
import com.norvanix.mock.ws.MockWSConnection;
import com.norvanix.mock.ws.MockWSListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This class is used to create load test for connections
 */
public class ConnectionLoadTest {

    @BeforeClass
    public static void startServer() throws IOException {
        // Runs once before any test in the class with no arguments, and the test relies on the
        // server listening on port 8080 afterwards.
        Server.main(new String[0]);
    }

    @Test
    public void testConcurrentConnections() throws Exception {
        List<CompletableFuture<Boolean>> futureList = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            CompletableFuture<Boolean> connected = new CompletableFuture<>();
            futureList.add(connected);
            new MockWSConnection("ws://127.0.0.1:8080/", new MockWSListener() {
                @Override
                public void onConnected(MockWSConnection conn) {
                    conn.disconnect();
                    connected.complete(true);
                }

                @Override
                public void onFailed() {
                    connected.completeExceptionally(new RuntimeException("Connection failed"));
                }
            }).close();
        }
        for (CompletableFuture<Boolean> future : futureList) {
            // Waits up to 1000 ms on each future in turn, so the total wait can reach 100 seconds;
            // a timeout or a failed connection throws and fails the test.
            future.get(1000, TimeUnit.MILLISECONDS);
        }
    }
}
