/*
 * View and keyboard helpers for activities: a text-change hook, hiding and showing the soft
 * keyboard, and screen, system bar and action bar sizes in pixels. Bar heights come from the
 * platform's own dimension resources, looked up by name in the android package.
 */
package kr.pelvara.common.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

fun EditText.addAfterTextChanged(afterTextChanged: (String) -> Unit) {
    EditTextKt.addAfterTextChanged(this, afterTextChanged)
}

/** Hides the soft keyboard shown for view, by default the focused view or the window. */
fun Activity.hideKeyboard(view: View? = currentFocus) {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // When nothing is focused, the decor view's token is used instead; flags 0 sets no extra hide
    // conditions.
    inputMethodManager.hideSoftInputFromWindow((view ?: window.decorView).windowToken, 0)
}

/** Same as Activity.hideKeyboard() when context is an activity; otherwise does nothing. */
fun hideKeyboard(context: Context) {
    (context as? Activity)?.hideKeyboard()
}

/** Focuses the field and shows the keyboard once the view has had time to attach (200 ms). */
fun EditText.showKeyboardDelayed() {
    // postDelayed on the view keeps the action queued until the view is attached and runs it on
    // the main thread.
    postDelayed({
        requestFocus()
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT marks the request as one the user did not make directly.
        inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }, 200)
}

/**
 * Both sizes come from the resources' display metrics, in pixels.
 */
fun getScreenWidth(activity: Activity): Int = activity.resources.displayMetrics.widthPixels

fun getScreenHeight(activity: Activity): Int = activity.resources.displayMetrics.heightPixels

fun getStatusBarHeight(activity: Activity): Int = systemBarHeight(activity, "status_bar_height")

fun getNavigationBarHeight(activity: Activity): Int = systemBarHeight(activity, "navigation_bar_height")

/** The laid-out height of the support action bar, 0 when there is none. */
fun getActionBarHeight(activity: AppCompatActivity): Int = activity.supportActionBar?.height ?: 0

private fun systemBarHeight(activity: Activity, dimenName: String): Int {
    // getIdentifier returns 0 when the platform has no dimen of that name, and the height is then
    // 0.
    val id = activity.resources.getIdentifier(dimenName, "dimen", "android")
    return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
}
