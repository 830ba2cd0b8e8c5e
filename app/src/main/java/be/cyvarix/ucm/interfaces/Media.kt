/*
 * Shared media fields for models, plus a derived video flag that Jackson skips.
 */
package be.cyvarix.ucm.interfaces

import be.cyvarix.ucm.helpers.MimeTypes

import com.fasterxml.jackson.annotation.JsonIgnore

interface Media {
    var media: String?
    var mediaName: String?
    var mediaType: String?
    var mediaVideo: String?
    var mediaMedium: String?

    // Neither "video" nor "image": decide from the MIME type
    @get:JsonIgnore
    val isVideo: Boolean get() = when (mediaType) {
        "video" -> true
        "image" -> false
        else -> try { MimeTypes.isVideo(mediaType) } catch (e: Exception) { false }
    }
}
