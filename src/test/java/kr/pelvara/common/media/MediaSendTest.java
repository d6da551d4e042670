/*
 * Tests that send an image, a video and audio from ChattingActivity to a partner on the test
 * server and read what arrives on the partner's side. pair() creates a fresh partner, chat() opens
 * the chat, and awaitPush() waits for the push of a given type sent to that partner, whose url the
 * test then downloads to check the upload. shoot() replays the camera flow: it writes a noisy PNG
 * over 1 MiB to the camera temp file, returns an OK result, runs the cropper, and forwards the
 * crop result to the chat. row() and last() read the chat's MessageAdapter. press() acts on the
 * latest AlertDialog. The last test checks the GIF limit (5 MiB) and the file limit (30 MiB) at
 * their exact boundaries.
 */
package kr.pelvara.common.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import kr.pelvara.common.ChatActions;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.HostTest;
import kr.pelvara.common.R;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.audio.AudioRecordDialog;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.MessageAdapter;
import kr.pelvara.common.chatting.http.ConnectForm;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.photo.MediaPickActivity;
import kr.pelvara.common.photo.PhotoViewActivity;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.MediaFileCache;
import kr.pelvara.common.video.VideoViewActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Sending an image, a video and audio, and the size limits of sendPhoto / sendFile. */
public class MediaSendTest extends HostTest {

    /** Matches this device with a fresh partner on the server, as a CONNECT push would; returns the partner's key. */
    static String pair() throws Exception {
        // A nanoTime suffix gives every call a new partner key, so an earlier test's partner is
        // never reused.
        String other = "p" + System.nanoTime();
        // Retries at most five times and stops as soon as the stored partner token names this
        // partner. The assert after the loop fails the test if five rounds were not enough.
        for (int i = 0; i < 5 && !("token-" + other).equals(UserSession.getPartnerTokenOrDefault()); i++) {
            // The partner asks to connect first and this device follows, so the two can be
            // matched.
            asOther(other, "POST", "api/v3/connect", "{\"gender\":\"FEMALE\",\"preferredGender\":\"UNKNOWN\"}");
            myToken();
            ChatServiceProvider.chatService().connect(new ConnectForm("FEMALE", "UNKNOWN")).blockingAwait();
            // The CONNECT push delivered here is what stores the partner token the loop checks.
            deliverPushes();
        }
        assertEquals("token-" + other, UserSession.getPartnerTokenOrDefault());
        return other;
    }

    static ChattingActivity chat() {
        return Robolectric.buildActivity(ChattingActivity.class).setup().get();
    }

    private static MessageAdapter adapter(Activity a) {
        // Fails with a ClassCastException if the chat list is given any other adapter type.
        return (MessageAdapter) ((ListView) a.findViewById(R.id.listViewChatting)).getAdapter();
    }

    /** The row view of the last message of this type, as the list would show it. */
    static View row(Activity a, Message.MessageType type) {
        MessageAdapter adapter = adapter(a);
        // Scans from the end so the newest message of the type wins. getView with a null
        // convertView builds a fresh row rather than returning the one on screen.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (adapter.getItems().get(i).getType() == type) {
                return adapter.getView(i, null, a.findViewById(R.id.listViewChatting));
            }
        }
        // An AssertionError here means no message of that type was ever added.
        throw new AssertionError("no " + type + " row");
    }

    static Message last(Activity a) {
        List<Message> items = adapter(a).getItems();
        // Throws IndexOutOfBoundsException when the chat has no messages.
        return items.get(items.size() - 1);
    }

    static Map<String, String> awaitPush(String other, String type) {
        // A one-element array lets the lambda store the match, because a lambda cannot assign a
        // local variable.
        Map<String, String>[] got = new Map[1];
        await(() -> {
            // Pushes of other types are skipped. If one batch holds several matches, the last one
            // wins.
            for (Map<String, String> push : server.takePushes("token-" + other)) if (type.equals(push.get("type"))) got[0] = push;
            return got[0] != null;
        });
        return got[0];
    }

    private static long download(String url) throws Exception {
        // Returns only the body length. The try-with-resources closes the response even when an
        // assert later fails.
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().bytes().length;
        }
    }

    /** The camera result for this request code goes through the cropper and is sent; returns the upload's push. */
    private static Map<String, String> shoot(ChattingActivity a, String other, int requestCode) throws Exception {
        // Random noise with a fixed seed compresses badly, so the PNG reliably exceeds 1 MiB
        // (1048576 bytes), as asserted below. This makes the later under-1 MiB check prove that a
        // resize happened.
        BufferedImage image = new BufferedImage(1200, 1200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 1200; x++) for (int y = 0; y < 1200; y++) image.setRGB(x, y, random.nextInt());
        File photo = MediaFileCache.tempImageFile();
        photo.getParentFile().mkdirs();
        ImageIO.write(image, "png", photo);
        assertTrue(photo.length() > 1048576);
        // The result has no data intent: the chat reads the photo from its temp file, which was
        // just written.
        shadowOf(a).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Clicking the view with android.R.id.button1 in the cropper produces the crop result read
        // next.
        cropper.findViewById(android.R.id.button1).performClick();
        // The crop result is forwarded by hand under CropImage's request code, because Robolectric
        // does not deliver it.
        shadowOf(a).callOnActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, shadowOf(cropper).getResultCode(),
                shadowOf(cropper).getResultIntent());
        // Request code 4 sends a timed photo, which pushes IMAGE_TIMEOUT_MESSAGE; any other code
        // expects IMAGE_MESSAGE.
        Map<String, String> push = awaitPush(other, requestCode == 4 ? "IMAGE_TIMEOUT_MESSAGE" : "IMAGE_MESSAGE");
        settle();
        assertFalse(last(a).isSending());
        long size = download(push.get("url"));
        // The 1200x1200 source over 1 MiB must arrive under 1 MiB and at 600x600, so both bytes
        // and pixels were reduced.
        assertTrue("uploaded " + size, size > 0 && size < 1048576);
        assertEquals("the resized image's size", "600x600", push.get("width") + "x" + push.get("height"));
        return push;
    }

    @Test
    public void cameraPhotoIsCroppedResizedAndSentAndTimeoutPhotoOpensOnce() throws Exception {
        ChattingActivity a = chat();
        String other = pair();
        shoot(a, other, 2);
        assertEquals(Message.MessageType.ME_IMAGE, last(a).getType());

        // The timed photo carries a 10000 ms timeout, and the viewer later receives the same
        // 10_000L.
        assertEquals("10000", shoot(a, other, 4).get("timeout"));
        assertEquals(Message.MessageType.ME_IMAGE_TIME_OUT, last(a).getType());
        View image = row(a, Message.MessageType.ME_IMAGE_TIME_OUT).findViewById(R.id.imageViewMessageTimeoutMe);
        // Clearing earlier starts means the next read shows only what the image click started.
        shadowOf(a).clearNextStartedActivities();
        image.performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(10_000L, viewer.getLongExtra(PhotoViewActivity.EXTRAS.getTimeoutKey(), 0));
        // A second tap starts nothing and toasts that the photo was already viewed, so a timed
        // photo opens once.
        image.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(StringRes.timeout_image_already_viewed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryVideoIsConfirmedUploadedAndOpens() throws Exception {
        ChattingActivity a = chat();
        String other = pair();
        File video = MediaFileCache.newCacheFileByExt("mp4");
        File thumb = MediaFileCache.newCacheFileByExt("png");
        // The file is 4096 zero bytes, and the download must return exactly that length.
        try (FileOutputStream out = new FileOutputStream(video)) { out.write(new byte[4096]); }
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "png", thumb);
        // The width 640 passed here is what the VIDEO_MESSAGE push reports.
        MediaEntity entity = new MediaEntity(7L, Uri.fromFile(video), thumb.getPath(), 3000L, 0L, "mp4", "1", "Camera",
                MediaEntity.MediaType.VIDEO, video.length(), 640, 360);
        // The cast selects putExtra's Parcelable overload. MediaEntity is also Serializable, so
        // without the cast the call would be ambiguous.
        shadowOf(a).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra(MediaPickActivity.Companion.getSelectedMediaKey(), (android.os.Parcelable) entity));
        // The video is uploaded only after the confirmation dialog is accepted.
        press(AlertDialog.BUTTON_POSITIVE);
        Map<String, String> push = awaitPush(other, "VIDEO_MESSAGE");
        assertEquals(4096, download(push.get("url")));
        assertTrue(download(push.get("thumbUrl")) > 0);
        assertEquals("640", push.get("width"));

        row(a, Message.MessageType.ME_VIDEO).findViewById(R.id.imageViewThumbnailMessageMe).performClick();
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), player.getComponent().getClassName());
        // The player opens the local file URI, not the server URL from the push.
        assertEquals(Uri.fromFile(video), player.getParcelableExtra(VideoViewActivity.Companion.getUrlKey()));
    }

    @Test
    public void recordedAudioIsSentAndPlaysFromItsRow() throws Exception {
        ChattingActivity a = chat();
        String other = pair();
        new ChatActions(a).recordAudio();
        settle();
        DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AudioRecordDialog");
        Button record = sheet.requireView().findViewById(R.id.buttonRecord);
        record.performClick();
        // the recorder stand-in writes nothing: the newest m4a in the cache gets the recorded bytes
        File recorded = newest(MediaFileCache.tempImageFile().getParentFile(), ".m4a");
        try (FileOutputStream out = new FileOutputStream(recorded)) { out.write(new byte[2048]); }
        // The second tap stops the recording before the sheet's send button is pressed.
        record.performClick();
        sheet.requireView().findViewById(R.id.buttonRecordSend).performClick();
        Map<String, String> push = awaitPush(other, "AUDIO_MESSAGE");
        assertEquals(2048, download(push.get("url")));
        settle();

        Message audio = last(a);
        assertEquals(Message.MessageType.ME_AUDIO, audio.getType());
        // Every source reports a 5000 ms duration and a 10 ms preparation delay to the shadow
        // MediaPlayer, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        row(a, Message.MessageType.ME_AUDIO).findViewById(R.id.textViewAudioMessageMe).performClick();
        settle();
        // The player opened from the audio row is looked up under the tag "GenderSelectDialog".
        AudioRecordDialog player = (AudioRecordDialog) a.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog");
        player.requireView().findViewById(R.id.playButton).performClick();
        // Running the looper 100 ms lets the 10 ms preparation finish before the elapsed-time
        // label is polled.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        TextView elapsed = player.requireView().findViewById(R.id.elapsedTimeText);
        // The label reads 00:01 once a second of playback has passed.
        await(() -> elapsed.getText().toString().equals("00:01"));
        player.requireView().findViewById(R.id.playButton).performClick();
    }

    static AlertDialog dialog() {
        // Throws a ClassCastException if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog; the dialog runs its listener from the main looper. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        // Without this idle the listener's work would not have happened when the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static File newest(File dir, String ext) {
        File best = null;
        // With >=, a later file in the listing wins a tie on timestamps. Returns null when nothing
        // matches. listFiles returns null for a missing directory, so this loop then throws.
        for (File file : dir.listFiles()) if (file.getName().endsWith(ext) && (best == null || file.lastModified() >= best.lastModified())) best = file;
        return best;
    }

    @Test
    public void gifAsksFirstAndSizeLimitsStopOversizeMedia() throws Exception {
        ChattingActivity a = chat();
        pair();
        ChatActions actions = new ChatActions(a);
        int rows = adapter(a).getCount();
        Uri gif = Uri.fromFile(MediaFileCache.newCacheFileByExt("gif"));
        actions.sendPhoto(new MediaEntity(null, gif, null, null, 0L, "gif", null, null,
                MediaEntity.MediaType.IMAGE, 5L * 1024 * 1024 + 1, 10, 10), false);
        assertEquals(rows, adapter(a).getCount());
        // Only after the confirmation does the size check show the gifTooLarge toast, and still no
        // row is added.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(StringRes.gifTooLarge), ShadowToast.getTextOfLatestToast());
        assertEquals(rows, adapter(a).getCount());

        // Clearing toasts makes the null check below mean that the accepted GIF raised no toast.
        ShadowToast.reset();
        actions.sendPhoto(new MediaEntity(null, gif, null, null, 0L, "gif", null, null,
                MediaEntity.MediaType.IMAGE, 5L * 1024 * 1024, 10, 10), false);
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Message.MessageType.ME_IMAGE, last(a).getType());

        // The latest dialog is kept so that a new confirmation can be told apart from older ones.
        Dialog before = ShadowDialog.getLatestDialog();
        Uri video = Uri.fromFile(MediaFileCache.newCacheFileByExt("mp4"));
        actions.sendFile(new MediaEntity(null, video, null, null, 0L, "mp4", null, null,
                MediaEntity.MediaType.VIDEO, 30L * 1024 * 1024 + 1, 10, 10));
        assertEquals(a.getString(StringRes.fileTooLarge), ShadowToast.getTextOfLatestToast());
        actions.sendFile(new MediaEntity(null, video, null, null, 0L, "mp4", null, null,
                MediaEntity.MediaType.VIDEO, 30L * 1024 * 1024, 10, 10));
        // Exactly 30 MiB is accepted and opens a new dialog instead of being refused.
        assertNotSame(before, ShadowDialog.getLatestDialog());
    }
}
