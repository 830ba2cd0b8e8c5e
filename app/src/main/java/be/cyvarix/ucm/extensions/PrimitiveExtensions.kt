package be.cyvarix.ucm.extensions

import android.content.res.Resources
import android.util.Patterns
import android.util.TypedValue
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

//region string methods
/**
 * URL-encode a string using utf-8
 * @return the encoded string or itself if encoding goes wrong
 */
fun String.urlEncode(): String {
    // Form encoding: a space becomes "+", so "a b&c" gives "a+b%26c".
    return try {
        URLEncoder.encode(this, "utf-8")
    } catch (e: UnsupportedEncodingException) {
        this
    }
}

fun String.isEmailAddress(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun String.isPhone(): Boolean = Patterns.PHONE.matcher(this).matches()
//endregion

//region numbers methods
val Number.dp: Int
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics).toInt()

/**
 * These use the system display metrics, not a context, and truncate toward zero: at density 1.5,
 * 3.dp is 4.5, returned as 4.
 */
val Number.sp: Int
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.toFloat(), Resources.getSystem().displayMetrics).toInt()

/**
 * With the px unit the value passes through unchanged apart from truncation.
 */
val Number.px: Int
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, this.toFloat(), Resources.getSystem().displayMetrics).toInt()
//endregion
