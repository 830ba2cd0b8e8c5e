/*
 * Lets a screen supply its own back-press handling.
 */
package be.cyvarix.ucm.interfaces

interface BackPressPreventable {
    fun onBackPressed()
}
