// Stand-in for SheetMenu (ru.whalemare.sheetmenu.ActionItem): one item of the menu, as onClick gets it.
package ru.whalemare.sheetmenu

import android.graphics.drawable.Drawable

class ActionItem(val id: Int, val title: CharSequence, val image: Drawable?)
