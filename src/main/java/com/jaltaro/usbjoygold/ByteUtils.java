/*
 * Static helpers that convert primitive values to and from byte arrays, and bytes to and from
 * strings, hex and binary text. Floats and doubles are packed little-endian, while long, int and
 * short are packed big-endian, so each decoder must be paired with its own encoder. The array
 * helpers build on the single-value ones by joining or slicing 4-byte groups.
 */
package com.jaltaro.usbjoygold;

import java.io.UnsupportedEncodingException;

public class ByteUtils {
    /**
     * Digit table for hex: a nibble 0–15 indexes a character, and indexOf maps a digit back. Only
     * uppercase digits are found by indexOf.
     */
    static final String HEX_CHARS="0123456789ABCDEF";

    public static byte booleanToByte(boolean value) {
        // True becomes 0xFF (-1 as a signed byte). byteToBoolean treats every nonzero byte as
        // true, so 0x01 also reads as true.
        return value ? (byte) 0xFF : 0x00;
    }

    public static boolean byteToBoolean(byte value) {
        return value != 0x00;
    }

    // little-endian
    public static byte[] floatToBytes(float f) {
        byte[] bytes = new byte[4];
        // Works on the IEEE-754 bit pattern, so floatToIntBits collapses every NaN to one form;
        // e.g. 1.0f has bits 0x3F800000 and yields {0x00, 0x00, 0x80, 0x3F}.
        int bits = Float.floatToIntBits(f);
        bytes[0] = (byte) (bits & 0xff);
        bytes[1] = (byte) ((bits >> 8) & 0xff);
        bytes[2] = (byte) ((bits >> 16) & 0xff);
        bytes[3] = (byte) ((bits >> 24) & 0xff);
        return bytes;
    }

    // little-endian
    public static byte[] doubleToBytes(double d) {
        byte[] bytes = new byte[8];
        // Same layout as floatToBytes, but eight bytes; the lowest byte of the bit pattern goes
        // first.
        long bits = Double.doubleToLongBits(d);
        bytes[0] = (byte) (bits & 0xff);
        bytes[1] = (byte) ((bits >> 8) & 0xff);
        bytes[2] = (byte) ((bits >> 16) & 0xff);
        bytes[3] = (byte) ((bits >> 24) & 0xff);
        bytes[4] = (byte) ((bits >> 32) & 0xff);
        bytes[5] = (byte) ((bits >> 40) & 0xff);
        bytes[6] = (byte) ((bits >> 48) & 0xff);
        bytes[7] = (byte) ((bits >> 56) & 0xff);
        return bytes;
    }

    // big-endian
    public static byte[] longToBytes(long l) {
        byte[] result = new byte[8];
        // The most significant byte goes to index 0; e.g. 0x0102 gives {0,0,0,0,0,0,0x01,0x02}.
        result[7] = (byte) (l & 0xFF);
        result[6] = (byte) ((l >> 8) & 0xFF);
        result[5] = (byte) ((l >> 16) & 0xFF);
        result[4] = (byte) ((l >> 24) & 0xFF);
        result[3] = (byte) ((l >> 32) & 0xFF);
        result[2] = (byte) ((l >> 40) & 0xFF);
        result[1] = (byte) ((l >> 48) & 0xFF);
        result[0] = (byte) ((l >> 56) & 0xFF);
        return result;
    }

    // big-endian
    public static byte[] intToBytes(int i) {
        byte[] result = new byte[4];
        // 258 (0x00000102) becomes {0x00, 0x00, 0x01, 0x02}; negative values keep their
        // two's-complement bytes, so -1 gives four 0xFF.
        result[3] = (byte) (i & 0xFF);
        result[2] = (byte) ((i >> 8) & 0xFF);
        result[1] = (byte) ((i >> 16) & 0xFF);
        result[0] = (byte) ((i >> 24) & 0xFF);
        return result;
    }

    // big-endian
    public static byte[] shortToBytes(short s) {
        byte[] result = new byte[2];
        result[1] = (byte) (s & 0xFF);
        // The shift keeps the sign bit, but masking with 0xFF keeps only the low byte, so -2
        // becomes {0xFF, 0xFE}.
        result[0] = (byte) ((s >> 8) & 0xFF);
        return result;
    }

    public static byte[] floatArrayToBytes(float[] floatArray) {
        // Four bytes per float: element i fills indices 4i to 4i+3, each group little-endian as in
        // floatToBytes.
        byte[] result = new byte[floatArray.length * 4];
        for (int i = 0; i < floatArray.length; i++) {
            byte[] floatBytes = floatToBytes(floatArray[i]);
            for (int j = 0; j < 4; j++) {
                result[(i * 4) + j] = floatBytes[j];
            }
        }
        return result;
    }

    public static float[] bytesToFloatArray(byte[] byteArray) {
        // Trailing bytes that do not fill a group of four are ignored: a 10-byte input yields two
        // floats.
        float[] result = new float[byteArray.length / 4];
        // One scratch buffer serves every element; bytesToFloat reads it before the next copy
        // overwrites it.
        byte[] floatBytes = new byte[4];
        for (int i = 0; i < result.length; i++) {
            System.arraycopy(byteArray, i * 4, floatBytes, 0, 4);
            result[i] = bytesToFloat(floatBytes);
        }
        return result;
    }

    public static float bytesToFloat(byte[] bytes) {
        // Masking each byte with 0xFF stops sign extension; without it a byte such as 0x80 would
        // set all higher bits. bytes[0] is the lowest byte, matching floatToBytes, and fewer than
        // four bytes throws ArrayIndexOutOfBoundsException.
        int bits = ((int) bytes[0] & 0xFF) |
                (((int) bytes[1] & 0xFF) << 8) |
                (((int) bytes[2] & 0xFF) << 16) |
                (((int) bytes[3] & 0xFF) << 24);
        return Float.intBitsToFloat(bits);
    }

    public static double bytesToDouble(byte[] bytes) {
        // Each byte is cast to long before shifting, because an int shift by 32 or more would wrap
        // the shift count.
        long bits = ((long) bytes[0] & 0xFF) |
                (((long) bytes[1] & 0xFF) << 8) |
                (((long) bytes[2] & 0xFF) << 16) |
                (((long) bytes[3] & 0xFF) << 24) |
                (((long) bytes[4] & 0xFF) << 32) |
                (((long) bytes[5] & 0xFF) << 40) |
                (((long) bytes[6] & 0xFF) << 48) |
                (((long) bytes[7] & 0xFF) << 56);
        return Double.longBitsToDouble(bits);
    }

    public static long bytesToLong(byte[] bytes) {
        // Inverse of longToBytes: bytes[0] is the most significant byte.
        long result = ((long) bytes[7] & 0xFF) |
                (((long) bytes[6] & 0xFF) << 8) |
                (((long) bytes[5] & 0xFF) << 16) |
                (((long) bytes[4] & 0xFF) << 24) |
                (((long) bytes[3] & 0xFF) << 32) |
                (((long) bytes[2] & 0xFF) << 40) |
                (((long) bytes[1] & 0xFF) << 48) |
                (((long) bytes[0] & 0xFF) << 56);
        return result;
    }

    public static int bytesToInt(byte[] bytes) {
        // Inverse of intToBytes; the shift by 24 puts bytes[0] into the sign bit, so four 0xFF
        // bytes give -1.
        int result = (bytes[3] & 0xFF) |
                ((bytes[2] & 0xFF) << 8) |
                ((bytes[1] & 0xFF) << 16) |
                ((bytes[0] & 0xFF) << 24);
        return result;
    }

    public static short bytesToShort(byte[] bytes) {
        // Narrowing the int to short restores the sign: {0xFF, 0xFE} gives -2.
        return (short) ((bytes[1] & 0xFF) |
                ((bytes[0] & 0xFF) << 8));
    }

    public static byte[] stringToUtf8Bytes(String str) {
        // Starts empty so that a failed conversion returns zero bytes instead of null; a null str
        // throws inside the try and is caught too.
        byte[] result = new byte[0];
        try {
            result = str.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String utf8BytesToString(byte[] bytes) {
        // Only UnsupportedEncodingException is caught; in that case the empty string is returned.
        String result = "";
        try {
            result = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String bytesToBinaryString(byte[] bytes) {
        // Each byte becomes eight characters, most significant bit first; e.g. 5 gives 00000101.
        String result = "";

        for (int i = 0; i < bytes.length; i++) {
            StringBuilder byteBinaryString = new StringBuilder("00000000");
            // Bit j is written at index 7-j so bit 0 lands rightmost; a negative byte sign-extends
            // on the shift, but only bits 0–7 are read.
            for (int j = 0; j < 8; j++)
                if ((((bytes[i] >> j) & 1) > 0))
                    byteBinaryString.setCharAt(7 - j, '1');

            result += byteBinaryString.toString();
        }
        return result;
    }

    public static String byteToHex(byte bytes) {
        // Wraps the byte in a one-element array to reuse the hex loop; 0xAB yields AB.
        byte[] bytes2 =new byte[1];
        bytes2[0]=bytes;
        StringBuilder hex = new StringBuilder(2 * bytes2.length);
        for (byte b : bytes2) {
            // The high nibble picks the first digit and the low nibble the second; masking before
            // the shift keeps the index in 0–15 for negative bytes.
            hex.append(HEX_CHARS.charAt((b & 0xF0) >> 4)).append(HEX_CHARS.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    public String bytesToHex(byte[] bytes) {
        // A null input returns null, not an empty string.
        if(bytes != null) {
            StringBuilder hex = new StringBuilder(2 * bytes.length);
            for (byte b : bytes) {
                hex.append(HEX_CHARS.charAt((b & 0xF0) >> 4)).append(HEX_CHARS.charAt((b & 0x0F)));
            }
            return hex.toString();
        }else{
            return null;
        }
    }

    public static boolean arraysEqualUpTo(byte[] array1, byte[] array2, int n) {
        // Compares only the first n entries: n = 0 returns true, and an array shorter than n
        // throws ArrayIndexOutOfBoundsException.
        for(int i=0;i<n;i++) {
            if(array1[i]!=array2[i]){
                return false;
            }
        }
        return true;
    }

    public byte[] hexToBytes(String hex) {
        int sz=0;
        // Two hex digits per byte; with an odd length, the last pass reads past the end at
        // charAt(i + 1) and throws.
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0, k = hex.length(); i < k; i += 2) {
            // For example "3F" gives (3 << 4) | 15 = 63.
            sz = (HEX_CHARS.indexOf(hex.charAt(i)) << 4) | HEX_CHARS.indexOf(hex.charAt(i + 1));
            bytes[i / 2] = (byte) sz;
        }
        return bytes;
    }
}
