/*
 * Decodes and encodes AMF0 values on Netty channel buffers. decode reads type-tagged values until
 * the buffer is empty, and read switches on the marker byte, recursing into objects and arrays.
 * encode writes Numbers, Booleans, Strings and Maps, and writes every other value, null included,
 * as null. Strings are UTF-8 with a 16-bit length.
 */
package com.norvanix.server.rtmp.amf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * AMF0, the value encoding of RTMP commands: numbers (Double), booleans, strings, objects and
 * ECMA arrays (Map), strict arrays (List) and null.
 */
public class Amf0 {

    public static List<Object> decode(ChannelBuffer in) {
        List<Object> values = new ArrayList<>();
        // Reads to the end, so the buffer must hold exactly the values wanted.
        while (in.readable()) {
            values.add(read(in));
        }
        return values;
    }

    private static Object read(ChannelBuffer in) {
        switch (in.readUnsignedByte()) {
            case 0:
                // An 8-byte double; every AMF0 number is returned as Double.
                return in.readDouble();
            case 1:
                return in.readByte() != 0;
            case 2:
                return readString(in, in.readUnsignedShort());
            case 8:
                // ECMA array: its 32-bit count is skipped, then the pairs are read like an
                // object's.
                in.skipBytes(4);
                return readObject(in);
            case 3:
                return readObject(in);
            case 10:
                List<Object> list = new ArrayList<>();
                // Strict array: a 32-bit count, then that many values, each read in turn.
                for (long n = in.readUnsignedInt(); n > 0; n--) {
                    list.add(read(in));
                }
                return list;
            case 11:
                // Date: its 8-byte ms value and 2-byte time zone are skipped and null returned.
                in.skipBytes(10);
                return null;
            case 12:
                // Long string, with a 32-bit length.
                return readString(in, in.readInt());
            default:
                // Null and undefined carry no payload, so null is returned with nothing more read.
                return null;
        }
    }

    private static Map<String, Object> readObject(ChannelBuffer in) {
        Map<String, Object> map = new LinkedHashMap<>();
        // An empty key ends the object; {"a":1} is 00 01 'a', then 00 and 8 bytes, then 00 00 09.
        for (String key = readString(in, in.readUnsignedShort()); !key.isEmpty(); key = readString(in, in.readUnsignedShort())) {
            map.put(key, read(in));
        }
        // Skips the end marker 9 after the empty key.
        in.skipBytes(1);
        return map;
    }

    private static String readString(ChannelBuffer in, int length) {
        return in.readBytes(length).toString(StandardCharsets.UTF_8);
    }

    public static ChannelBuffer encode(Object... values) {
        ChannelBuffer out = ChannelBuffers.dynamicBuffer();
        for (Object value : values) {
            write(out, value);
        }
        return out;
    }

    private static void write(ChannelBuffer out, Object value) {
        if (value instanceof Number) {
            out.writeByte(0);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.writeByte(1);
            out.writeByte((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            out.writeByte(2);
            writeString(out, (String) value);
        } else if (value instanceof Map) {
            // Every Map becomes an anonymous object in entrySet order, with keys taken from
            // toString.
            out.writeByte(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeString(out, entry.getKey().toString());
                write(out, entry.getValue());
            }
            // Empty key and end marker 9 close the object, as readObject expects.
            out.writeShort(0);
            out.writeByte(9);
        } else {
            // Everything else, Lists included, is sent as null.
            out.writeByte(5);
        }
    }

    private static void writeString(ChannelBuffer out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.writeBytes(bytes);
    }
}
