/*
 * Runs one random chat on screen: onCreate builds the list adapter and ChatActions, registers a
 * local broadcast receiver that hands each matching push to ChatActions, and wires the buttons to
 * ChatActions calls. ChatActions answers through the ChattingListener methods here, which change
 * chatState, append or mark messages, show typing and clear input. showState is the one place that
 * turns chatState into widget text, enabling and visibility. Picker, camera and crop results come
 * back through onActivityResult and go to the ChatActions send methods by request code.
 */
package kr.pelvara.common

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.canhub.cropper.CropImage
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.MessageAdapter
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.util.MediaFileCache
import kr.pelvara.common.widget.AttachView

/**
 * The random-chat screen and the app's launcher. ChatActions drives the chat: initialize asks for
 * the genders and connects (WAITING), a CONNECT push starts CHATTING, and leaving or a DISCONNECT
 * push ends in DISCONNECT. The state shows at the top, with the buttons that fit it.
 */
class ChattingActivity : RxAppCompatActivity(), ChattingListener {

    enum class ChatState { WAITING, DISCONNECT, CHATTING }

    private lateinit var chatActions: ChatActions
    private lateinit var adapter: MessageAdapter
    /**
     * Starts as DISCONNECT, so the first showState shows the new-chat button with input disabled
     * until ChatActions reports another state.
     */
    private var chatState = ChatState.DISCONNECT
    /**
     * One shared instance, so showTyping can cancel the pending hide with removeCallbacks; a fresh
     * lambda per call could not be removed.
     */
    private val typingTimeout = Runnable { hideTyping() }

    /**
     * Registered in onCreate and removed in onDestroy; it passes the action string and the
     * unparsed intent to ChatActions.
     */
    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only intents with one of the registered actions arrive here.
            chatActions.onFcmReceived(intent.action!!, intent)
        }
    }

    /**
     * Each read runs findViewById again, so these two work only after setContentView.
     */
    private val editText get() = findViewById<AppCompatEditText>(R.id.editTextMessage)
    private val attachView get() = findViewById<AttachView>(R.id.attachView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatting)
        adapter = MessageAdapter(this)
        findViewById<ListView>(R.id.listViewChatting).adapter = adapter
        // Created before the receiver is registered below: onReceive reads this lateinit field,
        // and reading it before assignment throws.
        chatActions = ChatActions(this)

        // The random chat's own pushes, plus the ones RoomActivity listens for. Unregistered in
        // onDestroy.
        val intentFilter = IntentFilter()
        // Actions are the enum constant names, so a push arrives only when it is broadcast with
        // exactly FcmType.X.name as its action.
        listOf(
            FcmType.CONNECT, FcmType.DISCONNECT, FcmType.MESSAGE, FcmType.IMAGE_MESSAGE,
            FcmType.AUDIO_MESSAGE, FcmType.VIDEO_MESSAGE, FcmType.FACETALK_MESSAGE,
            FcmType.VOICETALK_MESSAGE, FcmType.IMAGE_TIMEOUT_MESSAGE, FcmType.NOTICE, FcmType.TYPING,
            FcmType.READ_MESSAGE, FcmType.ROOM_ALLOW
        ).forEach { intentFilter.addAction(it.name) }
        // The literal action "UNKNOWN" is matched as well and goes to onFcmReceived like the rest.
        intentFilter.addAction("UNKNOWN")
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter)

        findViewById<View>(R.id.layoutChattingRoot)
            .addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                // The window shrank for the keyboard: the attach panel takes its height.
                if (bottom != 0 && oldBottom != 0 && bottom != oldBottom && bottom <= oldBottom) {
                    // Example: bottom going from 1920 to 1200 sets 1200; the way back from 1200 to
                    // 1920 fails bottom <= oldBottom and keeps it, and the first layout, where
                    // oldBottom is 0, is skipped.
                    attachView.setMinScreenHeight(bottom)
                }
            }
        attachView.setPresenter(chatActions)
        attachView.setEditText(editText)

        findViewById<ImageButton>(R.id.imageButtonSend).setOnClickListener {
            // The raw text goes out unchanged; the field is emptied only when clearInput is
            // called.
            chatActions.sendText(editText.text.toString())
        }
        findViewById<ImageButton>(R.id.imageButtonAttach).setOnClickListener { attachView.toggle() }
        editText.setOnClickListener { attachView.collapse(false) }
        findViewById<Button>(R.id.buttonNewChat).setOnClickListener { chatActions.initialize() }
        findViewById<Button>(R.id.buttonDisconnect).setOnClickListener { chatActions.disconnect {} }
        findViewById<Button>(R.id.buttonReport).setOnClickListener { chatActions.showReportDialog() }

        // Shows the DISCONNECT layout before initialize, which may move the state on through
        // onEventReceived.
        showState()
        chatActions.initialize()
    }

    /** Input works only while CHATTING; leave shows while connected or waiting, new chat otherwise. */
    private fun showState() {
        val chatting = chatState == ChatState.CHATTING
        findViewById<TextView>(R.id.textViewChatState).setText(
            when (chatState) {
                ChatState.WAITING -> R.string.chat_state_waiting
                ChatState.CHATTING -> R.string.chat_state_chatting
                ChatState.DISCONNECT -> R.string.chat_state_disconnected
            }
        )
        editText.isEnabled = chatting
        findViewById<ImageButton>(R.id.imageButtonSend).isEnabled = chatting
        findViewById<ImageButton>(R.id.imageButtonAttach).isEnabled = chatting
        findViewById<Button>(R.id.buttonReport).isVisible = chatting
        // Exactly one of leave and new chat is visible: WAITING and CHATTING show leave,
        // DISCONNECT shows new chat; report shows only in CHATTING.
        findViewById<Button>(R.id.buttonDisconnect).isVisible = chatState != ChatState.DISCONNECT
        findViewById<Button>(R.id.buttonNewChat).isVisible = chatState == ChatState.DISCONNECT
        // Input is disabled outside CHATTING, so an open attach panel is folded along with it.
        if (!chatting) attachView.collapse()
    }

    override fun onBackPressed() {
        // An open attach panel takes the back press before the activity does.
        if (attachView.handleBackPress()) return
        super.onBackPressed()
    }

    /** Random-chat pushes carry no room id; room messages belong to RoomActivity. */
    override fun isCurrentRoom(roomId: Long?): Boolean = roomId == null

    override fun onEventReceived(status: ChatState) {
        // After its initial value, chatState is written nowhere else, and the widgets follow at
        // once.
        chatState = status
        showState()
    }

    override fun onMessageReceived(message: Message) {
        // Set before addItem, while lastItem is still the row above; after adding, lastItem would
        // be the message itself.
        message.previousMessage = adapter.lastItem
        adapter.addItem(message)
    }

    override fun onFcmConnected(connectFcmDto: ConnectFcmDto) {
        editText.setText("")
    }

    /** Typing notice: typingText carries the partner's typing text; it hides 3 seconds after the last one. */
    override fun showTyping(typingText: String?) {
        val typing = findViewById<TextView>(R.id.textViewChatTyping)
        typing.text = typingText ?: getString(R.string.chat_typing)
        typing.visibility = View.VISIBLE
        // Removing first restarts the countdown: notices at 0 s and 2 s hide the text at 5 s, not
        // 3 s.
        typing.removeCallbacks(typingTimeout)
        typing.postDelayed(typingTimeout, 3000)
    }

    override fun hideTyping() {
        findViewById<TextView>(R.id.textViewChatTyping).visibility = View.GONE
    }

    /**
     * Example: read flags [true, true, false, false] from oldest to newest become all true, and
     * only the last two are written; a null item does not stop the walk and is skipped by the safe
     * call.
     */
    override fun markMessagesRead() {
        // Marks from the newest message back to the first one already read.
        adapter.items.reversed()
            .takeWhile { item -> item?.read != true }
            .forEach { item -> item?.read = true }
        adapter.notifyDataSetChanged()
    }

    /** A new conversation (a match, or a new start) begins with an empty list. */
    override fun clearMessages() {
        adapter.clear()
        // Hides a typing notice left from the previous partner; a still-pending timeout then only
        // hides it again.
        hideTyping()
    }

    override fun clearInput() {
        editText.setText("")
    }

    override fun showChatState() {
        showState()
    }

    override fun collapseAttachView() {
        attachView.collapse()
    }

    /**
     * The returned action redraws the whole list; the caller decides when to run it.
     */
    override fun getRetryAction(): () -> Unit = { adapter.notifyDataSetChanged() }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or capture ends here, so no request code sends anything.
        if (Activity.RESULT_OK != resultCode) return

        when (requestCode) {
            // gallery: GIFs are sent as they are, other images are cropped first, videos as files
            0 -> {
                // For request 0 with RESULT_OK, both the intent and the picked entity must be
                // present; if either is missing, this throws.
                val entity = data!!.getParcelableExtra<MediaEntity>(MediaPickActivity.selectedMediaKey)!!
                when {
                    entity.isGif -> chatActions.sendPhoto(entity)
                    entity.isImage -> chatActions.sendImage(entity.uri!!)
                    else -> chatActions.sendFile(entity)
                }
            }
            // video
            3 -> {
                val file = MediaFileCache.firstVideoFile() ?: return
                chatActions.sendFile(media(Uri.fromFile(file), MediaEntity.MediaType.VIDEO, file.length()))
            }
            // camera
            2 -> chatActions.sendImage(Uri.fromFile(MediaFileCache.tempImageFile()))
            // timeout camera
            4 -> chatActions.sendTimeoutImage(Uri.fromFile(MediaFileCache.tempImageFile()))
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                // With no crop result, or no file path for it, nothing is sent.
                val cropPath = CropImage.getActivityResult(data)?.getUriFilePath(this) ?: return
                // Width and height are measured from the file when first read.
                chatActions.sendPhoto(media(Uri.parse(cropPath), MediaEntity.MediaType.IMAGE, null))
            }
        }
    }

    /**
     * Builds an entity for a local file: the fifth argument is the current time in ms, and the
     * extension comes from the path, so /cache/clip.MP4 gives mp4 and a path with no dot gives an
     * empty string.
     */
    private fun media(uri: Uri, type: MediaEntity.MediaType, size: Long?) = MediaEntity(
        null, uri, null, null, System.currentTimeMillis(),
        uri.path.orEmpty().substringAfterLast('.', "").lowercase(), null, null, type, size, null, null
    )

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; after this, no push reaches chatActions through
        // this receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)
    }
}
