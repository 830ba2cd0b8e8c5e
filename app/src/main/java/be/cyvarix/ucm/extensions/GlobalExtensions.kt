/*
 * General helpers for JSON edits and reads, list joining, background retries, main-thread posting,
 * reflection-based fragment and class creation, and toolbar, scroll and check box conveniences.
 * The only shared state is appContext, which toClass reads. retry and mainThread hand the block to
 * another thread or to the main looper and return at once, so the block has not run yet when they
 * return.
 */
package be.cyvarix.ucm.extensions

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import be.cyvarix.ucm.R
import be.cyvarix.ucm.UCM

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Read by toClass for the package name, so UCM.context() must be usable when this file's top-level
 * properties are initialized.
 */
var appContext: Context = UCM.context()

fun JSONObject.safeRemove(fieldName: String) {
    if (this.has(fieldName)) {
        this.remove(fieldName)
    }
}

/**
 * Any exception, such as JSONObject.get failing on a missing key, gives null. T is erased at
 * runtime, so the cast itself does not check the type.
 */
fun <T> JSONObject.safeValue(fieldName: String): T? {
    return try {
        val obj = this.get(fieldName) ?: return null
        obj as T
    } catch (e: Exception) {
        null
    }
}

fun JSONObject.removeRealmFields() {
    if (this.has("valid")) this.remove("valid")
    if (this.has("managed")) this.remove("managed")
    if (this.has("loaded")) this.remove("loaded")
    if (this.has("realm")) this.remove("realm")
    if (this.has("id")) this.remove("id")
}

/**
 * Uses T's no-argument constructor by reflection and throws if T has none.
 */
inline fun <reified T : Any> mock(): T {
    return T::class.java.newInstance()
}

fun <T> Iterable<T>.joinToString(
    separator: CharSequence = ", ",
    lastSeparator: CharSequence? = null,
    prefix: CharSequence = "",
    postfix: CharSequence = "",
    limit: Int = -1,
    truncated: CharSequence = "...",
    transform: ((T) -> CharSequence)? = null
): String {
    if (lastSeparator == null) {
        return joinTo(StringBuilder(), separator, prefix, postfix, limit, truncated, transform).toString()
    }
    else {
        // The last element is preceded by lastSeparator instead of separator
        val buffer = StringBuilder()
        buffer.append(prefix)
        var count = 0
        val total = count()
        for (element in this) {
            // The last element gets lastSeparator instead of separator, and count is not advanced
            // for it. For example, a, b, c with " and " gives "a, b and c", and a single element
            // gets no separator.
            if (total > 1 && count == total - 1) {
                buffer.append(lastSeparator)
            } else if (++count > 1)
                buffer.append(separator)
            if (limit < 0 || count <= limit) {
                buffer.append(element)
            } else break
        }
        if (limit in 0..(count - 1)) buffer.append(truncated)
        buffer.append(postfix)
        return buffer.toString()
    }

}

/**
 * Replaces only the first element equal to old; if none matches, new is appended.
 */
fun <T> MutableList<T>.replace(old: T, new: T) {
    val index = this.indexOf(old)

    if (index != -1) {
        this[index] = new
    } else {
        this.add(new)
    }

}

/**
 * Retries every 100 ms up to 10 times, instead of the full overload's 2000 ms default.
 */
fun retry(block: () -> Unit) {
    retry(
        block = block,
        maxTimes = 10,
        intervalsInMillis = 100
    )
}

/**
 * Runs block on a new thread. Each exception counts as one attempt and sleeps intervalsInMillis
 * before the next try. After maxTimes failures the thread ends without reporting anything; for
 * example, 10 tries at 2000 ms take about 20 s before it gives up.
 */
fun retry(block: () -> Unit, maxTimes: Int = 10, intervalsInMillis: Long = 2000) {
    object : Thread() {
        override fun run() {
            var progressCount : Int
            val startTime = System.currentTimeMillis();
            var success = false
            progressCount = 0
            while (progressCount < maxTimes && !success) {
                Timber.d("Retry : success = ${success} , progress count = $progressCount")
                if (!success) {
                    try {
                        block.invoke()
                        success = true
                        Timber.i("Retry : block was invoked !")
                    } catch (e: Exception) {
                        progressCount++
                        Timber.d("sleep thread")
                        sleep(intervalsInMillis)
                        Timber.d("sleep did sleep")
                    }

                }
            }
        }
    }.start();
}

/**
 * Passes id in the fragment's arguments under the key "id".
 */
inline fun <reified T : Fragment> detailsFragment(id: Long): Fragment {
    val fragment = T::class.java.newInstance()
    val bundle = Bundle()
    bundle.putLong("id", id)
    fragment.arguments = bundle
    return fragment
}

/**
 * This extensions creates the api entry point path for a class
 */
internal fun Class<*>.toApiPath(plural: Boolean = true): String {
    val className = this.simpleName
    return className.toSnakeCase(plural)
}

/**
 * The name goes through toSingle and toCamelCase and is looked up in the models package of the app
 * package with ".dev" removed, so x.y.dev gives x.y.models. Any failure, such as no such class,
 * returns null.
 */
fun String.toClass(): Class<out Any>? {
    val singleName = this.toSingle()
    return try {
        val pkg = appContext.packageName
        val cleanPkg = pkg.replace(".dev", "")
        val className = singleName.toCamelCase()
        Class.forName("$cleanPkg.models.$className") as Class<Any>
    } catch (e: Exception) {
        null
    }
}

/**
 * This extension checks if the current activity intent is from the launcher.
 */
fun Intent?.isFromLauncher(): Boolean {
    // True only for a non-null intent whose flags include FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY.
    return this != null && (this.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
}

/**
 * A given action fully replaces the default back press.
 */
fun Toolbar.showBackNavigation(@DrawableRes iconRes: Int = R.drawable.ic_arrow_back, action: (() -> Unit)? = null) {
    navigationIcon = ContextCompat.getDrawable(this.context, iconRes)
    val ctx = this.context
    setNavigationOnClickListener {
        if (action == null) {
            // The toolbar context may be the activity, itself a ContextThemeWrapper, or a theme
            // wrapper around it, so unwrap baseContext. The else branch throws if the context is
            // not an AppCompatActivity.
            when (ctx) {
                is AppCompatActivity -> {
                    ctx.onBackPressed()
                }
                    is ContextThemeWrapper -> {
                    (ctx.baseContext as? AppCompatActivity)?.onBackPressed()
                }
                is androidx.appcompat.view.ContextThemeWrapper -> {
                    (ctx.baseContext as? AppCompatActivity)?.onBackPressed()
                }
                else -> {
                    (ctx as AppCompatActivity).onBackPressed()
                }
            }
        } else {
            action.invoke()
        }
    }
}

fun EditText.toText(): String {
    return this.text.toString()
}


/**
 * Maps the view's drawing rect into this scroll view's coordinates, then scrolls so the view's top
 * sits 16.dp below the top edge. The scroll is posted, so it runs after the current work. The
 * NestedScrollView version below does the same.
 */
fun ScrollView.scrollTo(view: View) {
    val scrollRect = Rect()
    view.getDrawingRect(scrollRect)
    offsetDescendantRectToMyCoords(view, scrollRect)
    post { this.scrollTo(0, scrollRect.top - 16.dp) }
}

fun NestedScrollView.scrollTo(view: View) {
    val scrollRect = Rect()
    view.getDrawingRect(scrollRect)
    offsetDescendantRectToMyCoords(view, scrollRect)
    post { this.scrollTo(0, scrollRect.top - 16.dp) }
}

fun CheckBox.addClickableLink(fullText: String, linkText: SpannableString, callback: () -> Unit) {
    linkText.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            // Cancels pending high-level input events such as the check box's own click, so the
            // tap is handled only as a link.
            widget.cancelPendingInputEvents()
            callback()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = true
        }
    }, 0, linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    this.text = TextUtils.expandTemplate(fullText.replace(linkText.toString(), "^1"), linkText)
    this.movementMethod = LinkMovementMethod.getInstance()
}

inline fun <reified T> genericClass(): Class<T> {
    return T::class.java
}

fun <T> List<T>.toJsonArray(transform : (T) -> Any?): JSONArray {
    val result = JSONArray()
    for (element in this) {
        result.put(transform(element))
    }
    return result
}

/**
 * Always posts, even when called from the main thread, so block never runs inline.
 */
fun mainThread(block: () -> Unit) {
    val handler = Handler(Looper.getMainLooper());

    handler.post {
        block.invoke()
    }
}
