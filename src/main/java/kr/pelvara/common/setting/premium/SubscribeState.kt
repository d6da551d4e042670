/*
 * The states a subscription can have, as SubscribeBenefitDto.state carries them.
 */
package kr.pelvara.common.setting.premium

import androidx.annotation.Keep

@Keep
enum class SubscribeState {
    NONE, ACTIVE, CANCEL, EXPIRED
}
