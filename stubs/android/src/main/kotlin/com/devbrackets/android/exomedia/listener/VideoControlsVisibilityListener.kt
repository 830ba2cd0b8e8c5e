// Stands in for ExoMedia's VideoControlsVisibilityListener (com.devbrackets.android:exomedia), whose
// player no registry here serves.
package com.devbrackets.android.exomedia.listener

interface VideoControlsVisibilityListener {
    fun onControlsShown()
    fun onControlsHidden()
}
