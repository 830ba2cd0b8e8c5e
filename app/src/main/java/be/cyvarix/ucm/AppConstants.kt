/*
 * Resolves the backend base URL. The ucm.server_url system property wins; otherwise "prod" is
 * uppercased to select Environment.PROD.
 */
package be.cyvarix.ucm

import java.util.Locale

object AppConstants {

  private enum class Environment(val url: String) {
    PROD("https://backend.app.example"),
    STAGING("https://backenddev.app.example"),
    DEV("http://192.168.10.109:3000")
  }

  val SERVER_URL = System.getProperty("ucm.server_url") ?: Environment.valueOf("prod".uppercase(Locale.ENGLISH)).url
}
