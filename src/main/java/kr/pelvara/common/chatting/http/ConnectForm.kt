package kr.pelvara.common.chatting.http

import androidx.annotation.Keep

/** Gender names (Gender.name). */
@Keep
data class ConnectForm(
    val gender: String,
    val preferredGender: String,
)
