/*
 * Runs a voice-only call screen. onCreate reads an access token and room name from the intent
 * extras, sends audio to the earpiece in communication mode, creates the microphone track, starts
 * a looping ringtone and joins a Twilio Video room whose only published track is that microphone.
 * RoomListener and ParticipantAudioListener receive the room callbacks. A subscribed remote audio
 * track or a reconnect hides the status text and stops the ringtone, and a departing participant
 * ends the screen. A proximity sensor, registered only between onResume and onPause, shows or
 * hides a touch-blocking cover. onDestroy releases the track, the room connection, the player and
 * the audio routing.
 */
package kr.pelvara.common.twilio

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity

import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.IOException

import kr.pelvara.common.DrawableRes
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.StringRes
import kr.pelvara.common.StyleRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.RoomJoinEvent
import kr.pelvara.common.common.UserSession

class TwilioVoiceActivity : RxAppCompatActivity(), SensorEventListener {

    /**
     * Set by connectToRoom. Stays null if onCreate throws before the connect call, so onDestroy's
     * safe call then skips the disconnect.
     */
    private var room: Room? = null
    /**
     * Nullable because the extra may be absent. connectToRoom dereferences it with !!, so a
     * missing token throws there.
     */
    private var accessToken: String? = null
    /**
     * The !! on the extra throws before any audio setup if the room name is missing.
     */
    private lateinit var roomName: String
    /**
     * Created enabled in onCreate, toggled by the mic button and released in onDestroy.
     */
    private var localAudioTrack: LocalAudioTrack? = null

    private val roomListener = RoomListener()
    private val participantAudioListener = ParticipantAudioListener()

    /**
     * One player shared by startRingtone and stopRingtone for the whole activity.
     */
    private val ringtonePlayer = MediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_twilio_voice)
        // Keeps the screen on during the call and makes the window fullscreen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        hideSystemUi()

        accessToken = intent.getStringExtra("twilio.access.token")
        // This line throws if the extra is missing.
        roomName = intent.getStringExtra("twilio.room.name")!!

        // The view with id app_version_text shows the partner nickname, or the default from
        // UserSession.
        findViewById<TextView>(ViewIds.app_version_text).text = UserSession.getPartnerNicknameOrDefault()

        val audioManager: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.isSpeakerphoneOn = false
        // With speakerphone off and communication (VoIP call) mode on, audio starts on the
        // earpiece. onDestroy restores both.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        // Must run before connectToRoom, because the connect options publish this track.
        localAudioTrack = LocalAudioTrack.create(this, true)
        startRingtone()
        displayStatus(StringRes.calling)
        connectToRoom()

        // Any RoomJoinEvent on the bus closes this screen. bindToLifecycle ties the subscription
        // to the activity lifecycle, so it does not outlive the activity.
        EventBus.getInstance().observeEvent(RoomJoinEvent::class.java)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe { finish() }

        findViewById<CircleImageView>(ViewIds.mic_button).setOnClickListener {
            // Flips the enabled state, then reads it back to choose the icon. For example, an
            // enabled track becomes disabled and shows mic_off.
            localAudioTrack!!.enable(!localAudioTrack!!.isEnabled)
            findViewById<CircleImageView>(ViewIds.mic_button).also { imageView ->
                imageView.setImageResource(if (localAudioTrack!!.isEnabled)
                    DrawableRes.mic_on
                else
                    DrawableRes.mic_off)
            }
        }

        findViewById<CircleImageView>(ViewIds.speaker_button).setOnClickListener {
            // Toggles the speaker and reapplies communication mode. For example, going from off to
            // on shows speaker_on.
            audioManager.isSpeakerphoneOn = !audioManager.isSpeakerphoneOn
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

            findViewById<CircleImageView>(ViewIds.speaker_button).also { imageView ->
                imageView.setImageResource(when (audioManager.isSpeakerphoneOn) {
                    false -> DrawableRes.speaker_off
                    true -> DrawableRes.speaker_on
                })
            }
        }

        // Hang-up goes through the same confirmation dialog as the back key.
        findViewById<CircleImageView>(ViewIds.hang_up_button).setOnClickListener { onBackPressed() }

        // Swallows touches while the proximity cover is shown
        findViewById<View>(ViewIds.proximity_cover).setOnClickListener { }
    }

    /**
     * Hides the bars again whenever focus returns, for example after the end-call dialog closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideSystemUi()
    }

    /**
     * Releases the microphone track, leaves the room, releases the ringtone and gives the audio
     * routing back.
     */
    override fun onDestroy() {
        super.onDestroy()
        localAudioTrack?.release()
        room?.disconnect()
        stopRingtone()
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).also { audioManager ->
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_NORMAL
        }
    }

    override fun onBackPressed() {

        // Only the positive button calls the default back handling, which finishes the activity.
        // Cancel just dismisses the dialog, and the call continues.
        AlertDialog.Builder(this)
                .setTitle(StringRes.end_call_title)
                .setMessage(StringRes.end_call_message)
                .setPositiveButton(StringRes.confirm) { _, _ -> super.onBackPressed() }
                .setNegativeButton(StringRes.cancel, null)
                .show()

    }

    private fun connectToRoom() {
        val connectOptionsBuilder = ConnectOptions.Builder(accessToken!!)

        // Video.connect returns the Room at once. The connection outcome arrives later through
        // roomListener.
        room = Video.connect(this, connectOptionsBuilder.roomName(roomName)
                .audioTracks(listOf(localAudioTrack))
                .build(), roomListener)

    }

    /**
     * Used on reconnect and on audio subscription. Besides hiding the text, it stops and releases
     * the ringtone player.
     */
    private fun hideStatus() {
        findViewById<TextView>(ViewIds.status_text).visibility = View.INVISIBLE
        stopRingtone()
    }

    private fun displayStatus(resId: Int) {
        findViewById<TextView>(ViewIds.status_text).also {
            it.visibility = View.VISIBLE
            it.setText(resId)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Not used
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
            // A reading of 0 counts as near and covers the screen. Any other reading, such as 5.0,
            // removes the cover.
            if (event.values[0] == 0.0f) { // near
                findViewById<View>(ViewIds.proximity_cover).visibility = View.VISIBLE
            } else {
                findViewById<View>(ViewIds.proximity_cover).visibility = View.GONE
            }
        }
    }

    /**
     * The listener is registered here and removed in onPause, so sensor events only arrive while
     * the activity is resumed.
     */
    override fun onResume() {
        super.onResume()
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).also { sensorManager ->
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        super.onPause()
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).also { sensorManager ->
            sensorManager.unregisterListener(this)
        }
    }

    private inner class RoomListener : RoomListenerAdapter() {
        override fun onConnected(room: Room) {
            // Only the first participant already in the room gets the audio listener. People who
            // join later get it through onParticipantConnected.
            room.remoteParticipants?.also { remoteParticipants ->
                if (!remoteParticipants.isEmpty()) {
                    room.remoteParticipants.get(0).setListener(participantAudioListener)
                }
            }
        }

        override fun onParticipantConnected(room: Room, participant: RemoteParticipant) {
            participant.setListener(participantAudioListener)
        }

        override fun onReconnected(room: Room) {
            hideStatus()
        }

        /**
         * Any participant leaving shows a toast and closes the screen. onDestroy then disconnects
         * the room.
         */
        override fun onParticipantDisconnected(room: Room, participant: RemoteParticipant) {
            Toast.makeText(this@TwilioVoiceActivity,
                    getString(StringRes.partner_disconnected), Toast.LENGTH_SHORT).show()
            finish()
        }

        override fun onReconnecting(
                room: Room,
                twilioException: TwilioException) {

            // Shows the reconnecting text. The ringtone is not restarted.
            displayStatus(StringRes.reconnecting)
        }
    }

    private inner class ParticipantAudioListener : RemoteParticipantAdapter() {
        /**
         * Subscribing a remote audio track marks the call as live.
         */
        override fun onAudioTrackSubscribed(remoteParticipant: RemoteParticipant,
                                            remoteAudioTrackPublication: RemoteAudioTrackPublication, remoteAudioTrack: RemoteAudioTrack) {
            hideStatus()
        }
    }

    private fun startRingtone() {
        // Opens StyleRes.styleId as a raw resource and plays it on the voice-call stream.
        resources.openRawResourceFd(StyleRes.styleId)
                .also { assetFileDescriptor ->
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
                    // Playback starts only when the asynchronous prepare finishes, looping until
                    // stopRingtone.
                    ringtonePlayer.setOnPreparedListener {
                        ringtonePlayer.isLooping = true
                        ringtonePlayer.start()
                    }
                    try {
                        ringtonePlayer.setDataSource(assetFileDescriptor.fileDescriptor,
                                assetFileDescriptor.startOffset,
                                assetFileDescriptor.length)
                        ringtonePlayer.prepareAsync()
                        // The descriptor is closed after setDataSource. On an IOException the
                        // error is printed, no ringtone plays, and the call setup continues.
                        assetFileDescriptor.close()
                    } catch (ioException: IOException) {
                        ioException.printStackTrace()
                    }

                }
    }

    private fun stopRingtone() {
        // The player is released whether or not it is playing. Errors from stop or release are
        // ignored so that hideStatus and onDestroy always finish.
        try {
            if (ringtonePlayer.isPlaying) {
                ringtonePlayer.stop()
            }
            ringtonePlayer.release()
        } catch (ignored: Exception) {

        }
    }

    private fun hideSystemUi() {
        // Sticky immersive mode with the navigation bar hidden. A swipe shows the bars briefly,
        // and they hide again on their own.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
}
