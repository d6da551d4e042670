/*
 * Tests face talk and voice talk calls. Both start from the attach panel's call menu, or from a
 * partner's call row, through a description sheet whose start button launches the call screen.
 * call picks a menu item and start opens a sheet by tag, taps start and returns the intent
 * recorded by the shadow. The call screens are then built with that intent to check their audio
 * mode, buttons, proximity cover and exit confirmation. MediaSendTest provides the chat setup,
 * pairing and push helpers.
 */
package kr.pelvara.common.media;

import static kr.pelvara.common.media.MediaSendTest.awaitPush;
import static kr.pelvara.common.media.MediaSendTest.press;
import static kr.pelvara.common.media.MediaSendTest.last;
import static kr.pelvara.common.media.MediaSendTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.HostTest;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.twilio.TwilioVideoActivity;
import kr.pelvara.common.twilio.TwilioVoiceActivity;
import kr.pelvara.common.widget.AttachView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Face talk and voice talk: created from the attach panel, joined from a partner's row, and the call screens. */
public class CallTest extends HostTest {

    @Before
    public void allow() {
        // Grants the call permissions up front so no runtime prompt appears. Every media source
        // reports a 5000 ms duration with a 10 ms preparation delay.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
    }

    /** Picks an item of the attach panel's call menu, starts the call sheet it opens, returns the call screen's intent. */
    private static Intent call(ChattingActivity a, int item, String tag) {
        AttachView attach = a.findViewById(R.id.attachView);
        attach.setMinScreenHeight(1000);
        attach.findViewById(R.id.layout_call).performClick();
        return start(a, tag, () -> {
            // Item 0 of the call-type list is face talk and item 1 is voice talk, as the two tests
            // use them.
            ListView list = ((AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                    .findFragmentByTag("CallTypeSelectDialog")).getDialog()).getListView();
            // performItemClick needs a view, so one is built from the list's adapter for that
            // position.
            list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        });
    }

    private static Intent start(ChattingActivity a, String tag, Runnable open) {
        return start(a, tag, open, () -> { });
    }

    /** afterTap runs right after the sheet's start button is tapped, before the answer arrives. */
    private static Intent start(ChattingActivity a, String tag, Runnable open, Runnable afterTap) {
        settle();
        open.run();
        // The sheet fragment appears asynchronously; settle after it appears lets its view exist
        // before start is tapped.
        await(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        settle();
        DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        sheet.requireView().findViewById(R.id.button_start).performClick();
        afterTap.run();
        Intent[] started = new Intent[1];
        // The intent is captured inside the lambda because each getNextStartedActivity call takes
        // the recorded intent. The wait also ends on any toast, which the next line then rejects
        // as a failure.
        await(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null || ShadowToast.getTextOfLatestToast() != null);
        assertNull(ShadowToast.getTextOfLatestToast());
        return started[0];
    }

    private static boolean shows(View view, int drawable) {
        // Drawable instances differ on each load, so their ConstantState, shared by drawables from
        // the same resource, is what gets compared.
        return ((ImageView) view).getDrawable().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    @Test
    public void faceTalkFromAttachPanelOpensVideoCallWhoseButtonsWork() throws Exception {
        ChattingActivity a = MediaSendTest.chat();
        String other = MediaSendTest.pair();
        server.grant(UserSession.getUniqueKey(), 100, false);
        Intent call = call(a, 0, "twilioFacetalkDescriptionDialog");
        assertEquals(TwilioVideoActivity.class.getName(), call.getComponent().getClassName());
        Map<String, String> push = awaitPush(other, "FACETALK_MESSAGE");
        // The room name in the intent must match the one pushed to the partner.
        assertEquals(push.get("twilioRoomName"), call.getStringExtra("twilio.room.name"));
        assertTrue(call.getStringExtra("twilio.access.token").length() > 0);
        assertEquals(Message.MessageType.ME_FACE_TALK, last(a).getType());

        ActivityController<TwilioVideoActivity> screen = Robolectric.buildActivity(TwilioVideoActivity.class, call).setup();
        TwilioVideoActivity videoCall = screen.get();
        AudioManager audio = (AudioManager) videoCall.getSystemService(Context.AUDIO_SERVICE);
        // The video screen switches to communication mode with speakerphone on; destroy restores
        // normal mode with speaker off, as checked at the end.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        View camera = videoCall.findViewById(R.id.switchCameraButton), video = videoCall.findViewById(R.id.videoButton),
                mic = videoCall.findViewById(R.id.audioButton);
        assertEquals("Flip\nVideo\nMic\nEnd\n", visibleText(videoCall.findViewById(R.id.controlsLayout)));
        assertTrue(shows(camera, R.drawable.ic_route_black_24dp));
        camera.performClick();
        assertTrue(shows(camera, R.drawable.ic_route_rear_black_24dp));
        // The initial flags default to true when missing. The expected icon after one toggle
        // follows from them: if video started on, clicking shows the stop icon.
        boolean videoOn = call.getBooleanExtra("twilio.video.enabled", true), audioOn = call.getBooleanExtra("twilio.audio.enabled", true);
        video.performClick();
        assertTrue(shows(video, videoOn ? R.drawable.ic_stop_video : R.drawable.ic_video_on));
        mic.performClick();
        assertTrue(shows(mic, audioOn ? R.drawable.ic_muted : R.drawable.ic_unmuted));
        videoCall.findViewById(R.id.resizeButton).performClick();
        // Resize gives the local video view half of the layout weight.
        assertEquals(0.5f, ((LinearLayout.LayoutParams) videoCall.findViewById(R.id.localVideoView).getLayoutParams()).weight, 0f);
        videoCall.findViewById(R.id.exitButton).performClick();
        // The exit dialog's negative button keeps the call open; its positive button finishes it.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(videoCall.isFinishing());
        videoCall.findViewById(R.id.exitButton).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(videoCall.isFinishing());
        screen.destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void voiceTalkFromAttachPanelOpensVoiceCallWhoseControlsWork() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The proximity sensor is added before the chat and call screen exist, so the call screen
        // can find it when it registers its listener.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        ChattingActivity a = MediaSendTest.chat();
        String other = MediaSendTest.pair();
        server.grant(UserSession.getUniqueKey(), 100, false);
        Intent call = call(a, 1, "twilioVoiceTalkDescriptionDialog");
        assertEquals(TwilioVoiceActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(awaitPush(other, "VOICETALK_MESSAGE").get("twilioRoomName"), call.getStringExtra("twilio.room.name"));
        assertEquals(Message.MessageType.ME_VOICE_TALK, last(a).getType());

        ActivityController<TwilioVoiceActivity> screen = Robolectric.buildActivity(TwilioVoiceActivity.class, call).setup();
        TwilioVoiceActivity voiceCall = screen.get();
        AudioManager audio = (AudioManager) voiceCall.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        View mic = voiceCall.findViewById(R.id.mic_button), speaker = voiceCall.findViewById(R.id.speaker_button);
        mic.performClick();
        assertTrue(shows(mic, R.drawable.mic_off));
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(shows(speaker, R.drawable.speaker_on));
        // A reading of 0 means near and shows the cover; 5 means far and hides it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        assertEquals(View.VISIBLE, voiceCall.findViewById(R.id.proximity_cover).getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build());
        assertEquals(View.GONE, voiceCall.findViewById(R.id.proximity_cover).getVisibility());
        voiceCall.findViewById(R.id.hang_up_button).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(voiceCall.isFinishing());

        // the partner leaves the room (the stand-in room has nobody else, so its listener is told directly)
        Field listener = TwilioVoiceActivity.class.getDeclaredField("roomListener"), room = TwilioVoiceActivity.class.getDeclaredField("room");
        listener.setAccessible(true);
        room.setAccessible(true);
        // RemoteParticipant is built through its no-argument constructor, made accessible for the
        // test.
        Constructor<RemoteParticipant> participant = RemoteParticipant.class.getDeclaredConstructor();
        participant.setAccessible(true);
        ((Room.Listener) listener.get(voiceCall)).onParticipantDisconnected((Room) room.get(voiceCall), participant.newInstance());
        assertEquals(voiceCall.getString(R.string.partner_disconnected), ShadowToast.getTextOfLatestToast());
        // A departing partner shows a toast and finishes the screen without the confirm dialog.
        assertTrue(voiceCall.isFinishing());
        screen.destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    /** Each join goes to the background while its token is on the way: the call still opens. */
    @Test
    public void partnersFaceAndVoiceTalkRowsJoinTheirRooms() throws Exception {
        // Built with a controller so the activity can later be paused, stopped and resumed.
        ActivityController<ChattingActivity> screen = Robolectric.buildActivity(ChattingActivity.class).setup();
        ChattingActivity a = screen.get();
        String other = MediaSendTest.pair();
        // The partner is the one who creates the rooms, so the points go to it.
        server.grant(other, 100, false);
        // Each entry gives the rooms API type, the send path segment and the sheet's fragment tag.
        String[][] kinds = {{"FACETALK", "facetalk", "twilioFacetalkDescriptionDialog"}, {"VOICETALK", "voicetalk", "twilioVoicetalkDescriptionDialog"}};
        for (String[] kind : kinds) {
            // Pulls the "name" value from the JSON reply; if the pattern does not match, the whole
            // reply is kept.
            String room = asOther(other, "POST", "api/v1/twilio/rooms", "{\"type\":\"" + kind[0] + "\"}").replaceAll(".*\"name\":\"([^\"]+)\".*", "$1");
            asOther(other, "POST", "api/v1/" + kind[1] + "-message/send", "{\"fcmOtherToken\":\"" + myToken() + "\",\"twilioRoomName\":\"" + room + "\"}");
            deliverPushes();
            boolean face = kind[0].equals("FACETALK");
            View text = row(a, face ? Message.MessageType.OTHER_FACE_TALK : Message.MessageType.OTHER_VOICE_TALK)
                    .findViewById(face ? R.id.textViewFaceTalkOther : R.id.textViewVoiceTalkOther);
            // Backgrounds the chat and saves its state right after the tap, while the token is
            // still pending; the next line brings it back.
            Intent call = start(a, kind[2], text::performClick, () -> screen.pause().stop().saveInstanceState(new Bundle()));
            screen.start().resume();
            assertEquals((face ? TwilioVideoActivity.class : TwilioVoiceActivity.class).getName(), call.getComponent().getClassName());
            assertEquals(room, call.getStringExtra("twilio.room.name"));
            assertTrue(call.getStringExtra("twilio.access.token").length() > 0);
        }
    }
}
