/*
 * Draws its image clipped to a rectangle whose corners are rounded with a fixed 25-pixel radius,
 * covering the view's full width and height. Every constructor creates the one Path through init,
 * and each onDraw rebuilds it.
 */
package com.vt.vidcrabber

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class RoundRectCornerImageView : ImageView {
    private val radius = 25.0f
    private var path: Path? = null
    private var rect: RectF? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    private fun init() {
        path = Path()
    }

    override fun onDraw(canvas: Canvas) {
        rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // Start from an empty path so shapes don't pile up across draws
        path!!.reset()
        path!!.addRoundRect(rect, radius, radius, Path.Direction.CW)
        // Clipping before super.onDraw means the image the parent draws is cut to the rounded
        // shape.
        canvas.clipPath(path)
        super.onDraw(canvas)
    }
}
