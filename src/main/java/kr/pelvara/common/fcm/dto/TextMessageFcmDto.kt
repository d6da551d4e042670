/*
 * Turns a pushed text into an OTHER_TEXT message, and the raw text doubles as notification text.
 */
package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import kr.pelvara.common.chatting.Message

@Keep
data class TextMessageFcmDto(
    val message: String?,
) : AbstractFcmDto() {
    override fun getChatMessage(): Message = otherMessage(Message.MessageType.OTHER_TEXT, message)

    override fun getNotificationMessage(): String? = message
}
