/*
 * Spaces grid items evenly by giving every item the same offsets, whatever its position.
 */
package kr.pelvara.common.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts horizontalSpacing px between neighbouring columns and verticalSpacing px between rows,
 * half on each side of every item.
 */
class GridSpacingDecoration(private val horizontalSpacing: Int, private val verticalSpacing: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Odd spacing splits unevenly: 5 gives 2 on the left and top and 3 on the right and
        // bottom, so neighbours still add up to 5. The outer edges of the grid also get half.
        outRect.set(
            horizontalSpacing / 2, verticalSpacing / 2,
            horizontalSpacing - horizontalSpacing / 2, verticalSpacing - verticalSpacing / 2
        )
    }
}
