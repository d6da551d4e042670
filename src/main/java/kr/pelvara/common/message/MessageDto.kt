package kr.pelvara.common.message

import androidx.annotation.Keep
import kr.pelvara.common.Gender
import java.util.Date

/** A mail-box message. */
@Keep
data class MessageDto(
    val messageId: Long,
    val userId: Long,
    val nickname: String,
    val content: String,
    val gender: Gender?,
    val avatarLink: String?,
    val createdAt: Date?,
)
