package be.cyvarix.ucm.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

//To make the ViewPager non-swipable, just need to override two swiping test related method within the ViewPager
class NonSwipableViewPager: ViewPager {
    /**
     * Swiping starts enabled.
     */
    private var swipeEnabled = true

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When disabled, touches are neither consumed nor intercepted, so child views still
        // receive them.
        return if (this.swipeEnabled) {
            super.onTouchEvent(event)
        } else false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (this.swipeEnabled) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    /**
     * Only user swipes are affected; page changes made in code still work.
     */
    fun setSwipingEnabled(enabled: Boolean) {
        this.swipeEnabled = enabled
    }
}
