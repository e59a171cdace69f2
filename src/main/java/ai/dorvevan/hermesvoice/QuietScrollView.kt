package ai.dorvevan.hermesvoice

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.ScrollView

class QuietScrollView(context: Context) : ScrollView(context) {

    /** Finite cap (px), or Int.MAX_VALUE = unbounded. */
    var maxHeightPx: Int = Int.MAX_VALUE

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val unbounded = maxHeightPx == Int.MAX_VALUE
        val spec = if (unbounded) heightMeasureSpec
                   else MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, spec)
    }

    // Never scrolls on its own to bring a child's rectangle into view.
    override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean): Boolean =
        false
}
