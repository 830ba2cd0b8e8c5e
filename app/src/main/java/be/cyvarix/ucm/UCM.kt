/*
 * Application class that prepares shared services at launch. The system calls attachBaseContext
 * before onCreate, so SharedPrefs is initialised and the base context is wrapped through
 * LocaleManager before anything else runs. onCreate keeps a weak reference for context(),
 * configures the default Realm with a migration, and starts tracking. It also forces the network
 * client and JSON mapper to initialise on a background thread. onConfigurationChanged
 * reinitialises SharedPrefs and reapplies the locale.
 */
package be.cyvarix.ucm

import android.content.Context
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication

import be.cyvarix.ucm.helpers.LocaleManager
import be.cyvarix.ucm.helpers.TrackingHelper
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.utils.DbMigration

import com.github.ajalt.reprint.core.Reprint

import io.realm.Realm
import io.realm.RealmConfiguration

import java.lang.ref.WeakReference

import kotlin.concurrent.thread

import timber.log.Timber

class UCM : MultiDexApplication() {

  override fun onCreate() {
    super.onCreate()
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    weakContext = WeakReference(applicationContext)

    setDebugFlag()
    DEBUG = false
    Reprint.initialize(this)
    Realm.init(this)

    // schemaVersion must be raised whenever the Realm model changes, and DbMigration upgrades
    // files written under older versions.
    val config = RealmConfiguration.Builder()
        .name("ucm.realm")
        .schemaVersion(4)
        .allowWritesOnUiThread(true)
        .migration(DbMigration())
        .build()

    Realm.setDefaultConfiguration(config)

    if (DEBUG) {
      Timber.plant(Timber.DebugTree())
    }

    TrackingHelper.initialize(this)

    // Warm up the network client and JSON mapper off the main thread
    thread {
      ApiRetriever.client
      JsonParser.mMapper
    }
  }

  override fun attachBaseContext(base: Context?) {
    if (base != null) {
      SharedPrefs.initialize(base)
    }

    // A null base is passed on unchanged.
    super.attachBaseContext(base?.let { LocaleManager.updateResources(it) })
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    SharedPrefs.initialize(applicationContext)
    super.onConfigurationChanged(newConfig)

    LocaleManager.updateResources(this)
  }

  companion object {
    const val IS_PROD = true
    var DEBUG = false
    lateinit var weakContext: WeakReference<Context>

    @JvmStatic
    fun context(): Context {
      // Throws if called before onCreate sets weakContext, or if the referenced context has been
      // collected.
      return weakContext.get()!!
    }
  }

  private fun setDebugFlag() {
    try {
      DEBUG = false
    } catch (ex: Exception) {
      DEBUG = false
    }
  }
}
