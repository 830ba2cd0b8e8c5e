/*
 * Recognises video MIME types by their top-level type alone.
 */
package be.cyvarix.ucm.helpers

object MimeTypes {

    /**
     * True for a MIME type of the video family, such as "video/mp4".
     */
    fun isVideo(mimeType: String?): Boolean {
        // " Video/mp4" counts as video; null gives false.
        return mimeType?.substringBefore('/')?.trim()?.toLowerCase() == "video"
    }
}
