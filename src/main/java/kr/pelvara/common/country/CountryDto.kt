/*
 * Immutable pair of a country code and a language code, which @Keep keeps intact when code is
 * shrunk.
 */
package kr.pelvara.common.country

import androidx.annotation.Keep

@Keep
data class CountryDto(
    val countryCode: String,
    val languageCode: String,
)
