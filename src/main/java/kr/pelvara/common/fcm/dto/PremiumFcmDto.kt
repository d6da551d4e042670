package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep

@Keep
data class PremiumFcmDto(
    val premium: Boolean,
) : AbstractFcmDto()
