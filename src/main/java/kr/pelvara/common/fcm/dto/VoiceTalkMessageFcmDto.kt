/*
 * Turns a pushed voice-talk invite into an OTHER_VOICE_TALK message carrying twilioRoomName as
 * text. The notification text is the voice_talk string.
 */
package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import kr.pelvara.common.StringRes
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppContextHolder

@Keep
data class VoiceTalkMessageFcmDto(
    val twilioRoomName: String?,
) : AbstractFcmDto() {
    override fun getChatMessage(): Message = otherMessage(Message.MessageType.OTHER_VOICE_TALK, twilioRoomName)

    override fun getNotificationMessage(): String? = AppContextHolder.getString(StringRes.voice_talk)
}
