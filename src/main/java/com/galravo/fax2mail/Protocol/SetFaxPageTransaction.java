/*
 * Uploads one fax page image as a multipart/form-data POST and then checks the server's JSON
 * reply. onPrepareHeaders builds fileHeader and sets a fixed body length from the header, the
 * image file's size and the closing boundary. processRawOutputStream writes those same three
 * pieces, so onPrepareHeaders must run first. onProcessResponse parses the reply into
 * ResponseError and accepts only a result of "OK".
 */
package com.galravo.fax2mail.Protocol;

import android.annotation.TargetApi;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.ProtocolException;
import com.galravo.utils.VayoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.logging.Level;

public class SetFaxPageTransaction extends AbstractTransaction {
	private final String mFaxId;
	private final String mCode;
	private final int mPage;
	private final File mImageFile;
	private final String mFormPrefix;
	
	/**
	 * Marks where the multipart part starts and ends. It is used in both the Content-Type header
	 * and the body, so the two always agree.
	 */
	private final String BOUNDARY = "+++++";
	/**
	 * A 3000-byte copy buffer kept on the instance and reused for each read of the image file.
	 */
	private final byte[] buffer = new byte[3000];
	/**
	 * Set by onPrepareHeaders and read by processRawOutputStream. It stays null until headers are
	 * prepared.
	 */
	private String fileHeader = null;
	
	public SetFaxPageTransaction(String faxId, String code, int pageNum,
			File imageFile, IConnection iConnection) {
		// The query repeats the page fields, e.g. faxId "7", code "ab", page 2 gives
		// "updfaxpg.asp?faxid=7&code=ab&page=2".
		super("mobileapp", String.format("updfaxpg.asp?faxid=%s&code=%s&page=%d", faxId, code, pageNum), iConnection);
		
		mFaxId = faxId;
		mCode = code;
		mPage = pageNum;
		mImageFile = imageFile;
		
		mFormPrefix = String.format("faxid=%s&code=%s&page=%d&data=", mFaxId, mCode, mPage);
	}
	
	@Override
	public void onPrepareConnection(
			HttpUrlConnectionWrapper inHttpUrlConnectionWrapper) {
		inHttpUrlConnectionWrapper.mRequestMethod = HttpUrlConnectionWrapper.RequestMethod.POST;
	}

	@Override
	public void onPrepareHeaders(
			HttpUrlConnectionWrapper inHttpUrlConnectionWrapper) {
		// The part names the field Filedata and adds ".png" to the file's name, so a file "page1"
		// is sent as "page1.png".
		fileHeader = String.format("--%s\r\n", BOUNDARY) + 
	            "Content-Disposition: form-data; name=\"Filedata\"; filename=\"" +
	            mImageFile.getName() + ".png" + "\"\r\n" +
	            "Content-Type: image/png\r\n\r\n";
		
		// Output must be enabled before any body can be written to the connection.
		inHttpUrlConnectionWrapper.mHttpURLConnection.setDoOutput(true);
		inHttpUrlConnectionWrapper.mHttpURLConnection.setDoInput(true);
		
		// header bytes + file content + closing boundary
		long contentLength = fileHeader.getBytes().length + mImageFile.length() + ("\r\n--" + BOUNDARY + "--\r\n").length();
		
		// Must equal the bytes written in processRawOutputStream: header, file bytes, closing
		// boundary. For example, a 120-byte header, a 50,000-byte file and 13 give 50,133. The
		// int cast keeps it within Integer.MAX_VALUE.
		inHttpUrlConnectionWrapper.mHttpURLConnection.setFixedLengthStreamingMode((int) contentLength);
		// The boundary in this header lets the server split the body at the same "+++++" markers
		// that processRawOutputStream writes.
		inHttpUrlConnectionWrapper.setRequestProperty(
                "Content-Type", "multipart/form-data;boundary=" + BOUNDARY);        
	}

	@Override
	public boolean isToProcessRawOutputStream() {
		// Returning true selects the raw-stream path, so the request body comes from
		// processRawOutputStream.
		return true;
	}

	@Override
	public boolean onProcessResponse(
			HttpUrlConnectionWrapper inHttpUrlConnectionWrapper)
			throws ProtocolException {
		// The catch below also catches the ProtocolException thrown for a non-OK result. Every
		// failure, including a null or unparsable body, therefore leaves as the parse-failure
		// exception.
		try {
			final Gson gson = new GsonBuilder().create();
			// The body is decoded as UTF-8, and the result field is compared with "OK" ignoring
			// case.
			final ResponseError error = gson.fromJson(new String(inHttpUrlConnectionWrapper.getInputBuffer(), "UTF-8"), ResponseError.class);
			if (!"OK".equalsIgnoreCase(error.getResult()))
				throw new ProtocolException("Server returned error upon page update: " + error);

		} catch (Exception e) {
			throw new ProtocolException("Unable to parse page update response");
		}
		return true;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.FROYO)
	public void processRawOutputStream(
			HttpUrlConnectionWrapper inHttpUrlConnectionWrapper,
			OutputStream out) throws Exception {
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(mImageFile);

			// The write order here (header, file bytes, closing boundary) must match the sum used
			// for the fixed streaming length.
			out.write(fileHeader.getBytes());
			int count = 0;
			while ((count = fileIn.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes());
		} catch (Exception e) {
			VayoLog.log(Level.SEVERE, "Critical error occurred while trying to update fax page");
		} finally {
			// Both streams are closed, including the output stream that was passed in, which ends
			// the request body.
			if(fileIn != null)
				fileIn.close();
			if(out != null)
				out.close();
		}
	}

}
