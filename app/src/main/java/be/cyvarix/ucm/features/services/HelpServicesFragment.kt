/*
 * Shows a four-page services screen. A nested pager adapter creates the forms, advantages,
 * checklists and contact pages by index, and a TabLayout takes its tab labels from the adapter's
 * page titles. The toolbar subtitle and the logged screen name are set for the current page when
 * the view is created, and again on each page change. Both use the same index order as the
 * adapter, so the four position mappings must stay aligned. If PushesContentNavigator holds a
 * pending services page, the fragment selects it, may show a details fragment, and then clears the
 * navigator.
 */
package be.cyvarix.ucm.features.services

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseFragment
import be.cyvarix.ucm.extensions.onPageChanged
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.features.services.advantages.AdvantagesRecyclerFragment
import be.cyvarix.ucm.features.services.checklists.ChecklistsRecyclerFragment
import be.cyvarix.ucm.features.services.contact.ContactUsFragment
import be.cyvarix.ucm.features.services.forms.FormsRecyclerFragment
import be.cyvarix.ucm.helpers.PushesContentNavigator
import be.cyvarix.ucm.helpers.logScreen
import be.cyvarix.ucm.models.Advantage
import be.cyvarix.ucm.models.Checklist
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import kotlin.reflect.KClass

class HelpServicesFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_help_services, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.appbarToolbar).title = getString(R.string.main_tab_help_services)

        val viewPager = requireView().findViewById<ViewPager>(R.id.viewPager)

        // The pages are nested inside this fragment, so they are managed by childFragmentManager
        // rather than by the activity's manager.
        viewPager.adapter = ServicesPagerAdapter(childFragmentManager)

        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(true)

        // The page-change listener below only reacts to later changes, so the starting page gets
        // its subtitle and log entry here.
        updateTitle(viewPager.currentItem)
        logScreenName(viewPager.currentItem)

        // This creates one tab per adapter page (four here) and labels each tab with getPageTitle.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)

        viewPager.onPageChanged {
            updateTitle(it)
            logScreenName(it)
        }

        // The pending page index is applied only after the adapter is set, so it can select one of
        // the four existing pages.
        PushesContentNavigator.servicesPage?.also {
            showPageFromPush(it)
        }
    }

    /******************************************************************/
    /**** PAGING ****/
    /******************************************************************/

    private fun updateTitle(position: Int) {
        // Position 0 is orders, 1 advantages, 2 checklists and 3 contact, matching getItem. Any
        // other position shows the placeholder text. While the fragment is detached, context is
        // null, so the subtitle becomes null.
        requireView().findViewById<Toolbar>(R.id.appbarToolbar).subtitle = when (position) {
            1 -> context?.getString(R.string.services_title_my_advantages)
            2 -> context?.getString(R.string.services_title_my_checklists)
            3 -> context?.getString(R.string.services_title_contact_us)
            0 -> context?.getString(R.string.services_title_my_orders)
            else -> "--NO TITLE--"
        }
    }

    /**
     * This uses the same position order as updateTitle. A position outside 0–3 logs nothing.
     */
    private fun logScreenName(position: Int) {
        when (position) {
            1 -> logScreen("Avantages")
            2 -> logScreen("Check-lists")
            3 -> logScreen("Contactez-nous")
            0 -> logScreen("Mes demandes")
        }
    }

    /**
     * For example, page 2 opens the checklists tab. The host must be a MainActivity, or the cast
     * throws. Clearing last stops the same request from being applied again on the next
     * onViewCreated.
     */
    fun showPageFromPush(page: Int) {
        requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = page

        PushesContentNavigator.instantiateDetails()?.also {
            (activity as MainActivity).showFragment(it)
        }

        PushesContentNavigator.clear()
    }


    /**
     * Pairs the advantages and checklists sections with their model classes through objectClass.
     */
    enum class SubMenu(val objectClass: KClass<*>) {
        ADVANTAGES(Advantage::class),
        CHECKLISTS(Checklist::class)
    }



    /**
     * Each getItem call returns a new fragment, and the fixed count of 4 limits positions to 0–3.
     * The else branch returns an empty Fragment for any other index.
     */
    private inner class ServicesPagerAdapter internal constructor(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> FormsRecyclerFragment()
                1 -> AdvantagesRecyclerFragment()
                2 -> ChecklistsRecyclerFragment()
                3 -> ContactUsFragment()
                else -> Fragment()
            }
        }

        override fun getCount(): Int {
            return 4
        }

        /**
         * These labels feed the tabs and follow the same index order as getItem and updateTitle.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                1 -> context?.getString(R.string.services_section_my_advantages)
                2 -> context?.getString(R.string.services_section_my_checklists)
                3 -> context?.getString(R.string.services_section_contact_us)
                0 -> context?.getString(R.string.services_section_my_orders)
                else -> "--NO TITLE--"
            }
        }
    }
}
