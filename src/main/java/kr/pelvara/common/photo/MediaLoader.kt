/*
 * Lists the device's images and videos through one MediaStore Files query and turns each cursor
 * row into a MediaEntity. queryAll defers the query until subscription, so it runs on whatever
 * scheduler the caller subscribes on. query fills the list row by row and reads every value by its
 * position in columns.
 */
package kr.pelvara.common.photo

import android.content.ContentUris
import android.provider.MediaStore
import io.reactivex.rxjava3.core.Single
import kr.pelvara.common.common.AppContextHolder

/**
 * Reads the device's images and videos from MediaStore.
 */
object MediaLoader {
    /**
     * Order matters because query reads each value by index: _ID is 0, MEDIA_TYPE 1, DISPLAY_NAME
     * 2, DATE_ADDED 3, SIZE 4, WIDTH 5, HEIGHT 6, duration 7, bucket_id 8 and bucket_display_name
     * 9. Inserting a column shifts every index after it.
     */
    private val columns = arrayOf(
        MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
        "duration", "bucket_id", "bucket_display_name"
    )

    /**
     * Every image and video, newest first, each with its folder (bucket id and name), date (ms),
     * extension, type, size and, when MediaStore knows them, width, height and duration.
     */
    fun queryAll(): Single<List<MediaEntity>> = Single.fromCallable { query() }

    private fun query(): List<MediaEntity> {
        val image = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        val result = mutableListOf<MediaEntity>()
        // A null cursor skips the loop and gives an empty list; use closes the cursor even when a
        // row throws.
        AppContextHolder.getContext().contentResolver.query(
            MediaStore.Files.getContentUri("external"), columns,
            "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ? OR ${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?",
            arrayOf(image.toString(), MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()),
            "${MediaStore.MediaColumns.DATE_ADDED} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val isImage = cursor.getInt(1) == image
                // The content Uri goes under the images or the videos collection by type, with the
                // row id appended.
                val base = if (isImage) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                val name = cursor.getString(2) ?: ""
                // A width or height of 0 or less, which MediaStore reports when the size is
                // unknown, becomes null.
                fun positive(i: Int): Int? = cursor.getInt(i).takeIf { it > 0 }
                // DATE_ADDED is in seconds, so 1700000000 becomes 1700000000000 ms. The extension
                // of "IMG_1.JPG" is "jpg", and a name with no dot gives "". Duration is read only
                // for videos.
                result.add(MediaEntity(
                    id, ContentUris.withAppendedId(base, id), null,
                    if (isImage) null else cursor.getLong(7), cursor.getLong(3) * 1000,
                    name.substringAfterLast('.', "").lowercase(), cursor.getString(8), cursor.getString(9),
                    if (isImage) MediaEntity.MediaType.IMAGE else MediaEntity.MediaType.VIDEO,
                    cursor.getLong(4), positive(5), positive(6)
                ))
            }
        }
        return result
    }
}
