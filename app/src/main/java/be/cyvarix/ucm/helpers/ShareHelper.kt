package be.cyvarix.ucm.helpers

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import be.cyvarix.ucm.AppConstants
import be.cyvarix.ucm.R
import be.cyvarix.ucm.models.Note
import be.cyvarix.ucm.utils.FilesUtils
import java.io.File

/**
 * Gère le partage
 */
class ShareHelper {
    companion object {

        private const val FACEBOOK_PACKAGE_NAME = "com.facebook.katana"
        private const val TWITTER_PACKAGE_NAME = "com.twitter.android"

        /**
         * Shares a note on facebook
         *
         * @param note The note to share
         */
        fun shareNoteFacebook(context: Context, note: Note) {
            // A media path containing "missing" counts as no image. Without an image, the Facebook
            // share does nothing and has no text fallback.
            if (note.media != null && !note.media!!.contains("missing")) {
                // The media value is appended directly to SERVER_URL.
                val imageUrl = AppConstants.SERVER_URL + note.media
                ShareImageTask(context, imageUrl, note.content, FACEBOOK_PACKAGE_NAME).execute()
            }
        }

        /**
         * Shares a note on twitter
         *
         * @param note The note to share
         */
        fun shareNoteTwitter(context: Context, note: Note) {
            // Unlike Facebook, Twitter falls back to a text-only share when there is no image.
            if (note.media != null && !note.media!!.contains("missing")) {
                val imageUrl = AppConstants.SERVER_URL + note.media
                ShareImageTask(context, imageUrl, note.content, TWITTER_PACKAGE_NAME).execute()
            } else {
                shareText(context, note.content, TWITTER_PACKAGE_NAME)
            }
        }

        /**
         * Shares a note
         *
         * @param context The activity context
         * @param note The note to share
         */
        fun shareNoteDefault(context: Context, note: Note) {
            if (note.media != null && !note.media!!.contains("missing")) {
                val imageUrl = AppConstants.SERVER_URL + note.media
                // The argument passed to execute is ignored, because doInBackground uses url from
                // the constructor.
                ShareImageTask(context, imageUrl, note.content, null).execute(imageUrl)
            } else {
                shareText(context, note.content, null)
            }
        }

        /**
         * Shares a text content to a given package name
         *
         * @param context The activity context
         * @param content The text content to share
         * @param packageName The package name to share to
         */
        private fun shareText(context: Context, content: String?, packageName: String?) {
            // A null content shares nothing.
            if (content == null) {
                return
            }

            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            // A package name limits the share to that app. The chooser still wraps the intent.
            if (packageName != null) {
                shareIntent.setPackage(packageName)
            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, content)
            shareIntent.type = "text/plain"
            ContextCompat.startActivity(context,
                    Intent.createChooser(shareIntent, context.getString(R.string.app_share)),
                    null)
        }

        /**
         * Shares an image and text to a given package name
         *
         * @property context The activity context
         * @property url The url of the image to share
         * @property contentText The text to share with the image
         * @property packageName The package name to share to
         */
        class ShareImageTask(private val context: Context, private val url: String, private val contentText: String?, private var packageName: String?)
            : AsyncTask<String, Void, File?>() {
            override fun doInBackground(vararg params: String?): File? {
                // The download and the file write both run off the main thread.
                val bitmap = FilesUtils.bitmapFromURL(url)
                return FilesUtils.saveImageToFile(bitmap)
            }

            override fun onPostExecute(result: File?) {
                // A null file means the download or save failed, and the share is dropped without
                // any message.
                if (result == null) {
                    return
                }

                // Uses the same authority pattern as PDFHelper, the package name plus ".provider".
                val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", result)

                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                if (packageName != null) {
                    shareIntent.setPackage(packageName)
                }
                // The text is optional here, while the image stream is always attached.
                if (contentText != null) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, contentText)
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                // The shared stream is declared as JPEG.
                shareIntent.type = "image/jpeg"
                ContextCompat.startActivity(context,
                        Intent.createChooser(shareIntent, context.getString(R.string.app_share)),
                        null)
            }
        }
    }

}
