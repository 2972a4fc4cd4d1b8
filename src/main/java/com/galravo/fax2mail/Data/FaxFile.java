/*
 * Represents a file queued for faxing as a java.io.File that also carries its mime type, an
 * optional server ID, the original it was copied from and, for the fax_scenario type, a
 * FaxScenario to expand. MimeType maps extensions and "content/type" strings to the supported
 * formats and their icons. ImageOptimization turns a photo into a black-and-white page. It decodes
 * a downscaled bitmap, converts it to luminance grey, applies Bradley local thresholding over an
 * integral image and compresses the result to a stream. clone copies the whole object through Java
 * serialization.
 */
package com.galravo.fax2mail.Data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galravo.fax2mail.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;

public class FaxFile extends File implements Serializable, Cloneable {

    private String 		    mServerID 		= null;
    /**
     * The source this working copy was made from; isTemporary compares against it, and FaxScenario
     * saves it instead of the copy.
     */
    private File            originalFile    = null;
    /**
     * Set only by the FaxScenario constructor; FaxFileList.add(FaxFile) expands it into one copy
     * per listed file.
     */
    private FaxScenario     mFaxScenario    = null;
    private final MimeType  mimeType;

    /**
     * Each constant holds the content part, the subtype, the file extension and a drawable id for
     * its icon; fax_scenario holds -1 in place of a drawable.
     */
    public enum MimeType {
        image_jpeg(     "image", "jpeg", "jpeg",    R.drawable.ico_file_jpg),
        image_jpg(      "image", "jpg", "jpg",      R.drawable.ico_file_jpg),
        image_png(      "image", "png", "png",      R.drawable.ico_file_png),
        image_gif(      "image", "gif", "gif",      R.drawable.ico_file_png),
        image_tiff(     "image", "tiff", "tiff",    R.drawable.ico_file_tiff),
        image_tif(      "image", "tif", "tif",      R.drawable.ico_file_tiff),
        application_doc("application", "msword", "doc", R.drawable.ico_file_doc),
        application_docx("application", "vnd.openxmlformats-officedocument.wordprocessingml.document", "docx", R.drawable.ico_file_doc),
        text_plain(        "text", "plain", "txt", R.drawable.ico_file_doc),
        application_pdf("application", "pdf", "pdf", R.drawable.ico_file_pdf),
        fax_scenario(     "fax", "fs", "fs", -1);

        public final String content;
        public final String type;
        public final String extension;
        public final int resourceId;

        MimeType(String content, String type, String extension, int resourceId) {
            // Lowercasing here keeps getMimeType output uniform, while the lookups below still
            // compare ignoring case.
            this.content      = content.toLowerCase();
            this.type         = type.toLowerCase();
            this.extension    = extension.toLowerCase();
            this.resourceId   = resourceId;
        }

        public String getMimeType() {return content + "/" + type;}
        public String getContent() {return content;}
        public String getType() {return type;}
        public String getExtension() {return extension;}

        /**
         * Matches the whole "content/type" string ignoring case, so "IMAGE/JPEG" and "image/jpg"
         * both pass, while a value with parameters such as "image/png; q=1" does not.
         */
        public static boolean isSupported(String mimeType) {
            if (mimeType == null || "".equals(mimeType))
                return false;
            for (MimeType supportedMimeType : MimeType.values()) {
                if (mimeType.equalsIgnoreCase(supportedMimeType.getMimeType()))
                    return true;
            }
            return false;
        }

        public static MimeType guessFromExtension(File file) {
            if (file == null)
                return null;
            final String absPath = file.getAbsolutePath();
            // With no dot, lastIndexOf gives -1 and the whole path is tried as an extension, which
            // matches nothing. A path ending in a dot gives startIndex equal to the length and
            // returns null. For "/sdcard/a.PNG" the text after the dot is "PNG", which yields
            // image_png.
            final int  startIndex = absPath.lastIndexOf('.') + 1;
            return (startIndex < absPath.length() ? guessFromExtension(absPath.substring(startIndex)) : null);
        }

        /**
         * Returns the first constant in declaration order whose extension matches ignoring case,
         * so "jpeg" gives image_jpeg and "jpg" gives image_jpg.
         */
        public static MimeType guessFromExtension(String fileExt) {
            if (fileExt == null || "".equals(fileExt))
                return null;
            for (MimeType supportedMimeType : MimeType.values()) {
                if (fileExt.equalsIgnoreCase(supportedMimeType.extension))
                    return supportedMimeType;
            }
            return null;
        }
    }

    public FaxFile(File dir, String child, MimeType mimeType) {
        super(dir, child);
        this.mimeType = mimeType;
    }

    public FaxFile(String path, MimeType mimeType) {
        super(path);
        this.mimeType = mimeType;
    }

    /**
     * The only constructor that attaches a scenario; the mime type is forced to fax_scenario so
     * FaxFileList.add routes it to scenario expansion.
     */
    public FaxFile(String path, FaxScenario faxScenario) {
        super(path);
        this.mFaxScenario = faxScenario;
        this.mimeType = MimeType.fax_scenario;
    }

    public FaxFile(String dirPath, String name, MimeType mimeType) {
        super(dirPath, name);
        this.mimeType = mimeType;
    }

    public FaxFile(URI uri, MimeType mimeType) {
        super(uri);
        this.mimeType = mimeType;
    }

    public String getServerID(){
        return mServerID;
    }

    public void setServerID(String serverID){
        mServerID = serverID;
    }

    public void setOriginalFile(File originalFile) {
        this.originalFile = originalFile;
    }

    public File getOriginalFile() {
        return this.originalFile;
    }

    /**
     * True only when an original is set and names another path than this file (File.equals compares
     * pathnames), as a working copy does. FaxFileList deletes from disk only these files, and
     * FaxScenario keeps their originals.
     */
    public boolean isTemporary() {
        return originalFile != null && !this.equals(originalFile);
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public FaxScenario getFaxScenario() {
        return mFaxScenario;
    }

    /**
     * Writes this object to a byte array and reads it back, so the copy gets its own originalFile
     * and FaxScenario objects instead of sharing them, while the enum mimeType resolves to the
     * same constant. A serialization failure returns null rather than throwing. Both streams are
     * closed in the finally block, and errors from closing are only printed.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        ObjectOutputStream objectOutputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteOutputStream);
            objectOutputStream.writeObject(this);
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(byteOutputStream.toByteArray());
            objectInputStream = new ObjectInputStream(byteInputStream);
            return objectInputStream.readObject();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static helpers that turn a decoded photo into pure black or white pixels.
     */
    public static class ImageOptimization {

        /**
         * The decoded bitmap is downsampled until neither side exceeds these limits.
         */
        private static final int MAX_WIDTH              = 2100;
        private static final int MAX_HEIGHT             = 2100;
        /**
         * A window of 100 gives a half-width of 50, so each pixel is compared with the mean of
         * about a 100 by 100 block around it, clipped at the image edges.
         */
        private static final int WINDOW_SIZE            = 100;
        private static final float BRIGHTNESS_DIFFERENCE_LIMIT = 0.25f;

        // Luminance-preserving grayscale coefficients
        private static final double redCoefficient      = 0.2125;
        private static final double greenCoefficient    = 0.7154;
        private static final double blueCoefficient     = 0.0721;

        /**
         * Replaces each ARGB pixel in place with its luminance, repeated in red, green and blue,
         * with alpha forced opaque. For example, pure red (255, 0, 0) becomes 0.2125 * 255 =
         * 54.19, truncated to 54.
         */
        private static void applyGreyScale(int[] rgbArr) {
            int dstRed, dstGreen, dstBlue, luminance;
            for (int i = 0; i < rgbArr.length; i++) {
                dstRed      = ((rgbArr[i] >> 16) & 0xff);
                dstGreen    = ((rgbArr[i] >> 8)  & 0xff);
                dstBlue     = ((rgbArr[i]) & 0xff);
                luminance = (int) (redCoefficient * dstRed
                        + greenCoefficient * dstGreen
                        + blueCoefficient * dstBlue);
                rgbArr[i] = 0xFF000000 | (luminance << 16) | (luminance << 8) | luminance;
            }
        }

        /**
         * Bradley adaptive thresholding using an integral image.
         */
        private static void applyBradleyLocalThreshold(int[] rgbArr, int width, int height) {
            // Passing 0 and 0f makes the overload below fall back to WINDOW_SIZE and
            // BRIGHTNESS_DIFFERENCE_LIMIT.
            applyBradleyLocalThreshold(rgbArr, width, height, 0, 0f);
        }

        private static void applyBradleyLocalThreshold(int[] rgbArr, int width, int height,
                                                       int windowSize, float brightnessDifferenceLimit) {
            // The sums are taken before the loop, so overwriting pixels with black or white below
            // does not change any window mean. Each pixel's own grey is read just before that
            // pixel is written.
            int[][] pixelSumArr = prepareIntegralImage(rgbArr, width, height);

            brightnessDifferenceLimit = (brightnessDifferenceLimit > 0) ? brightnessDifferenceLimit : BRIGHTNESS_DIFFERENCE_LIMIT;
            int widthMinus1 = width - 1;
            int heightMinus1 = height - 1;
            int windowSizeHalve =  ((windowSize < 1) ? WINDOW_SIZE : windowSize) / 2;
            // With the default limit of 0.25, this multiplier is 0.75.
            float brightnessDifferenceMulti = (1f - brightnessDifferenceLimit);

            for (int rowIdx = 0 ; rowIdx < height; rowIdx++) {
                int rowIdxMin = rowIdx - windowSizeHalve;
                int rowIdxMax = rowIdx + windowSizeHalve;

                // Clipping keeps the window inside the image, so border pixels use a smaller,
                // one-sided window.
                rowIdxMin = (rowIdxMin < 0) ? 0 : rowIdxMin;
                rowIdxMax = (rowIdxMax > heightMinus1) ? heightMinus1 : rowIdxMax;

                for (int colIdx = 0; colIdx < width; colIdx++) {
                    int colIdxMin = colIdx - windowSizeHalve;
                    int colIdxMax = colIdx + windowSizeHalve;
                    colIdxMin = (colIdxMin < 0) ? 0 : colIdxMin;
                    colIdxMax = (colIdxMax > widthMinus1) ? widthMinus1 : colIdxMax;

                    // Inclusion-exclusion on the integral image gives the grey sum over rows
                    // rowIdxMin+1 through rowIdxMax and columns colIdxMin+1 through colIdxMax.
                    int subRectPixelSum = pixelSumArr[rowIdxMax][colIdxMax] + pixelSumArr[rowIdxMin][colIdxMin]
                            - pixelSumArr[rowIdxMin][colIdxMax] - pixelSumArr[rowIdxMax][colIdxMin];
                    // This count matches the rows and columns the sum covers. For an image one
                    // pixel wide or high it is 0; 0.0/0 is NaN, which casts to 0, so every pixel
                    // ends white.
                    int subRectPixelCount = (rowIdxMax - rowIdxMin) * (colIdxMax - colIdxMin);

                    // windowed mean sub image
                    int pixelAvgBrightness = (int) ((double) subRectPixelSum / subRectPixelCount * brightnessDifferenceMulti);
                    // A pixel turns black only when it is darker than 75% of its window mean. With
                    // a mean of 200, the threshold is 150, so grey 140 becomes 0 and grey 160
                    // becomes 255.
                    int thresholdedGrey = (getGrey(rgbArr, rowIdx, colIdx, width) < pixelAvgBrightness) ? 0 : 255;

                    rgbArr[(rowIdx * width) + colIdx] = 0xFF000000 | (thresholdedGrey << 16) | (thresholdedGrey << 8) | thresholdedGrey;
                }
            }
        }

        /**
         * The red channel equals grey after applyGreyScale.
         */
        private static int getGrey(int[] rgbArr, int row, int col, int width) {
            return ((rgbArr[row * width + col] >> 16) & 0xff);
        }

        /**
         * Entry [r][c] holds the grey sum over rows 1 through r and columns 1 through c. Row 0 and
         * column 0 stay zero, so the window lookups need no bounds special case. At the 2100 by
         * 2100 maximum, the total is at most 4,410,000 * 255 = 1,124,550,000, which still fits in
         * an int.
         */
        private static int[][] prepareIntegralImage(int[] pixel, int width, int height) {
            int sum;
            int[][] pixelSumArr = new int[height][width];

            for (int i = 0; i < height - 1; i++) {
                for (int j = 0; j < width - 1; j++) {
                    sum = pixelSumArr[i + 1][j] + pixelSumArr[i][j + 1] + getGrey(pixel, (i + 1), (j + 1), width) - pixelSumArr[i][j];
                    pixelSumArr[i + 1][j + 1] = sum;
                }
            }
            return pixelSumArr;
        }

        /**
         * Decodes inputFile at a reduced size, binarizes it and compresses it into outputStream.
         * The stream is written but not closed here, so the caller owns it.
         */
        public static void optimizeAndStore(File inputFile, OutputStream outputStream, Bitmap.CompressFormat compressFormat) throws Exception {
            Bitmap bitmap = null;
            try {
                // Caps the ARGB_8888 bitmap at 30% of the maximum heap, counting 4 bytes per
                // pixel.
                final long maxMemory = Math.round(Runtime.getRuntime().maxMemory() * 0.3);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Only bounds are decoded while the sample size doubles. A 5000x3000 photo is
                // 5000x3000 at 1, 2500x1500 at 2 (still too wide), and 1250x750 at 4, where it
                // fits and is then fully decoded.
                for (int sampleSize = 1; ; sampleSize *= 2) {
                    options.inSampleSize = sampleSize;
                    BitmapFactory.decodeFile(inputFile.getAbsolutePath(), options);
                    if (options.outHeight > MAX_HEIGHT || options.outWidth > MAX_WIDTH ||
                            (maxMemory < options.outHeight * options.outWidth * 4))
                        continue;
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // decodeFile returns null for data it cannot decode. The calls below then
                    // throw NullPointerException, which FaxFileList.add catches by copying the
                    // file unchanged.
                    bitmap = BitmapFactory.decodeFile(inputFile.getAbsolutePath(), options);
                    break;
                }
                final int w = bitmap.getWidth();
                final int h = bitmap.getHeight();
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                // Recycling the decoded bitmap before createBitmap keeps only one full-size bitmap
                // alive alongside the pixel array.
                bitmap.recycle();
                applyGreyScale(pixels);
                applyBradleyLocalThreshold(pixels, w, h);
                bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);

                // Quality 100 gives the least lossy JPEG; PNG output is lossless and ignores the
                // quality value.
                bitmap.compress(compressFormat, 100, outputStream);

            } finally {
                if (bitmap != null)
                    bitmap.recycle();
            }
        }
    }

}
