/*
 * Opens one chat room from a RoomDto extra and wires it to ChatActions, which takes this activity
 * as its ChattingListener and calls back into showTyping, onMessageReceived, markMessagesRead and
 * the others. Push messages arrive as local broadcasts whose action names are handed to the
 * presenter, and user input (send button, Enter key, attachments, activity results) goes out
 * through the same presenter. Stored history is paged 100 rows at a time into a
 * ReversedPageableListView, each page placed above the rows already shown. Sending stays disabled
 * until dto.allow is true, set by the allow button or a matching RoomAllowEvent. On destroy the
 * receiver is unregistered, the latest incoming message is marked read and the partner fields in
 * UserSession are set to null.
 */
package kr.pelvara.common.room

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.canhub.cropper.CropImage
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.jakewharton.rxbinding4.widget.textChanges
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kr.pelvara.common.ChatActions
import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.ChattingListener
import kr.pelvara.common.Gender
import kr.pelvara.common.R
import kr.pelvara.common.chatting.ChatMessageSender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.MessageAdapter
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.RoomAllowEvent
import kr.pelvara.common.bus.event.ScoreChangeEvent
import kr.pelvara.common.common.UserSession
import kr.pelvara.common.entity.RoomMessage
import kr.pelvara.common.entity.dao.RoomMessageManager
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.util.ChatServiceProvider
import kr.pelvara.common.util.DimenUtil
import kr.pelvara.common.util.MediaFileCache
import kr.pelvara.common.util.MediaSizes
import kr.pelvara.common.util.Prefs
import kr.pelvara.common.util.getColor
import kr.pelvara.common.util.hideKeyboard
import kr.pelvara.common.util.subscribe
import kr.pelvara.common.util.subscribeWithProgress
import kr.pelvara.common.widget.AttachView
import kr.pelvara.common.widget.PointTransferFragment
import kr.pelvara.common.widget.ReversedPageableListView

/**
 * Chat screen for one room. While it is open, the room's fields are mirrored into UserSession, and
 * onDestroy clears them. isCurrentRoom compares UserSession.getRoomId() with the room id.
 */
class RoomActivity : com.trello.rxlifecycle4.components.support.RxAppCompatActivity(), ChattingListener {

    /**
     * The typing footer and its children are inflated once in onCreate; showTyping and hideTyping
     * toggle these views rather than rebuilding the footer.
     */
    private lateinit var typingView: View
    private lateinit var indicatorView: SpinKitView
    private lateinit var textViewTypingMessage: TextView
    private lateinit var layoutMessageTypingMessage: View
    private lateinit var progressBarTyping: View
    private lateinit var textViewStrangerName: TextView
    private lateinit var imageViewProfile: CircleImageView

    /**
     * Internal so MessagePageLoader can read roomId; its allow flag changes at runtime and is the
     * single input to updateInputState.
     */
    internal lateinit var dto: RoomDto
    private lateinit var presenter: ChatActions
    private lateinit var adapter: MessageAdapter
    /**
     * Each showTyping pushes a value here; the debounced subscription in onCreate turns the last
     * push into a hideTyping call.
     */
    private val typingSubject = PublishSubject.create<Any>()

    /**
     * Forwards the broadcast's action name and the whole intent to the presenter, which decides
     * how each FcmType is handled.
     */
    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            presenter.onFcmReceived(intent.action!!, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room)

        // The adapter must exist before the list view, the typing callbacks and the page loader
        // touch it.
        adapter = MessageAdapter(this)
        // The room extra is required: `!!` throws if "key.room.dto" is missing.
        dto = intent.getParcelableExtra<RoomDto>("key.room.dto")!!
        // These UserSession values are read back later by the avatar load, showTyping,
        // isCurrentRoom and onSaveInstanceState.
        UserSession.setPartnerToken(dto.otherFcmToken)
        UserSession.setPartnerClientType(dto.otherClientType)
        UserSession.setPartnerUserId(dto.userId)
        UserSession.setPartnerNickname(dto.nickname)
        UserSession.setPartnerAvatarLink(dto.avatarLink)
        UserSession.setPartnerGender(dto.gender.name)
        UserSession.setRoomId(dto.roomId)
        title = dto.nickname
        // Created after UserSession is filled; setupAttachView and the send paths need it, so it
        // must precede them.
        presenter = ChatActions(this)

        supportActionBar?.run {
            elevation = 0F
            setDisplayHomeAsUpEnabled(true)
        }

        // Only broadcasts sent through LocalBroadcastManager in this process reach the receiver;
        // it matches each listed FcmType name plus the literal "UNKNOWN" and is unregistered in
        // onDestroy.
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction(FcmType.MESSAGE.name)
        intentFilter.addAction(FcmType.IMAGE_MESSAGE.name)
        intentFilter.addAction(FcmType.AUDIO_MESSAGE.name)
        intentFilter.addAction(FcmType.VIDEO_MESSAGE.name)
        intentFilter.addAction(FcmType.FACETALK_MESSAGE.name)
        intentFilter.addAction(FcmType.VOICETALK_MESSAGE.name)
        intentFilter.addAction(FcmType.IMAGE_TIMEOUT_MESSAGE.name)
        intentFilter.addAction(FcmType.NOTICE.name)
        intentFilter.addAction(FcmType.TYPING.name)
        intentFilter.addAction(FcmType.READ_MESSAGE.name)
        intentFilter.addAction(FcmType.ROOM_ALLOW.name)
        intentFilter.addAction("UNKNOWN")
        broadcastManager.registerReceiver(messageReceiver, intentFilter)

        // Inflated with no parent. It becomes a list footer in showTyping, which adds it only
        // when no footer exists yet.
        typingView = LayoutInflater.from(this).inflate(R.layout.layout_message_other_typing, null)

        indicatorView = typingView.findViewById(R.id.textViewMessageOtherTyping)
        textViewTypingMessage = typingView.findViewById(R.id.textViewMessageTypingMessage)
        layoutMessageTypingMessage = typingView.findViewById(R.id.layoutMessageTypingMessage)
        progressBarTyping = typingView.findViewById(R.id.progressBarTyping)
        textViewStrangerName = typingView.findViewById(R.id.textViewStrangerName)
        textViewStrangerName.text = dto.nickname
        imageViewProfile = typingView.findViewById(R.id.imageViewProfile)
        // Gender is compared by name: FEMALE gets the female border and background colors, and any
        // other value gets the male ones.
        imageViewProfile.borderColor =
                getColor(this, if (Gender.FEMALE.name == dto.gender.name) R.color.colorFemale else R.color.colorMale)
        imageViewProfile.circleBackgroundColor =
                getColor(this, if (Gender.FEMALE.name == dto.gender.name) R.color.colorFemaleBackground else R.color.colorMaleBackground)
        // The link comes from UserSession, which at this point holds dto.avatarLink.
        Glide.with(imageViewProfile).load(UserSession.getPartnerAvatarLink()).into(imageViewProfile)
        // Runs after the presenter exists, because the attach view receives it.
        setupAttachView()

        // The banner is requested only when the user's viewAd flag is set; AdShowListener then
        // shows the banner once an ad loads.
        ChatServiceProvider.chatService().ranchatUser
                .subscribe(this, { user -> if (user.viewAd) {
                    findViewById<AdView>(R.id.adViewBanner).loadAd(AdRequest.Builder().build())
                    findViewById<AdView>(R.id.adViewBanner).adListener = AdShowListener(this)
                }})

        // Observe Room Allow Event
        EventBus.getInstance().observeEvent(RoomAllowEvent::class.java)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .map { event -> event.roomId }
                .filter { roomId -> roomId != null && roomId == dto.roomId }
                .subscribe { _ -> dto.allow = true; updateInputState() }


        // Sends typing notices for text of at least two characters that is not blank;
        // throttleFirst forwards the first such change in each 2-second window, so "he", "hel",
        // "hell" typed within one second send only "he".
        findViewById<AppCompatEditText>(R.id.editTextMessage).textChanges()
                .filter { it.length >= 2 }
                .filter { it.isNotBlank() }
                .throttleFirst(2, TimeUnit.SECONDS)
                .subscribe { ChatMessageSender.INSTANCE.sendTyping(this, it.toString()) }

        // Every showTyping pushes into typingSubject. The footer hides 3 seconds after the last
        // push, so repeated notices keep it shown.
        typingSubject.debounce(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { hideTyping() }

        // 엔터키 입력했을때 메시지 보내게 하기
        findViewById<AppCompatEditText>(R.id.editTextMessage).textChanges()
                .filter { it.isNotEmpty() }
                .filter { it.last() == '\n' }
                .filter { Prefs.getBoolean("send.by.enter", false) }
                .subscribe {
                    // The sent text still ends with the newline that passed the filter; this path
                    // and the key listener below both depend on the same "send.by.enter"
                    // preference.
                    presenter.sendText(
                            findViewById<AppCompatEditText>(R.id.editTextMessage).text.toString())
                }


        // The adapter is attached before loadMessageList, whose callback inserts into it.
        val chattingListView = findViewById<ReversedPageableListView>(R.id.listViewMessage)
        chattingListView.adapter = adapter

        // On recreation the saved values overwrite the ones just copied from the dto, so the state
        // from onSaveInstanceState wins.
        savedInstanceState?.run {
            UserSession.setRoomId(getLong("RoomId"))
            UserSession.setPartnerUserId(getLong("UserId"))
            UserSession.setPartnerGender(getString("Gender"))
            UserSession.setPartnerToken(getString("Token"))
            UserSession.setPartnerClientType(getString("ClientType"))
            UserSession.setPartnerNickname(getString("NickName"))
            UserSession.setPartnerAvatarLink(getString("AvatarLink"))
        }

        // Sets the input row from dto.allow before any history is shown.
        updateInputState()
        loadMessageList()
        // On a successful allow the room is marked allowed locally, a ScoreChangeEvent is posted
        // and the input row is enabled.
        findViewById<Button>(R.id.buttonAllow).setOnClickListener {
            ChatServiceProvider.chatService()
                    .allowRoom(dto.roomId)
                    .subscribeWithProgress(this, onSuccess = {
                        dto.allow = true
                        EventBus.getInstance().post(ScoreChangeEvent())
                        updateInputState()
                    })
        }

        // Deny deletes the room on the server, posts a ScoreChangeEvent and closes this screen
        // only on success.
        findViewById<Button>(R.id.buttonDeny).setOnClickListener {
            ChatServiceProvider.chatService()
                    .deleteRoom(dto.roomId)
                    .subscribeWithProgress(this, onSuccess = {
                        EventBus.getInstance().post(ScoreChangeEvent())
                        finish()
                    })
        }

        // Returning true consumes every touch on the waiting notice, so nothing beneath it reacts
        // while it is visible.
        findViewById<TextView>(R.id.textViewWaitingAllow).setOnTouchListener { _, _ -> true }
        findViewById<ImageButton>(R.id.imageButtonAttach).setOnClickListener {
            findViewById<AttachView>(R.id.attachView).toggle()
        }
        // Tapping the text field folds the attachment panel so it does not sit under the keyboard.
        findViewById<AppCompatEditText>(R.id.editTextMessage).setOnClickListener {
            findViewById<AttachView>(R.id.attachView).collapse(false)
        }
        // Only a key-down Enter with the preference on sends and is consumed, so no newline is
        // inserted; every other key returns false and keeps default handling.
        findViewById<AppCompatEditText>(R.id.editTextMessage).setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (Prefs.getBoolean("send.by.enter", false)){
                    presenter.sendText(
                            findViewById<AppCompatEditText>(R.id.editTextMessage).text.toString())
                    return@setOnKeyListener true
                }
            }
            false
        }
        findViewById<ImageButton>(R.id.imageButtonSend).setOnClickListener {
            presenter.sendText(findViewById<AppCompatEditText>(R.id.editTextMessage).text.toString())
        }
    }

    /**
     * The attachment panel gets the back press first; the activity closes only when the panel does
     * not handle it.
     */
    override fun onBackPressed() {
        if (findViewById<AttachView>(R.id.attachView).handleBackPress()) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Uses Kotlin's null-aware equality: a null argument matches only when UserSession holds no
     * room id either.
     */
    override fun isCurrentRoom(roomId: Long?): Boolean {
        return UserSession.getRoomId() == roomId
    }

    /**
     * Allowed: inputs enabled, notice and buttons hidden. Not allowed and master: inputs disabled,
     * waiting notice shown. Not allowed and not master: inputs disabled, allow and deny buttons
     * shown.
     */
    private fun updateInputState() {
        findViewById<AppCompatEditText>(R.id.editTextMessage).isEnabled = dto.allow
        findViewById<ImageButton>(R.id.imageButtonSend).isEnabled = dto.allow
        findViewById<ImageButton>(R.id.imageButtonAttach).isEnabled = dto.allow
        findViewById<TextView>(R.id.textViewWaitingAllow).visibility =
                if (!dto.allow) if (dto.master) View.VISIBLE else View.GONE else View.GONE
        findViewById<LinearLayout>(R.id.layoutAllowButtons).visibility =
                if (!dto.allow) if (dto.master) View.GONE else View.VISIBLE else View.GONE
    }

    /**
     * Each page asks for 100 messages; a null oldest message means the first, most recent page.
     */
    private fun createMessageLoader(oldest: RoomMessage?) =
            MessagePageLoader(oldest, this, 100)

    /**
     * The list gets a loader for the first page and a factory that builds the loader for each next
     * page from the oldest message it holds; the callback inserts every loaded page at the top.
     */
    private fun loadMessageList() {
        findViewById<ReversedPageableListView>(R.id.listViewMessage).initialize(
                createMessageLoader(null), this::createMessageLoader) { entityList ->
            val position = findViewById<ReversedPageableListView>(R.id.listViewMessage).firstVisiblePosition + entityList.size
            val firstView = findViewById<ReversedPageableListView>(R.id.listViewMessage).getChildAt(0)
            val top = firstView?.top ?: 0

            // Entities become RoomMessageDto and then Message, and each message in the page is
            // linked to the one before it.
            val messages = entityList
                    .map(RoomMessageDto.Companion::of)
                    .map(Message.Companion::of)
                    .toMutableList()
            messages.forEachIndexed { idx, message ->
                if (idx != 0) message.previousMessage = messages[idx - 1]
            }

            // The row that was first in the adapter now follows the new page, so its previous
            // message becomes the page's last one.
            if (adapter.count != 0) {
                adapter.getItem(0).previousMessage = messages[messages.size - 1]
            }

            adapter.addItems(0, messages)
            findViewById<ReversedPageableListView>(R.id.listViewMessage)
                    .setSelectionFromTop(position, top - DimenUtil.dpToPx(5))
        }
    }

    /**
     * Only a shrinking root layout updates the panel, for example bottom 1800 to 1100 when the
     * keyboard opens sets 1100; growth and zero heights are ignored.
     */
    private fun setupAttachView() {
        findViewById<RelativeLayout>(R.id.layoutRoot)
                .addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                    if (bottom != 0 && oldBottom != 0 && bottom != oldBottom && bottom <= oldBottom) {
                        findViewById<AttachView>(R.id.attachView).setMinScreenHeight(bottom)
                    }
                }
        findViewById<AttachView>(R.id.attachView).setPresenter(presenter)
        findViewById<AttachView>(R.id.attachView).setEditText(findViewById(R.id.editTextMessage))
    }

    /**
     * Any result other than RESULT_OK is ignored; request codes 0, 2, 3, 4 and the crop code pick
     * the send path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK != resultCode) {
            return
        }

        when (requestCode) {
            // gallery
            0 -> {
                // A GIF goes through sendPhoto, a still image through sendImage with its uri, and
                // anything else through sendFile; the `!!` throw if the extra is missing.
                val entity = data!!.getParcelableExtra<MediaEntity>(MediaPickActivity.selectedMediaKey)!!
                when {
                    entity.isGif() -> presenter.sendPhoto(entity)
                    entity.isImage() -> presenter.sendImage(entity.uri!!)
                    else -> presenter.sendFile(entity)
                }
            }
            // video
            3 -> {
                // Sends nothing if no cached video file exists; the file's length is passed as the
                // entity's size.
                val file = MediaFileCache.firstVideoFile() ?: return
                val videoUri = Uri.fromFile(file)
                presenter.sendFile(MediaEntity(null, videoUri, null, null, null, null, null, null, MediaEntity.MediaType.VIDEO, file.length(), null, null))
            }
            // camera
            2 -> {
                // Camera results are read from the shared temp image file rather than from the
                // returned intent.
                val imageUri = Uri.fromFile(MediaFileCache.tempImageFile())
                presenter.sendImage(imageUri)
            }
            // timeout camera
            4 -> {
                // Same temp file as the camera case, but sent through the timeout image path.
                val imageUri = Uri.fromFile(MediaFileCache.tempImageFile())
                presenter.sendTimeoutImage(imageUri)
            }
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                // The `!!` throws if the crop result or its path is missing; the two values from
                // MediaSizes.measure fill the entity's last two arguments.
                val result = CropImage.getActivityResult(data)
                val cropPath = result?.getUriFilePath(this)!!
                val cropSize = MediaSizes.measure(cropPath)
                val photoUri = Uri.parse(cropPath)
                presenter.run {
                    sendPhoto(MediaEntity(null, photoUri, null, null, null, null, null, null, MediaEntity.MediaType.IMAGE,
                            null, cropSize.first, cropSize.second))
                }
            }
        }
    }

    override fun onFcmConnected(connectFcmDto: ConnectFcmDto) {
    }

    /**
     * The footer is added only while the list has none, so repeated typing notices reuse the
     * single typingView.
     */
    override fun showTyping(typingText: String?) {
        if (findViewById<ReversedPageableListView>(R.id.listViewMessage).footerViewsCount == 0) {
            findViewById<ListView>(R.id.listViewMessage).addFooterView(typingView)
        }

        // Null text shows only the indicator. Otherwise the text shows with its layout and
        // progress bar.
        if (typingText == null) {
            indicatorView.visibility = View.VISIBLE
            textViewTypingMessage.visibility = View.GONE
            layoutMessageTypingMessage.visibility = View.GONE
            progressBarTyping.visibility = View.GONE
        } else {
            indicatorView.visibility = View.GONE
            textViewTypingMessage.visibility = View.VISIBLE
            textViewTypingMessage.text = typingText
            layoutMessageTypingMessage.visibility = View.VISIBLE
            progressBarTyping.visibility = View.VISIBLE
        }

        // The name and avatar are made visible again because hideTyping hid them; the name is read
        // from UserSession so restored state applies.
        textViewStrangerName.visibility = View.VISIBLE
        textViewStrangerName.text = UserSession.getPartnerNickname()
        imageViewProfile.visibility = View.VISIBLE

        // Redraws the list for the footer change, then pushes into typingSubject, which restarts
        // the 3-second hide timer.
        adapter.notifyDataSetChanged()
        typingSubject.onNext(Any())
    }

    /**
     * Links the new message to the current last row before appending it at the bottom.
     */
    override fun onMessageReceived(message: Message) {
        message.previousMessage = adapter.lastItem
        adapter.addItem(message)
    }

    /**
     * Hides the footer's children but leaves the footer attached, so the next showTyping finds it
     * and skips re-adding it.
     */
    override fun hideTyping() {
        indicatorView.isVisible = false
        textViewStrangerName.isVisible = false
        imageViewProfile.isVisible = false
        textViewTypingMessage.isVisible = false
        layoutMessageTypingMessage.isVisible = false
        progressBarTyping.isVisible = false
        adapter.notifyDataSetChanged()
    }

    override fun onEventReceived(status: ChattingActivity.ChatState) {
    }

    override fun collapseAttachView() {
        findViewById<AttachView>(R.id.attachView).collapse()
    }

    /**
     * Walks rows from last to first and stops at the first one already read: flags [T, T, F, F]
     * mark the last two. Null rows pass the takeWhile check and are skipped by the safe calls.
     */
    override fun markMessagesRead() {
        adapter.items.reversed()
                .takeWhile { item -> item?.read != true }
                .forEach { item -> item?.read = true }
        adapter.notifyDataSetChanged()
    }

    override fun clearInput() {
        findViewById<AppCompatEditText>(R.id.editTextMessage).setText("")
    }

    override fun clearMessages() {
    }

    override fun showChatState() {
    }

    /**
     * The retry action given to the presenter only redraws the list.
     */
    override fun getRetryAction(): () -> Unit = { adapter.notifyDataSetChanged() }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_room, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home closes the screen, Report opens the presenter's dialog only when the list has rows, and
     * point transfer adds a dialog fragment for the partner's user id and nickname.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.menuReport -> {
                if (adapter.items.isEmpty()) {
                    // 메시지 송수신 내역이 없을 때
                    true
                } else {
                    presenter.showReportDialog()
                    true
                }
            }
            R.id.menuPointTransfer -> {
                val pointTransferDialog = PointTransferFragment()
                pointTransferDialog.setTargetUserId(dto.userId)
                pointTransferDialog.setNickname(dto.nickname)
                supportFragmentManager.beginTransaction()
                        .add(pointTransferDialog, "PointTransferDialog")
                        .commit()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Hides the soft keyboard whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    /**
     * Every return to the foreground asks ChatMessageSender to mark this room's messages read.
     */
    override fun onResume() {
        super.onResume()
        ChatMessageSender.INSTANCE.markMessagesRead(this)
    }

    /**
     * Each value prefers UserSession and falls back to the dto when the session holds null;
     * onCreate reads these keys back from savedInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val roomId = UserSession.getRoomId() ?: dto.roomId
        outState.putLong("RoomId", roomId)
        val userId = UserSession.getPartnerUserId() ?: dto.userId
        outState.putLong("UserId", userId)
        val gender = UserSession.getPartnerGender() ?: dto.gender.name
        outState.putString("Gender", gender)
        val token = UserSession.getPartnerToken() ?: dto.otherFcmToken
        outState.putString("Token", token)
        val clientType = UserSession.getPartnerClientType() ?: dto.otherClientType
        outState.putString("ClientType", clientType)
        val nickname = UserSession.getPartnerNickname() ?: dto.nickname
        outState.putString("NickName", nickname)
        val avatar = UserSession.getPartnerAvatarLink() ?: dto.avatarLink
        outState.putString("AvatarLink", avatar)
    }

    /**
     * The latest stored message is marked read and written back only when its type's otherMessage
     * is true; the partner and room fields in UserSession are then all set to null, so
     * isCurrentRoom holds only for a null id.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)
        RoomMessageManager.INSTANCE.getLatestMessage(dto.roomId)
                ?.takeIf { m -> m.type.otherMessage }
                ?.run { read = true; RoomMessageManager.INSTANCE.insertEntity(this) }

        UserSession.setPartnerToken(null)
        UserSession.setRoomId(null)
        UserSession.setPartnerClientType(null)
        UserSession.setPartnerUserId(null)
        UserSession.setPartnerNickname(null)
        UserSession.setPartnerGender(null)
        UserSession.setPartnerAvatarLink(null)
    }
}
