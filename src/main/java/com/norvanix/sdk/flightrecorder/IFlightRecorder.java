package com.norvanix.sdk.flightrecorder;

/**
 * Records the messages of a client for the categories turned on for it.
 */
public interface IFlightRecorder {

    /**
     * The recorder of a client with no category turned on.
     */
    IFlightRecorder OFF = category -> false;

    boolean isCategoryEnabled(Category category);

    default void record(String message) {
    }

    default void flush() {
    }

    default void stop() {
    }
}
