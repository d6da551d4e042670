/*
 * Builds a chat row either directly or through of from a stored RoomMessageDto. The alias
 * properties read and write the same backing fields and hold no copies. MessageType sets the
 * starting sending flag by its ME_ prefix, marks the partner's side with otherMessage, and maps
 * image and video types to a MediaEntity kind. isSent is derived from isSending and isFailed, so
 * it has no setter.
 */
package kr.pelvara.common.chatting

import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.room.RoomMessageDto
import java.util.Date

/**
 * One chat row. Callers name some values in several ways; each group is ONE stored value, so what
 * one caller writes the other reads:
 * content = text = roomName (constructor: message / twilioRoomName), createdAt = sentAt = sendAt
 * (constructor: createdAt / date), media = mediaEntity = photo, isFailed = isError,
 * timeout = timeoutMillis, viewedAt = openedAt, type = messageType, read (Java isRead()).
 */
class Message(
    message: String? = null,
    val type: MessageType,
    var media: MediaEntity? = null,
    createdAt: Date? = null,
    twilioRoomName: String? = null,
    date: Date? = null,
    var senderId: Long? = null,
) {
    /** Text, system notice or Twilio room name. */
    var content: String? = message ?: twilioRoomName
    var createdAt: Date? = createdAt ?: date
    /** Own messages start in flight; the send callbacks clear it. */
    var isSending: Boolean = type.name.startsWith("ME_")
    var isFailed: Boolean = false
    /** Timeout of a timeout image in ms. */
    var timeout: Long? = null
    /** When a timeout image was opened (ms), 0 = not yet. */
    var viewedAt: Long = 0L
    @get:JvmName("isRead")
    var read: Boolean = false
    var isReceived: Boolean = false
    /**
     * The screen fills this with the row above when the message is added; a message that was never
     * linked keeps null.
     */
    var previousMessage: Message? = null

    val text: String? get() = content
    val roomName: String? get() = content
    var sentAt: Date?
        get() = createdAt
        set(value) { createdAt = value }
    val sendAt: Date? get() = createdAt
    val mediaEntity: MediaEntity? get() = media
    val photo: MediaEntity? get() = media
    val messageType: MessageType get() = type
    var isError: Boolean
        get() = isFailed
        set(value) { isFailed = value }
    val timeoutMillis: Long? get() = timeout
    var openedAt: Long
        get() = viewedAt
        set(value) { viewedAt = value }
    /**
     * True only when the message is neither in flight nor failed; a failed message never counts as
     * sent.
     */
    val isSent: Boolean get() = !isSending && !isFailed

    /**
     * otherMessage is true for every OTHER_ type and for UNKNOWN; ME_ types, SYSTEM and DISCONNECT
     * keep the false default.
     */
    enum class MessageType(val otherMessage: Boolean = false) {
        ME_TEXT, ME_IMAGE, ME_IMAGE_TIME_OUT, ME_VIDEO, ME_AUDIO, ME_FACE_TALK, ME_VOICE_TALK,
        OTHER_TEXT(true), OTHER_IMAGE(true), OTHER_IMAGE_TIME_OUT(true), OTHER_VIDEO(true),
        OTHER_AUDIO(true), OTHER_FACE_TALK(true), OTHER_VOICE_TALK(true),
        SYSTEM, UNKNOWN(true), DISCONNECT;

        /**
         * Timeout images count as IMAGE; text, audio, talk, system and unknown types give null.
         */
        val mediaType: MediaEntity.MediaType?
            get() = when (this) {
                ME_IMAGE, ME_IMAGE_TIME_OUT, OTHER_IMAGE, OTHER_IMAGE_TIME_OUT -> MediaEntity.MediaType.IMAGE
                ME_VIDEO, OTHER_VIDEO -> MediaEntity.MediaType.VIDEO
                else -> null
            }
    }

    companion object {
        /** The app sends timeout images for 10 s; the database keeps no timeout column. */
        const val DEFAULT_TIMEOUT = 10_000L

        fun of(dto: RoomMessageDto): Message =
            Message(dto.content, dto.type, dto.media?.toEntity(dto.type.mediaType), dto.sendAt, senderId = dto.senderId).apply {
                read = dto.read
                // A stored message is not in flight, which overrides the ME_ default from the
                // initializer.
                isSending = false
                // Both timeout-image types get DEFAULT_TIMEOUT; every other type keeps timeout
                // null.
                if (type == MessageType.ME_IMAGE_TIME_OUT || type == MessageType.OTHER_IMAGE_TIME_OUT) timeout = DEFAULT_TIMEOUT
            }
    }
}
