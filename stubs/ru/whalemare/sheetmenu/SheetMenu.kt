// Stand-in for SheetMenu (ru.whalemare.sheetmenu.SheetMenu): inflates the menu resource and, on
// show, lists its visible items (title, optional icon) in a bottom sheet; a tap closes the sheet and
// calls onClick with ActionItem(id, title, icon); cancelling calls onCancel.
package ru.whalemare.sheetmenu

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.MenuInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.MenuRes
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import ru.whalemare.sheetmenu.layout.LayoutProvider
import ru.whalemare.sheetmenu.layout.LinearLayoutProvider

open class SheetMenu(
    context: Context,
    @MenuRes menu: Int,
    private val title: String? = null,
    private val onClick: ((ActionItem) -> Unit)? = null,
    private val onCancel: (() -> Unit)? = null,
    private val layoutProvider: LayoutProvider = LinearLayoutProvider(),
    private val showIcons: Boolean = true
) {

    private val items: List<ActionItem> = inflate(context, menu)

    fun show(context: Context) {
        val dialog = BottomSheetDialog(context)
        val padding = dp(context, 16)
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        if (!title.isNullOrEmpty()) {
            root.addView(TextView(context).apply {
                text = title
                setPadding(padding, padding, padding, padding / 2)
            })
        }
        val list = RecyclerView(context)
        list.layoutManager = layoutProvider.provide(context)
        list.adapter = ItemAdapter { item ->
            dialog.dismiss()
            onClick?.invoke(item)
        }
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        dialog.setContentView(root)
        dialog.setOnCancelListener { onCancel?.invoke() }
        dialog.show()
    }

    private inner class ItemAdapter(private val click: (ActionItem) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val padding = dp(parent.context, 16)
            val view = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(padding, padding, padding, padding)
                compoundDrawablePadding = padding
                isClickable = true
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val view = holder.itemView as TextView
            view.text = item.title
            view.setCompoundDrawablesWithIntrinsicBounds(if (showIcons) item.image else null, null, null, null)
            view.setOnClickListener { click(item) }
        }
    }

    private companion object {
        @SuppressLint("RestrictedApi")
        fun inflate(context: Context, @MenuRes menuRes: Int): List<ActionItem> {
            val menu = MenuBuilder(context)
            MenuInflater(context).inflate(menuRes, menu)
            return (0 until menu.size()).map { menu.getItem(it) }
                .filter { it.isVisible }
                .map { ActionItem(it.itemId, it.title ?: "", it.icon) }
        }

        fun dp(context: Context, value: Int): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()
    }
}
