/*
 * Exchanges one 1456-byte payload in each direction between two SRT sockets on the loopback
 * interface, each run on its own thread. The target binds port 21000 and accepts, then receives
 * and replies. The source binds port 19000, connects, sends first and then waits for the reply.
 * The checks are Java assert statements, which run only when assertions are enabled, and the test
 * method waits 5 seconds while the threads run.
 */
package com.norvanix.srt.test;

import com.norvanix.srt.SourceSrtSocket;
import com.norvanix.srt.SrtSocket;
import com.norvanix.srt.TargetSrtSocket;

import java.net.InetSocketAddress;

import org.junit.Test;

public class SrtSocketTest {

    /**
     * All zero bytes, because only its length matters: every read is checked against it.
     */
    public static final byte[] PAYLOAD = new byte[1456];

    private static void sendPayload(SrtSocket socket) {
        // write is expected to take the whole payload in one call.
        int result = socket.write(PAYLOAD, PAYLOAD.length);
        assert result == PAYLOAD.length;
    }

    private static void receivePayload(SrtSocket socket) {
        int result = 0;
        // Polls until read returns a positive count, since zero or less means nothing has arrived
        // yet; a positive count must equal the payload size, which fits in the 1500-byte buffer.
        while (result <= 0) {
            byte[] buffer = new byte[1500];
            result = socket.read(buffer, buffer.length);
            assert result <= 0 || result == PAYLOAD.length;
            // wait needs the monitor of the object it waits on, hence the block on the current
            // thread; the 500 ms pause also runs once after a successful read before the loop
            // ends.
            synchronized (Thread.currentThread()) {
                try {
                    Thread.currentThread().wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Test
    public void testSrtExchange() throws InterruptedException {
        InetSocketAddress targetAddress = new InetSocketAddress("127.0.0.1", 21000);
        TargetSocketRunnable targetSocket = new TargetSocketRunnable(targetAddress);
        Thread targetThread = new Thread(targetSocket);
        // Starting the target first gives it a head start to bind and accept before the source
        // connects.
        targetThread.start();

        SourceSocketRunnable sourceSocket = new SourceSocketRunnable(targetAddress);
        Thread sourceThread = new Thread(sourceSocket);
        sourceThread.start();

        synchronized (Thread.currentThread()) {
            try {
                // Keeps the test method alive for 5 seconds so both threads can exchange data; the
                // threads are not joined.
                Thread.currentThread().wait(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static class TargetSocketRunnable implements Runnable {

        private final InetSocketAddress localAddress;

        public TargetSocketRunnable(InetSocketAddress localAddress) {
            this.localAddress = localAddress;
        }

        @Override
        public void run() {
            TargetSrtSocket socket = new TargetSrtSocket(localAddress);
            assert !socket.isOpened();
            // The socket must report closed before accept and open after it.
            socket.accept();
            assert socket.isOpened();
            receivePayload(socket);
            sendPayload(socket);

            // The pause before close leaves the peer time to read the reply.
            synchronized (Thread.currentThread()) {
                try {
                    Thread.currentThread().wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            socket.close();
        }
    }

    public static class SourceSocketRunnable implements Runnable {

        private final InetSocketAddress remoteAddress;

        public SourceSocketRunnable(InetSocketAddress remoteAddress) {
            this.remoteAddress = remoteAddress;
        }

        @Override
        public void run() {
            InetSocketAddress localAddress = new InetSocketAddress("127.0.0.1", 19000);
            SourceSrtSocket socket = new SourceSrtSocket(localAddress);
            // After connect, the socket must report itself open and its remote address must equal
            // the target's.
            socket.connect(remoteAddress);
            assert socket.isOpened();
            assert remoteAddress.equals(socket.getRemoteAddress());
            sendPayload(socket);
            receivePayload(socket);

            synchronized (Thread.currentThread()) {
                try {
                    Thread.currentThread().wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            socket.close();
        }
    }
}
