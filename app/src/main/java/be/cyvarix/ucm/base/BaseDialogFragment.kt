/*
 * Open DialogFragment subclass that the app's dialogs can share as a base.
 */
package be.cyvarix.ucm.base

import androidx.fragment.app.DialogFragment

open class BaseDialogFragment : DialogFragment()
