package com.galravo.Syshelper.DeviceInfo;

import android.content.Context;
import android.os.StatFs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.FileUtils;
import com.galravo.utils.VayoLog;

import java.io.File;
import java.util.Vector;
import java.util.logging.Level;

public class StorageInfo extends Vector<StorageInfo.Storage> implements IDynamicInfo<StorageInfo> {

    /**
     * Shared by all instances; the first non-null context passed is kept.
     */
    private static Context context;

    public StorageInfo(Context c) {
        if (context == null) context = c;
    }

    class Storage {
        @SuppressWarnings("deprecation")
        public Storage(String root) {
            this.rootPath = root;
            StatFs fs = new StatFs(root);
            // Casting to long before multiplying avoids int overflow: 1,000,000 blocks of 4096
            // bytes is 4,096,000,000.
            total = (long) fs.getBlockCount() * (long) fs.getBlockSize();
            free = (long) fs.getFreeBlocks() * (long) fs.getBlockSize();
            available = (long) fs.getAvailableBlocks()
                    * (long) fs.getBlockSize();
            // Used bytes; free counts reserved blocks too, while available counts only what apps
            // may use.
            value = total - free;
        }

        @Expose @SerializedName("root")
        public final String rootPath;

        @Expose @SerializedName("total")
        public final Long total;

        @Expose @SerializedName("free")
        public final Long free;

        @Expose @SerializedName("available_for_apps")
        public final Long available;

        @Expose @SerializedName("value")
        public final Long value;
    }


    @Override
    public StorageInfo update() {
        // Cleared first so vanished roots drop out; on failure this returns null and the list may
        // hold partial entries.
        this.clear();
        try {
            for (File root : FileUtils.resolveRoots(context)) {
                this.add(new Storage(root.getAbsolutePath()));
            }
            return this;
        } catch (Exception e) {
            VayoLog.log(Level.SEVERE, "Unable to retrieve StorageInfo", e);
        }
        return null;
    }

}
