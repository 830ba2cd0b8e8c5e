/*
 * Baby genders, each tied to a string resource that localizedName resolves through the given
 * context.
 */
package be.cyvarix.ucm.features.services.forms

import android.content.Context

import be.cyvarix.ucm.R

enum class Gender(private val textRes: Int) {
    MALE(R.string.form_baby_gender_male),
    FEMALE(R.string.form_baby_gender_female);

    fun localizedName(context: Context): String = context.getString(textRes)
}
