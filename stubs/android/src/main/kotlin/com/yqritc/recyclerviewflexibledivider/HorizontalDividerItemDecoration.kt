// Stands in for the flexible divider library's HorizontalDividerItemDecoration
// (com.yqritc:recyclerview-flexibledivider), which no registry here serves: a line under each row but the last.
package com.yqritc.recyclerviewflexibledivider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HorizontalDividerItemDecoration private constructor(builder: Builder) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { color = builder.color }
    private val size = builder.size
    private val leftMargin = builder.leftMargin
    private val rightMargin = builder.rightMargin

    private fun hasDivider(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        return position != RecyclerView.NO_POSITION && position < (parent.adapter?.itemCount ?: 0) - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (hasDivider(view, parent)) size else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(child, parent)) continue
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin + child.translationY
            c.drawRect((child.left + leftMargin).toFloat(), top, (child.right - rightMargin).toFloat(), top + size, paint)
        }
    }

    class Builder(context: Context?) {
        private val density = context?.resources?.displayMetrics?.density ?: 1f
        /**
         * Light gray by default here, while the library, given no color, paint or drawable, draws
         * the theme's list divider drawable.
         */
        internal var color = Color.LTGRAY
        internal var size = Math.max(1, density.toInt())
        internal var leftMargin = 0
        internal var rightMargin = 0

        fun color(color: Int) = apply { this.color = color }

        fun size(size: Int) = apply { this.size = size }

        fun margin(leftMargin: Int, rightMargin: Int) = apply {
            this.leftMargin = leftMargin
            this.rightMargin = rightMargin
        }

        fun build() = HorizontalDividerItemDecoration(this)
    }
}
