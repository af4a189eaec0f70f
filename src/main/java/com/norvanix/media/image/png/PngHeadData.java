/*
 * Draws a 320x240 ARGB image with its lower right quarter filled in one opaque colour, encodes it
 * once as PNG into static bytes, and keeps the first half; PngTailData copies the rest from the
 * same bytes.
 */
package com.norvanix.media.image.png;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The first half of a test PNG: 320x240, transparent but for its opaque lower right quarter.
 */
public class PngHeadData {

    static final byte[] PNG = draw();
    /**
     * For an odd length the extra byte goes to the tail, e.g. 1001 bytes split as 500 and 501.
     */
    protected byte[] data = Arrays.copyOf(PNG, PNG.length / 2);

    private static byte[] draw() {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(255, 160, 0));
        graphics.fillRect(160, 120, 160, 120);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }
}
