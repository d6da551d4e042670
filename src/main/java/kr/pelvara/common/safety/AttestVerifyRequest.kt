/*
 * Request body pairing a nonce with its attestation JWS for verification.
 */
package kr.pelvara.common.safety

import androidx.annotation.Keep

@Keep
data class AttestVerifyRequest(
    val nonce: String,
    val jws: String,
)
