/*
 * Notice push whose chat message is a SYSTEM Message with the notice text, dated when
 * getChatMessage is called rather than by createdAt.
 */
package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import java.util.Date
import kr.pelvara.common.chatting.Message

@Keep
data class NoticeFcmDto(
    val countryCode: String,
    val message: String,
) : AbstractFcmDto() {
    override fun getChatMessage(): Message {
        return Message(
            message = message,
            type = Message.MessageType.SYSTEM,
            date = Date()
        )
    }
}
