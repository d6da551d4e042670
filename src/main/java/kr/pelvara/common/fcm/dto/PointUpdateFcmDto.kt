/*
 * Carries a new point value and doubles as a ChatMessageEvent.
 */
package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import kr.pelvara.common.bus.event.ChatMessageEvent

@Keep
data class PointUpdateFcmDto(
    val point: Int,
) : AbstractFcmDto(), ChatMessageEvent
