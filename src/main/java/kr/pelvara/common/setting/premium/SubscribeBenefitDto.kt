/*
 * One subscription benefit with its state and an optional expiry date.
 */
package kr.pelvara.common.setting.premium

import androidx.annotation.Keep
import java.util.Date

@Keep
data class SubscribeBenefitDto(
    val benefitDescription: String,
    val state: SubscribeState,
    val expiredAt: Date?,
)
