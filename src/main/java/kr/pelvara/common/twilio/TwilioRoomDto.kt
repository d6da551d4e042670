/*
 * Holds the name of a room the server returns.
 */
package kr.pelvara.common.twilio

import androidx.annotation.Keep

@Keep
data class TwilioRoomDto(
    val name: String
)
