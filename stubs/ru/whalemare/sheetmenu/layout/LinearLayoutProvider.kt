// Stand-in for SheetMenu (LinearLayoutProvider): lists the sheet's items in one column (or row).
package ru.whalemare.sheetmenu.layout

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class LinearLayoutProvider(
    private val vertical: Boolean = true,
    private val reverseLayout: Boolean = false
) : LayoutProvider {

    override fun provide(context: Context): RecyclerView.LayoutManager =
        LinearLayoutManager(context, if (vertical) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL, reverseLayout)
}
