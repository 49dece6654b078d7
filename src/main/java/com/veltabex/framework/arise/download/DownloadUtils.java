/*
 * Filesystem helpers for downloads: create a file along with its missing parent directories, and
 * delete files or whole directory trees. Each reports the outcome as a boolean, with IO problems
 * returned as false rather than thrown.
 */
package com.veltabex.framework.arise.download;

import android.support.annotation.NonNull;

import com.veltabex.framework.arise.utils.SALog;

import java.io.File;
import java.io.IOException;

public class DownloadUtils {

    private static final String TAG = "SA-sdk.Download";

    public static boolean createFile(@NonNull File file){
        boolean result = false;
        if (file == null) {
            SALog.e(TAG, String.format("%s.createFile() failed (reason: null argument).", DownloadUtils.class.getSimpleName()));
            return result;
        }
        // An existing regular file is accepted as it is; a directory at this path falls through,
        // and createNewFile later returns false for it.
        if (file.exists() && file.isFile()) {
            SALog.i(TAG, String.format("%s.createFile() aborted (reason: file exists).", DownloadUtils.class.getSimpleName()));
            result = true;
            return result;
        }
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            SALog.e(TAG, String.format("%s.createFile() failed (reason: null parent file).", DownloadUtils.class.getSimpleName()));
            return result;
        }
        if (!createDirectory(parentFile)) {
            SALog.e(TAG, String.format("%s.createFile() failed (reason: failed to create parent directory).", DownloadUtils.class.getSimpleName()));
            return result;
        }
        try {
            // createNewFile returns false if something appeared at the path after the check above,
            // so that race also reports failure.
            result = file.createNewFile();
        } catch (IOException ioe) {
            SALog.e(TAG, String.format("%s.createFile() failed (reason: IOException occurred when performing createNewFile())", DownloadUtils.class.getSimpleName()), ioe);
            return result;
        }
        return result;
    }

    public static boolean createDirectory(@NonNull File file){
        boolean result = false;
        if (file == null) {
            SALog.e(TAG, String.format("%s.createDirectory() failed (reason: null argument).", DownloadUtils.class.getSimpleName()));
            return result;
        }
        if (file.exists() && file.isDirectory()) {
            result = true;
            SALog.i(TAG, String.format("%s.createDirectory() aborted (reason: file exists).", DownloadUtils.class.getSimpleName()));
            return result;
        }
        // mkdirs also creates missing ancestors, and it returns false if the path already exists
        // as a regular file.
        result = file.mkdirs();
        return result;
    }

    public static boolean deleteFile(@NonNull File file){
        if (file != null && file.exists() && file.isFile()) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * Deletes depth-first: files and subdirectories go first, and the directory itself goes only
     * if a fresh listing shows it empty. Any entry that could not be deleted leaves the directory
     * in place and yields false.
     */
    public static boolean deleteDirectory(@NonNull File directory){
        boolean result = false;
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return result;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return result;
        }
        for (File f : files) {
            if (f.isFile()) {
                deleteFile(f);
            } else if (f.isDirectory()) {
                deleteDirectory(f);
            }
        }
        files = directory.listFiles();
        if (files != null && files.length == 0) {
            result = directory.delete();
        }
        return result;
    }
}
