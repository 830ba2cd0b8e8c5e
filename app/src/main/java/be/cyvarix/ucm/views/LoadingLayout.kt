/*
 * Vertical container that switches between a loading indicator with an optional message and an
 * error text, using views inflated from view_loading_layout. All four constructors set vertical
 * orientation and then call initialize(), so the child views are present before any show or hide
 * call. The string-resource overloads resolve text and forward to the String overloads.
 */
package be.cyvarix.ucm.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.annotation.StringRes

import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.show

import kotlinx.android.synthetic.main.view_loading_layout.view.*

class LoadingLayout : LinearLayout {

    constructor(context: Context) : super(context) {
        orientation = VERTICAL
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
                                                                                   ) {
        orientation = VERTICAL
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        orientation = VERTICAL
        initialize()
    }

    // Inflates the layout with this view as the parent, so its views become children of this
    // layout.
    fun initialize() {
        View.inflate(context, R.layout.view_loading_layout, this)
    }

    fun showError(@StringRes stringResId: Int) {
        showError(context.getString(stringResId))
    }

    // The spinner is hidden in both cases; a null error also hides the text, leaving the layout
    // empty but still in place.
    fun showError(error: String?) {
        loadingView.hide()
        errorTextView.text = error
        if (error != null)
            errorTextView.show()
        else
            errorTextView.hide()
    }

    // A null resource id forwards a null message, which keeps the current loading text.
    fun showLoading(@StringRes messageResId: Int? = null) {
        this.show()
        showLoading(messageResId?.let { context.getString(it) })
    }

    fun showLoading(message: String? = null) {
        this.show()
        loadingView.show()
        errorTextView.hide()
        // With a null message the previous loading text stays on screen.
        message?.let {
            loadingTextview.text = it
        }
    }

    // Only the inner views are hidden; the layout itself keeps its visibility.
    fun hideLoading() {
        loadingView.hide()
        errorTextView.hide()

    }

}
