/*
 * One question and its answer, as the FAQ list shows them.
 */
package kr.pelvara.common.setting

import androidx.annotation.Keep

@Keep
data class FaqDto(
    val question: String,
    val answer: String,
)
