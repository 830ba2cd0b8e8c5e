/*
 * Reports taps on RecyclerView rows to a callback without consuming any touch events.
 */
package be.cyvarix.ucm.base

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class RecyclerItemClickListener(context: Context, private val action: (v: View?, position: Int) -> Unit) :
    RecyclerView.OnItemTouchListener {

    /**
     * onSingleTapUp returns true, so onTouchEvent returns true for the event that completes a
     * single tap.
     */
    private val mGestureDetector: GestureDetector = GestureDetector(context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean = true
        })

    /**
     * Always returns false, so scrolling and the rows' own touch handling go on unchanged.
     */
    override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        view.findChildViewUnder(e.x, e.y)?.let {
            // Touches made while the list is scrolling or settling, such as a tap that stops a
            // fling, are not reported.
            if (view.scrollState == RecyclerView.SCROLL_STATE_IDLE && mGestureDetector.onTouchEvent(e)) {
                // A row whose adapter position is unknown gives NO_POSITION and is skipped.
                val position = view.getChildAdapterPosition(it)

                if (action != null && position != RecyclerView.NO_POSITION) {
                    action(it, position)
                }
            }
        }

        return false
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

    }

    override fun onTouchEvent(view: RecyclerView, motionEvent: MotionEvent) {

    }
}
