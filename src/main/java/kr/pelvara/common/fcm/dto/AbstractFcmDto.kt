package kr.pelvara.common.fcm.dto

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.annotation.Keep
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.io.Serializable
import java.util.Date
import kr.pelvara.common.StringRes
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppContextHolder
import kr.pelvara.common.common.RanchatApplication
import kr.pelvara.common.common.UserSession
import kr.pelvara.common.photo.MediaEntity

/**
 * The class is Serializable because handle() puts the instance itself into the broadcast Intent as
 * an extra.
 *
 * Push data keys (all values strings; createdAt ISO-8601): every push: type (FcmType name),
 * fromToken, userId, createdAt, roomId (1:1 rooms). CONNECT: nickname, gender, avatarLink,
 * countryCode, clientType, message, notice. DISCONNECT: message (optional). MESSAGE, TYPING:
 * message. IMAGE_MESSAGE: url, width, height. IMAGE_TIMEOUT_MESSAGE: url, width, height, timeout
 * (ms). VIDEO_MESSAGE: url, thumbUrl, width, height. AUDIO_MESSAGE: url. FACETALK_MESSAGE,
 * VOICETALK_MESSAGE: twilioRoomName. NOTICE: countryCode, message. POINT_CHANGE: point.
 * PREMIUM: premium. READ_MESSAGE, ROOM_ALLOW: roomId only.
 */
@Keep
open class AbstractFcmDto : Serializable {

    /**
     * 채팅방 id
     */
    var roomId: Long? = null
        private set

    /**
     * 보내는 사람 token
     */
    var fromToken: String? = null
        private set

    /** Sender's user id and the server's send time (every push carries them). */
    var userId: Long? = null
        private set
    var createdAt: Date? = null
        private set

    /**
     * FCMType 각각에 대해 핸들하는 함수
     */
    open fun handle(context: Context, intent: Intent) {
        // 이벤트 버스에 넣어주기
        EventBus.getInstance().post(this)

        // 로컬 브로드 캐스팅
        val isNotice = this is NoticeFcmDto
        val isRoomAllow = this is ChatRoomAllowFcmDto
        // Notice and room-allow messages are broadcast whatever the sender. Every other type is
        // broadcast only when fromToken matches the current session.
        if (isNotice || isRoomAllow || UserSession.matchesPartnerToken(fromToken)) {
            intent.putExtra("fcmDto", this)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            // 백그라운드 상태면 메시지 띄워주기.
            if (this !is TypingFcmDto && this !is ReadMessageFcmDto && !isNotice) {
                val notificationMessage: String? = getNotificationMessage()
                notificationMessage?.let { message ->
                    val application = context.applicationContext as RanchatApplication
                    // A toast needs both conditions: the app is in the background and
                    // getNotificationMessage() returned non-null text.
                    if (application.isBackground()) {
                        // Toast must be shown on the main thread, so the message is moved onto it
                        // first.
                        Observable.just(message)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                Toast.makeText(
                                    AppContextHolder.getContext(),
                                    "${AppContextHolder.getString(StringRes.notificationTitle)}: $it",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                    }
                }
            }
        }
    }

    /**
     * The default of null means "no toast". Subclasses override this to supply the text.
     */
    protected open fun getNotificationMessage(): String? {
        return null
    }

    open fun getChatMessage(): Message {
        return Message(
            type = Message.MessageType.UNKNOWN,
            date = Date()
        )
    }

    /** An incoming (OTHER_*) message from this push's sender and time. */
    protected fun otherMessage(type: Message.MessageType, content: String?, media: MediaEntity? = null) =
        Message(content, type, media, createdAt ?: Date(), senderId = userId)
}
