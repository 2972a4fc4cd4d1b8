/*
 * Encodes written bytes to base 64 and passes the text on to a wrapped stream. Bytes are encoded
 * only in whole groups of three, and up to two bytes wait in leftOver between writes. flush writes
 * that tail with padding and seals the stream, so writes fail until reset is called.
 */
package com.galravo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends OutputStream {

    private final byte[] leftOver = new byte[3];
    private int leftOverSize = 0;
    /**
     * flush sets this even when nothing is pending, and write checks it first.
     */
    private boolean isFlashed = false;
    /**
     * Counts the bytes encoded by write, but not the tail that flush writes.
     */
    private long processedByteCount = 0;
    private final Base64.Type mType;
    private final OutputStream mOutputStream;

    public Base64OutputStream(OutputStream os, Base64.Type type) {
        mOutputStream = os;
        mType = type;
    }

    public Base64OutputStream(OutputStream os) {
        this(os, Base64.Type.CUSTOM);
    }

    @Override
    public void write(final int b) throws IOException {
        // A single byte goes through the array path, so it joins the pending group like any other
        // data.
        write(new byte[]{
                (byte) ((b) & 0xff)});
    }

    public void flush() throws IOException {
        if (!isFlashed && leftOverSize > 0) {
            final ByteArrayOutputStream tmp = new ByteArrayOutputStream(4);
            Base64.encode(leftOver, 0, leftOverSize, tmp, mType);
            tmp.close();
            mOutputStream.write(tmp.toByteArray());
        }
        isFlashed = true;
        mOutputStream.flush();
    }

    /**
     * Clears the pending bytes and the sealed state. The wrapped stream and anything already
     * written to it are left as they are.
     */
    public void reset() {
        leftOverSize = 0;
        isFlashed = false;
        processedByteCount = 0;
    }

    public void close() throws IOException {
        if (!isFlashed) {
            flush();
        }
        mOutputStream.close();
    }

    public void write(final byte data[], int offset, final int len) throws IOException {
        if (isFlashed) {
            throw new IOException("Unable to write to flashed stream... call reset after flash");
        }

        final int end = offset + len;
        final ByteArrayOutputStream tmp = new ByteArrayOutputStream(4 * (len / 3));
        // Pending bytes are first topped up to a full group from the new data, keeping groups
        // aligned across calls; too few new bytes just wait with them.
        int leftOverShift = leftOverSize;
        while (leftOverShift < 3 && offset < end) {
            leftOver[leftOverShift++] = data[offset++];
        }
        if (leftOverShift < 3) {
            leftOverSize = leftOverShift;
            return;
        }
        Base64.encode(leftOver, 0, 3, tmp, mType);
        processedByteCount += 3;

        // Example: with two bytes pending and five new ones, the first new byte completes the
        // group. Four remain, so three are encoded here and one is kept.
        leftOverSize = (end - offset) % 3;
        final int processRightLimit = end - leftOverSize;
        Base64.encode(data, offset, processRightLimit - offset, tmp, mType);
        // The completed pending group and the bulk part go out together in one write.
        mOutputStream.write(tmp.toByteArray());
        processedByteCount += processRightLimit - offset;
        leftOverShift = 0;
        for (int i = processRightLimit; i < end; i++) {
            leftOver[leftOverShift++] = data[i];
        }
    }

    public void write(final byte data[]) throws IOException {
        write(data, 0, data.length);
    }
}
