/*
 * Keeps one EditText visible above the soft keyboard by padding its enclosing scroll view. As a
 * lifecycle observer, it registers a keyboard listener and a focus listener on start, removes them
 * on stop, and drops its view references on destroy. When the keyboard opens or the field gains
 * focus, the scroll view gets bottom padding of offsetSize and scrolls to its end. Otherwise the
 * padding is reset to zero. The scroll view is either passed to the secondary constructor or found
 * by walking up the field's parents.
 */
package be.cyvarix.ucm.utils

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import be.cyvarix.ucm.extensions.dp

import java.lang.ref.WeakReference

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

/**
 * An offsetSize of -1 means it is measured from the field once layout is done.
 */
class KeyboardOverlapFixer(activity: Activity, var editText: EditText, var offsetSize: Int = -1) : LifecycleObserver {

    private var mScrollView: FrameLayout? = null
    private var mKeyboardListener  : Unregistrar? = null
    private var mFocusedEditText   : EditText?    = null
    /**
     * Held weakly so that the fixer does not keep the activity alive.
     */
    private var weakActivity: WeakReference<Activity>

    init {
        weakActivity = WeakReference(activity)
        // This is always true here, because the secondary constructor only assigns mScrollView
        // after this init block has run.
        if (mScrollView == null) {
            findScrollView()
        }
        if (offsetSize == -1) {
            // Posted, so the field's height is read once it is laid out.
            editText.post { computeOffset() }
        }
    }

    constructor(activity: AppCompatActivity, editText: EditText, scrollView: FrameLayout, offsetSize:Int = -1) : this(activity, editText, offsetSize) {
        // Replaces any scroll view the parent walk in init has found.
        mScrollView = scrollView
    }

    private fun computeOffset() {
        // A minHeight of -1 selects the laid-out height. Any other value is used directly as the
        // offset.
        offsetSize = if(editText.minHeight == -1){
            editText.height
        }else{
            editText.minHeight
        }
    }

    /**
     * Starts at the field's parent and tests each ancestor above it, stopping at the first
     * ScrollView or NestedScrollView. Both extend FrameLayout, so the cast holds.
     */
    private fun findScrollView() {
        var viewTree = editText.parent
        while (viewTree.parent != null) {
            viewTree = viewTree.parent

            if (viewTree is ScrollView || viewTree is NestedScrollView) {
                mScrollView = viewTree as FrameLayout
                break
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        if (mScrollView == null) {
            throw IllegalStateException("KeyboardOverloapFixer needs a ScrollView or NestedScrollView in the view hierarchy !")
        }
        // The weak reference must still hold the activity at this point, or the assertion throws.
        mKeyboardListener = KeyboardVisibilityEvent.registerEventListener(weakActivity.get()!!) { isOpen ->
            try {
                if (isOpen) {
                    fixPadding()
                } else {
                    mScrollView!!.setPadding(0, 0, 0, 0)
                }
            } catch (e: Exception) {
                // Any error from fixPadding falls back to zero padding.
                mScrollView!!.setPadding(0, 0, 0, 0)
            }
        }
        listenFocusChange()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        try {

            // Exceptions from unregister are swallowed, so the focus listener is still removed.
            mKeyboardListener?.unregister()
        } catch (e: Exception) {

        }
        // Removes the focus listener added in start, and the next start adds it again.
        editText.onFocusChangeListener = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun clear() {
        mFocusedEditText = null
        mScrollView = null

        try {

            mKeyboardListener?.unregister()
        } catch (e: Exception) {

        }
        // Dropped after unregistering, so clear can run more than once.
        mKeyboardListener = null
    }


    private fun listenFocusChange() {
        // Only editText's focus is observed, so mFocusedEditText holds either editText or null.
        editText.onFocusChangeListener = View.OnFocusChangeListener { view, isFocused ->
            mFocusedEditText = if (isFocused) {
                view as EditText
            } else {
                null
            }

            fixPadding()
        }
    }

    /**
     * Pads only when the focused field has editText's id. For example, offsetSize 120 gives 120 px
     * of bottom padding. The scroll then targets the view height plus 16 dp, and scrollTo clamps
     * that to the end.
     */
    private fun fixPadding() {
        val scrollView = mScrollView
                ?: throw IllegalStateException("KeyboardOverloapFixer needs a ScrollView or NestedScrollView in the view hierarchy !")
        try {
            if (mFocusedEditText != null && mFocusedEditText!!.id == editText.id) {
                // Posted to the view's queue, so the padding and scroll are applied after the
                // current event finishes.
                scrollView.post {
                    scrollView.setPadding(0, 0, 0, offsetSize)
                    scrollView.scrollTo(0, scrollView.height + 16.dp)
                }
            } else {
                scrollView.setPadding(0, 0, 0, 0)
            }
        } catch (e: Exception){
            scrollView.setPadding(0, 0, 0, 0)
        }
    }
}
