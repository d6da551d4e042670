/*
 * Describes one avatar by id, image link and gender, kept intact under shrinking by @Keep.
 */
package kr.pelvara.common.avatar

import androidx.annotation.Keep
import kr.pelvara.common.Gender

@Keep
data class AvatarDto(
    val id: Long,
    val link: String,
    val gender: Gender
)
