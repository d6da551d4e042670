/*
 * Draws the text twice in each frame: first a black stroke, then the normal fill on top, so the
 * fill covers the inner half of the stroke.
 */
package kr.pelvara.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kr.pelvara.common.util.DpConverter

/**
 * TextView that draws its text with a dark outline, so it stays readable over video.
 */
class OutlineTextView(context: Context, attrs: AttributeSet?) :
    AppCompatTextView(context, attrs) {

    /**
     * The 3 dp stroke width in pixels, computed once when the view is built.
     */
    private val outlineWidth = DpConverter.instance.dpToPx(3f)
    private var drawing = false

    override fun onDraw(canvas: Canvas) {
        // The whole colour list is kept, so state colours such as pressed or disabled come back
        // after the black pass.
        val fill = textColors
        // setTextColor invalidates; that is suppressed while both passes draw.
        drawing = true
        setTextColor(Color.BLACK)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = outlineWidth
        super.onDraw(canvas)
        setTextColor(fill)
        paint.style = Paint.Style.FILL
        super.onDraw(canvas)
        drawing = false
    }

    override fun invalidate() {
        // Without this guard, each setTextColor in onDraw would schedule another draw and the view
        // would redraw without end.
        if (!drawing) super.invalidate()
    }
}
