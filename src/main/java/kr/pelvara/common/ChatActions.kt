/*
 * ChatActions turns chat screen actions and incoming push intents into server calls and chat view
 * updates, using one activity as both the Android host and the ChattingListener. Each outgoing
 * send builds a Message, shows it in the view through onMessageReceived, then passes it to
 * ChatMessageSender with the view's retryAction. Image sends go through the cropper first, and the
 * imageTimeout field records which entry point started the crop so that sendPhoto can use it as
 * its default. initialize clears the view and may run a SafetyNet attestation chain guarded by the
 * "attest.verified" preference before opening the gender dialog, whose choice calls connect.
 * onFcmReceived dispatches on the action name and then marks messages read.
 */
package kr.pelvara.common

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import java.security.SecureRandom
import java.util.Date
import kr.pelvara.common.audio.AudioRecordDialog2
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.RoomAllowEvent
import kr.pelvara.common.bus.event.ScoreChangeEvent
import kr.pelvara.common.chatting.ChatMessageSender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.http.ConnectForm
import kr.pelvara.common.chatting.http.DisconnectForm
import kr.pelvara.common.common.UserSession
import kr.pelvara.common.common.AppContextHolder
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.AbstractFcmDto
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.fcm.dto.NoticeFcmDto
import kr.pelvara.common.fcm.dto.TypingFcmDto
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.ranchatuser.RanchatUserDto
import kr.pelvara.common.room.RoomActivity
import kr.pelvara.common.safety.AttestKeyDto
import kr.pelvara.common.safety.AttestVerifyRequest
import kr.pelvara.common.util.ChatServiceProvider
import kr.pelvara.common.util.MediaFileCache
import kr.pelvara.common.util.Prefs
import kr.pelvara.common.util.isGooglePlayServicesAvailable
import kr.pelvara.common.util.subscribe
import kr.pelvara.common.util.subscribeWithProgress
import kr.pelvara.common.widget.GenderSelectFragment
import kr.pelvara.common.widget.ReportDialogFragment

/**
 * Encapsulates actions triggered from the chat UI such as sending messages
 * or disconnecting from the server.
 */
class ChatActions private constructor(
    private val activity: RxAppCompatActivity,
    private val chatView: ChattingListener,
) {

    /**
     * Each public constructor passes the same activity twice, so the host and the ChattingListener
     * are always the same object.
     */
    constructor(activity: ChattingActivity) : this(activity, activity)

    constructor(activity: RoomActivity) : this(activity, activity)

    /**
     * Set by sendImage or sendTimeoutImage just before cropping, and read later as sendPhoto's
     * default timeout argument. It keeps its value until one of those two methods runs again.
     */
    private var imageTimeout = false

    /**
     * The cropper opens with guidelines shown and zero padding on the initial crop window, and it
     * reports its result back to the activity.
     */
    private fun startCrop(uri: Uri) {
        CropImage.activity(uri)
            .setGuidelines(CropImageView.Guidelines.ON)
            .setActivityTitle(AppContextHolder.getString(StringRes.cropTitle))
            .setInitialCropWindowPaddingRatio(0f)
            .start(activity)
    }

    /**
     * The form carries the enum constant names as strings. One callback moves the view to WAITING
     * and the other moves it to DISCONNECT.
     */
    private fun connect(gender: Gender, preferredGender: Gender) {
        val form = ConnectForm(gender.name, preferredGender.name)
        ChatServiceProvider.chatService().connect(form).subscribeWithProgress(
            activity,
            { chatView.onEventReceived(ChattingActivity.ChatState.WAITING) },
            { chatView.onEventReceived(ChattingActivity.ChatState.DISCONNECT) }
        )
    }

    private fun showGenderDialog() {
        val genderDialog = GenderSelectFragment().apply {
            // The dialog dismisses itself before connect runs, so each selection leads to one
            // connect call.
            onGenderSelected = { gender, preferredGender, dialog ->
                dialog.dismiss()
                connect(gender, preferredGender)
            }
        }
        activity.supportFragmentManager.beginTransaction().add(genderDialog, "GenderSelectDialog").commit()
    }

    /**
     * Shows a not-connected alert and returns false when there is no partner token.
     */
    private fun ensureConnected(): Boolean {
        // A null token and a blank token both count as not connected. The alert's button has no
        // action, so the caller just stops on false.
        if (UserSession.getPartnerTokenOrDefault().isNullOrBlank()) {
            AlertDialog.Builder(activity)
                .setTitle(AppContextHolder.getString(StringRes.notConnectedTitle))
                .setMessage(AppContextHolder.getString(StringRes.notConnectedMessage))
                .setPositiveButton(AppContextHolder.getString(StringRes.confirm), null)
                .show()
            return false
        }
        return true
    }

    private fun attestIfNeeded(dto: RanchatUserDto): ObservableSource<AttestKeyDto> {
        // Attestation is requested only when neither completeAuth nor needAuth is set. Otherwise
        // Observable.empty() is returned and no key is fetched.
        return if (!dto.completeAuth && !dto.needAuth) {
            // doOnNext starts the SafetyNet request for each emitted key. That request runs
            // through its own listeners outside the Rx chain, so the chain does not wait for the
            // attestation result.
            ChatServiceProvider.chatService().getAttestKey().doOnNext { attestKeyResult ->
                requestAttest(attestKeyResult)
            }
        } else {
            Observable.empty()
        }
    }

    private fun requestAttest(keyResult: AttestKeyDto) {
        // A fresh 16-byte random nonce is made for each attempt, and the same array is later
        // passed to verifyAttest.
        val nonce = ByteArray(16)
        SecureRandom().nextBytes(nonce)
        val attestation = SafetyNet.getClient(activity)
        attestation.attest(nonce, keyResult.key)
            .addOnSuccessListener { result -> verifyAttest(nonce, result) }
            .addOnFailureListener { ex -> onAttestError(ex) }
    }

    private fun verifyAttest(nonce: ByteArray, result: SafetyNetApi.AttestationResponse) {
        val jws = result.jwsResult
        // The random bytes go as Base64, as the attestation carries them; a refusal resets the flag.
        ChatServiceProvider.chatService().verifyAttest(AttestVerifyRequest(Base64.encodeToString(nonce, Base64.NO_WRAP), jws)).subscribe(
            activity, onError = { Prefs.putBoolean("attest.verified", false) }
        )
    }

    private fun onAttestError(ex: Exception) {
        // The exception is not inspected. Resetting the flag lets the next initialize try
        // attestation again.
        Prefs.putBoolean("attest.verified", false)
    }

    /** Sends a text message, displaying it locally before dispatching to the server. */
    fun sendText(message: String) {
        // Blank text, or no partner token, is dropped silently.
        if (message.isBlank() || UserSession.getPartnerTokenOrDefault().isNullOrBlank()) return
        // The limit is checked on the trimmed text. For example, 2003 characters with 5 leading
        // spaces trim to 1998 and pass.
        if (message.trim().length > 2000) {
            Toast.makeText(activity, StringRes.messageTooLong, Toast.LENGTH_SHORT).show()
            return
        }
        val msg = Message(message.trim(), Message.MessageType.ME_TEXT, createdAt = Date())
        // The message is shown locally before the send request, so it appears in the view straight
        // away. The same retryAction is passed in both callback slots.
        chatView.onMessageReceived(msg)
        ChatMessageSender.INSTANCE.sendChat(
            activity,
            msg,
            null,
            null,
            chatView.retryAction,
            chatView.retryAction
        )
        // The input is cleared only for an accepted send, so text rejected as too long stays in
        // the input.
        chatView.clearInput()
    }

    /** Sends a video after the user confirms sending. */
    fun sendFile(entity: MediaEntity) {
        // A known entity.size takes priority over the file length. The limit is 30 × 1024 × 1024 =
        // 31,457,280 bytes, and it is checked before the connection check, so an oversized file
        // gets this toast even when not connected.
        if ((entity.size ?: entity.file.length()) > 30 * 1024 * 1024) {
            Toast.makeText(activity, StringRes.fileTooLarge, Toast.LENGTH_SHORT).show()
            return
        }
        if (!ensureConnected()) return
        // The Message is built only if the user taps send. Cancel creates nothing.
        AlertDialog.Builder(activity)
            .setTitle(StringRes.sendVideoTitle)
            .setMessage(StringRes.sendVideoMessage)
            .setNegativeButton(StringRes.cancel, null)
            .setPositiveButton(StringRes.send) { _, _ ->
                val msg = Message(null, Message.MessageType.ME_VIDEO, entity, Date())
                chatView.onMessageReceived(msg)
                ChatMessageSender.INSTANCE.sendVideo(activity, msg, chatView.retryAction, chatView.retryAction)
            }
            .show()
    }

    fun sendVoiceTalk(twilioRoomName: String) {
        // No connection check is made here. The message carries only its type, time and room name
        // before it is shown and sent.
        val msg = Message(
            type = Message.MessageType.ME_VOICE_TALK,
            createdAt = Date(),
            twilioRoomName = twilioRoomName
        )
        chatView.onMessageReceived(msg)
        ChatMessageSender.INSTANCE.sendVoiceTalk(activity, msg, chatView.retryAction, chatView.retryAction)
    }

    fun recordAudio() {
        // The connection is checked when the dialog delivers a recorded file, not when the dialog
        // opens.
        val dialog = AudioRecordDialog2 { file ->
            if (!ensureConnected()) return@AudioRecordDialog2
            // The MediaEntity gets only a URI built from the recorded file's absolute path, and
            // all its other fields are null.
            val audioMsg = Message(
                type = Message.MessageType.ME_AUDIO,
                media = MediaEntity(null, file.absolutePath.toUri(), null, null, null, null, null, null, null, null, null, null),
                createdAt = Date()
            )
            chatView.onMessageReceived(audioMsg)
            ChatMessageSender.INSTANCE.sendAudio(activity, audioMsg, chatView.retryAction, chatView.retryAction)
        }
        activity.supportFragmentManager.beginTransaction().add(dialog, "AudioRecordDialog").commit()
    }

    /** Starts the cropper for a normal image send. */
    fun sendImage(imageUri: Uri) {
        // The flag has to be set before cropping because sendPhoto reads it after the crop,
        // through its default argument.
        imageTimeout = false
        startCrop(imageUri)
    }

    /** Starts the cropper for a timeout image send. */
    fun sendTimeoutImage(imageUri: Uri) {
        imageTimeout = true
        startCrop(imageUri)
    }

    fun disconnect(onDisconnected: () -> Unit) {
        chatView.hideTyping()
        // The form is built from the session before clearSession runs, because the partner token
        // and client type are read at this point.
        val form = DisconnectForm(UserSession.getPartnerTokenOrDefault(), UserSession.getPartnerClientTypeOrDefault())
        ChatServiceProvider.chatService().disconnect(form).subscribe(activity, onDisconnected)
        // The view switches to DISCONNECT straight after the request is issued, without waiting
        // for the server. onDisconnected is left to the subscription.
        chatView.onEventReceived(ChattingActivity.ChatState.DISCONNECT)
        UserSession.clearSession()
    }

    /**
     * Unlike disconnect, the view state is not changed here. Only onDisconnected reacts to the
     * request, and the session is still cleared right away.
     */
    fun disconnectWithFallback(onDisconnected: () -> Unit) {
        chatView.hideTyping()
        val form = DisconnectForm(UserSession.getPartnerTokenOrDefault(), UserSession.getPartnerClientTypeOrDefault())
        ChatServiceProvider.chatService().disconnect(form).subscribeWithProgress(
            activity,
            { onDisconnected() }
        )
        UserSession.clearSession()
    }

    /** Handles FCM messages broadcast to the activity. */
    fun onFcmReceived(action: String, intent: Intent) {
        Log.i("message received", "type: $action")
        val fcmDto = intent.getSerializableExtra("fcmDto") as AbstractFcmDto
        // The first matching branch runs. An action that matches no branch skips the when, but the
        // read-marking steps after it still run.
        when {
            action == FcmType.CONNECT.name -> {
                // CONNECT clears earlier messages, shows the connect message and the ConnectFcmDto
                // notice, and moves the view to CHATTING.
                chatView.clearMessages()
                chatView.onMessageReceived(fcmDto.getChatMessage())
                chatView.onMessageReceived((fcmDto as ConnectFcmDto).noticeMessage)
                chatView.onEventReceived(ChattingActivity.ChatState.CHATTING)
                chatView.showChatState()
                chatView.onFcmConnected(fcmDto)
                val audioManager = activity.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
                // vibrationAllowed is true when the "do.not.vibration" preference is off (default
                // false). Vibration then happens only if the ringer is also not silent.
                val vibrationAllowed = !Prefs.getBoolean("do.not.vibration", false)
                if (audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT && vibrationAllowed) {
                    val vibrator = activity.getSystemService(android.content.Context.VIBRATOR_SERVICE) as android.os.Vibrator
                    // VibrationEffect needs API 26. Both paths give a 10 ms pulse.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        vibrator.vibrate(android.os.VibrationEffect.createOneShot(10, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        vibrator.vibrate(10)
                    }
                }
            }
            action == FcmType.DISCONNECT.name -> {
                // A DISCONNECT with no active partner token is ignored.
                if (UserSession.getPartnerTokenOrDefault().isNullOrBlank()) return
                // Clearing the partner token and client type makes later sends fail
                // ensureConnected or the token check in sendText.
                UserSession.setDefaultPartnerToken(null)
                UserSession.setDefaultPartnerClientType(null)
                chatView.hideTyping()
                val message = Message(type = Message.MessageType.DISCONNECT)
                // The marker is dated one millisecond before the incoming message. For example, a
                // message at 1000 ms gives a marker at 999 ms, so it comes just before that
                // message where messages are ordered by time.
                message.createdAt = Date(fcmDto.getChatMessage().createdAt!!.time - 1)
                chatView.onMessageReceived(message)
                chatView.onMessageReceived(fcmDto.getChatMessage())
                chatView.onEventReceived(ChattingActivity.ChatState.DISCONNECT)
                chatView.collapseAttachView()
            }
            action == FcmType.MESSAGE.name || action == FcmType.IMAGE_MESSAGE.name ||
                action == FcmType.IMAGE_TIMEOUT_MESSAGE.name || action == FcmType.VIDEO_MESSAGE.name ||
                action == FcmType.AUDIO_MESSAGE.name || action == FcmType.FACETALK_MESSAGE.name ||
                action == FcmType.VOICETALK_MESSAGE.name -> {
                // Messages for other rooms are not shown by this branch.
                if (chatView.isCurrentRoom(fcmDto.roomId)) {
                    chatView.hideTyping()
                    chatView.onMessageReceived(fcmDto.getChatMessage())
                }
            }
            action == FcmType.TYPING.name -> {
                if (chatView.isCurrentRoom(fcmDto.roomId)) {
                    chatView.showTyping((fcmDto as TypingFcmDto).message)
                }
            }
            action == FcmType.NOTICE.name -> {
                // A notice whose roomId is the current room returns here, which also skips the
                // read marking below. A notice with a null roomId always goes on to the country
                // check.
                if (fcmDto.roomId != null && chatView.isCurrentRoom(fcmDto.roomId)) return
                // The notice is shown only when its countryCode equals the user's country as
                // returned by the server.
                ChatServiceProvider.chatService().getMyCountry().subscribe(activity, { countryDto ->
                    if ((fcmDto as NoticeFcmDto).countryCode == countryDto.countryCode) {
                        chatView.onMessageReceived(fcmDto.getChatMessage())
                    }
                })
            }
            action == FcmType.READ_MESSAGE.name -> Unit
            action == FcmType.ROOM_ALLOW.name -> {
                // ROOM_ALLOW posts a RoomAllowEvent for the room and then a ScoreChangeEvent to
                // the shared bus.
                EventBus.getInstance().post(RoomAllowEvent(fcmDto.roomId))
                EventBus.getInstance().post(ScoreChangeEvent())
            }
            action == "UNKNOWN" -> {
                chatView.hideTyping()
                chatView.onMessageReceived(Message(type = Message.MessageType.UNKNOWN, createdAt = Date()))
            }
        }
        // This runs after every branch that does not return early, so an unrecognised action for
        // the current room still marks messages read.
        if (chatView.isCurrentRoom(fcmDto.roomId)) {
            chatView.markMessagesRead()
        }

        // An action with no matching FcmType name gives null and skips the server-side read
        // marking. Only talk types trigger it.
        val fcmType = FcmType.values().find { it.name == action }
        if (fcmType != null && fcmType.isTalkType()) {
            ChatMessageSender.INSTANCE.markMessagesRead(activity)
        }
    }

    fun initialize() {
        chatView.clearMessages()
        // Without a stored "fcm.token", nothing after the clear runs: there is no attestation, no
        // cache clearing and no gender dialog.
        if (!Prefs.contains("fcm.token")) return

        val attestVerified = Prefs.getBoolean("attest.verified", false)
        // Attestation is attempted only when Play Services is available and the flag is not
        // already true.
        if (activity.isGooglePlayServicesAvailable() && !attestVerified) {
            val attestObs = ChatServiceProvider.chatService().getRanchatUser().flatMap { dto ->
                attestIfNeeded(dto)
            }
            // The flag is set before the attestation chain runs. onAttestError, or a failed user or
            // key request, sets it back to false, so a failed attempt is retried on the next
            // initialize.
            Prefs.putBoolean("attest.verified", true)
            attestObs.subscribe(activity, onError = { Prefs.putBoolean("attest.verified", false) })
        }

        // The media cache is cleared before the gender dialog opens, so a new chat starts with an
        // empty cache.
        MediaFileCache.clearAll()
        showGenderDialog()
    }

    fun showReportDialog() {
        // Without a partner user id no dialog is shown.
        val userId = UserSession.getPartnerUserIdOrDefault() ?: return
        val dialog = ReportDialogFragment()
        dialog.setTargetId(userId)
        activity.supportFragmentManager.beginTransaction().add(dialog, "reportDialog").commit()
    }

    /** Sends a face talk message for the given room name. */
    fun sendFaceTalk(twilioRoomName: String) {
        val msg = Message(
            type = Message.MessageType.ME_FACE_TALK,
            createdAt = Date(),
            twilioRoomName = twilioRoomName
        )
        chatView.onMessageReceived(msg)
        ChatMessageSender.INSTANCE.sendFaceTalk(activity, msg, chatView.retryAction, chatView.retryAction)
    }

    /**
     * When called without an argument, timeout takes the value left by the last sendImage or
     * sendTimeoutImage call.
     */
    fun sendPhoto(entity: MediaEntity, timeout: Boolean = imageTimeout) {
        fun send() {
            // Only GIFs have a size limit here: 5 × 1024 × 1024 = 5,242,880 bytes, using
            // entity.size when known and otherwise the file length.
            if (entity.isGif && (entity.size ?: entity.file.length()) > 5 * 1024 * 1024) {
                Toast.makeText(activity, StringRes.gifTooLarge, Toast.LENGTH_SHORT).show()
                return
            }
            if (!ensureConnected()) return
            val msgType = if (timeout) Message.MessageType.ME_IMAGE_TIME_OUT else Message.MessageType.ME_IMAGE
            val msg = Message(null, msgType, entity, Date())
            if (timeout) {
                // Only timeout images get DEFAULT_TIMEOUT. A normal image keeps the message's own
                // timeout value.
                msg.timeout = Message.DEFAULT_TIMEOUT
            }
            chatView.onMessageReceived(msg)
            ChatMessageSender.INSTANCE.sendImage(activity, msg, timeout, chatView.retryAction, chatView.retryAction)
        }

        // GIFs need confirmation first, so their size and connection checks run only after the
        // user taps send.
        if (entity.isGif) {
            AlertDialog.Builder(activity)
                .setTitle(StringRes.sendGifTitle)
                .setMessage(StringRes.sendGifMessage)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.send) { _, _ -> send() }
                .show()
        } else {
            send()
        }
    }
}
