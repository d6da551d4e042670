/*
 * Holds one nullable url; @Keep keeps its names when the app is shrunk.
 */
package kr.pelvara.common

import androidx.annotation.Keep

@Keep
data class LottieServerProperty(
    val url: String?,
)
