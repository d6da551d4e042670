/*
 * Small Context helpers: toasts from a string resource or from text, colour lookup, opening
 * PaymentActivity, and checks of Play services and of this app's version.
 */
package kr.pelvara.common.util

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kr.pelvara.common.payment.PaymentActivity

/**
 * Both toast helpers default to the short duration and show the toast at once.
 */
fun Context.showToast(@StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, resId, duration).show()
}

fun Context.showToastMessage(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

/**
 * A plain function, not an extension, so the context is passed as the first argument.
 */
fun getColor(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

fun Context.startPaymentActivity() {
    startActivity(Intent(this, PaymentActivity::class.java))
}

/**
 * Only SUCCESS counts; a Play services install that is missing, outdated or disabled gives false.
 */
fun Context.isGooglePlayServicesAvailable(): Boolean =
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS

/** This app's versionCode from the package manager. */
fun Context.getVersionCode(): Long =
    PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
