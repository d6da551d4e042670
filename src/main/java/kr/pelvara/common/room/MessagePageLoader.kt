/*
 * Supplies one page of a room's stored messages to a pageable list: with no message it fetches the
 * room's recent messages, otherwise the messages keyed on that message's id.
 */
package kr.pelvara.common.room

import kr.pelvara.common.entity.RoomMessage
import kr.pelvara.common.entity.dao.RoomMessageManager
import kr.pelvara.common.http.Page

class MessagePageLoader(
        private val message: RoomMessage?,
        private val activity: RoomActivity,
        private val pageSize: Int
): () -> Page<RoomMessage> {
    override fun invoke(): Page<RoomMessage> {
        val messages = when {
            message != null -> RoomMessageManager.INSTANCE.getMessagesBefore(activity.dto.roomId, message.id, pageSize)
            else -> RoomMessageManager.INSTANCE.getRecentMessages(activity.dto.roomId, pageSize)
        }
        // A short page ends paging: with pageSize 100, 37 rows give isLast true and false as the
        // third argument, while exactly 100 rows report more to load.
        val isLast = messages.size < pageSize
        return Page(messages, isLast, !isLast)
    }
}
