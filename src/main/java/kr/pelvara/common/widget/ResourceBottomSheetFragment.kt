/*
 * Bottom-sheet base class that inflates the layout named by layoutResId and keeps the sheet's
 * default sizing.
 */
package kr.pelvara.common.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet whose content is inflated from layoutResId, which subclasses set in their
 * constructors.
 */
open class ResourceBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Must be set before onCreateView; 0 is not a layout and fails to inflate.
     */
    var layoutResId: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutResId, container, false)
}
