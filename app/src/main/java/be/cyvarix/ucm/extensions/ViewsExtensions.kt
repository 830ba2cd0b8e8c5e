package be.cyvarix.ucm.extensions

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.AppConstants
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.RecyclerItemClickListener
import be.cyvarix.ucm.helpers.LoadMoreScrollListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import timber.log.Timber

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun TextView.showOrHideIfEmpty() {
    if (text.isEmpty()) {
        hide()
    } else {
        show()
    }
}

fun View.toggleVisibility() {
    // INVISIBLE counts as hidden, so it becomes VISIBLE.
    if (visibility == View.VISIBLE) {
        visibility = View.GONE
    } else {
        visibility = View.VISIBLE
    }
}

/** Take a screenshot of a View */
fun View.getBitmap(): Bitmap {
    this.isDrawingCacheEnabled = true
    this.buildDrawingCache()
    // Copy the cache before turning it off, since disabling the drawing cache destroys the cached
    // bitmap.
    val bmp = Bitmap.createBitmap(this.drawingCache)
    this.isDrawingCacheEnabled = false
    return bmp
}

/** Get the center of a View */
fun View.getCenter(): Point {
    // x and y include translation and are relative to the parent. With x=10 and width=101, the
    // centre x is 10 + 50 = 60.
    return Point((this.x + (this.width / 2)).toInt(), (this.y + (this.height / 2)).toInt())
}

/** Load html content to a WebView */
fun WebView.loadHtml(html: String?, cssfile: String? = null) {
    if (html != null) {
        this.show()
        var css: String? = null
        if (cssfile != null) {
            css = context.readFileFromAssets(cssfile)
        }

        // The CSS asset is a template whose "{Content}" marker is replaced by the html. Without a
        // CSS file the html is loaded alone.
        this.loadDataWithBaseURL(null, css?.replace("{Content}", html) ?: html, "text/html", "UTF-8", null)
    } else {
        hide()
    }
}

/** Load a local file or a remote image url into an ImageView */
fun ImageView.loadUrl(
    url: String?,
    requestOptions: RequestOptions? = null,
    success: ((success: Boolean) -> Unit)? = null
) {
    if (url == null) {
        return
    }

    // A path to an existing local file is loaded as is. Anything else is treated as relative to
    // SERVER_URL, e.g. "img/a.png" becomes SERVER_URL + "img/a.png".
    if (File(url).exists()) {
        val glide = Glide.with(this)
            .load(url)
        if (requestOptions != null) {
            glide.apply(requestOptions)
        }

        glide.into(this)

        // For local files success is reported at once, before the image is decoded or drawn.
        mainThread { success?.invoke(true) }
    } else {
        val glide = Glide.with(this)
            .load(AppConstants.SERVER_URL + url)
        if (requestOptions != null) {
            glide.apply(requestOptions)
        }

        glide.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                Timber.e("fail")
                mainThread { post { success?.invoke(false) } }
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                Timber.d("success")
                mainThread { success?.invoke(true) }
                // Returning true marks the result as handled. The fetched drawable is not placed
                // anywhere, so the image is loaded again into this view on its message queue.
                this@loadUrl.post {
                    val glide = Glide.with(this@loadUrl)
                        .load(AppConstants.SERVER_URL + url)
                    if (requestOptions != null) {
                        glide.apply(requestOptions)
                    }

                    glide.into(this@loadUrl)
                }
                return true
            }

        })
            .submit()
    }
}

/**
 * A one-argument call resolves to this overload and never attaches the inflated view to this
 * group.
 */
fun ViewGroup.inflate(layoutId: Int): View {
    return inflate(layoutId, false)
}

/** Inflate the given layout to a ViewGroup */
fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
}

/** Get all the children of a ViewGroup */
val ViewGroup.children: List<View>
    get() = (0 until childCount).map { i -> getChildAt(i) }

/** Return a listener when the text change in an EditText */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // A null Editable becomes the string "null" here.
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, count: Int, before: Int) {}
    })
}

fun ViewPager.onPageChanged(onPageChanged: (Int) -> Unit) {
    addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {
            onPageChanged.invoke(position)
        }
    })
}

/** Try to get the parent TextInputLayout of an EditText, if no parent found,
 * set the error into the EditText it self */
fun EditText.errorInParentLayout(error: String?) {
    // Expects the layout EditText → frame → TextInputLayout. Any other shape, or a missing parent,
    // throws and the error goes on the EditText itself.
    try {
        (this.parent.parent as TextInputLayout).error = error
        if (error == null) {
            (this.parent.parent as TextInputLayout).isErrorEnabled = false
        }
    } catch (exception: Exception) {
        this.error = error
    }
}

fun EditText.isValid(@StringRes errorRes: Int? = null, predicate: ((String) -> Boolean)? = null, scrollToError: Boolean = false): Boolean {

    val valid = this.isValid(errorRes?.let { context.getString(it) }, predicate = predicate)
    if (scrollToError && !valid) {
        // Look for the closest scrolling ancestor above the direct parent
        var parentView = this.parent
        // Start at the grandparent, because the direct parent is the TextInputLayout's inner frame
        // and never a scroll view.
        do {
            parentView = parentView.parent
        } while (parentView != null && !(parentView is ScrollView || parentView is NestedScrollView))

        parentView?.let {
            if (parentView is ScrollView || parentView is NestedScrollView) {
                // Prefer the TextInputLayout wrapper as the scroll target, falling back to the
                // field itself.
                var thisView = this.parent.parent as? TextInputLayout ?: this
                if (parentView is ScrollView) {
                    parentView.scrollTo(thisView)
                } else if (parentView is NestedScrollView) {
                    parentView.scrollTo(thisView)
                }
            }
        }
    }

    return valid
}

fun EditText.isFilled(): Boolean {
    return isValid(R.string.forms_error_fill_all_fields, scrollToError = true)
}

fun EditText.isValid(error: String? = null, predicate: ((String) -> Boolean)? = null): Boolean {
    // Clear any earlier error first, so a field that is now valid no longer shows it.
    try {
        (this.parent.parent as TextInputLayout).error = null
        (this.parent.parent as TextInputLayout).isErrorEnabled = false
    } catch (exception: Exception) {
        this.error = null
    }

    // Without a predicate, any non-empty text is valid, including whitespace only.
    val valid: Boolean = predicate?.invoke(this.text.toString()) ?: (this.length() > 0)

    if (!valid && error != null) {
        try {
            (this.parent.parent as TextInputLayout).error = error
        } catch (exception: Exception) {
            this.error = error
        }
    }

    return valid
}

/** Set a maximum length to an EditText */
fun EditText.setMaxLength(maxLength: Int) {
    // Replaces every existing input filter, not only an earlier length filter.
    this.filters = arrayOf(InputFilter.LengthFilter(maxLength))
}

/** Refresh an ArrayAdapter with a list of objects */
fun <T> ArrayAdapter<T>.refreshWithObjects(objects: Collection<T>) {
    clear()
    addAll(objects)
    notifyDataSetChanged()
}

/** Set a listener called when you select an item in a spinner */
fun <T> Spinner.onItemSelected(onItemSelected: (T) -> Unit) {
    this.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // T is erased, so this cast is not checked at this point.
            val item: T = adapter.getItem(position) as T
            onItemSelected.invoke(item)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

}

/** Set a listener called with the item and its position when you select an item in a spinner */
inline fun <reified T> Spinner.onItemPosSelected(crossinline block: (item: T?, position: Int) -> Unit) {
    this.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {
            // With nothing selected, the block gets a null item and position 0.
            block(null, 0)
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The reified safe cast gives null when the item is not a T.
            val item: T? = this@onItemPosSelected.adapter.getItem(position) as? T
            block(item, position)
        }

    }

}

/** Set a listener called when you click on an item in a RecyclerView */
fun <T> RecyclerView.onItemClicked(onItemSelected: (T) -> Unit) {
    val onItemTouchListener = RecyclerItemClickListener(context) { _, position ->
        onItemSelected.invoke(((this.adapter) as BaseRecyclerAdapter<*, *>).getItem(position) as T)
    }
    addOnItemTouchListener(onItemTouchListener)
}

/** Set a listener called with the item and its position when you click on an item in a RecyclerView */
fun <T> RecyclerView.onItemClickedAtPos(onItemSelected: (item: T, position: Int) -> Unit) {
    val onItemTouchListener = RecyclerItemClickListener(context) { _, position ->
        onItemSelected.invoke(((this.adapter) as BaseRecyclerAdapter<*, *>).getItem(position) as T, position)
    }
    addOnItemTouchListener(onItemTouchListener)
}

/** Set a listener called when you reach the end of a RecyclerView */
fun RecyclerView.onLoadMore(block: () -> Unit) {
    this.addOnScrollListener(object : LoadMoreScrollListener() {
        override fun onLoadMore() {
            block()
        }
    })
}

// Other extensions

fun View.doOnGlobalLayout(block: () -> Unit) {
    val observer = viewTreeObserver
    observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Remove the listener first, so the block runs only once even if it triggers another
            // layout pass. The view's current observer is used: the one taken before attachment
            // is no longer alive.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            block()
        }
    })
}
