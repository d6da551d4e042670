/*
 * Bulk message request: gender, count, the all flag and the content.
 */
package kr.pelvara.common.message

import androidx.annotation.Keep
import kr.pelvara.common.Gender

@Keep
data class MessageBulkForm(
    val gender: Gender,
    val count: Int,
    val all: Boolean,
    val content: String,
)
