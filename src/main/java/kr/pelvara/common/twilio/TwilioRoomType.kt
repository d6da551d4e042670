/*
 * The kinds of room that can be requested: face talk or voice talk.
 */
package kr.pelvara.common.twilio

import androidx.annotation.Keep

/** Sent by name as the form field "type". */
@Keep
enum class TwilioRoomType {
    FACETALK, VOICETALK
}
