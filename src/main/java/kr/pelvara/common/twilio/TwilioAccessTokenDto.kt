/*
 * Holds the single access token string the server issues.
 */
package kr.pelvara.common.twilio

import androidx.annotation.Keep

@Keep
data class TwilioAccessTokenDto(
    val token: String
)
