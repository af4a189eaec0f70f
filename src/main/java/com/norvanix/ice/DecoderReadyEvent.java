package com.norvanix.ice;

/**
 * Fired into a socket's pipeline once the SRTP keys are set: the decoder then decrypts media.
 */
public class DecoderReadyEvent {
}
