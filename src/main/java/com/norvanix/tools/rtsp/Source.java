package com.norvanix.tools.rtsp;

import com.norvanix.packet.RtpPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.channel.Channel;

/**
 * An RTP source read from a pcap capture of Ethernet frames: the RTP packets it carries over UDP
 * on IPv4, with the times they were captured.
 */
public class Source {

    private static final int MAGIC = 0xA1B2C3D4;

    private final Path pcap;
    private final List<RtpPacket> packets = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();

    /**
     * Reads the packets sent to the UDP port (any for 0); RTCP packets are left out when rtpOnly.
     */
    public Source(Path pcap, int port, boolean rtpOnly) throws IOException {
        this.pcap = pcap;
        byte[] data = Files.readAllBytes(pcap);
        ByteBuffer file = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length >= 24 && file.getInt(0) != MAGIC) {
            file.order(ByteOrder.BIG_ENDIAN);
        }
        if (data.length < 24 || file.getInt(0) != MAGIC || file.getInt(20) != 1) {
            throw new IOException(pcap + " is not a pcap capture of Ethernet frames");
        }
        for (int record = 24; record + 16 <= data.length; record += 16 + file.getInt(record + 8)) {
            int ip = record + 16 + 14;
            if (ip + 28 > data.length || u16(data, ip - 2) != 0x0800 || data[ip + 9] != 17) {
                continue;
            }
            int udp = ip + 4 * (data[ip] & 0x0F);
            int type = data[udp + 9] & 0xFF;
            if (port != 0 && u16(data, udp + 2) != port || (data[udp + 8] & 0xC0) != 0x80
                    || rtpOnly && type >= 200 && type <= 204) {
                continue;
            }
            packets.add(new RtpPacket(Arrays.copyOfRange(data, udp + 8, udp + u16(data, udp + 4))));
            times.add(file.getInt(record) * 1000L + file.getInt(record + 4) / 1000);
        }
    }

    private static int u16(byte[] data, int index) {
        return (data[index] & 0xFF) << 8 | data[index + 1] & 0xFF;
    }

    public RtpStream getStream() {
        return new RtpStream();
    }

    /**
     * The capture's packets, to serve to a channel.
     */
    public class RtpStream {

        /**
         * A thread that writes each packet to the channel, at its capture time when realTime, else
         * at once, and ends with the capture.
         */
        public Thread createServingThread(Channel channel, boolean realTime) {
            return new Thread(() -> {
                long start = System.currentTimeMillis() - times.get(0);
                for (int i = 0; i < packets.size(); i++) {
                    long wait = start + times.get(i) - System.currentTimeMillis();
                    if (realTime && wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    channel.write(packets.get(i));
                }
            }, "pcap " + pcap.getFileName());
        }
    }
}
