// Stand-in for SheetMenu (LayoutProvider): gives the LayoutManager of the sheet's item list.
package ru.whalemare.sheetmenu.layout

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

interface LayoutProvider {
    fun provide(context: Context): RecyclerView.LayoutManager
}
