package kr.pelvara.common.ranchatuser

import androidx.annotation.Keep

/** The signed-in user as the server reports it. */
@Keep
data class RanchatUserDto(
    val point: Int,
    val freeUntilSeconds: Long,
    val premium: Boolean,
    val viewAd: Boolean,
    val completeAuth: Boolean,
    val needAuth: Boolean,
    val avatarLink: String?,
)
