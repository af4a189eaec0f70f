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
        try {
            socket = new DatagramSocket(localBind);
            socket.setSoTimeout(100);
        } catch (SocketException e) {
            throw new IllegalStateException("Can not bind SRT socket on " + localBind, e);
        }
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
