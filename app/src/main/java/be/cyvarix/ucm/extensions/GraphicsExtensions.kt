/*
 * Turns vector drawable resources into bitmaps and tints drawables. Tinting wraps and mutates the
 * drawable first, so the tint goes onto its own state rather than state shared with other
 * drawables loaded from the same resource.
 */
package be.cyvarix.ucm.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.WorkerThread
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

/**
 * When VectorDrawableCompat.create returns null, IllegalArgumentException is thrown. Otherwise the
 * drawable is drawn into an ARGB_8888 bitmap of its intrinsic size, so a 24 by 24 vector gives a
 * 24 by 24 bitmap.
 */
@WorkerThread
@Throws(IllegalArgumentException::class)
fun bitmapFromVectorId(context: Context, @DrawableRes resId: Int): Bitmap {
    val vector: Drawable? =
        VectorDrawableCompat.create(
            context.resources, resId, context.theme
        )
    return when (vector) {
        is BitmapDrawable -> vector.bitmap
        null -> throw IllegalArgumentException("unsupported drawable type")
        else -> {
            val bitmap =
                Bitmap.createBitmap(vector.intrinsicWidth, vector.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            vector.setBounds(0, 0, canvas.width, canvas.height)
            vector.draw(canvas)
            bitmap
        }
    }
}

fun Drawable.tint(@ColorInt color: Int) {
    tintDrawable(this, color)
}

fun tintDrawable(drawable: Drawable, @ColorInt color: Int) {
    val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()
    DrawableCompat.setTint(wrappedDrawable, color)
}

fun tintDrawable(drawable: Drawable, colorStateList: ColorStateList) {
    val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()
    DrawableCompat.setTintList(wrappedDrawable, colorStateList)
}
