/*
 * Builds an AlertDialog list from the items when the dialog is created; AlertDialog closes itself
 * after an item is tapped.
 */
package kr.pelvara.common.widget

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A plain list dialog: each item is shown as itemToText(item), and a tap passes the item and its
 * position to onItemClick, then closes the dialog.
 */
class ListDialogFragment<T>(
    private val items: List<T> = emptyList(),
    private val onItemClick: (T, Int) -> Unit = { _, _ -> },
    private val itemToText: (T) -> String = { it.toString() },
) : DialogFragment() {

    // Labels are made once, in list order, so position indexes items directly. With every
    // constructor default, the dialog shows no items and a tap does nothing.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setItems(items.map(itemToText).toTypedArray()) { _, position ->
                onItemClick(items[position], position)
            }
            .create()
}
