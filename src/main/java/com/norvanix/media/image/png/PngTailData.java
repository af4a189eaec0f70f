package com.norvanix.media.image.png;

import java.util.Arrays;

/**
 * The second half of the test PNG of {@link PngHeadData}.
 */
public class PngTailData {

    protected byte[] data = Arrays.copyOfRange(PngHeadData.PNG, PngHeadData.PNG.length / 2, PngHeadData.PNG.length);
}
