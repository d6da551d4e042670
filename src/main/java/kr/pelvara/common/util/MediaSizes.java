/*
 * Measures image files without decoding their pixels.
 */
package kr.pelvara.common.util;

import android.graphics.BitmapFactory;
import android.util.Pair;

public final class MediaSizes {
    private MediaSizes() {
    }

    /**
     * Width and height of the image file at path, read from its header only. An unreadable file
     * gives (-1, -1).
     */
    public static Pair<Integer, Integer> measure(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With only the bounds requested, decodeFile returns null and just fills outWidth and
        // outHeight, so no bitmap memory is used.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Pair<>(options.outWidth, options.outHeight);
    }
}
