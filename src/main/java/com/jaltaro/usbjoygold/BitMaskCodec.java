/*
 * Static helpers that read controller reports through a ButtonMapping's bit mask. Single bits are
 * set, cleared or matched. Stick and slider values are assembled from whichever report bits the
 * mask selects, in ascending order. encode and decode convert between masks and the stored '0'/'1'
 * strings. toAxisValues and readAnalogValue share readBits, which reads at most 62 mask bits;
 * centred then turns each stick half into a signed value.
 */
package com.jaltaro.usbjoygold;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Bit work on controller reports. Bit n is bit n % 8 (least significant first) of byte n / 8,
 * the order of BitSet.valueOf. Stored masks are strings of '0' and '1' in that bit order, at
 * least 64 characters long, so "10000000..." is bit 0 of byte 0.
 */
public class BitMaskCodec {
    private static final int MIN_CHARS = 64;

    public static String encode(BitSet bits) {
        // An empty BitSet encodes as 64 zeros; one with bit 70 set gives 71 characters.
        int len = Math.max(MIN_CHARS, bits.length());
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(bits.get(i) ? '1' : '0');
        }
        return sb.toString();
    }

    /**
     * Any character other than '1' reads as a clear bit.
     */
    public static BitSet decode(String text) {
        // Trailing zeros are not kept. A 100-character string whose last '1' is at index 80
        // re-encodes to 81 characters, and never fewer than 64.
        BitSet bits = new BitSet(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '1') {
                bits.set(i);
            }
        }
        return bits;
    }

    /**
     * The bits of the first length bytes; missing bytes read as zero.
     */
    public static BitSet toBitSet(int length, byte[] data) {
        // copyOf pads a short report with zeros or cuts a long one to length bytes.
        return BitSet.valueOf(Arrays.copyOf(data, length));
    }

    /**
     * Sets (value 1) or clears bit bitIndex in data and returns data.
     */
    public static byte[] setButtonBit(byte[] data, int bitIndex, int value) {
        if (value != 0) {
            // Bit 10 is byte 1, mask 4; an index past the array throws
            // ArrayIndexOutOfBoundsException.
            data[bitIndex / 8] |= (byte) (1 << (bitIndex % 8));
        } else {
            data[bitIndex / 8] &= (byte) ~(1 << (bitIndex % 8));
        }
        return data;
    }

    /**
     * buttonMask as ButtonMapping derives it: mask bits in bits 8-15, their pressed values in 0-7.
     */
    public static boolean isButtonPressed(byte[] report, int buttonByte, int buttonMask) {
        // buttonMask 0x0F01 tests the low nibble for 0x01: byte 0x21 counts as pressed, 0x03 does
        // not. A zero mask or a byte past the report never counts.
        int mask = (buttonMask >> 8) & 255;
        return mask != 0 && buttonByte < report.length && (report[buttonByte] & mask) == (buttonMask & 255);
    }

    /**
     * A stick's X and Y, centred at 0: the lower half of the mask's bits is X, the upper half Y.
     * Eight bits per axis give -128 to 127.
     */
    public static int[] toAxisValues(ButtonMapping entry, byte[] data) {
        BitSet mask = entry.getBitMask();
        // Sixteen mask bits at 8 to 23 give half 8, and split walks to the ninth set bit, 16. X
        // then reads bits 8-15 and Y bits 16-23. An odd count gives Y the extra bit.
        int half = mask.cardinality() / 2;
        int split = mask.nextSetBit(0);
        for (int i = 0; i < half; i++) {
            split = mask.nextSetBit(split + 1);
        }
        int[] axes = new int[2];
        // With an empty mask, split is -1, both ranges read nothing, and both axes are 0.
        axes[0] = centred(readBits(mask, 0, split < 0 ? 0 : split, data), half);
        axes[1] = centred(readBits(mask, split < 0 ? 0 : split, Integer.MAX_VALUE, data), mask.cardinality() - half);
        if (entry.stickFlipXAxis) {
            axes[0] = -axes[0];
        }
        if (entry.stickFlipYAxis) {
            axes[1] = -axes[1];
        }
        return axes;
    }

    /**
     * A slider's reading from all of the mask's bits, from 0 up; flipped it counts down from the
     * largest value those bits hold.
     */
    public static long readAnalogValue(ButtonMapping entry, byte[] data) {
        BitSet mask = entry.getBitMask();
        long value = readBits(mask, 0, Integer.MAX_VALUE, data);
        if (entry.sliderFlipAxis) {
            // Eight bits flipped: 0 reads 255 and 255 reads 0.
            value = ((1L << Math.min(mask.cardinality(), 62)) - 1) - value;
        }
        return value;
    }

    public static int shiftRight(int value, int n) {
        return value >> n;
    }

    public static int shiftLeft(int value, int n) {
        return value << n;
    }

    /**
     * The mask bits in [from, to) read as one number, the lowest bit first.
     */
    private static long readBits(BitSet mask, int from, int to, byte[] data) {
        long value = 0;
        int shift = 0;
        // Each mask bit in range adds one result bit; a mask bit past the data reads as 0.
        for (int i = mask.nextSetBit(from); i >= 0 && i < to && shift < 62; i = mask.nextSetBit(i + 1)) {
            if (i / 8 < data.length && (data[i / 8] & (1 << (i % 8))) != 0) {
                value |= 1L << shift;
            }
            shift++;
        }
        return value;
    }

    private static int centred(long value, int bitCount) {
        if (bitCount <= 0) {
            return 0;
        }
        // Eight bits map 0 to -128, 128 to 0 and 255 to 127.
        return (int) (value - (1L << Math.min(bitCount - 1, 30)));
    }
}
