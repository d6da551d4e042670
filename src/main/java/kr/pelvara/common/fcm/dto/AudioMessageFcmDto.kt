/*
 * Turns a pushed audio message into an OTHER_AUDIO chat Message. Media is built only when url is
 * present, with no thumbnail, size or media type; otherwise null is passed.
 */
package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import kr.pelvara.common.StringRes
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppContextHolder
import kr.pelvara.common.room.RoomMessageDto

@Keep
data class AudioMessageFcmDto(
    val url: String?,
) : AbstractFcmDto() {
    override fun getChatMessage(): Message = otherMessage(Message.MessageType.OTHER_AUDIO, null,
        url?.let { RoomMessageDto.MediaDto(it, null, null, null).toEntity(null) })

    override fun getNotificationMessage(): String? = AppContextHolder.getString(StringRes.audioMessageNotification)
}
