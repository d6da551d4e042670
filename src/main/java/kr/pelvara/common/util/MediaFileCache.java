/*
 * Manages files under a named folder inside the app's cache directory, with a video subfolder
 * below it. The paths are built once in the static initializer from the application context, so
 * the context holder must be ready before this class is first used. The factories name new files
 * by the current time in milliseconds and reset them to empty. The clearing methods delete files
 * recursively, and compressImage shrinks large images by repeated half-size decoding into new
 * cache files.
 */
package kr.pelvara.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.common.AppContextHolder;

public class MediaFileCache {
    private static final String cacheDir;
    private static final String videoDir;

    /**
     * Deletes any existing file at the path and creates an empty one, so a caller gets no leftover
     * contents from an earlier file of that name; a creation failure is only printed.
     */
    private static void resetFile(File f) {
        if (f.exists()) {
            f.delete();
        }

        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void clearAll() {
        deleteRecursively(new File(cacheDir));
        clearTempFiles();
    }

    public static void clearVideos() {
        deleteRecursively(new File(videoDir));
    }

    /**
     * Deletes files only: directories are walked but not removed themselves, so the folder tree
     * remains and only its files go.
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                // listFiles returns null when the directory cannot be read, so the walk stops here
                // rather than throwing on the loop.
                if (file.listFiles() == null) {
                    return;
                }

                for (File child : file.listFiles()) {
                    deleteRecursively(child);
                }
            } else {
                file.delete();
            }
        }

    }

    /**
     * Everything after the last dot; with no dot lastIndexOf gives -1 and the whole name is
     * returned, e.g. "a.b.jpg" gives "jpg" and "clip" gives "clip".
     */
    public static String getExtension(String filename) {
        return filename.substring(filename.lastIndexOf(".") + 1);
    }

    /**
     * Same path as tempJpegFile but without resetting it, so an existing file keeps its contents.
     */
    public static File tempImageFile() {
        return new File(cacheDir + "/temp.jpg");
    }

    public static File firstVideoFile() {
        File file = new File(videoDir);
        File[] files = file.listFiles();
        return files != null && files.length != 0 ? files[0] : null;
    }

    /**
     * Creates the video folder first so newVideoFileInDir can create its file there.
     * tempJpegFile's reset and delete remove temp.jpg; the two video factories create new
     * timestamped files only to delete them, and an exception silently skips the remaining
     * deletes.
     */
    public static void clearTempFiles() {
        (new File(videoDir)).mkdirs();

        try {
            tempJpegFile().delete();
            newVideoFile().delete();
            newVideoFileInDir().delete();
        } catch (Exception e) {
        }

    }

    public static File newVideoFile() {
        File f = new File(cacheDir + "/" + System.currentTimeMillis() + ".mp4");
        resetFile(f);
        return f;
    }

    public static File newCacheFile(String ext) {
        // E.g. ext "png" gives <cacheDir>/<current millis>.png, emptied by resetFile before it is
        // returned.
        File f = new File(cacheDir + "/" + System.currentTimeMillis() + "." + ext);
        resetFile(f);
        return f;
    }

    /**
     * Builds the same kind of path as newCacheFile and resets it the same way.
     */
    public static File newCacheFileByExt(String ext) {
        File f = new File(cacheDir + "/" + System.currentTimeMillis() + "." + ext);
        resetFile(f);
        return f;
    }

    public static File tempJpegFile() {
        File f = new File(cacheDir + "/temp.jpg");
        resetFile(f);
        return f;
    }

    public static File newVideoFileInDir() {
        // The video subfolder must exist for createNewFile to succeed, which clearTempFiles
        // ensures with mkdirs.
        File f = new File(videoDir, System.currentTimeMillis() + ".mp4");
        resetFile(f);
        return f;
    }

    public static String newName(File file) {
        // Gives a name only, creating no file: current millis plus the extension of file, e.g.
        // "photo.png" becomes "<millis>.png".
        return System.currentTimeMillis() + "." + getExtension(file.getName());
    }

    // Halves the image until the file is below 1 MB.
    public static File compressImage(File file) {
        // Files below 1048576 bytes are returned as they are; the input file is never deleted, so
        // each halving round leaves its intermediate file in the cache.
        if (file.length() < 1048576L) {
            return file;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 decodes at half width and half height, about a quarter of the pixels;
            // each round re-encodes as JPEG at quality 100 under the original extension.
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            File newCompressedFile = newCacheFileByExt(getExtension(file.getName()));
            saveBitmap(bitmap, newCompressedFile, 100);
            // Recurses on the new file until its size is under the limit.
            return compressImage(newCompressedFile);
        }
    }

    public static File saveBitmap(Bitmap bitmap, File file, int quality) {
        // Writes JPEG whatever the file's extension; a write or close failure is printed and the
        // file is returned anyway.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    public MediaFileCache() {
    }

    static {
        String absolutePath = AppContextHolder.getContext().getCacheDir().getAbsolutePath();
        String separator = File.separator;
        // cacheDir is <app cache dir>/<cacheDirName string>; videoDir appends a separator plus
        // "/video", and java.io.File collapses the doubled separator.
        cacheDir = absolutePath + separator + AppContextHolder.getString(StringRes.cacheDirName);
        videoDir = cacheDir + separator + "/video";
    }
}
