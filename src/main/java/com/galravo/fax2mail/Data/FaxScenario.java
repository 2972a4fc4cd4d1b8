/*
 * Records a fax's phone number, its message and the original files behind a FaxFileList's
 * temporary copies. The field names are given for Gson, and the class is Java-serializable so
 * FaxFile.clone can copy it. Iterating it gives those originals, which FaxFileList.add turns back
 * into fresh working copies.
 */
package com.galravo.fax2mail.Data;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class FaxScenario implements Serializable, Iterable<File> {

    @SerializedName("phoneNumber")
    private String mPhoneNumber = "";

    @SerializedName("message")
    private String mMessage = "";

    /**
     * Holds the originals, not the working copies, so the files still exist after the copies are
     * deleted.
     */
    @SerializedName("fileList")
    private Vector<File> mFileList = new Vector<File>();


    /**
     * Null phone or message becomes "", and a null list gives an empty scenario. Only the
     * originals of temporary files (working copies) are kept.
     */
    public FaxScenario(String phoneNumber, String message, Vector<FaxFile> fileList) {
        mPhoneNumber = (phoneNumber == null) ? "" : phoneNumber;
        mMessage = (message == null) ? "" : message;
        if (fileList != null) {
            for (FaxFile faxFile : fileList) {
                if (faxFile.isTemporary())
                    mFileList.add(faxFile.getOriginalFile());
            }
        }
    }

    /**
     * A null list is passed on as null, which gives an empty file list.
     */
    public FaxScenario(String phoneNumber, String message, FaxFileList fileList) {
        this(phoneNumber, message, ((fileList == null) ? null : fileList.getRawList()));
    }

    /**
     * Yields the originals in the order their copies appeared in the FaxFileList.
     */
    @Override
    public Iterator<File> iterator() {
        return mFileList.iterator();
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getMessage() {
        return mMessage;
    }
}
