/*
 * Lists the storage roots with their usable and total space. It starts with the primary external
 * storage directory, adds the root of each per-app external files folder, skips paths already
 * listed, and then measures each path.
 */
package com.kk.poem.common;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage roots packages can be moved to: the primary external storage and each other root
 * the app has a files folder on.
 */
public class StorageVolumes {
    private static final String APP_DATA_DIR = "/Android/data/";

    public static class StorageVolume {
        public String path;
        public long freeBytes;
        public long totalBytes;
    }

    public static List<StorageVolume> getVolumes(Context context) {
        List<StorageVolume> volumes = new ArrayList<StorageVolume>();
        List<String> paths = new ArrayList<String>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                // A folder such as /storage/sdcard1/Android/data/pkg/files is cut back to
                // /storage/sdcard1. When the marker is absent, or the path starts with it (pos is
                // -1 or 0), the path is kept whole.
                int pos = path.indexOf(APP_DATA_DIR);
                if (pos > 0) {
                    path = path.substring(0, pos);
                }
                // A trimmed root equal to one already listed, such as the primary storage, is
                // skipped. The result is the primary root first, then the other roots in
                // getExternalFilesDirs order.
                if (!paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
        for (String path : paths) {
            File root = new File(path);
            StorageVolume volume = new StorageVolume();
            volume.path = path;
            // File.getUsableSpace and getTotalSpace return 0 for a path that names no partition,
            // so such a root is listed as 0 of 0 bytes.
            volume.freeBytes = root.getUsableSpace();
            volume.totalBytes = root.getTotalSpace();
            volumes.add(volume);
        }
        return volumes;
    }
}
