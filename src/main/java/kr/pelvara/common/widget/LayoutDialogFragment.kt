/*
 * Subclasses only supply a layout id; onCreateView inflates it and onStart resizes the window.
 */
package kr.pelvara.common.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * Dialog whose content is inflated from layoutResId, which subclasses set in their constructors.
 * Its window spans the screen's width: a wrapped window would be only as wide as the title.
 */
open class LayoutDialogFragment : DialogFragment() {
    /**
     * Must be a real layout before onCreateView runs; inflating 0 throws
     * Resources.NotFoundException.
     */
    var layoutResId: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutResId, container, false)

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog and its window exist by then.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
