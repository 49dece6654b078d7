package com.veltabex.framework.arise.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * FileManager class is the class that deals with actual file system.
 *
 * This class includes:
 *  1. Getter methods for getting internal storage directories
 *  2. Methods for Arise SDK specific file/directory creation, copy and delete
 *  3. Miscellaneous utility methods for file I/O
 */
public class FileManager {

    private static final String TAG = "SA-sdk.FileManager";                                         // Log tag
    /**
     * Created eagerly when the class loads, so sharedManager never returns null and needs no
     * locking.
     */
    private static FileManager sManager = new FileManager();                                        // static instance
    public static FileManager sharedManager() {
        return sManager;
    }
    private FileManager() {                                                                         // constructor MUST NOT be accessible from outside to facilitate singleton pattern
    }

    // Folder names used by the SDK under the private asset directory.
    protected static final String FOLDER_NAME_ASSET = "arise";
    /**
     * These folders are siblings of "arise" inside the private directory, not subfolders of it.
     * The PDF folder does not share the "arise" prefix.
     */
    protected static final String FOLDER_NAME_POSTER = FOLDER_NAME_ASSET + "_poster";              // folder containing poster assets.
    protected static final String FOLDER_NAME_USER_INTERFACE = FOLDER_NAME_ASSET + "_user_interface";// folder containing user interface assets.
    protected static final String FOLDER_NAME_PDF = "snap_arise_pdf";                              // folder containing PDF files.

    protected static final String ALGORITHM_MD5 = "MD5";                                            // MD5 algorithm

    /**
     * Get the handle to the directory based on provided context from system.
     * @param context Activity context
     * @return handle to the system folder
     */
    private File privateAssetDirectory(@NonNull Context context) {
        // getDir creates the directory if it is absent and prefixes the name with "app_", so the
        // folder on disk is app_assets in the app's data directory, accessible only to this app.
        return context.getDir("assets", Context.MODE_PRIVATE);
    }

    /**
     * Get the asset directory of SnapARise under the system provided asset directory.
     * @return File
     */
    public File getAssetDirectory(Context context) {
        File file;
        if (context == null) {
            file = null;
        } else {
            // If a regular file already sits at this path, mkdirs fails and null is returned.
            // Callers must handle null both here and for a null context; the other folder getters
            // behave the same way.
            file = new File(privateAssetDirectory(context), FOLDER_NAME_ASSET);
            if (!file.exists() || !file.isDirectory()) {
                if (!file.mkdirs()) {
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * Get the poster directory of SnapARise under the system provided asset directory.
     * @return File
     */
    public File getPosterDirectory(Context context) {
        File file;
        if (context == null) {
            file = null;
        } else {
            file = new File(privateAssetDirectory(context), FOLDER_NAME_POSTER);
            if (!file.exists() || !file.isDirectory()) {
                if (!file.mkdirs()) {
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * Get the user interface directory of SnapARise under the system provided asset directory.
     * @return File
     */
    public File getUserInterfaceDirectory(Context context) {
        File file;
        if (context == null) {
            file = null;
        } else {
            file = new File(privateAssetDirectory(context), FOLDER_NAME_USER_INTERFACE);
            if (!file.exists() || !file.isDirectory()) {
                if (!file.mkdirs()) {
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * Get the pdf file directory of SnapARise under the system provided asset directory.
     * @param context Activity context
     * @return File
     */
    public File getPdfFolder(Context context) {
        File file;
        if(context == null) {
            file = null;
        } else {
            file = new File(privateAssetDirectory(context), FOLDER_NAME_PDF);
            if (!file.exists() || !file.isDirectory()) {
                if (!file.mkdirs()) {
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * Get file name, with or without extension, from Java File object
     * @param file non-null Java File object
     * @param includeExtension boolean whether the returned name keeps its extension
     * @return String file name, null if the name is empty
     */
    public String getFileName(@NonNull File file, boolean includeExtension) throws IllegalArgumentException {
        // The null check is kept despite @NonNull because the annotation is not enforced at run
        // time.
        if (file == null) {
            throw new IllegalArgumentException("Cannot get the file name without extension from a null File object");
        }

        String fileName = file.getName();
        if (fileName == null || fileName.isEmpty()) {
            fileName = null;
        } else if (!includeExtension) {
            int lastIndexOfDot = fileName.lastIndexOf(".");
            // The dot index must be greater than 0, so a name such as ".nomedia" is kept whole.
            // "a.b.png" becomes "a.b", and "README" is returned unchanged.
            if (lastIndexOfDot > 0) {
                fileName = fileName.substring(0, lastIndexOfDot);
            }
        }

        return fileName;
    }

    /**
     * Create the directory specified by the given directory if it does not exist.
     * @param directory target directory to be created
     * @return boolean directory creation status, true if succeeded, false failed.
     */
    public boolean createDirectory(@NonNull File directory) throws IllegalArgumentException {

        if (directory == null) {
            throw new IllegalArgumentException("Cannot create a new directory from a null File object.");
        }

        boolean returnStatus = false;
        // An existing directory counts as success. A regular file at the path makes mkdirs fail,
        // so false is returned.
        if ((directory.exists()) && (directory.isDirectory())) {
            returnStatus = true;
        } else {
            returnStatus = directory.mkdirs();
        }
        return returnStatus;
    }

    /**
     * Creates the file specified by the given file if it does not exist.
     * @param targetFile target file to create
     * @return boolean file creation status, true if successful, false otherwise
     * @throws IllegalArgumentException null File
     * @throws IOException anything file-related goes wrong
     */

    public boolean createFile(@NonNull File targetFile) throws IllegalArgumentException, IOException {

        if (targetFile == null) {
            throw new IllegalArgumentException("Cannot create a new file from a null File object.");
        }

        boolean returnStatus;
        if ((targetFile.exists()) && (targetFile.isFile())) {
            returnStatus = true;
        } else {
            File parent = targetFile.getParentFile();
            // A bare relative name such as new File("x") has no parent, so nothing is created.
            if (parent == null) {
                SALog.e(TAG, "createFile() failed (reason: parent file is null).");
                returnStatus = false;
            } else if ((parent.exists() && parent.isDirectory()) || parent.mkdirs()) {
                // createNewFile returns false if something, such as a directory, already occupies
                // the path.
                returnStatus = targetFile.createNewFile();
            } else {
                returnStatus = false;
            }
        }
        return returnStatus;
    }

    /**
     * Delete the file or folder (along with all the files/folders in the folder) by given File object if the given File points to a file or a directory.
     * @param target file/directory to be deleted
     * @return boolean delete status, true if successful, false for any failure
     */
    public boolean deleteFile(@NonNull File target) throws IllegalArgumentException {

        if (target == null) {
            throw new IllegalArgumentException("Cannot delete a file from a null File object");
        }

        boolean returnStatus;
        // Deletion is depth-first: children go before their folder, because delete only removes an
        // empty directory.
        if (target.isFile()) {
            returnStatus = target.delete();
        } else {
            File[] listFiles = target.listFiles();
            // A path that does not exist also lands here. listFiles returns null and delete then
            // returns false.
            if (listFiles == null || listFiles.length == 0) {
                returnStatus = target.delete();
            } else {
                boolean subFileDeleteStatus = true;
                for (File child : listFiles) {
                    subFileDeleteStatus = deleteFile(child);
                    if (!subFileDeleteStatus) {
                        // Stops at the first child that cannot be deleted. Later siblings and the
                        // folder itself are left in place.
                        break;
                    }
                }
                returnStatus = subFileDeleteStatus && target.delete();
            }
        }

        return returnStatus;
    }

    /**
     * 复制流
     */
    public void copyFile(InputStream src, File dest) throws IOException {
        if (src != null){
            // dest must have a parent directory component, otherwise getParentFile returns null.
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }

            if (!dest.exists() || !dest.isFile()) {
                dest.createNewFile();
            }

            // FileOutputStream truncates, so an existing destination is overwritten rather than
            // appended to. The source stream is read to its end but not closed here; the caller
            // owns it.
            OutputStream out = new FileOutputStream(dest);

            byte[] buf = new byte[1024];
            int len;
            try {
                while ((len = src.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        }
    }

    /**
     * Copy one file to another with given source and destination files.
     *
     * @param src  source file to copy from.
     * @param dest destination file to copy to.
     * @throws IOException
     */
    public void copyFile(File src, File dest) throws IOException {

        // A missing source is a silent no-op, and the destination is neither created nor changed.
        if (!src.exists()) {
            return;
        }

        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }

        if (!dest.exists() || !dest.isFile()) {
            dest.createNewFile();
        }

        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);

            byte[] buf = new byte[1024];
            int len;
            try {
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copy a string to a file specified by another File object
     * If there is no such file, it will be implicitly created
     *
     * @param string non-null string to be saved
     * @param file   non-null File represents the saving location
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public void writeStringToFile(@NonNull String string, @NonNull File file) throws IllegalArgumentException, IOException {

        if (string == null) {
            throw new IllegalArgumentException("Cannot write null contents to a file");
        }

        if (file == null) {
            throw new IllegalArgumentException("Cannot write contents to a null File object");
        }

        // If createFile fails, nothing is written and nothing is reported. Existing content is
        // replaced, and the text is encoded with the platform default charset.
        if (createFile(file)) {
            OutputStream outputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);

            try {
                outputStreamWriter.write(string);
            } finally {
                outputStreamWriter.close();
            }
        }
    }

    /**
     * Validate a given file against a given MD5 checksum
     *
     * @param target   non-null File to be validated
     * @param checksum non-empty and non-null MD5 string
     * @return boolean whether given file matches the given MD5 checksum.
     * @throws IllegalArgumentException
     */
    public boolean validateMd5(@NonNull File target, @NonNull String checksum) throws IllegalArgumentException {
        if (target == null) {
            throw new IllegalArgumentException("Cannot perform MD5 validation for a null File object.");
        } else if (checksum == null) {
            throw new IllegalArgumentException("Cannot perform MD5 validation for a null MD5 checksum.");
        } else if (checksum.isEmpty()) {
            throw new IllegalArgumentException("Cannot perform MD5 validation for an empty MD5 checksum.");
        }

        boolean returnStatus;

        try {
            FileInputStream fileInputStream = new FileInputStream(target);

            MessageDigest md5 = MessageDigest.getInstance(ALGORITHM_MD5);
            byte[] buffer = new byte[1024];

            int read;

            // Reads in 1 KB chunks, so a large file is hashed without being loaded whole.
            try {
                while ((read = fileInputStream.read(buffer)) != -1) {
                    md5.update(buffer, 0, read);
                }
            } finally {
                fileInputStream.close();
            }
            byte[] md5sum = md5.digest();

            StringBuffer stringBuffer = new StringBuffer();
            for (int ic = 0; ic < md5sum.length; ic++) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps two with any leading
                // zero: 0x0a becomes "10a", then "0a". The result is 32 lowercase hex digits.
                stringBuffer.append(Integer.toString((md5sum[ic] & 0xff) + 0x100, 16).substring(1));
            }
            String md5value = stringBuffer.toString();
            // The comparison is case-sensitive, so an uppercase checksum never matches.
            returnStatus = checksum.equals(md5value);
        } catch (FileNotFoundException fileNotFoundException) {
            SALog.e(TAG, "FileNotFoundException occurred while performing MD5 validation", fileNotFoundException);
            returnStatus = false;
        } catch (IOException ioException) {
            SALog.e(TAG, "IOException occurred while performing MD5 validation", ioException);
            returnStatus = false;
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            SALog.e(TAG, "NoSuchAlgorithmException occurred while performing MD5 validation", noSuchAlgorithmException);
            returnStatus = false;
        }

        return returnStatus;
    }

    /**
     * Check whether the given file is a GIF file by examining its name
     * @param file File object to check
     * @return boolean whether the given file is a GIF file
     */
    public boolean isGif(@NonNull File file) {
        boolean extensionCheck = false;

        // Only the name is checked, case-insensitively, and only for an existing regular file. The
        // content is not inspected.
        if (file != null && file.exists() && file.isFile()) {
            String fileName = file.getName();
            fileName = fileName.toLowerCase();
            if (fileName.endsWith(".gif")) {
                extensionCheck = true;
            }
        }

        return extensionCheck;
    }
}
