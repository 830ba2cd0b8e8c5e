/*
 * Helpers on Context and activities for checking connectivity, resolving themed colours, toggling
 * the soft keyboard, launching dial and browser intents, converting dimensions, reading assets and
 * showing snackbars or MaterialDialog popups. Each function stands alone and keeps no shared
 * state. The only chain is the resource-id showPopup, which turns its ids into strings and hands
 * them to the string overload that builds the dialog.
 */
package be.cyvarix.ucm.extensions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.app.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar

/** Network **/
fun Context.isNetworkAvailable(): Boolean = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnectedOrConnecting ?: false

/** Colors extensions **/
fun Context.colorById(id: Int): Int = ContextCompat.getColor(this, id)
/**
 * Resolves the theme attribute to a colour resource id and then loads that colour; if the
 * attribute holds no resource reference, android.R.color.black is used instead.
 */
fun Context.colorFromAttr(attr: Int): Int {
    val typedArray = this.obtainStyledAttributes(intArrayOf(attr))
    val colorResId = typedArray.getResourceId(0, android.R.color.black)
    // The typed array is recycled as soon as the id is read, since nothing else is needed from it.
    typedArray.recycle()
    return ContextCompat.getColor(this, colorResId)
}
fun Context.colorStateListFromAttr(attr: Int): ColorStateList {
    val typedArray = this.obtainStyledAttributes(intArrayOf(attr))
    val colorResId = typedArray.getResourceId(0, android.R.color.black)
    typedArray.recycle()
    // Falls back to a plain black list when no colour state list comes back for the id.
    return ContextCompat.getColorStateList(this, colorResId) ?: ColorStateList.valueOf(Color.BLACK)
}

/** Keyboard **/
fun ComponentActivity.hideKeyboard() {
    val inputMethodManager = this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // Any exception from the hide call is swallowed, so the keyboard may simply stay open.
    try {
        inputMethodManager.hideSoftInputFromWindow(this.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    } catch (_: Exception) {
    }
}

fun Context.showKeyBoard(view: View)
{
    (this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/** Intents extensions **/
@SuppressLint("QueryPermissionsNeeded")
fun Context.showCall(phoneNumber: String) {
    Intent(Intent.ACTION_DIAL).apply {
        // Spaces are stripped first, so "012 34 56" becomes "tel:0123456".
        data = Uri.parse("tel:${phoneNumber.replace(" ", "")}")
        startActivity(this)
    }
}

@SuppressLint("QueryPermissionsNeeded")
fun Context.showWeb(url: String, flags:Int? = null) {
    Intent(Intent.ACTION_VIEW).apply {
        // Optional flags are added before the intent is started, while they can still take effect.
        flags?.let {this.addFlags(it) }
        data = Uri.parse(url)
        startActivity(this)
    }
}

/** Dimensions **/

fun Context.toDp(pixels: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, resources.displayMetrics)

/**
 * COMPLEX_UNIT_PX returns the value unchanged, unlike toDp, which multiplies by density (10 at
 * density 2.0 gives 20).
 */
fun Context.toPx(pixels: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, pixels, resources.displayMetrics)

/** Utils **/
fun Context.snackbar(message: String) {
    // Looks for a view to anchor the snackbar on; if none is found, the function returns without
    // showing anything.
    val view: View = when (this) {
        is Activity -> this.findViewById(android.R.id.content) ?: return
        is Fragment -> this.view ?: return
        else -> return
    }
    Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
}

/** Utils **/

fun Context.readFileFromAssets(file: String): String {
    // Reads through appContext rather than the receiver; use closes the stream after the whole
    // asset is read as one string.
    return appContext.assets.open(file).bufferedReader().use { it.readText() }
}

/** Popup extensions **/
fun Context.showPopup(content: Int, title:Int? = null, positiveText:Int = android.R.string.ok): MaterialDialog {
    // Resolves the resource ids to strings and delegates to the string overload; the button
    // defaults to the platform OK text.
    return showPopup(getString(content), title?.let { getString(title) }, getString(positiveText))
}

fun Context.showPopup(content: String, title:String? = null, positiveText: String? =null): MaterialDialog {
    val dialogBuilder = MaterialDialog.Builder(this)
        .content(content)
    // Title and positive button are set only when given, so a null leaves them off the dialog.
    if (title != null)
        dialogBuilder.title(title)

    positiveText?.let { dialogBuilder.positiveText(it) }

    // The dialog is shown before it is returned, so callers can keep it to dismiss later.
    return dialogBuilder.build().also { it.show()  }
}
