/*
 * Turns a pushed video into an OTHER_VIDEO message.
 */
package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import kr.pelvara.common.StringRes
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppContextHolder
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.room.RoomMessageDto

@Keep
data class VideoMessageFcmDto(
    val url: String?,
    val thumbUrl: String?,
    val width: Int?,
    val height: Int?,
) : AbstractFcmDto() {
    /**
     * Media is built only when url is set. Unlike images, thumbUrl is passed along with width and
     * height, and any of them may be null.
     */
    override fun getChatMessage(): Message = otherMessage(Message.MessageType.OTHER_VIDEO, null,
        url?.let { RoomMessageDto.MediaDto(it, thumbUrl, width, height).toEntity(MediaEntity.MediaType.VIDEO) })

    override fun getNotificationMessage(): String? = AppContextHolder.getString(StringRes.videoMessageNotification)
}
