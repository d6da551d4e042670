package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep

/** message: the text being typed. */
@Keep
data class TypingFcmDto(
    val message: String?,
) : AbstractFcmDto()
