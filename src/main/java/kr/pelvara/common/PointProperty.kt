package kr.pelvara.common

import androidx.annotation.Keep

/** Point prices; bulkMessagePrice is per recipient. */
@Keep
data class PointProperty(
    val faceTalkPrice: Int,
    val voiceTalkPrice: Int,
    val bulkMessagePrice: Int,
)
