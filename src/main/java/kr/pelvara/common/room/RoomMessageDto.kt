/*
 * Turns a stored RoomMessage into the read-only shape the chat screen uses; of copies the fields
 * and puts UNKNOWN in place of a missing type. MediaDto.toEntity builds a MediaEntity with no id,
 * duration, date, folder or size.
 */
package kr.pelvara.common.room

import android.net.Uri
import androidx.annotation.Keep
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.entity.RoomMessage
import kr.pelvara.common.photo.MediaEntity
import java.util.Date

/** A stored chat row as the screen reads it. */
@Keep
data class RoomMessageDto(
    val content: String?,
    val sendAt: Date?,
    val type: Message.MessageType,
    val media: MediaDto?,
    val read: Boolean,
    val senderId: Long?,
) {
    /** The media column of a row (kept as JSON); thumbPath only for video. */
    @Keep
    data class MediaDto(val uri: String, val thumbPath: String?, val width: Int?, val height: Int?) {
        fun toEntity(type: MediaEntity.MediaType?): MediaEntity = MediaEntity(
            null, Uri.parse(uri), thumbPath, null, null,
            uri.substringAfterLast('/').substringAfterLast('.', "").lowercase(),
            null, null, type, null, width, height
        )
    }

    companion object {
        fun of(message: RoomMessage) = RoomMessageDto(
            message.content, message.sendAt, message.type ?: Message.MessageType.UNKNOWN,
            message.media, message.read, message.senderId
        )
    }
}
