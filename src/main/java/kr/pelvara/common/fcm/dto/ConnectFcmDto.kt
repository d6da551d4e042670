/*
 * Holds a matched partner's profile. handle stores it in UserSession before the base handling.
 * getChatMessage and noticeMessage turn message and notice into SYSTEM chat lines.
 */
package kr.pelvara.common.fcm.dto

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.UserSession
import java.util.Date

/** A random-chat partner was matched; fromToken is the partner's token. */
@Keep
data class ConnectFcmDto(
    val nickname: String?,
    val gender: String?,
    val avatarLink: String?,
    val countryCode: String?,
    val clientType: String?,
    val message: String?,
    val notice: String?,
) : AbstractFcmDto() {
    /** The notice shown after the connect message. */
    val noticeMessage: Message
        get() = Message(message = notice, type = Message.MessageType.SYSTEM, date = createdAt ?: Date())

    /** The partner fills the session's default (random-chat) slots before the base class checks fromToken. */
    override fun handle(context: Context, intent: Intent) {
        UserSession.setDefaultPartnerToken(fromToken)
        UserSession.setDefaultPartnerClientType(clientType)
        // userId is inherited from AbstractFcmDto, like fromToken and createdAt. countryCode,
        // message and notice are not stored in the session.
        UserSession.setDefaultPartnerUserId(userId)
        UserSession.setDefaultPartnerNickname(nickname)
        UserSession.setDefaultPartnerGender(gender)
        UserSession.setDefaultPartnerAvatarLink(avatarLink)
        super.handle(context, intent)
    }

    /**
     * A missing createdAt dates the line at the moment of the call, the same fallback
     * noticeMessage uses.
     */
    override fun getChatMessage(): Message =
        Message(message = message, type = Message.MessageType.SYSTEM, date = createdAt ?: Date())
}
