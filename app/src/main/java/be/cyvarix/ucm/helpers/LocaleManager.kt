/*
 * Makes the language stored in SharedPrefs the process default locale and the configuration of the
 * given context's resources, then returns a new context built from that configuration.
 */
package be.cyvarix.ucm.helpers

import android.content.Context
import android.content.res.Configuration

import be.cyvarix.ucm.SharedPrefs

import java.util.Locale

/**
 * Applies the language chosen in SharedPrefs. It runs from attachBaseContext, before UCM.onCreate,
 * so it only uses the context it is given.
 */
object LocaleManager {

    /**
     * Sets the language on the given context's resources, for callers that keep that context, and
     * returns a context configured in it.
     */
    fun updateResources(context: Context): Context {
        // Lower-casing in the root locale keeps the code the same whatever the current default
        // locale is.
        val locale = Locale(SharedPrefs.language.toLowerCase(Locale.ROOT))
        Locale.setDefault(locale)

        val res = context.resources
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        res.updateConfiguration(config, res.displayMetrics)
        return context.createConfigurationContext(config)
    }
}
