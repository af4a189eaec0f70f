package com.norvanix.media.mixer.queue;

import java.util.ArrayDeque;

/**
 * The chunks of one input of a mix, in time order.
 */
public class SourceQueue<I, C> extends ArrayDeque<C> {

    public final I input;

    public SourceQueue(I input) {
        this.input = input;
    }
}
