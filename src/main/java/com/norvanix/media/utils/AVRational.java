package com.norvanix.media.utils;

/**
 * A rational number, as a time base: num/den seconds per unit.
 */
public class AVRational {

    private final int numerator;
    private final int denominator;

    public AVRational(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public int getNumerator() {
        return numerator;
    }

    public int getDenominator() {
        return denominator;
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
