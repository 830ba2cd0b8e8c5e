package be.cyvarix.ucm.helpers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import be.cyvarix.ucm.R
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink

/**
 * FR : Classe de téléchargement et d'ouverture d'un PDF
 */
class PDFHelper(context: Context, val url: String, fileName: String) : AsyncTask<Void, Int, File?>() {

    /**
     * Properties
     */
    private var file: File
    private var mDialog: MaterialDialog
    private var mDownloadCall: Call? = null


    /**
     * FR : Permet de lancer le téléchargement du PDF
     * NL : Hiermee wordt het downloaden van de PDF opgestart
     */
    init {
        // Prefer the public Documents folder. If resolving it throws, fall back to the root of
        // external storage under the same file name.
        file = try {
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), fileName)
        } catch (e: Exception) {
            File(Environment.getExternalStorageDirectory(), fileName)
        }

        // No positive text is set here, so no Open button is shown while downloading.
        // onPostExecute adds it once the file is ready. The progress maximum of 100 matches the
        // percentage published by doInBackground.
        mDialog = MaterialDialog.Builder(context)
                .title(R.string.terms_pdf_download_dialog_title)
                .content(R.string.terms_pdf_download_dialog_message)
                .negativeText(android.R.string.cancel)
                .canceledOnTouchOutside(false)
                .progress(false,100)
                .onPositive{dialog, which -> openFile(context)}
                .onNegative{dialog, _ ->
                    mDownloadCall?.cancel()
                    dialog.dismiss()
                }
                .build()

        // An existing file is opened straight away with no dialog. The init block never starts the
        // task itself.
        if (!file.exists()) mDialog.show() else openFile(context)
    }


    /**
     * FR : Téléchargement du PDF
     * NL : PDF downloaden
     */
    override fun doInBackground(vararg p0: Void?): File? {
        // A file already on disk is returned as is and never downloaded again.
        if (file.exists()) return file
        try {
            val request = Request.Builder().url(url).get().build()
            val client = OkHttpClient()
            val response = client.newCall(request).also { mDownloadCall = it }.execute()
            // An error status such as not found brings no PDF, so nothing is saved.
            if (!response.isSuccessful) {
                response.close()
                return null
            }
            val body = response.body
            val fileReader = ByteArray(8192)
            var fileSizeDownloaded: Long = 0
            val fileSize = body?.contentLength() ?: 0
            val source = body?.source()
            val fileOutputStream = file.sink()
            val bufferedSink = fileOutputStream.buffer()

            while (true) {
                // Each pass moves up to 8192 bytes into the sink's buffer. fileReader only
                // supplies that size.
                val length = source?.read(bufferedSink.buffer, fileReader.size.toLong())

                // A response with no body gives a null source, so the loop ends at once and leaves
                // an empty file.
                if (length == null || length == -1L) {
                    break
                } else {
                    fileSizeDownloaded += length
                    // Content length may be unknown (0 or -1)
                    if (fileSize > 0) {
                        // Multiplying before dividing keeps integer precision. For example, 4096
                        // of 16384 bytes gives 100 * 4096 / 16384 = 25.
                        val progress = (100 * fileSizeDownloaded / fileSize).toInt()
                        publishProgress(progress)
                    }
                }
            }
            // Flush before closing so the last buffered bytes reach the file.
            bufferedSink.flush()
            bufferedSink.close()
            source?.close()
        } catch (e: IOException) {
            e.printStackTrace()
            // A cancelled or broken download leaves no partial file to be taken as complete next time.
            file.delete()
            // A null result makes onPostExecute hide the dialog.
            return null
        }
        return file
    }

    /**
     * FR : Permet de changer la progression
     * NL : Hiermee wordt de progressie veranderd
     */
    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        values[0]?.let { mDialog.setProgress(it) }
    }

    /**
     * FR : Affiche le bouton d'ouverture une fois le PDF téléchargé
     * NL : Toont de knop om te openen zodra de PDF gedownload is
     */
    override fun onPostExecute(result: File?) {
        super.onPostExecute(result)
        if (result == null) {
            mDialog.hide()
        }

        // The Open button is added only while the dialog is still visible, so a cancelled download
        // shows nothing.
        if (result != null && mDialog.isShowing) {
            mDialog.setActionButton(DialogAction.POSITIVE, R.string.terms_pdf_download_dialog_open_file_button)
        }
    }


    /**
     * FR : Permet d'ouvrir le fichier téléchargé dans un nouveau filtre d'application
     * NL : Hiermee kan het gedownoade bestand geopend worden in een nieuw filter van de app
     */
    fun openFile(context: Context) {
        if (!file.exists())
            return

        try {
            var uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", file)
            } else {
                Uri.fromFile(file)
            }

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/pdf")
            // The read grant lets the chosen viewer open the content URI. With no history, the
            // viewer is dropped from the back stack when the user leaves it.
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION

            context.startActivity(Intent.createChooser(intent, context.getString(R.string.terms_pdf_download_dialog_open_file_button)))
        } catch (e: ActivityNotFoundException) {
            showAppNotFoundDialog(context)
        }
    }

    private fun showAppNotFoundDialog(context: Context) {
        MaterialDialog.Builder(context)
        .content(R.string.app_dialog_error_no_app_found_to_open_this_file)
        .positiveText(android.R.string.ok)
        .build()
        .show()
    }
}
