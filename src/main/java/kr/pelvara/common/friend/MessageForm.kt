/*
 * Immutable message holding the other user's id and the text content, which @Keep keeps intact
 * when code is shrunk.
 */
package kr.pelvara.common.friend

import androidx.annotation.Keep

@Keep
data class MessageForm(
    val otherUserId: Long,
    /**
     * 메시지 내용
     */
    val content: String,
)
