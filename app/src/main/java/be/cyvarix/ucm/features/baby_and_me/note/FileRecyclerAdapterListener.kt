/*
 * Callbacks for taps on a media item's image or on the add-file row.
 */
package be.cyvarix.ucm.features.baby_and_me.note

import android.widget.ImageView
import be.cyvarix.ucm.interfaces.Media

interface FileRecyclerAdapterListener {
    fun filePressed(imageView: ImageView, file: Media)
    fun addFilePressed()
}
