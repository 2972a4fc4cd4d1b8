/*
 * Runs a blocking operation, typically a stream read or write, on a new thread for each call, and
 * waits on the caller's thread for up to a timeout in milliseconds. read and write pack their
 * arguments into holder objects and pass them through runSecure to secureRead or secureWrite,
 * using readTimeOut or writeTimeOut; the other runSecure overloads use generalTimeOut. runSecure
 * is synchronized, so one instance runs one operation at a time, and it resets mStartTime and
 * retException on every call.
 */
package com.galravo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SecureIO {
	private long mStartTime = -1;
	private long generalTimeOut = 5 * 1000l;
	private long readTimeOut = 10 * 1000l;
	private long writeTimeOut = 10 * 1000l;

	private Exception retException = null;

	/**
	 * Whatever run returns, or any Exception it throws, is carried back to the runSecure caller.
	 * An Error is not caught, so in that case runSecure returns null.
	 */
	public interface ISecureOperation<IN, OUT> {
		public OUT run(IN param) throws IOException;
	}

	public SecureIO(long generalTimeout, long readTimeout, long writeTimeout) {
		this.readTimeOut = readTimeout;
		this.generalTimeOut = generalTimeout;
		this.writeTimeOut = writeTimeout;
	}

	/**
	 * Uses the one value for the general, read and write timeouts.
	 */
	public SecureIO(long generalTimeout) {
		this(generalTimeout, generalTimeout, generalTimeout);
	}

	public long getGeneralTimeOut() {
		return generalTimeOut;
	}

	public void setGeneralTimeOut(long generalTimeOut) {
		this.generalTimeOut = generalTimeOut;
	}

	public long getReadTimeOut()
	{
		return readTimeOut;
	}

	public void setReadTimeOut(long readTimeOut)
	{
		this.readTimeOut = readTimeOut;
	}

	public long getWriteTimeOut()
	{
		return writeTimeOut;
	}

	public void setWriteTimeOut(long writeTimeOut)
	{
		this.writeTimeOut = writeTimeOut;
	}

	public <IN, OUT> OUT runSecure(ISecureOperation<IN, OUT> secureOperation,
								   IN in) throws Exception {
		return runSecure(generalTimeOut, secureOperation, in);
	}

	public <IN, OUT> OUT runSecure(ISecureOperation<IN, OUT> secureOperation)
			throws Exception {
		return runSecure(generalTimeOut, secureOperation, null);
	}

	public <IN, OUT> OUT runSecure(long timeout,
								   ISecureOperation<IN, OUT> secureOperation) throws Exception {
		return runSecure(timeout, secureOperation, null);
	}

	/**
	 * A timeout of 0 makes join wait without limit. On timeout the worker is interrupted and
	 * IOException("Timed out!") is thrown. If the caller is interrupted while waiting, that
	 * InterruptedException is rethrown. Otherwise the worker's exception is rethrown unchanged, or
	 * its result is returned.
	 */
	public synchronized <IN, OUT> OUT runSecure(
			final long timeout, final ISecureOperation<IN, OUT> secureOperation,
			final IN in) throws Exception {
		mStartTime = System.currentTimeMillis();
		retException = null;
		// This call's own result and exception, so a worker that outlives its timeout cannot
		// write into a later call.
		final Object[] out = new Object[2];

		Thread newTread = null;
		try {
			newTread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						out[0] = secureOperation.run(in);
					} catch (Exception e) {
						out[1] = e;
					}
				}
			});
			newTread.start();

			int retry = 0;
			try {
				// Polls at most five times, 5 ms apart, while the worker is still NEW. wait
				// releases this object's monitor while pausing, which needs the method to be
				// synchronized.
				while (newTread.getState() == Thread.State.NEW) {
					if (retry > 4) {
						throw new Exception("Timed out waiting for worker thread to start");
					}
					wait(5);
					retry++;
				}
				newTread.join(timeout);
			} catch (InterruptedException e) {
				retException = e;
			}
		} finally {
			// Runs in finally, so a caller interrupt takes precedence over the timeout check, and
			// a still-running worker is interrupted before the method exits.
			if (retException != null) {
				throw retException;
			} else if (newTread != null && newTread.isAlive()) {
				newTread.interrupt();
				throw new IOException("Timed out!");
			}
		}
		if (out[1] != null) {
			throw (Exception) out[1];
		}
		return (OUT) out[0];
	}

	/**
	 * Bundles the read arguments, because ISecureOperation takes a single parameter.
	 */
	private class SecureInputStreamData {
		InputStream is;
		byte[] buffer;
		int offset;
		int lengths;

		private SecureInputStreamData(InputStream is, byte[] buffer,
									  int offset, int lengths) {
			this.is = is;
			this.buffer = buffer;
			this.offset = offset;
			this.lengths = lengths;
		}
	}

	private class SecureOutputStreamData {
		OutputStream os;
		byte[] buffer;
		int offset;
		int lengths;

		private SecureOutputStreamData(OutputStream os, byte[] buffer,
									   int offset, int lengths) {
			this.os = os;
			this.buffer = buffer;
			this.offset = offset;
			this.lengths = lengths;
		}
	}

	private ISecureOperation<SecureInputStreamData, Integer> secureRead = new ISecureOperation<SecureInputStreamData, Integer>() {

		@Override
		public Integer run(SecureInputStreamData in) throws IOException {
			return Integer.valueOf(in.is.read(in.buffer, in.offset, in.lengths));
		}

	};

	private ISecureOperation<SecureOutputStreamData, Void> secureWrite = new ISecureOperation<SecureOutputStreamData, Void>() {

		@Override
		public Void run(SecureOutputStreamData in) throws IOException {
			in.os.write(in.buffer, in.offset, in.lengths);
			return null;
		}

	};

	public int read(InputStream in, byte[] buffer) throws IOException {
		return read(in, buffer, 0, buffer.length);
	}

	/**
	 * Returns the count from InputStream.read, which is -1 at end of stream. Any failure, a
	 * timeout included, becomes an IOException carrying only the original's toString text.
	 */
	public int read(InputStream in, byte[] buffer, int offset, int count)
			throws IOException {
		try {
			return runSecure(readTimeOut, secureRead,
					new SecureInputStreamData(in, buffer, offset, count)).intValue();
		} catch (Exception e) {
			throw new IOException("" + e);
		}
	}

	public void write(OutputStream out, byte[] buffer) throws IOException {
		write(out, buffer, 0, buffer.length);
	}

	public void write(OutputStream out, byte[] buffer, int offset, int count)
			throws IOException {
		try {
			runSecure(writeTimeOut, secureWrite,
					new SecureOutputStreamData(out, buffer, offset, count));
		} catch (InterruptedException e) {
		} catch (Exception e) {
			throw new IOException("" + e);
		}
	}

	/**
	 * An interrupt ends the sleep early and is ignored, so a timed-out test stream returns soon
	 * after runSecure interrupts it.
	 */
	private static void testLongOperation(long sleep) {
		try {
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
		}
	}

	private static class TestInputStream extends InputStream {
		private final long sleepTime;

		private TestInputStream(long sleepTime) {
			this.sleepTime = sleepTime;
		}

		@Override
		public int read() throws IOException {
			testLongOperation(sleepTime);
 			return -1;
		}
	}

	private static class TestOutputStream extends OutputStream {
		private final long sleepTime;

		private TestOutputStream(long sleepTime) {
			this.sleepTime = sleepTime;
		}

		@Override
		public void write(int oneByte) throws IOException {
			testLongOperation(sleepTime);
		}
	}

	/**
	 * The write uses writeTimeout (1500 ms), not the general 1800 ms.
	 * OutputStream.write(byte[],int,int) calls write(int) once, and that call sleeps 2000 ms, so
	 * the time limit is exceeded and an IOException with "Timed out!" in its text is printed.
	 */
	public static void main(String[] args) {
		long readTimeout = 3000l;
		long writeTimeout = 1500l;
		long streamsGenericTimeout = readTimeout * 6 / 10;
		long streamsSleepTime = 2000l;

		SecureIO secureIO = new SecureIO(streamsGenericTimeout, readTimeout,
				writeTimeout);

		try {
			OutputStream tos = new TestOutputStream(streamsSleepTime);
			secureIO.write(tos, new byte[1], 0, 1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
