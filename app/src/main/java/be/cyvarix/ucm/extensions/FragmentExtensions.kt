/*
 * Sizes the window of a DialogFragment and forwards popup calls to the fragment's context.
 * resizeDP, resizeFullWidth and resizePercentage all work out sizes and end in resize, which
 * writes them into the dialog window's layout.
 */
package be.cyvarix.ucm.extensions

import android.graphics.Rect
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog

//Dialog
fun DialogFragment.resizeDP(width: Int, height: Int) {
    resize(width.dp, height.dp)
}
fun DialogFragment.resizeFullWidth() {
    resize(width = FrameLayout.LayoutParams.MATCH_PARENT)
}
fun DialogFragment.resize(width: Int = FrameLayout.LayoutParams.WRAP_CONTENT, height: Int = FrameLayout.LayoutParams.WRAP_CONTENT) {
    // Returns early when the dialog or its window does not exist yet, for example before the
    // dialog has been created.
    val p = dialog?.window?.attributes ?: return

    p.width = width
    p.height = height
    dialog?.window?.setLayout(p.width, p.height)
}
/**
 * Negative percentages pass through as layout constants: the default -1 becomes MATCH_PARENT and
 * -2 becomes WRAP_CONTENT.
 */
fun DialogFragment.resizePercentage(percentageWidth: Float = -1f, percentageHeight: Float = -1f){
    // Without an attached activity the rect stays empty, so positive percentages give 0.
    val display = Rect().apply { activity?.window?.decorView?.getWindowVisibleDisplayFrame(this) }
    // For a 1080-wide frame, a width of 0.8 gives 864 pixels.
    resize(
        width = if (percentageWidth < 0) percentageWidth.toInt() else (display.width() * percentageWidth).toInt(),
        height = if (percentageHeight < 0) percentageHeight.toInt() else (display.height() * percentageHeight).toInt()
    )
}

/** Popup extensions **/
fun Fragment.showPopup(content: Int, title:Int? = null, positiveText:Int = android.R.string.ok): MaterialDialog {
    // requireContext throws IllegalStateException if the fragment is not attached.
    return requireContext().showPopup(content, title, positiveText)
}

fun Fragment.showPopup(content: String, title:String? = null, positiveText: String? =null): MaterialDialog {
    return requireContext().showPopup(content, title, positiveText)
}
