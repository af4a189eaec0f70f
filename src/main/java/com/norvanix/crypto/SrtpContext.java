/*
 * Implements SRTP and SRTCP for one direction. The constructor derives six session keys and salts
 * from the master key and salt, protect encrypts and then appends a truncated HMAC-SHA1 tag, and
 * unprotect checks the tag before it decrypts. RTP indexes are tracked per SSRC, SRTCP with one
 * counter, and both public methods are synchronized because they share that state, the one Cipher
 * and both Macs.
 */
package com.norvanix.crypto;

import com.norvanix.protocol.message.IceMessage;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SRTP and SRTCP cryptographic context of one sender (RFC 3711, AES_CM_128_HMAC_SHA1_80,
 * key derivation rate 0): it protects that sender's packets, or unprotects them at the receiver.
 */
public class SrtpContext {

    /**
     * The 20-byte HMAC-SHA1 output is cut to its first 10 bytes (80 bits).
     */
    private static final int TAG_LENGTH = 10;

    private final boolean local;
    private final Cipher cipher;
    private final SecretKeySpec rtpKey;
    private final SecretKeySpec rtcpKey;
    private final byte[] rtpSalt;
    private final byte[] rtcpSalt;
    private final Mac rtpMac;
    private final Mac rtcpMac;
    /**
     * The highest packet index (rollover counter and sequence number) seen for each SSRC.
     */
    private final Map<Long, Long> indexes = new HashMap<>();
    /**
     * The last SRTCP index sent, starting at 1; only 31 bits are used because the top bit of that
     * word is the E flag.
     */
    private int rtcpIndex;

    /**
     * @param local whether this side sends with the context (otherwise it receives with it)
     */
    public SrtpContext(byte[] masterKey, byte[] masterSalt, boolean local) {
        this.local = local;
        try {
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // Labels 0 to 2 give the RTP cipher key, auth key and salt, and labels 3 to 5 give the
            // RTCP ones; keys are 16 bytes, auth keys 20, salts 14.
            rtpKey = new SecretKeySpec(derive(masterKey, masterSalt, 0, 16), "AES");
            rtpMac = mac(derive(masterKey, masterSalt, 1, 20));
            rtpSalt = derive(masterKey, masterSalt, 2, 14);
            rtcpKey = new SecretKeySpec(derive(masterKey, masterSalt, 3, 16), "AES");
            rtcpMac = mac(derive(masterKey, masterSalt, 4, 20));
            rtcpSalt = derive(masterKey, masterSalt, 5, 14);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isLocal() {
        return local;
    }

    public synchronized byte[] protect(byte[] packet) throws GeneralSecurityException {
        int length = packet.length;
        long ssrc = readInt(packet, IceMessage.isRtcp(packet) ? 4 : 8);
        if (IceMessage.isRtcp(packet)) {
            int index = ++rtcpIndex & 0x7fffffff;
            // Leaves room for the 4-byte E flag and index word and the tag; everything after the
            // first 8 bytes (header and sender SSRC) is encrypted.
            byte[] out = Arrays.copyOf(packet, length + 4 + TAG_LENGTH);
            transform(rtcpKey, rtcpSalt, ssrc, index, out, 8, length - 8);
            // The E flag marks the packet encrypted, and the tag covers this word too.
            writeInt(out, length, 0x80000000 | index);
            System.arraycopy(tag(rtcpMac, out, length + 4, -1), 0, out, length + 4, TAG_LENGTH);
            return out;
        }
        long index = index(ssrc, readShort(packet, 2));
        // Keeps the highest index, so a packet sent out of order doesn't lower the base that later
        // sequence numbers are guessed against.
        indexes.merge(ssrc, index, Math::max);
        byte[] out = Arrays.copyOf(packet, length + TAG_LENGTH);
        int header = headerLength(packet);
        transform(rtpKey, rtpSalt, ssrc, index, out, header, length - header);
        // The RTP tag also covers the 32-bit rollover counter, index >>> 16, which is never sent.
        System.arraycopy(tag(rtpMac, out, length, index >>> 16), 0, out, length, TAG_LENGTH);
        return out;
    }

    /**
     * Returns null when the packet fails authentication.
     */
    public synchronized byte[] unprotect(byte[] packet) throws GeneralSecurityException {
        int length = packet.length - TAG_LENGTH;
        byte[] received = Arrays.copyOfRange(packet, length, packet.length);
        if (IceMessage.isRtcp(packet)) {
            // Checked before any decryption, in constant time; the tag covers everything before
            // it, including the E flag and index word.
            if (!MessageDigest.isEqual(received, Arrays.copyOf(tag(rtcpMac, packet, length, -1), TAG_LENGTH))) {
                return null;
            }
            int index = (int) readInt(packet, length - 4);
            byte[] out = Arrays.copyOf(packet, length - 4);
            // A clear E flag (a non-negative word) means the payload was sent unencrypted, so only
            // the index word and the tag are stripped.
            if (index < 0) {
                transform(rtcpKey, rtcpSalt, readInt(packet, 4), index & 0x7fffffff, out, 8, out.length - 8);
            }
            return out;
        }
        long ssrc = readInt(packet, 8);
        long index = index(ssrc, readShort(packet, 2));
        if (!MessageDigest.isEqual(received, Arrays.copyOf(tag(rtpMac, packet, length, index >>> 16), TAG_LENGTH))) {
            return null;
        }
        // Stored only after the tag checks out, so a rejected packet can't move the rollover
        // guess.
        indexes.merge(ssrc, index, Math::max);
        byte[] out = Arrays.copyOf(packet, length);
        int header = headerLength(out);
        transform(rtpKey, rtpSalt, ssrc, index, out, header, length - header);
        return out;
    }

    /**
     * The packet index of a sequence number, guessed from the highest index of its SSRC (RFC 3711
     * appendix A).
     */
    private long index(long ssrc, int seq) {
        // Example: from a stored 0x1FFF0 (rollover 1, sequence 0xFFF0), sequence 5 is past the
        // wrap and gives 0x20005; from a stored 0x10010, sequence 0xFFF0 predates the wrap and
        // gives 0xFFF0.
        Long last = indexes.get(ssrc);
        if (last == null) {
            return seq;
        }
        long roc = last >>> 16;
        int lastSeq = (int) (last & 0xffff);
        if (lastSeq < 0x8000) {
            roc = seq - lastSeq > 0x8000 ? Math.max(roc - 1, 0) : roc;
        } else if (lastSeq - 0x8000 > seq) {
            roc++;
        }
        return roc << 16 | seq;
    }

    /**
     * AES counter mode in place; the IV is the salt with the SSRC and the packet index XORed in.
     */
    private void transform(SecretKeySpec key, byte[] salt, long ssrc, long index, byte[] data, int offset, int length)
            throws GeneralSecurityException {
        // The 14-byte salt is padded with two zero bytes for the block counter; the SSRC goes into
        // bytes 4 to 7 and the 48-bit index into bytes 8 to 13.
        byte[] iv = Arrays.copyOf(salt, 16);
        for (int i = 0; i < 4; i++) {
            iv[4 + i] ^= (byte) (ssrc >>> (24 - 8 * i));
        }
        for (int i = 0; i < 6; i++) {
            iv[8 + i] ^= (byte) (index >>> (40 - 8 * i));
        }
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // Counter mode encrypts and decrypts alike, so both directions use ENCRYPT_MODE, in place.
        cipher.doFinal(data, offset, length, data, offset);
    }

    /**
     * HMAC-SHA1 of the first bytes of the packet and, for RTP, the rollover counter.
     */
    private static byte[] tag(Mac mac, byte[] packet, int length, long roc) {
        mac.update(packet, 0, length);
        if (roc >= 0) {
            byte[] rocBytes = new byte[4];
            writeInt(rocBytes, 0, (int) roc);
            mac.update(rocBytes);
        }
        return mac.doFinal();
    }

    private static int headerLength(byte[] packet) {
        // 12 fixed bytes plus 4 per CSRC, then with the X bit set the 4-byte extension header plus
        // its length in words; no CSRCs and a 1-word extension give 20.
        int length = 12 + 4 * (packet[0] & 0x0f);
        if ((packet[0] & 0x10) != 0) {
            length += 4 + 4 * readShort(packet, length + 2);
        }
        return length;
    }

    /**
     * A session key or salt: the AES-CM key stream of the master key at the master salt with the
     * label XORed in.
     */
    private static byte[] derive(byte[] masterKey, byte[] masterSalt, int label, int length) throws GeneralSecurityException {
        byte[] iv = Arrays.copyOf(masterSalt, 16);
        // At key derivation rate 0 the label sits at byte 7 of the salt; encrypting zeros returns
        // the key stream itself.
        iv[7] ^= (byte) label;
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(new byte[length]);
    }

    private static Mac mac(byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac;
    }

    private static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    private static long readInt(byte[] data, int offset) {
        return (long) readShort(data, offset) << 16 | readShort(data, offset + 2);
    }

    private static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }
}
