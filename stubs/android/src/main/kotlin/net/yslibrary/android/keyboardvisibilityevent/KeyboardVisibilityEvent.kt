// Stands in for KeyboardVisibilityEvent (net.yslibrary.keyboardvisibilityevent), which no registry
// here serves: tells when the soft keyboard opens or closes, from the window's visible frame.
package net.yslibrary.android.keyboardvisibilityevent

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

fun interface KeyboardVisibilityEventListener {
    fun onVisibilityChanged(isOpen: Boolean)
}

interface Unregistrar {
    fun unregister()
}

object KeyboardVisibilityEvent {

    /** Share of the root view that must be hidden for the keyboard to count as open. */
    private const val KEYBOARD_MIN_RATIO = 0.15

    @JvmStatic
    fun isKeyboardVisible(activity: Activity): Boolean {
        val root = activity.window.decorView
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        return root.height - visible.height() > root.height * KEYBOARD_MIN_RATIO
    }

    @JvmStatic
    fun registerEventListener(activity: Activity, listener: KeyboardVisibilityEventListener): Unregistrar {
        val root = activity.window.decorView
        val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            private var wasOpen = false
            override fun onGlobalLayout() {
                val isOpen = isKeyboardVisible(activity)
                if (isOpen != wasOpen) {
                    wasOpen = isOpen
                    listener.onVisibilityChanged(isOpen)
                }
            }
        }
        root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        return object : Unregistrar {
            override fun unregister() {
                root.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            }
        }
    }
}
