/*
 * Displays one Media item as a rounded thumbnail loaded from a URL, with a play icon for videos.
 * Assigning media resets the view, starts the image load, and wires a tap that opens the full
 * image or video screen. The result of the load decides whether the whole layout stays visible,
 * and a failure is reported through onImageHidden. canShowFile, changed by disableClick and
 * enableClick, controls whether the next assignment adds a tap handler.
 */
package be.cyvarix.ucm.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.app.ActivityOptionsCompat

import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.dp
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.loadUrl
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.features.media.ImageActivity
import be.cyvarix.ucm.features.media.VideoActivity
import be.cyvarix.ucm.interfaces.Media

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.view_media_layout.view.*

class MediaLayout : FrameLayout {

    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.view_media_layout, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.view_media_layout, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
                                                                                   ) {
        View.inflate(context, R.layout.view_media_layout, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        View.inflate(context, R.layout.view_media_layout, this)
    }

    // Center crop is applied before rounding the corners with an 8.dp radius; the options are read
    // at each media assignment, so they must be set before media.
    var requestOptions: RequestOptions =
        RequestOptions().transforms(CenterCrop(), RoundedCorners(8.dp))

    // Called only when an image load reports failure, after the layout has been hidden.
    var onImageHidden: (() -> Unit)? = null

    var media: Media? = null
        set(media) {
            field = media
            iconPlay.hide()
            if (media != null) {
                // Removes the previous item's tap handler so a new item never opens the old file.
                imageView.setOnClickListener(null)
                // Prefer the medium-sized version, fall back to the original
                (media.mediaMedium ?: media.media)?.let {
                    // On success the layout and image are shown; on failure both are hidden and
                    // onImageHidden is notified.
                    imageView.loadUrl(it, requestOptions) { success ->
                        if (success) {
                            show()
                            imageView.show()
                        } else {
                            hide()
                            imageView.hide()
                            onImageHidden?.invoke()
                        }
                    }
                    // The tap handler is added only if clicks are enabled at assignment time;
                    // enableClick alone does not restore it until media is assigned again.
                    if (canShowFile) imageView.setOnClickListener { showFile(context, media, imageView) }
                    // Inside let, so the play icon appears only for videos that have a URL to
                    // load.
                    if(media.isVideo) iconPlay.show()
                }
            }
            // Hides the layout when media is null or has no original URL, even if a medium URL was
            // found and loaded.
            if(field?.media == null)
                hide()
        }

    private var canShowFile = true

    fun showFile(context: Context, media: Media, sharedImageView: ImageView? = null) {
        // Videos open VideoActivity, everything else ImageActivity.
        val intent = if(media.isVideo)
            VideoActivity.newIntent(context, media)
        else
            ImageActivity.newIntent(context, media)
                // Shared-element transition only for images with a source view and an Activity
                // context; "image" is the name the shared view is paired under.
                val options = if (media.isVideo.not() && sharedImageView != null && context is Activity) {
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        context,
                        sharedImageView,"image"
                                                                   )

                } else null
                if(media.isVideo)
                    context.startActivity(intent)
                else if (options != null)
                    context.startActivity(intent, options.toBundle())
                else
                    context.startActivity(intent)

    }

    // Clears the current handler as well, so taps stop at once; the flag also blocks handlers on
    // later assignments.
    fun disableClick() {
        canShowFile = false
        imageView.setOnClickListener(null)
    }

    fun enableClick() {
        canShowFile = true
    }
}
