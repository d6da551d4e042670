/*
 * Runs a video call screen on a Twilio room and closes itself when the call ends. onCreate reads
 * the token, room name and initial audio/video states from intent extras, routes audio to the
 * loudspeaker, starts a looping ringtone, builds local tracks from the front camera and then
 * connects. The room listener hands each remote participant to the participant listener. The first
 * subscribed remote video track hides the status text and stops the ringtone. A participant
 * leaving or a RoomJoinEvent on the bus finishes the activity, and onDestroy releases the tracks,
 * disconnects and restores normal audio routing.
 */
package kr.pelvara.common.twilio

import android.content.Context
import android.content.DialogInterface
import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity

import com.twilio.video.Camera2Capturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoView

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.IOException

import kr.pelvara.common.R
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.RoomJoinEvent
import kr.pelvara.common.common.UserSession
import kr.pelvara.common.widget.OutlineTextView

import tvi.webrtc.Camera2Enumerator

/**
 * RxAppCompatActivity supplies bindToLifecycle, which ties the event-bus subscription made in
 * onCreate to this activity's lifecycle.
 */
class TwilioVideoActivity : RxAppCompatActivity() {

    /**
     * Stays null until connectToRoom, and onDestroy calls disconnect through ?. so a screen that
     * never connected skips it.
     */
    private var room: Room? = null

    /**
     * Read from an intent extra and may be null; connectToRoom asserts it with !!, so a missing
     * extra throws there.
     */
    private var accessToken: String? = null

    private lateinit var roomName: String

    /**
     * These flags hold the current enable state of each local track and choose the button icons;
     * both default to true when the extras are absent.
     */
    private var isVideoEnabled: Boolean = false
    private var isAudioEnabled: Boolean = false

    private var localAudioTrack: LocalAudioTrack? = null
    private var localVideoTrack: LocalVideoTrack? = null

    /**
     * Created on the front camera; switchCamera later changes which camera id it reports.
     */
    private var cameraCapturer: Camera2Capturer? = null
    /**
     * Assigned first thing in onCreate, before any find*CameraName call, since reading it earlier
     * throws.
     */
    private lateinit var camera2Enumerator: Camera2Enumerator

    private val roomListener: RoomListenerAdapter = object : RoomListenerAdapter() {

        override fun onConnected(room: Room) {
            // Only the first participant already in the room gets the listener here; people who
            // join later get it in onParticipantConnected.
            if (room.remoteParticipants?.isEmpty() == false) {
                room.remoteParticipants[0].setListener(participantListener)
            }
        }

        override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
            remoteParticipant.setListener(participantListener)
        }

        override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
            // Any participant leaving ends the call for this side too.
            Toast.makeText(this@TwilioVideoActivity, getString(R.string.left_room), Toast.LENGTH_SHORT).show()
            finish()
        }

        override fun onReconnected(room: Room) {
            // A successful reconnect clears the status text and also stops the ringtone through
            // hideStatusViews.
            hideStatusViews()
        }

        override fun onReconnecting(room: Room, twilioException: TwilioException) {
            showStatus(R.string.reconnecting)
        }

    }

    private val participantListener: RemoteParticipantAdapter = object : RemoteParticipantAdapter() {

        override fun onVideoTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            hideStatusViews()
            findViewById<VideoView>(R.id.remoteVideoView).setMirror(true)
            // Attaching the track as a sink makes the remote VideoView render its frames; each
            // subscribed track is drawn into this same view.
            remoteVideoTrack.addSink(findViewById<VideoView>(R.id.remoteVideoView)!!)
        }

    }

    /**
     * One player per activity, released by stopRingtone, which runs on the first remote video and
     * again in onDestroy.
     */
    private val mediaPlayer = MediaPlayer()

    /**
     * Tells toggleVideoLayout which of its two weights the local view currently has.
     */
    private var isVideoLarge = false

    override fun onBackPressed() {
        // Back does not leave right away. Only the positive button reaches confirmExit, and the
        // negative button's null listener just dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.leave_class)
            .setMessage(R.string.sure_leave_class)
            .setPositiveButton(R.string.leave) { dialog, which -> confirmExit(dialog, which) }
            .setNegativeButton(R.string.exit_small, null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twilio_video)
        camera2Enumerator = Camera2Enumerator(this)
        // FLAG_SECURE keeps the call out of screenshots and screen recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()
        findViewById<OutlineTextView>(R.id.overlayTextView).text = UserSession.getPartnerNicknameOrDefault()
        // The ringtone plays from before the connect until remote video arrives or a reconnect
        // completes.
        startRingtone()
        accessToken = intent.getStringExtra("twilio.access.token")
        // The !! throws here if the room-name extra is missing.
        roomName = intent.getStringExtra("twilio.room.name")!!
        isVideoEnabled = intent.getBooleanExtra("twilio.video.enabled", true)
        isAudioEnabled = intent.getBooleanExtra("twilio.audio.enabled", true)
        // Speakerphone together with communication (VoIP call) mode sends call audio, and the
        // voice-call-stream ringtone, to the loudspeaker. onDestroy restores both.
        with(getSystemService(Context.AUDIO_SERVICE) as AudioManager) {
            isSpeakerphoneOn = true
            mode = AudioManager.MODE_IN_COMMUNICATION
        }
        // The track is created in its initial enabled state and is published even when disabled,
        // so toggling later only calls enable.
        localAudioTrack = LocalAudioTrack.create(this@TwilioVideoActivity, isAudioEnabled)
        cameraCapturer = Camera2Capturer(this@TwilioVideoActivity, findFrontCameraName())
        localVideoTrack = LocalVideoTrack.create(this@TwilioVideoActivity, isVideoEnabled, cameraCapturer!!)
        // Local frames go straight to the preview view, mirrored because capture starts on the
        // front camera.
        localVideoTrack!!.addSink(findViewById<VideoView>(R.id.localVideoView))
        findViewById<VideoView>(R.id.localVideoView).setMirror(true)
        updateCameraButton()
        updateVideoButton()
        updateAudioButton()
        showStatus(R.string.connecting)
        // This must come after the tracks are created, because ConnectOptions publishes them.
        connectToRoom()
        // Any RoomJoinEvent closes this screen. bindToLifecycle disposes the subscription at the
        // matching lifecycle end.
        EventBus.getInstance().observeEvent(RoomJoinEvent::class.java)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe { event -> onRoomEvent(event) }
        findViewById<ImageView>(R.id.resizeButton).setOnClickListener { toggleVideoLayout(it) }
        findViewById<RelativeLayout>(R.id.rootLayout).setOnTouchListener { view, event -> toggleControlsVisibility(view, event) }
        findViewById<CircleImageView>(R.id.switchCameraButton).setOnClickListener { switchCamera(it) }
        findViewById<CircleImageView>(R.id.videoButton).setOnClickListener { toggleVideoEnabled(it) }
        findViewById<CircleImageView>(R.id.audioButton).setOnClickListener { toggleAudioEnabled(it) }
        findViewById<CircleImageView>(R.id.exitButton).setOnClickListener { onCloseClicked(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The !! assumes onCreate got as far as creating both tracks.
        localAudioTrack!!.release()
        localVideoTrack!!.release()
        room?.disconnect()
        stopRingtone()
        with(getSystemService(Context.AUDIO_SERVICE) as AudioManager) {
            isSpeakerphoneOn = false
            mode = AudioManager.MODE_NORMAL
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus can bring the system bars back, so immersive mode is set again.
        hideSystemUi()
    }

    private fun updateCameraButton() {
        findViewById<CircleImageView>(R.id.switchCameraButton).setImageResource(
            if (cameraCapturer!!.cameraId == findFrontCameraName()) {
                R.drawable.ic_route_black_24dp
            } else {
                R.drawable.ic_route_rear_black_24dp
            }
        )
    }

    private fun updateVideoButton() {
        findViewById<CircleImageView>(R.id.videoButton).setImageResource(
            if (isVideoEnabled) {
                R.drawable.ic_video_on
            } else {
                R.drawable.ic_stop_video
            }
        )
    }

    private fun updateAudioButton() {
        findViewById<CircleImageView>(R.id.audioButton).setImageResource(
            if (isAudioEnabled) {
                R.drawable.ic_unmuted
            } else {
                R.drawable.ic_muted
            }
        )
    }

    private fun hideSystemUi() {
        window.decorView.apply {
            // With sticky immersive mode, a swipe shows the navigation bar only briefly before it
            // hides again.
            systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * first throws NoSuchElementException when no camera has the requested facing; the same holds
     * for the front lookup below.
     */
    private fun findBackCameraName() = camera2Enumerator.deviceNames.first { camera2Enumerator.isBackFacing(it) }

    private fun findFrontCameraName() = camera2Enumerator.deviceNames.first { camera2Enumerator.isFrontFacing(it) }

    private fun connectToRoom() {
        // Video.connect returns the Room at once, and connection results arrive later through
        // roomListener.
        room = Video.connect(this, ConnectOptions.Builder(accessToken!!).roomName(roomName).audioTracks(listOf(localAudioTrack))
                .videoTracks(listOf(localVideoTrack)).build(), roomListener)
    }

    private fun onRoomEvent(event: RoomJoinEvent) {
        finish()
    }

    private fun showStatus(stringId: Int) {
        findViewById<OutlineTextView>(R.id.statusText).setText(stringId)
        // The overlay shows the partner nickname set in onCreate alongside the status line.
        findViewById<OutlineTextView>(R.id.overlayTextView).setVisibility(View.VISIBLE)
        findViewById<OutlineTextView>(R.id.statusText).setVisibility(View.VISIBLE)
    }

    private fun hideStatusViews() {
        findViewById<OutlineTextView>(R.id.statusText).setVisibility(View.GONE)
        findViewById<OutlineTextView>(R.id.overlayTextView).setVisibility(View.GONE)
        stopRingtone()
    }

    private fun startRingtone() {
        val ringtoneRawResId = R.raw.ringtone
        val afd: AssetFileDescriptor = resources.openRawResourceFd(ringtoneRawResId)
        // The voice-call stream pairs with MODE_IN_COMMUNICATION and speakerphone, so the ring
        // comes from the loudspeaker.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
        mediaPlayer.setOnPreparedListener(MediaPlayer.OnPreparedListener { onRingtonePrepared(it) })
        try {
            mediaPlayer.setDataSource(
                afd.fileDescriptor,
                afd.startOffset,
                afd.length
            )
            // Preparation runs in the background, and playback starts only in onRingtonePrepared;
            // if setDataSource throws IOException, no ringtone plays.
            mediaPlayer.prepareAsync()
            afd.close()
        } catch (e: IOException) {  }
    }

    private fun onRingtonePrepared(player: MediaPlayer) {
        // Looping keeps it ringing until stopRingtone runs.
        mediaPlayer.isLooping = true
        mediaPlayer.start()
    }

    private fun stopRingtone() {
        // This is reached from both hideStatusViews and onDestroy. The player is released whether
        // or not it is playing. Exceptions, such as touching an already released player, are
        // swallowed.
        try {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
            mediaPlayer.release()
        } catch (e: Exception) {  }
    }

    /**
     * Only the local view changes its weight: the first tap sets 0.5 against the remote view's 1.0,
     * so the remote video takes the larger share, and the next tap restores 1.0.
     */
    private fun toggleVideoLayout(view: View) {
        val localParams = findViewById<VideoView>(R.id.localVideoView).layoutParams as LinearLayout.LayoutParams
        localParams.weight = if (isVideoLarge) 1.0f else 0.5f
        val remoteParams = findViewById<LinearLayout>(R.id.remoteVideoLayout).layoutParams as LinearLayout.LayoutParams
        remoteParams.weight = 1.0f
        // Assigning the params back requests a new layout, so the weight change takes effect.
        findViewById<VideoView>(R.id.localVideoView).layoutParams = localParams
        findViewById<LinearLayout>(R.id.remoteVideoLayout).layoutParams = remoteParams
        isVideoLarge = !isVideoLarge
    }

    private fun toggleControlsVisibility(view: View, event: MotionEvent): Boolean {
        // The visibility flips on every touch event passed to the root layout. Returning false
        // lets the event carry on to the view's own handling.
        findViewById<LinearLayout>(R.id.controlsLayout).setVisibility(if (findViewById<LinearLayout>(R.id.controlsLayout).getVisibility() == View.VISIBLE) View.GONE else View.VISIBLE)
        return false
    }

    private fun switchCamera(view: View) {
        // The capturer moves to the other camera: if it is on the back camera it goes to the
        // front, and from any other camera it goes to the back.
        cameraCapturer!!.switchCamera(if (cameraCapturer!!.cameraId == findBackCameraName()) findFrontCameraName() else findBackCameraName())
        // Only the front camera's preview is mirrored, matching how a selfie view looks.
        findViewById<VideoView>(R.id.localVideoView).setMirror(cameraCapturer!!.cameraId == findFrontCameraName())
        updateCameraButton()
    }

    private fun toggleVideoEnabled(view: View) {
        isVideoEnabled = !isVideoEnabled
        // A disabled track stays published but stops sending frames; the audio toggle below works
        // the same way.
        localVideoTrack!!.enable(isVideoEnabled)
        updateVideoButton()
    }

    private fun toggleAudioEnabled(view: View) {
        isAudioEnabled = !isAudioEnabled
        localAudioTrack!!.enable(isAudioEnabled)
        updateAudioButton()
    }

    private fun onCloseClicked(view: View) {
        // The close button goes through the same confirmation dialog as Back.
        onBackPressed()
    }

    private fun confirmExit(dialog: DialogInterface, which: Int) {
        // Calling super skips this class's override, so the activity finishes in the normal way
        // and onDestroy does the cleanup.
        super.onBackPressed()
    }
}
