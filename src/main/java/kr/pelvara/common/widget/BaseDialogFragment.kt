package kr.pelvara.common.widget

/**
 * The same dialog as LayoutDialogFragment under the name the widget dialogs use.
 */
open class BaseDialogFragment : LayoutDialogFragment()
