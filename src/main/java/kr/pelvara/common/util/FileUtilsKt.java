/*
 * Copies data from streams and content URIs into local files. uriToFile returns file-scheme URIs
 * and scheme-less absolute paths directly as File objects. Any other URI is opened through the
 * ContentResolver and copied with copyStream into a new timestamp-named file from MediaFileCache.
 */
package kr.pelvara.common.util;

import android.net.Uri;

import androidx.core.net.UriKt;

import com.google.common.io.Files;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Objects;

import kr.pelvara.common.common.AppContextHolder;

public final class FileUtilsKt {
    // Copies the stream into the file. On a failure, which is only printed, the partial file is
    // deleted, so no truncated copy passes for the whole.
    public static final void copyStream(InputStream ins, File outputFile) {
        Objects.requireNonNull(ins, "ins");
        try {
            FileOutputStream fos = new FileOutputStream(outputFile);
            Throwable cause = null;
            try {
                byte[] buffer = new byte['\u1000'];
                int cnt;
                // Loops until read reports end of stream with -1; each chunk is written with only
                // its counted bytes.
                while((cnt = ins.read(buffer)) > 0) {
                    fos.write(buffer, 0, cnt);
                }

                fos.flush();
            } catch (Throwable throwable) {
                cause = throwable;
                throw throwable;
            } finally {
                // Closes fos; if closing throws while cause is set, that exception is added to
                // cause as suppressed rather than replacing it.
                CloseableKt.closeFinally(fos, cause);
            }
        } catch (Exception e) {
            e.printStackTrace();
            outputFile.delete();
        }

    }

    public static final File uriToFile(Uri uri) {
        if (Objects.equals(uri.getScheme(), "file")) {
            return UriKt.toFile(uri);
        } else {
            // A scheme-less URI whose path starts with "/", e.g. "/sdcard/a.jpg", is taken as a
            // plain absolute path; a relative path falls through to the copy below.
            if ((uri.getScheme() == null) && (uri.getPath() != null) ) {
                String path = uri.getPath();
                if (StringsKt.startsWith(path, "/", false)) {
                    path = uri.getPath();
                    Intrinsics.checkNotNull(path);
                    return new File(path);
                }
            }

            // The extension is read from the whole URI string and is empty when its last segment
            // has no dot; the cache file is created before the stream is opened.
            String extension = Files.getFileExtension(uri.toString());
            File newFile = MediaFileCache.newCacheFile(extension);

            InputStream ins;
            try {
                ins = AppContextHolder.getContext().getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException fe) {
                // If the content cannot be opened, the empty cache file just created is returned
                // instead of an error.
                return newFile;
            }

            Throwable cause = null;
            try {
                Intrinsics.checkNotNull(ins);
                // copyStream catches its own I/O errors and deletes newFile, which is then still
                // returned here.
                copyStream(ins, newFile);
            } catch (Throwable throwable) {
                cause = throwable;
                throw throwable;
            } finally {
                // The input stream is closed here, since copyStream closes only its output.
                CloseableKt.closeFinally(ins, cause);
            }

            return newFile;
        }
    }
}
