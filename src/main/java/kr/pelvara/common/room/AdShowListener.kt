/*
 * Listens for banner ad events and, once an ad loads, makes the activity's adViewBanner visible on
 * the UI thread.
 */
package kr.pelvara.common.room

import androidx.core.view.isVisible
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import kr.pelvara.common.R

class AdShowListener(private val activity: RoomActivity) : AdListener() {

    override fun onAdLoaded() {
        super.onAdLoaded()
        activity.runOnUiThread { activity.findViewById<AdView>(R.id.adViewBanner).isVisible = true }
    }
}
