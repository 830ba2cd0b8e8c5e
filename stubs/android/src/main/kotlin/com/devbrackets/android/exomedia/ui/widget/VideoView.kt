// Stands in for ExoMedia's VideoView (com.devbrackets.android:exomedia), whose player (media3) no
// registry here serves: Android's own VideoView plays the video; a tap shows or hides the controls.
package com.devbrackets.android.exomedia.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.devbrackets.android.exomedia.listener.VideoControlsVisibilityListener

class VideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        android.widget.VideoView(context, attrs, defStyleAttr) {

    private val controls = VideoControls()

    fun getVideoControls(): VideoControls? = controls

    /** Plays again from the start. */
    fun restart(): Boolean {
        seekTo(0)
        start()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            if (controls.isVisible) controls.hide() else controls.show()
        }
        return true
    }
}

/** The player's controls: shown or hidden, telling a listener. */
class VideoControls internal constructor() {
    private var listener: VideoControlsVisibilityListener? = null

    var isVisible = true
        private set

    fun setVisibilityListener(listener: VideoControlsVisibilityListener?) {
        this.listener = listener
    }

    fun show() {
        isVisible = true
        listener?.onControlsShown()
    }

    fun hide() {
        isVisible = false
        listener?.onControlsHidden()
    }
}
