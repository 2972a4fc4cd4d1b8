/*
 * Groups file helpers for copying, recursive deletion, symbolic links made with the ln command,
 * and finding writable external storage roots on Android. Root discovery checks the primary
 * external storage folder and then the colon-separated lists in two environment variables. It
 * keeps each folder that is a readable and writable directory where a test file can really be
 * created, and drops paths that land on the same volume. RootDir makes that deduplication work
 * through its equals and hashCode, and its creation counter sets the final order.
 */
package com.galravo.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.logging.Level;

public class FileUtils {

    public static void copyFiles(File source, File target) throws IOException {
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(target);
            copyStreams(fis, fos);
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Both streams are closed when copying ends or fails, so callers must not use them afterwards.
     * The loop stops at the first read that returns 0 or -1.
     */
    public static void copyStreams(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Empties the tree from the bottom up and ignores failures on children. The result only tells
     * whether path itself was deleted.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            final File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (path.delete());
    }

    public static void createSymLink(File target, File link, final boolean overwriteIfExists)
            throws NullPointerException, IOException, InterruptedException {
        if (target == null || link == null) {
            throw new NullPointerException("Source " + target + " or Destination " + link + " can not be NULL");
        }

        // Comparing canonical paths also catches a link that already resolves to target, and that
        // link is then kept.
        if (link.getCanonicalPath().equals(target.getCanonicalPath())) {
            return;
        }

        if (link.exists()) {
            if (!overwriteIfExists) {
                throw new IOException("File already exists: " + link);
            } else if (!link.delete()) {
                throw new IOException("Unable to dispose of symlink " + link);
            }
        }

        // Error output is merged into standard output and read fully before waitFor, so the child
        // cannot stall on a full pipe and its messages end up in the exception text.
        final Process process = new ProcessBuilder("ln", "-s", target.getCanonicalPath(), link.getAbsolutePath())
                .redirectErrorStream(true).start();
        final StringBuilder result = new StringBuilder();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }

        process.waitFor();

        if (process.exitValue() != 0) {
            throw new IOException(
                    "Operation failed with code" + process.exitValue() + " source: " + target.getAbsolutePath() +
                            " destination: " + link.getAbsolutePath() + "[" + result + "]");
        }
    }

    /**
     * Unlike deleteDirectory, this stops at the first child that cannot be deleted, leaves the
     * parent in place as well and returns false.
     */
    public static boolean deleteRecursive(final File fileOrDirectory) {
        boolean result = true;

        if (fileOrDirectory.isDirectory()) {
            final File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (final File child : files) {
                    if (result) {
                        result = deleteRecursive(child);
                    } else {
                        break;
                    }
                }
            }
        }
        if (result) {
            result = fileOrDirectory.delete();
        }
        return result;
    }

    /**
     * Synchronized, so the shared RootDir counter is advanced by only one caller at a time.
     */
    public synchronized static File[] resolveRoots(Context context) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            //no roots on unmounted
            return new File[0];
        }

        HashSet<RootDir> roots = new HashSet<RootDir>();

        RootDir lastRootDir = null;
        try {
            lastRootDir = new RootDir(Environment.getExternalStorageDirectory().getCanonicalPath());
            // A failure here, including an exception from checkWrite, is only logged, so the
            // environment lists are still searched.
            if (lastRootDir.isDirectory() && lastRootDir.canRead() && lastRootDir.canWrite()) {
                checkWrite(lastRootDir);
                roots.add(lastRootDir);
            } else {
                throw new Exception("Root won't be added because of state\nisDir: " + lastRootDir.isDirectory()
                        + " canRead: " + lastRootDir.canRead() + " canWrite " + lastRootDir.canWrite());
            }
        } catch (Exception e) {
            VayoLog.log(Level.INFO, "Root: " + lastRootDir + " won't be added");
        }

        // HashSet.add keeps the entry that is already present, so a path found again on the same
        // volume does not replace the earlier one.
        resolveRootFromEnvironment(roots, "EXTERNAL_STORAGE");
        resolveRootFromEnvironment(roots, "SECONDARY_STORAGE");

        RootDir[] sortedRoots = new RootDir[roots.size()];
        roots.toArray(sortedRoots);

        VayoLog.log(Level.INFO, "Resolved roots: " + roots);

        // Sorting by creation index restores discovery order, with primary storage first, since a
        // HashSet keeps no order.
        Arrays.sort(sortedRoots, new Comparator<RootDir>() {
            @Override
            public int compare(final RootDir lhs, final RootDir rhs) {
                return lhs.itemIndex - rhs.itemIndex;
            }
        });

        return sortedRoots;
    }

    private static void resolveRootFromEnvironment(HashSet<RootDir> roots, String envVariable) {
        String envStorage = System.getenv(envVariable);

        if (!TextUtils.isEmpty(envStorage)) {
            for (final String storage : envStorage.split(":")) {
                if (!storage.contains("Usb")) {
                    File storageDir = new File(storage);
                    try {
                        // StatFs is built before the checks, so a path it cannot read fails into
                        // the catch and is only logged.
                        StatFs stat = new StatFs(storage);
                        if (storageDir.isDirectory() && storageDir.canRead() && storageDir.canWrite() && stat.getBlockCount() >= 1) {
                            checkWrite(storageDir);
                            roots.add(new RootDir(storageDir.getCanonicalPath()));
                        } else {
                            throw new Exception("Root won't be added because of state\nisDir: "
                                    + storageDir.isDirectory() + " canRead: " + storageDir.canRead() + " canWrite "
                                    + storageDir.canWrite());
                        }
                    } catch (Exception e) {
                        VayoLog.log(Level.INFO, "Root: " + storageDir + " won't be added");
                    }

                }
            }
        }
    }

    /**
     * Proves by actually creating a file that rootDir accepts writes, which the permission flags
     * checked by callers do not show. A stale test file is removed first, and the finally deletes
     * the new one whether or not creation worked.
     */
    private static void checkWrite(File rootDir) throws IOException {
        File file = null;
        try {
            file = new File(rootDir, ".__checkWrite.tmp");
            if (file.exists() && !file.delete()) {
                throw new IOException("Unable to delete previous file: " + file);
            } else if (!file.createNewFile()) {
                throw new IOException("Unable to create file: " + file);
            }
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * A File whose equality means the same volume: two roots are equal when their paths match or
     * when StatFs reports the same block size and block count. itemIndex records creation order
     * across all instances, and the counter is never reset.
     */
    private static class RootDir extends File {
        private static int itemCounter;
        private int itemIndex = 0;

        private RootDir(File dir, String name) {
            super(dir, name);
            setItemIndex();
        }

        private RootDir(String path) {
            super(path);
            setItemIndex();
        }

        private RootDir(String dirPath, String name) {
            super(dirPath, name);
            setItemIndex();
        }

        private RootDir(URI uri) {
            super(uri);
            setItemIndex();
        }

        private void setItemIndex() {
            this.itemIndex = itemCounter++;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean equals(Object o) {

            // Any File can compare equal to a root, not only a RootDir.
            if (!(o instanceof File)) {
                return false;
            }

            if (super.equals(o)) {
                return true;
            }

            // different paths on the same volume are treated as the same root
            StatFs stat1 = new StatFs(this.getAbsolutePath());
            StatFs stat2 = new StatFs(((File) o).getAbsolutePath());

            return stat1.getBlockSize() == stat2.getBlockSize() && stat1.getBlockCount() == stat2.getBlockCount();
        }

        @SuppressWarnings("deprecation")
        @Override
        public int hashCode() {
            StatFs stat = new StatFs(this.getAbsolutePath());
            // Packs the low 16 bits of the block count above the low 16 bits of the block size, so
            // roots that are equal by volume share a hash. For example, a count of 0x12345 and a
            // size of 4096 give 0x23451000. Each call logs the result.
            int r = ((stat.getBlockCount() & 0xFFFF) << 16) | ((stat.getBlockSize() & 0xFFFF));
            VayoLog.log(Level.INFO, String.format("Hash for path: %s [0x%02X]", this.getAbsolutePath(), r));
            return r;
        }
    }

}
