/*
 * Handles downloading images and saving them to shared storage. bitmapFromURL blocks on a network
 * read and decodes the stream into a Bitmap. saveImageToFile writes a Bitmap as a JPEG into a UCM
 * folder under the public Pictures directory.
 */
package be.cyvarix.ucm.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment

import java.io.File
import java.io.FileOutputStream
import java.net.URL

class FilesUtils {

    companion object {
        /**
         * Any failure while opening or decoding returns null. A malformed URL string throws before
         * the try is reached.
         */
        fun bitmapFromURL(name: String): Bitmap? {
            val url = URL(name)
            return try {
                val stream = url.openConnection().getInputStream()
                stream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
        }

        fun saveImageToFile(image: Bitmap?): File? {
            var imageFile: File? = null
            if (image != null) {
                // The millisecond timestamp gives distinct names to saves made at least 1 ms
                // apart.
                val fileName = System.currentTimeMillis().toString() + ".jpg"
                val storageDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath + "/UCM")

                var success = true
                if (!storageDir.exists()) {
                    success = storageDir.mkdirs()
                }
                // If the folder cannot be created the result is null. A failed write still returns
                // the File object.
                if (success) {
                    imageFile = File(storageDir, fileName)
                    try {
                        // Quality 100 is the highest JPEG setting, and use closes the stream even
                        // when compress throws.
                        FileOutputStream(imageFile).use { fos ->
                            image.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
            return imageFile
        }
    }
}
