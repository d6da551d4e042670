/*
 * Pairs a product's SkuDetails with a display price, an amount and a type, and derives a
 * locale-formatted amount and a time-type flag.
 */
package kr.pelvara.common.payment

import androidx.annotation.Keep
import com.android.billingclient.api.SkuDetails
import java.text.NumberFormat

@Keep
data class SkuItemDto(
        val skuName: String,
        var price: String,
        var skuDetails: SkuDetails,
        val amount: Int,
        val type: String) {

    /**
     * The amount is grouped using the default locale's number format, so 1200 shows as "1,200" in
     * most English locales.
     */
    val formatAmount: String
    get() = NumberFormat.getInstance().format(amount)

    /**
     * The match is exact and case-sensitive: only "TIME" gives true.
     */
    val isTimeType: Boolean
    get() = "TIME" == type
}
