/*
 * Encodes bytes to base 64 text and decodes it back, using three alphabets that differ only in
 * their last symbols and padding sign. Encoding reads each group of three bytes as one 24-bit
 * number and writes four 6-bit symbols from the chosen Type's alphabet, then pads a short final
 * group. Decoding maps each symbol back through decode(char), which accepts the symbols of all
 * three alphabets at once, and joins four of them into up to three bytes. The stream classes in
 * this package call the ranged encode and decode to work on one group at a time.
 */
package com.galravo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64 {

    /**
     * Each alphabet holds 65 chars: indexes 0 to 63 are the symbols, and encode uses the last one
     * as padding.
     */
    public static enum Type {
        CUSTOM("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!-_".toCharArray()),
        URL_SAFE("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_=".toCharArray()),
        DEFAULT("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray());

        private final char[] template;

        private Type(char[] template) {
            this.template = template;
        }

    }

    /**
     * While this is true, encode writes no CRLF breaks between groups.
     */
    static boolean DONT_BREAK_LINES = true;

    public static void encode(byte[] data, ByteArrayOutputStream os) throws IOException {
        encode(data, os, Type.CUSTOM);
    }

    /**
     * The buffer starts at four times the input size, which is more than the 4/3 ratio needs. Any
     * exception, including one from a null array, gives an empty string instead.
     */
    public static String encodeToString(byte[] data, Type type) {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length * 4);
            encode(data, baos, type);
            return baos.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void encode(byte[] data, ByteArrayOutputStream os, Type type) throws IOException {
        encode(data, 0, data.length, os, type);
    }

    public static void encode(byte[] data, int offset, int length, ByteArrayOutputStream os, Type type) throws IOException {
        final char[] template = type.template;
        // The padding sign is the last alphabet entry, for example '=' for DEFAULT.
        final char padding = template[template.length - 1];
        if (data != null) {

            final int len = offset + length;
            // The main loop runs while at least three bytes remain from i. For example, offset 0
            // and length 5 give fastEnd 2, so one full group is encoded and i stops at 3.
            final int fastEnd = len - 3;
            int i = offset;
            int charsOnLine = 0;
            for (; ; ) {

                if (i > fastEnd) {
                    break;
                }
                int d = ((((int) data[i++]) & 0xff) << 16) | ((((int) data[i++]) & 0xff) << 8) | (((int) data[i++]) & 0xff);
                os.write(template[(d >> 18) & 0x3f]);
                os.write(template[(d >> 12) & 0x3f]);
                os.write(template[(d >> 6) & 0x3f]);
                os.write(template[d & 0x3f]);

                if (!DONT_BREAK_LINES && ((charsOnLine++) >= 75)) {

                    os.write('\r');
                    os.write('\n');
                    charsOnLine = 0;
                }
            }

            // Two leftover bytes give 16 bits, written as three symbols plus one padding sign, as
            // in the length-5 example where i is 3. One leftover byte gives two symbols and two
            // padding signs. With no leftover, neither branch runs.
            if (i == len - 2) {
                int d = ((((int) data[i++]) & 0xff) << 16) | ((((int) data[i++]) & 0xff) << 8);
                os.write(template[(d >> 18) & 0x3f]);
                os.write(template[(d >> 12) & 0x3f]);
                os.write(template[(d >> 6) & 0x3f]);
                os.write(padding);
            } else if (i == len - 1) {
                int d = ((((int) data[i++]) & 0xff) << 16);
                os.write(template[(d >> 18) & 0x3f]);
                os.write(template[(d >> 12) & 0x3f]);
                os.write(padding);
                os.write(padding);
            }
        }
    }

    /**
     * Returns the 6-bit value of one symbol from its place in the shared letter and digit range.
     * For example, 'a' gives 97 - 97 + 26 = 26 and '5' gives 53 - 48 + 52 = 57. Any char not
     * listed throws IllegalArgumentException.
     */
    static int decode(char c) {

        if (c >= 'A' && c <= 'Z') {
            return ((int) c) - 65;
        } else if (c >= 'a' && c <= 'z') {
            return ((int) c) - 97 + 26;
        } else if (c >= '0' && c <= '9') {
            return ((int) c) - 48 + 26 + 26;
        } else {
            // This switch accepts the last symbols of every alphabet together, and the padding
            // signs read as zero bits.
            switch (c) {
                case '+':
                case '!':
                    return 62;
                case '/':
                case '-':
                    return 63;
                case '=':
                case '_':
                    return 0;
                default:
                    throw new IllegalArgumentException("Illegal base64 symbol: '" + c + "' arrived");
            }
        }
    }

    /**
     * Decodes a whole array into a fresh buffer, passing the array's length as the end index of
     * the ranged decode.
     */
    public static byte[] decode(byte[] data) throws IOException {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            decode(data, 0, data.length, baos);
            return baos.toByteArray();
        } finally {
            if (baos != null) {
                baos.close();
            }
        }
    }

    /**
     * The loop runs while i < end, so end is an index, not a length. After skipping blanks a full
     * quadruple must follow; a truncated group reads past it and fails with an index exception.
     */
    public static void decode(byte[] data, int offset, int end, ByteArrayOutputStream os) throws IOException {
        int i = offset;
        char c = ' ';
        for (; i < end; i += 4) {
            // skip whitespace and control characters before the next quadruple
            for (; i < end; i++) {
                c = (char) data[i];
                if (c > ' ') {
                    break;
                }
            }
            if (i == end) {
                return;
            }
            // Four 6-bit values are packed into one 24-bit word, with the first symbol in the
            // highest bits.
            int word = decode(c) << 18;
            int next = decode((char) data[i + 1]);
            word += next << 12;
            char c2 = (char) data[i + 2];
            next = decode(c2);
            word += next << 6;
            char c3 = (char) data[i + 3];
            next = decode(c3);
            word += next;
            // Example: "TQ==" gives 19 and 16, so the first byte is (19 << 2) | (16 >> 4) = 77. A
            // padding sign in the third or fourth place ends the whole decode, so nothing after a
            // padded group is read.
            os.write((word >> 16) & 0xff);
            if (c2 == '=' || c2 == '_') {
                return;
            }
            os.write((word >> 8) & 0xff);
            if (c3 == '=' || c3 == '_') {
                return;
            }
            os.write(word & 0xff);
        }
    }
}
