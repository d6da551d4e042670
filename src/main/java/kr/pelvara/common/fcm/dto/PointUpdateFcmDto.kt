package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep

@Keep
data class PointUpdateFcmDto(
    val point: Int,
) : AbstractFcmDto()
