package com.galravo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Refills by decoding at most four source bytes at a time into mainBuffer, then serves bytes from
 * there until it is used up.
 */
public class Base64InputStream extends InputStream {

    private final byte[] tmpBuffer = new byte[4];
    private final ByteArrayOutputStream mainBuffer = new ByteArrayOutputStream(3);
    /**
     * Starting past any possible size forces a refill on the first read.
     */
    private int mainBufferOffset = Integer.MAX_VALUE;
    private final InputStream mIStream;

    public Base64InputStream(InputStream is) {
        mIStream = is;
    }

    @Override
    public int read() throws IOException {
        final byte[] rt = Base64.decode(new byte[4]);
        return ((int) (rt[0]) & 0xff) << 16 | ((int) (rt[1]) & 0xff) << 8 | (int) (rt[2]) & 0xff;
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
            // A short read is decoded with its actual count.
            final int count = mIStream.read(tmpBuffer);
            if (count == -1) {
                return -1;
            }
            Base64.decode(tmpBuffer, 0, count, mainBuffer);
        }

        final byte[] t = mainBuffer.toByteArray();
        int index = off;
        while (mainBufferOffset < mainBuffer.size() && index < len) {
            b[index++] = t[mainBufferOffset++];
        }

        return index;
    }

}
