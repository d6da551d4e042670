/*
 * Robolectric tests that pick media from the device and check the photo and video viewers. A stub
 * content provider is registered under the MediaStore authority and answers every query with one
 * image row and one video row. MediaPickActivity builds its album list from those rows, and a
 * click on an album starts MediaListActivity for a result. Robolectric does not carry results
 * between activities, so the test hands each result back through the shadows: from the album
 * screen to the picker, then from the picker to the chat, which opens the cropper. The viewer test
 * advances the main looper's clock so that the photo timeout fires.
 */
package kr.pelvara.common.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImageActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Arrays;

import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.HostTest;
import kr.pelvara.common.R;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.photo.MediaListActivity;
import kr.pelvara.common.photo.MediaPickActivity;
import kr.pelvara.common.photo.PhotoViewActivity;
import kr.pelvara.common.video.VideoViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Media pick (albums from MediaStore, album grid, chosen item back to the chat) and the photo and video viewers. */
public class MediaPickTest extends HostTest {

    /** The device's media store: one camera photo and one movie, as MediaStore's files table answers. */
    public static class MediaRows extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and sort order, and returns the same two rows for any query.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes its columns from the caller's projection. MatrixCursor.addRow
            // throws when the value count differs from the column count, so each row's ten values
            // must follow the projection order the picker asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Id 2 becomes the content URI ending in /2, and 640 is the width the tests assert.
            // "b1"/"Camera" is the album the pick test opens.
            cursor.addRow(new Object[]{2L, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "a.jpg", 200L, 1000L, 640, 480, 0L, "b1", "Camera"});
            // The video sits in a second album ("b2"/"Movies"), so the grid for album b1 holds
            // only the photo.
            cursor.addRow(new Object[]{1L, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "v.mp4", 100L, 5000L, 320, 240, 3000L, "b2", "Movies"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /**
     * The list fills after setup, so this waits until the adapter is set and more than position
     * children are laid out. getChildAt counts laid-out child views, not adapter positions.
     */
    private static View item(RecyclerView list, int position) {
        await(() -> list.getAdapter() != null && list.getChildCount() > position);
        return list.getChildAt(position);
    }

    @Test
    public void deniedStorageListsNoAlbums() {
        // The provider must be registered before the activity is built so that the picker's query
        // reaches the stub rows.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        MediaPickActivity pick = Robolectric.buildActivity(MediaPickActivity.class).setup().get();
        // Whatever permissions the picker asked for during setup, the test answers every one as
        // denied, sizing the result array to match.
        ShadowActivity.PermissionsRequest asked = shadowOf(pick).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        pick.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        settle();
        // When access is denied the adapter is never set, so the list stays null rather than an
        // empty adapter.
        assertNull(((RecyclerView) pick.findViewById(R.id.list)).getAdapter());
    }

    @Test
    public void albumItemChosenInThePickerIsSentFromTheChat() throws Exception {
        // Storage read is granted before the picker starts, so the albums load without a
        // permission round trip; the denied case is the other test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // The chat is built first because it receives the picked result at the end of the test.
        ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class).setup().get();
        MediaPickActivity pick = Robolectric.buildActivity(MediaPickActivity.class).setup().get();
        RecyclerView albums = pick.findViewById(R.id.list);
        View camera = item(albums, 1);
        // Three entries for the two provider albums; position 1 is the Camera album, and position
        // 0 is not checked.
        assertEquals(3, albums.getAdapter().getItemCount());
        assertTrue(visibleText(camera).contains("Camera"));
        camera.performClick();
        // The album click starts MediaListActivity for a result, carrying the bucket id taken from
        // the image row.
        Intent open = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertEquals("b1", open.getStringExtra(MediaListActivity.Companion.getAlbumIdKey()));

        // The album screen is built from that same intent, so it lists only bucket b1.
        MediaListActivity album = Robolectric.buildActivity(MediaListActivity.class, open).setup().get();
        RecyclerView grid = album.findViewById(R.id.recyclerViewMedia);
        item(grid, 0).performClick();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(album.isFinishing());
        // Passing the original intent lets the shadow match the result to the request the picker
        // made.
        shadowOf(pick).receiveResult(open, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        assertTrue(pick.isFinishing());
        Intent chosen = shadowOf(pick).getResultIntent();
        MediaEntity photo = chosen.getParcelableExtra(MediaPickActivity.Companion.getSelectedMediaKey());
        assertEquals(Uri.parse("content://media/external/images/media/2"), photo.getUri());
        assertEquals(640, photo.getWidth());
        // Round-tripping through Java serialization must give back an equal entity, so MediaEntity
        // has to stay Serializable with value equality.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(photo);
        assertEquals(photo, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());

        // An OK result carrying the chosen photo under request code 0 makes the chat start the
        // cropper.
        shadowOf(chat).callOnActivityResult(0, Activity.RESULT_OK, chosen);
        Intent crop = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo.getUri(), crop.getParcelableExtra("com.canhub.cropper.SOURCE"));
    }

    @Test
    public void viewersShowTheirMediaAndATimedPhotoClosesItself() {
        Uri uri = Uri.parse("file:///sdcard/p.jpg");
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, new Intent()
                .putExtra(PhotoViewActivity.EXTRAS.getPhotoUriKey(), uri).putExtra(PhotoViewActivity.EXTRAS.getTimeoutKey(), 3000L)).setup().get();
        TextView timeout = photo.findViewById(R.id.textViewPhotoTimeout);
        assertEquals(View.VISIBLE, timeout.getVisibility());
        // A 3000 ms timeout is shown on the label; only the digit 3 is checked.
        assertTrue(timeout.getText().toString().contains("3"));
        // At 2900 ms the timer has not fired. Another 200 ms (3100 in total) passes the 3000 ms
        // mark and closes the viewer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(photo.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(photo.isFinishing());

        // Without the timeout extra the label is gone, no timer runs (20 s pass), and only a tap
        // on the image closes the viewer.
        PhotoViewActivity plain = Robolectric.buildActivity(PhotoViewActivity.class, new Intent()
                .putExtra(PhotoViewActivity.EXTRAS.getPhotoUriKey(), uri)).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.textViewPhotoTimeout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(plain.isFinishing());
        plain.findViewById(R.id.imageViewPhoto).performClick();
        assertTrue(plain.isFinishing());

        Uri clip = Uri.parse("http://127.0.0.1/files/v.mp4");
        VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class, new Intent()
                .putExtra(VideoViewActivity.Companion.getUrlKey(), clip).putExtra(VideoViewActivity.Companion.getWidthKey(), 1280)
                .putExtra(VideoViewActivity.Companion.getHeightKey(), 720)).setup().get();
        VideoView view = video.findViewById(R.id.videoView);
        assertEquals(clip.toString(), shadowOf(view).getVideoURIString());
        // The view height follows the clip's 1280x720 ratio at full screen width, using integer
        // division: a 1080 px wide screen gives 1080*720/1280 = 607.
        assertEquals(video.getResources().getDisplayMetrics().widthPixels * 720 / 1280, view.getLayoutParams().height);
    }
}
