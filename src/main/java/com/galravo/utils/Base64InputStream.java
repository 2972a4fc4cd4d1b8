/*
 * Wraps a stream of base 64 text and hands out the decoded bytes one group at a time. Each refill
 * reads four non-blank symbols and decodes them into a small buffer, and reads then copy from that
 * buffer until it is used up.
 */
package com.galravo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends InputStream {

    private final byte[] tmpBuffer = new byte[4];
    private final ByteArrayOutputStream mainBuffer = new ByteArrayOutputStream(3);
    /**
     * Starts above any buffer size, so the first read triggers a refill.
     */
    private int mainBufferOffset = Integer.MAX_VALUE;
    private final InputStream mIStream;

    public Base64InputStream(InputStream is) {
        mIStream = is;
    }

    @Override
    public int read() throws IOException {
        final byte[] rt = new byte[1];
        // The mask keeps a byte of 0xFF as 255, so only end of stream gives -1.
        return read(rt, 0, 1) == -1 ? -1 : (int) (rt[0]) & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        if (mainBufferOffset >= mainBuffer.size()) {
            mainBuffer.reset();
            mainBufferOffset = 0;
            // Four symbols are gathered one at a time, skipping line breaks and other blanks, so
            // a short read or a break never splits a group.
            int count = 0;
            for (int c; count < 4 && (c = mIStream.read()) != -1; ) {
                if (c > ' ') {
                    tmpBuffer[count++] = (byte) c;
                }
            }
            if (count == 0) {
                return -1;
            }
            Base64.decode(tmpBuffer, 0, count, mainBuffer);
        }

        // A single call returns at most the bytes of one group, which is up to three, even when
        // len is larger.
        final byte[] t = mainBuffer.toByteArray();
        int index = off;
        while (mainBufferOffset < mainBuffer.size() && index < off + len) {
            b[index++] = t[mainBufferOffset++];
        }

        return index - off;
    }

}
