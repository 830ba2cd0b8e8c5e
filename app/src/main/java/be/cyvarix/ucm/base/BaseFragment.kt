package be.cyvarix.ucm.base

import androidx.fragment.app.Fragment

/**
 * Common base of the tab roots and of BaseToolbarFragment; FragNav receives these as root fragments.
 */
open class BaseFragment : Fragment()
