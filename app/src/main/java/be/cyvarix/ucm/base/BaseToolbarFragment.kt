/*
 * Fragment base that places a shared toolbar above the subclass layout and sets up its navigation
 * icon. onCreateView builds a vertical LinearLayout holding the toolbar and the view inflated from
 * layoutId(). onActivityCreated then sets the navigation icon from the MainActivity navigation
 * stack. The title and hide helpers find the toolbar through the fragment view, so they work only
 * after onCreateView has returned a view.
 */
package be.cyvarix.ucm.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar

import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.inflate
import be.cyvarix.ucm.features.main.MainActivity

abstract class BaseToolbarFragment : BaseFragment() {

    lateinit var mToolbar: Toolbar
    var mView: View? = null

    abstract fun layoutId(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When mView is set, that view is returned as it is, so the toolbar is not inflated again.
        if (mView != null) {
            return mView
        }

        // Wrap the fragment's layout in a vertical container with the toolbar on top
        val view = container?.inflate(layoutId())
        return with(LinearLayout(container?.context)) {
            orientation = LinearLayout.VERTICAL

            // Inflated with attachToRoot false so it can be added explicitly as the first child,
            // above the content.
            mToolbar = inflater.inflate(R.layout.layout_toolbar, this, false) as Toolbar
            removeAllViews()
            addView(mToolbar)
            addView(view)

            this
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Navigation is wired only inside MainActivity; other hosts get the toolbar with no icon
        // change.
        if (activity is MainActivity) {
            // A root fragment has nothing to go back to, so its icon is cleared. Otherwise a back
            // arrow pops the current fragment.
            if (((activity as MainActivity).mNavController.isRootFragment())) {
                view!!.findViewById<Toolbar>(R.id.toolbar)
                    ?.setNavigationIcon(null)
            } else {
                view!!.findViewById<Toolbar>(R.id.toolbar)
                    ?.setNavigationIcon(R.drawable.ic_arrow_back)
                view!!.findViewById<Toolbar>(R.id.toolbar)
                    ?.setNavigationOnClickListener {
                        (activity as MainActivity).mNavController.popFragment()
                    }
            }
        }
    }

    fun setTitle(res: Int) {
        setTitle(getString(res))
    }

    /**
     * Uses view!!, so calling it before the view exists throws. If no child has R.id.toolbar,
     * nothing happens.
     */
    fun setTitle(title: String) {
        view!!.findViewById<Toolbar>(R.id.toolbar)?.let {
            it.title = title
        }
    }

    fun hideToolbar() {
        view!!.findViewById<Toolbar>(R.id.toolbar)?.let {
            it.hide()
        }
    }
}
