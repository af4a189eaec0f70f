package com.norvanix.srt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Stand-in for the native SRT library (libsrt over JNI), which is outside this program. It keeps
 * SRT's message mode on one UDP socket: each write is one datagram to the connected peer, and the
 * connection is a handshake of empty datagrams. Reads wait at most 100 ms and then return 0.
 */
public abstract class SrtSocket {

    protected final DatagramSocket socket;
    protected volatile InetSocketAddress remoteAddress;
    private volatile boolean opened;

    protected SrtSocket(InetSocketAddress localBind) {
        socket = bind(localBind, 10);
    }

    /**
     * A socket closed while its reader waits keeps its port until that wait ends, so a new bind on
     * the same port tries again for up to a second.
     */
    private static DatagramSocket bind(InetSocketAddress localBind, int tries) {
        try {
            DatagramSocket socket = new DatagramSocket(localBind);
            socket.setSoTimeout(100);
            return socket;
        } catch (SocketException e) {
            if (tries == 0) {
                throw new IllegalStateException("Can not bind SRT socket on " + localBind, e);
            }
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return bind(localBind, tries - 1);
    }

    public int write(byte[] buffer, int length) {
        try {
            socket.send(new DatagramPacket(buffer, 0, length, remoteAddress));
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Returns the length of the next message from the peer, 0 when none came in time, -1 once closed.
     */
    public int read(byte[] buffer, int length) {
        DatagramPacket packet = new DatagramPacket(buffer, length);
        try {
            socket.receive(packet);
            return packet.getSocketAddress().equals(remoteAddress) ? packet.getLength() : 0;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Waits up to 100 ms for a handshake datagram and returns its sender, or null.
     */
    protected InetSocketAddress receiveHandshake() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        try {
            socket.receive(packet);
            return packet.getLength() == 0 ? (InetSocketAddress) packet.getSocketAddress() : null;
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    protected void sendHandshake() throws IOException {
        socket.send(new DatagramPacket(new byte[0], 0, remoteAddress));
    }

    protected void setOpened() {
        opened = true;
    }

    public boolean isOpened() {
        return opened && !socket.isClosed();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public void close() {
        socket.close();
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }
}
