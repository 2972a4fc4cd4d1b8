/*
 * Downloads one fax page from the server with a GET request, as either a full page or a thumbnail.
 * The request carries the fax id, code, page number and a random value. The thumbnail flag picks
 * only the server page; the constructor used picks what happens to the body, which is either
 * copied into the caller's output stream or decoded into the first slot of the caller's bitmap
 * array. After the body is handled, CONNECTION_END is fired.
 */
package com.galravo.fax2mail.Protocol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Network.NetSettings;
import com.galravo.Protocol.ProtocolException;
import com.galravo.utils.VayoLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.logging.Level;

public class GetFaxPageTransaction extends AbstractTransaction {
	/**
	 * Shared by all instances and seeded from the clock; it feeds only the rand query value.
	 */
	private static final Random mRand = new Random(System.currentTimeMillis());
	
	private final boolean mIsThumb;
	private final String mFaxID;
	private final String mCode;
	private final int mPage;
	
	private byte[] buffer = null; 
	private OutputStream mOutputStream;
	
	/**
	 * One-slot array used as an out-parameter: a non-null array selects bitmap decoding, and the
	 * decoded result lands in index 0.
	 */
	private Bitmap[] mBitmap;
	
	
	private GetFaxPageTransaction(boolean isThumb, String faxID, String code, int page, IConnection io) {
		super("mobileapp", isThumb ? "getfaxth.asp" : "getfaxpg.asp", io);
		mIsThumb = isThumb;
		mFaxID = faxID;
		mCode = code;
		mPage = page;
	}

	/**
	 * Stream mode: the buffer is sized for the copy loop, and this transaction closes the caller's
	 * stream once the body is copied.
	 */
	public GetFaxPageTransaction(boolean isThumb, String faxID, String code, int page, OutputStream outputStream, IConnection io) {
		this(isThumb, faxID, code, page, io);
		mBitmap = null;
		mOutputStream = outputStream;
		buffer = new byte[NetSettings.FILE_BUFFER_SIZE];
	}
	
	/**
	 * Bitmap mode needs no buffer, since the body goes straight to the decoder.
	 */
	public GetFaxPageTransaction(boolean isThumb, String faxID, String code, int page, Bitmap[] bitmap, IConnection io) {
		this(isThumb, faxID, code, page, io);
		mBitmap = bitmap;
		mOutputStream = null;
	}

	@Override
	public void onPrepareHeaders(HttpUrlConnectionWrapper connection) {
	}

	/* (non-Javadoc)
	 * @see com.galravo.fax2mail.Protocol.AbstractTransaction#onPrepareConnection(com.galravo.Network.HttpUrlConnectionWrapper)
	 */
	@Override
	public void onPrepareConnection(HttpUrlConnectionWrapper connection) {
		connection.mRequestMethod = HttpUrlConnectionWrapper.RequestMethod.GET;
		connection.setQueryProperty("faxid", mFaxID);
		connection.setQueryProperty("code", mCode);
		connection.setQueryProperty("page", Integer.toString(mPage));
		// random value to avoid caching
		connection.setQueryProperty("rand", Integer.toString(Math.abs(mRand.nextInt())));
	}

	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper connection) throws ProtocolException {
		return true;
	}

	public boolean isThumb() {
		return mIsThumb;
	}

	/* (non-Javadoc)
	 * @see com.galravo.fax2mail.Protocol.AbstractTransaction#isToProcessRawInputStream()
	 */
	@Override
	public boolean isToProcessRawInputStream() {
		return true;
	}

	@Override
	public void processRawInputStream(final HttpUrlConnectionWrapper connection, final InputStream inputStream) throws Exception {
		VayoLog.log(Level.INFO, "The request to " + getPage() + " result with " + connection.getResponseCode());
				
		// The mode is chosen by whether a bitmap array was given, not by the thumbnail flag.
		if(mBitmap == null){ // we got page image
			int nLen;
			while((nLen = inputStream.read(buffer)) != -1)
				mOutputStream.write(buffer, 0, nLen);
			 mOutputStream.close();
		}else // we got thumbnail
			mBitmap[0] = BitmapFactory.decodeStream(inputStream);
			
		// CONNECTION_END is reported for both modes.
		fireConnectionStateChanged(CONNECTION_END, iConnection);
	}
	
	

}
