/*
 * Base for view saved states: it wraps the superclass state when saving and reads it from a parcel
 * when restoring.
 */
package be.cyvarix.ucm.utils

import android.os.Parcel
import android.os.Parcelable
import android.view.View

/**
 * Base of the views' saved states: it keeps the superclass state and parcels it first.
 */
open class SavedState : View.BaseSavedState {
    constructor(superState: Parcelable?) : super(superState)
    constructor(source: Parcel) : super(source)
}
