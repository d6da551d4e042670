/*
 * Holds one token string; @Keep stops code shrinking from removing or renaming it.
 */
package kr.pelvara.common.auth

import androidx.annotation.Keep

@Keep
data class AuthIdTokenRequest(
    val token: String
)
