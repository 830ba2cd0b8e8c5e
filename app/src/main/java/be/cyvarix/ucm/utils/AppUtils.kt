/*
 * Holds app-wide static helpers, most of them about session state and navigation. logout clears
 * the session from SharedPrefs, secure storage, ApiRetriever and Realm, then restarts at
 * LoginActivity with the same flag set that showActivityAndClearTasks uses. Credentials are kept
 * in SecurePreferences under one key. storeCreds and getCreds fall back to SettingsRepository when
 * that store throws, and both use the same order. The other helpers are independent UI and
 * system-setting utilities.
 */
package be.cyvarix.ucm.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import be.cyvarix.ucm.AppConstants
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.extensions.showWeb
import be.cyvarix.ucm.features.account.login.LoginActivity
import be.cyvarix.ucm.helpers.TrackingHelper
import be.cyvarix.ucm.models.ChecklistElement
import be.cyvarix.ucm.models.Consent
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.utils.encryption.EnCryptor
import be.cyvarix.ucm.utils.encryption.SettingsRepository

import com.afollestad.materialdialogs.MaterialDialog
import com.github.ajalt.reprint.core.Reprint
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

import de.adorsys.android.securestoragelibrary.SecurePreferences

import io.realm.Realm

class AppUtils {

    companion object {
        /**
         * Tracking runs before any session state is cleared. Every store is then emptied before
         * LoginActivity starts, so the new screen finds no token.
         */
        @JvmStatic
        fun logout(context: Context) {
            TrackingHelper.trackLogout()

            SharedPrefs.token        = null
            SharedPrefs.logged       = false
            SharedPrefs.pass         = null
            SharedPrefs.selectedBabyId     = 0
            SharedPrefs.acceptedTerms = false
            SharedPrefs.pushTokenSent = false

            // Only these two secure keys are removed. The value storeCreds keeps under "cred"
            // stays in place.
            SecurePreferences.removeValue("token", context)
            SecurePreferences.removeValue("client", context)

            // ResponseCallback sets this again whenever a later response carries token data.
            ApiRetriever.tokenInfos = null

            // Realm
            val realm = Realm.getDefaultInstance()
            // The deletes run in one transaction, so the three tables are cleared together.
            realm.executeTransaction {
                realm.delete(User::class.java)
                realm.delete(Consent::class.java)
                // The ticks kept on this device are the user's own.
                realm.delete(ChecklistElement::class.java)
            }
            // An instance from getDefaultInstance has to be closed on the same thread to release
            // it.
            realm.close()


            val intent = Intent(context, LoginActivity::class.java)
            // Marks this launch of LoginActivity as coming from logout.
            intent.putExtra("from-logout", true)
            // CLEAR_TASK with NEW_TASK empties the whole back stack, so Back cannot return to a
            // signed-in screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
            if(context is AppCompatActivity) {
                context.finish()
            }
        }


        /**
         * The given intent is changed in place, and any flags it already had are overwritten.
         */
        fun showActivityAndClearTasks(context: Context, intent: Intent) {
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
            if(context is AppCompatActivity) {
                context.finish()
            }
        }

        fun showActivityAndClearTasks(context: Context, clazz: Class<*>) {
            showActivityAndClearTasks(context, Intent(context, clazz))
        }


        /**
         * Returns true only when there is a sensor and at least one enrolled fingerprint. The
         * context parameter is not used.
         */
        fun isFingerPrintSetup(context: Context): Boolean {
            return Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()
        }



        /**
         * A null value deletes the stored entry instead of writing one. If secure storage throws,
         * the value goes to SettingsRepository together with the IV of an EnCryptor cipher.
         */
        @JvmStatic
        fun storeCreds(value: String?, context: Context) {
            try {
                if (value == null) {
                    SecurePreferences.removeValue("cred", context)
                } else {
                    SecurePreferences.setValue("cred", value, context)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                SettingsRepository.setProperty("fingerPrintIv", value, EnCryptor().getCipher("mystuff").iv, context)
            }
        }

        /**
         * Reads in the same order storeCreds writes. It returns null when secure storage has
         * nothing under the key.
         */
        @JvmStatic
        fun getCreds(context: Context): String? {
            return try {
                SecurePreferences.getStringValue("cred", context, null)
            } catch (exception: Exception) {
                exception.printStackTrace()
                SettingsRepository.getProperty("fingerPrintIv", context).data
            }
        }

        /**
         * Draws a vector drawable into a 35 by 42 dp bitmap for map markers. Adding 0.5 before
         * truncating rounds to the nearest pixel. For example, density 2.75 gives 96.75 → 96 px
         * wide and 116.0 → 116 px high.
         */
        @JvmStatic
        fun getBitmapDescriptorFromVectorDrawable(context: Context, drawableId: Int): BitmapDescriptor {
            val density = context.resources.displayMetrics.density
            // The id must resolve to a drawable, or the non-null assertion throws.
            var drawable = ContextCompat.getDrawable(context, drawableId)!!
            drawable.setBounds(0, 0, (35 * density + 0.5f).toInt(), (42 * density + 0.5f).toInt())
            val bitmap = Bitmap.createBitmap(drawable.bounds.width(), drawable.bounds.height(),
                    Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.draw(canvas)
            return BitmapDescriptorFactory.fromBitmap(bitmap)
        }

        @JvmStatic
        fun showNoInternetDialog(context: Context, callback: (() -> Unit)? = null){

            // Because autoDismiss is false, tapping Settings leaves the dialog showing, and
            // cancelable(false) blocks Back. Only Try again closes it, after running the callback.
            MaterialDialog.Builder(context)
                    .title(R.string.app_dialog_no_internet_title)
                    .content(R.string.app_dialog_no_internet_message)
                    .cancelable(false)
                        .positiveText(R.string.app_dialog_no_internet_button_settings)
                    .neutralText(R.string.app_dialog_no_internet_button_try_again)
                    .onNeutral { dialog, _ ->
                        callback?.invoke()
                        dialog.dismiss()
                    }
                    .onPositive { _, _  ->
                        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                        // NEW_TASK is required because the context may not be an Activity.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }
                    .autoDismiss(false)
                    .build()
                    .show()
        }

        @JvmStatic
        fun showPrivacy(activity: Activity){
            // The page path ends with the language code stored in SharedPrefs.
            activity.showWeb(AppConstants.SERVER_URL + "/static_pages/privacy_" + SharedPrefs.language, Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        /**
         * From KitKat on, the method reads LOCATION_MODE. A missing setting leaves 0, which equals
         * LOCATION_MODE_OFF, so the result is false. Older versions count a non-empty
         * allowed-providers string as enabled.
         */
        @JvmStatic
        fun isLocationEnabled(context: Context): Boolean {
            var locationMode = 0
            val locationProviders: String
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
                } catch (e: Settings.SettingNotFoundException) {
                }

                return locationMode != Settings.Secure.LOCATION_MODE_OFF
            } else {
                locationProviders = Settings.Secure.getString(context.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
                return !TextUtils.isEmpty(locationProviders)
            }
        }
    }
}
