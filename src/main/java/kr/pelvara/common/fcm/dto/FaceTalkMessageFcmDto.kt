/*
 * Turns a pushed face-talk invite into an OTHER_FACE_TALK message whose text is twilioRoomName.
 * The notification text is the face_talk string.
 */
package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import kr.pelvara.common.StringRes
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppContextHolder

@Keep
data class FaceTalkMessageFcmDto(
    val twilioRoomName: String?,
) : AbstractFcmDto() {
    override fun getChatMessage(): Message = otherMessage(Message.MessageType.OTHER_FACE_TALK, twilioRoomName)

    override fun getNotificationMessage(): String? = AppContextHolder.getString(StringRes.face_talk)
}
