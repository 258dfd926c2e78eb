package net.mivorio.dev459376.app637018;

import android.os.Environment;

final class StorageChecker {

    private StorageChecker() {
    }

    /** Whether the external storage that holds the download cache can be written. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
