/*
 * Wraps the single key string the server returns for attestation.
 */
package kr.pelvara.common.safety

import androidx.annotation.Keep

@Keep
data class AttestKeyDto(
    val key: String
)
