/*
 * Base activity that locks each subclass to portrait and hands its base context to
 * LocaleManager.updateResources before attaching, so resources are resolved from the context that
 * LocaleManager returns.
 */
package be.cyvarix.ucm.base

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.helpers.LocaleManager
import java.util.Locale

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * A null newBase is passed on to super as null, without calling LocaleManager.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { LocaleManager.updateResources(it) })
    }

    fun useSettingsLocale() {

    }

    fun updateContextLocale(context: Context) {
        val locale = Locale(SharedPrefs.language.toLowerCase())

        val res = context.resources
        val dm = res.displayMetrics
        val conf = res.configuration
        conf.locale = locale
        // setLocale exists only from API 17, so older devices rely on the locale field assigned
        // just above; updateConfiguration then applies it to the given context's resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale)
        }

        res.updateConfiguration(conf, dm)
    }
}
