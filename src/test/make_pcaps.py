#!/usr/bin/env python3
"""Makes the H.264 RTP captures of PcapStreamTest; run it from the project root (needs ffmpeg).
rtspH264/testsrc.pcap holds a 2 s stream as ffmpeg's RTP muxer sent it; rtspH264broken/ holds the
same stream with its key frames' first FU-A fragments lost, and with its parameter sets lost."""
import socket
import struct
import subprocess

DIR = 'src/test/resources/media/'
sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.setsockopt(socket.SOL_SOCKET, socket.SO_RCVBUF, 1 << 22)
sock.bind(('127.0.0.1', 0))
sock.settimeout(3)
subprocess.run(['ffmpeg', '-v', 'error', '-f', 'lavfi', '-i', 'testsrc=size=320x240:rate=25', '-t', '2',
                '-c:v', 'libx264', '-profile:v', 'baseline', '-pix_fmt', 'yuv420p', '-g', '25', '-f', 'rtp',
                'rtp://127.0.0.1:%d' % sock.getsockname()[1]], stdout=subprocess.DEVNULL, check=True)
packets = []
try:
    while True:
        packets.append(sock.recv(2048))
except socket.timeout:
    pass
first = struct.unpack('>I', packets[0][4:8])[0]


def write(name, kept):
    """A pcap of Ethernet frames: each packet in UDP to port 5004, at its RTP time."""
    with open(DIR + name, 'wb') as f:
        f.write(struct.pack('<IHHiIII', 0xa1b2c3d4, 2, 4, 0, 0, 65535, 1))
        for p in kept:
            t = (struct.unpack('>I', p[4:8])[0] - first) & 0xFFFFFFFF
            udp = struct.pack('>HHHH', 5004, 5004, 8 + len(p), 0) + p
            ip = struct.pack('>BBHHHBBH4s4s', 0x45, 0, 20 + len(udp), 0, 0, 64, 17, 0,
                             bytes([127, 0, 0, 1]), bytes([127, 0, 0, 1])) + udp
            frame = bytes(12) + b'\x08\x00' + ip
            f.write(struct.pack('<IIII', t // 90000, t % 90000 * 100 // 9, len(frame), len(frame)) + frame)


def nal(p):
    return p[12] & 0x1F


write('rtspH264/testsrc.pcap', packets)
write('rtspH264broken/lost-fu-a.pcap', [p for p in packets if not (nal(p) == 28 and p[13] & 0x9F == 0x85)])
write('rtspH264broken/lost-parameter-sets.pcap', [p for p in packets if nal(p) not in (7, 8, 24)])
print(len(packets), 'packets')
