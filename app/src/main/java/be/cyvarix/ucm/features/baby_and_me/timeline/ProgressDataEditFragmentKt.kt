@file:JvmName("ProgressDataEditFragmentKt")

package be.cyvarix.ucm.features.baby_and_me.timeline

import com.google.android.material.textfield.TextInputLayout

internal fun TextInputLayout.setPlaceHolderUnit(unit: String) {
    // A null hint makes contains() return null, so nothing changes. The unit is appended only if
    // absent, so a repeat call is harmless: "Weight" becomes "Weight (kg)" and stays that way.
    if (hint?.contains(unit) == false) hint = "$hint ($unit)"
}
