/*
 * Keeps the working copies of one fax's files in the storage directory handed to AbstractStorage,
 * in the order they were added. Each add writes a new numbered file there and records its source
 * as the original. JPEG and PNG photos go through FaxFile.ImageOptimization, other formats are
 * copied as they are, bitmaps are compressed to JPEG, and a fax_scenario entry is expanded into
 * one copy per file it lists. remove and clear delete only temporary copies from disk, and
 * FaxScenario reads the raw list to save the originals.
 */
package com.galravo.fax2mail.Data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.galravo.utils.FileUtils;
import com.galravo.utils.Utils;
import com.galravo.utils.VayoLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

public class FaxFileList extends AbstractStorage implements Iterable<FaxFile> {

    private Vector<FaxFile> mFileList = new Vector<>();

    public FaxFileList(File storageDir) throws IOException {
        super(storageDir);
    }

    /**
     * A negative counter means the current list size, so a third jpg file is named "2_tmpFax.jpg",
     * or the next number after it whose file is not on disk, so a listed copy is never overwritten.
     */
    private String composeFileName(int counter, FaxFile.MimeType mimeType) {
        if(counter < 0){
            counter = mFileList.size();
            while (new File(mStorageDir, counter + "_tmpFax." + mimeType.extension).exists())
                counter++;
        }
        return counter + "_tmpFax." + mimeType.extension;
    }

    /**
     * A fax_scenario file returns one entry per scenario file; any other type returns a
     * one-element array.
     */
    public FaxFile[] add(FaxFile inputFile) {
        if (inputFile.getMimeType() == FaxFile.MimeType.fax_scenario)
            return addFaxScenarioFile(inputFile.getFaxScenario()).toArray(new FaxFile[0]);
        else
            return new FaxFile[] {add(inputFile, inputFile.getMimeType())};
    }

    public FaxFile add(File inputFile, FaxFile.MimeType mimeType) {
        FaxFile outputFile = null;
        try {
            // The outer catch logs this case, and null is returned because outputFile has not been
            // assigned yet.
            if (mimeType == null)
                throw new NullPointerException("MimeType can't be null");
            outputFile = new FaxFile(mStorageDir, composeFileName(-1, mimeType), mimeType);
            outputFile.setOriginalFile(inputFile);
            try {
                // GIF, TIFF and every type not listed reach the default branch and are copied
                // unchanged.
                switch (mimeType) {
                    case image_jpeg:
                    case image_jpg:
                        FaxFile.ImageOptimization.optimizeAndStore(inputFile, new FileOutputStream(outputFile), Bitmap.CompressFormat.JPEG);
                        break;
                    case image_png:
                        FaxFile.ImageOptimization.optimizeAndStore(inputFile, new FileOutputStream(outputFile), Bitmap.CompressFormat.PNG);
                        break;
                    case application_doc:
                    case application_docx:
                    case text_plain:
                    case application_pdf:
                    default:
                        FileUtils.copyFiles(inputFile, outputFile);
                }
            } catch (Exception e) {
                VayoLog.log(Level.SEVERE, "Failed to optimize image fax", e);
                FileUtils.copyFiles(inputFile, outputFile);
            }
            mFileList.add(outputFile);
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, String.format("Unable to copy file [%s]", inputFile));
        }
        return outputFile;
    }

    private List<FaxFile> addFaxScenarioFile(FaxScenario faxScenario) {
        final Vector<FaxFile> faxFileList = new Vector<FaxFile>();
        if (faxScenario != null) {
            // Missing or unreadable files are skipped. A file whose extension matches no MimeType
            // gives a null type, so add returns null and that null is placed in the result.
            for (File file : faxScenario) {
                if (file.exists() && file.canRead())
                    faxFileList.add(add(file, FaxFile.MimeType.guessFromExtension(file)));
            }
        }
        return faxFileList;
    }

    /**
     * Stores the bitmap as it is, as a full-quality JPEG, without thresholding. If the target
     * cannot be opened, it returns null and nothing is listed.
     */
    public FaxFile add(File originalFile, Bitmap inputBitmap) {
        FaxFile outputFile = null;
        FileOutputStream outputStream = null;
        try {
            outputFile = new FaxFile(mStorageDir, composeFileName(-1, FaxFile.MimeType.image_jpg),
                    FaxFile.MimeType.image_jpg);
            outputFile.setOriginalFile(originalFile);
            outputStream = new FileOutputStream(outputFile);
            inputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            mFileList.add(outputFile);
        } catch (FileNotFoundException e) {
            VayoLog.log(Level.WARNING, "Unable to store tmp fax",e);
            outputFile = null;
        } finally {
            if (outputStream!=null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    VayoLog.log(Level.SEVERE,"Unable to close stream of file: " + outputFile);
                }
            }
        }
        return outputFile;
    }

    /**
     * An index out of range returns null. A temporary file whose deletion fails is still returned
     * even though it stays in the list.
     */
    public FaxFile remove(int index){
        FaxFile file = null;
        try {
            file = mFileList.get(index);
            remove(file);
        } catch (Exception e) {
            file = null;
            VayoLog.log(Level.WARNING, "Unable to remove tmp fax", e);
        }
        return file;
    }

    /**
     * A temporary file leaves the list only if deleting it from disk succeeds or it is already
     * gone. Other files leave the list and stay on disk.
     */
    public void remove(FaxFile file){
        try {
            if (!file.isTemporary() || file.delete() || !file.exists())
                mFileList.remove(file);
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to remove tmp fax", e);
        }
    }

    public FaxFile get(int index) {
        FaxFile inputFile = null;
        try {
            inputFile = mFileList.get(index);
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to return a faxFile ", e);
            inputFile = null;
        }
        return inputFile;
    }

    public Bitmap getBitmap(int index) {
        return getBitmap(index, null);
    }

    /**
     * With no limit, the file is decoded at full size. Otherwise a bounds-only pass lets
     * Utils.calculateInSampleSize pick a sample size from the size limit. A bad index or an
     * undecodable file returns null.
     */
    public Bitmap getBitmap(int index, Rect sizeLimit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Rect outRect = new Rect();
        Bitmap bitmap = null;
        try {
            if (sizeLimit == null) {
                options.inSampleSize = 1;
            } else {
                options.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeFile(mFileList.get(index).getAbsolutePath(), options);
                options.inSampleSize = Utils.calculateInSampleSize(options, sizeLimit);

                // Decoding bounds only yields no bitmap
                if (bitmap != null)
                    bitmap.recycle();
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(mFileList.get(index).getAbsolutePath(), options);
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to create a bitmap ", e);
            return null;
        } finally {
            // Only the bounds-pass result can be held in bitmap; the returned bitmap is never
            // assigned to it, so it is not recycled here.
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    public int size() {
        return mFileList.size();
    }

    /**
     * Ends only once each file at index 0 has left the list under remove(FaxFile)'s rule.
     */
    public void clear(){
        while (size() > 0){
            remove(0);
        }
    }

    /**
     * This is the Vector's own iterator, so adding or removing through this list while iterating
     * makes it throw ConcurrentModificationException.
     */
    @Override
    public Iterator<FaxFile> iterator() {
        return mFileList.iterator();
    }

    /**
     * Returns the live list, not a copy, for FaxScenario's constructor in this package.
     */
    Vector<FaxFile> getRawList() {
        return mFileList;
    }
}
