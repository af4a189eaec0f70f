/*
 * Decodes a PNG with an alpha channel through the JNI decoder and checks that the alpha plane
 * survives. The frame is built by joining the bytes held by PngHeadData and PngTailData, through
 * small subclasses that expose them. It is decoded as a key frame at 640x480. One byte is read
 * from the alpha plane near the bottom-right corner, and the buffer pool statistics must report
 * YUVA420P.
 */
package com.norvanix.codec.test;

import com.norvanix.media.image.png.PngHeadData;
import com.norvanix.media.image.png.PngTailData;
import com.norvanix.media.rtp.packet.header.RtpPacketHeader;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFDecoderNative;
import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;
import com.norvanix.sdk.setting.Settings;

import org.junit.Assert;
import org.junit.Test;

import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUVA420P;

public class PngAlphaDecodeTest {
    @Test
    public void testPngAlphaDecode() throws TranscoderException {
        Settings.DECODER_MODE.setValue(TranscoderMode.valueOf("JNI"));
        Settings.ENCODER_MODE.setValue(TranscoderMode.valueOf("JNI"));
        // The pooled buffer provider is switched on; the last assertion reads its statistics.
        Settings.DECODER_BUFFER_POOL.setValue(true);

        DecoderConfig decoderConfig = new DecoderConfig("PNG", TranscoderConfig.SAMPLE_AV_RATIONAL, true);
        decoderConfig.setDecodeWithAlpha(true);

        FFDecoder decoder = FFCodecFactory.createDecoder(decoderConfig);
        decoder.setVideoResolution(new DecoderVideoResolution(640, 480));

        PrefixBytes prefixBytes = new PrefixBytes();
        SuffixBytes suffixBytes = new SuffixBytes();

        // The frame is the head bytes immediately followed by the tail bytes.
        int frameLength = prefixBytes.getBytes().length + suffixBytes.getBytes().length;
        byte[] frame = new byte[frameLength];
        System.arraycopy(prefixBytes.getBytes(), 0, frame, 0, prefixBytes.getBytes().length);
        System.arraycopy(suffixBytes.getBytes(), 0, frame, prefixBytes.getBytes().length, suffixBytes.getBytes().length);

        long pts = 3000;
        DecoderResult decodeResult = decoder.decode(frame, pts, pts, 0, 0, RtpPacketHeader.videoFrameKey);


        // Index of the pixel 10 columns left and 10 rows up from the bottom-right corner within
        // one plane; at 640x480 this is 630 + 470 * 640 = 301430, and skipping the Y, U and V
        // planes (640 * 480 * 3 / 2 = 460800) gives byte 762230.
        int alphaPixel = (decodeResult.getWidth()-10) + (decodeResult.getHeight()-10) * decodeResult.getWidth();

        // the pixel byte is read back as signed, so a set alpha value is negative
        int alphaPixelValue = decodeResult.getData().get(alphaPixel + decodeResult.getWidth() * decodeResult.getHeight() * 3 / 2);
        // An alpha of 128 or more, such as fully opaque 255, reads as negative after the cast to
        // byte.
        short signedAlpha = (byte) alphaPixelValue;
        Assert.assertTrue(signedAlpha < 0);

        Assert.assertEquals(AV_PIX_FMT_YUVA420P, FFDecoderNative.getBufferProviderStats().stats[0].pixFmt);
    }


    /**
     * Expose the data array inherited from the PNG head and tail classes so the test can copy it.
     */
    class PrefixBytes extends PngHeadData {
        public byte[] getBytes() {
            return data;
        }
    }

    class SuffixBytes extends PngTailData {
        public byte[] getBytes() {
            return data;
        }
    }
}
