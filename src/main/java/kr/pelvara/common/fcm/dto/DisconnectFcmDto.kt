/*
 * Produces the SYSTEM line shown when the partner leaves.
 */
package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import kr.pelvara.common.StringRes
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppContextHolder
import java.util.Date

/** The random-chat partner left. */
@Keep
data class DisconnectFcmDto(
    val message: String?,
) : AbstractFcmDto() {
    /**
     * A null message falls back to the localized partner_disconnected text, and a null createdAt
     * falls back to the current time.
     */
    override fun getChatMessage(): Message = Message(
        message = message ?: AppContextHolder.getString(StringRes.partner_disconnected),
        type = Message.MessageType.SYSTEM,
        date = createdAt ?: Date()
    )
}
