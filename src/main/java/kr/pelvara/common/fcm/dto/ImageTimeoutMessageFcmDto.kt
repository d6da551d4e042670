/*
 * Builds an image message typed OTHER_IMAGE_TIME_OUT that also carries a timeout.
 */
package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import kr.pelvara.common.StringRes
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppContextHolder
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.room.RoomMessageDto

/** timeout in ms. */
@Keep
data class ImageTimeoutMessageFcmDto(
    val url: String?,
    val width: Int?,
    val height: Int?,
    val timeout: Long?,
) : AbstractFcmDto() {
    override fun getChatMessage(): Message = otherMessage(Message.MessageType.OTHER_IMAGE_TIME_OUT, null,
        url?.let { RoomMessageDto.MediaDto(it, null, width, height).toEntity(MediaEntity.MediaType.IMAGE) })
        .apply { timeout = this@ImageTimeoutMessageFcmDto.timeout ?: Message.DEFAULT_TIMEOUT }

    override fun getNotificationMessage(): String? = AppContextHolder.getString(StringRes.imageMessageNotification)
}
