/*
 * Hosts five root fragments behind a bottom navigation bar and switches between them with a
 * FragNavController that keeps one stack per tab. Notification intents carry "content_type" and
 * "content_id" extras. handleIntent writes these into the shared PushesContentNavigator state and
 * then selects the matching tab. onItemSelected switches the tab and calls handleFromPushs, which
 * pushes the detail fragment and clears that state. mNavController must be built in onCreate
 * before the listeners fire or handleIntent runs, because every navigation path reads it.
 */
package be.cyvarix.ucm.features.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.UCM
import be.cyvarix.ucm.base.BaseActivity
import be.cyvarix.ucm.extensions.hideKeyboard
import be.cyvarix.ucm.extensions.isFromLauncher
import be.cyvarix.ucm.extensions.toClass
import be.cyvarix.ucm.fcm.FCMUtils
import be.cyvarix.ucm.features.account.settings.SettingsFragment
import be.cyvarix.ucm.features.articles.ArticlesRecyclerFragment
import be.cyvarix.ucm.features.baby_and_me.timeline.TimelineFragment
import be.cyvarix.ucm.features.near_me.NearMeViewPagerFragment
import be.cyvarix.ucm.features.services.HelpServicesFragment
import be.cyvarix.ucm.helpers.PushesContentNavigator
import be.cyvarix.ucm.interfaces.BackPressPreventable
import be.cyvarix.ucm.models.Advantage
import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.models.Checklist
import be.cyvarix.ucm.models.Consent
import be.cyvarix.ucm.models.Partner
import be.cyvarix.ucm.models.ProgressData
import be.cyvarix.ucm.models.PromotionalContent
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.maps.MapsInitializer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import kotlin.reflect.KClass

class MainActivity : BaseActivity() {

    lateinit
    /**
     * Assigned in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
     */
    var mNavController: FragNavController

    companion object {

        const val EXTRA_FROM_SIGNUP = "from-signup"

        /**
         * Holds the enum array in one field, so lookups do not create a new one each time values()
         * is called.
         */
        val MENU_ENTRIES = MenuEntry.values()

    }

    /**
     * Maps a push content class to a tab position and menu item. Several entries share a menu
     * item, such as PROMO_CONTENT with BABY_AND_ME. Lookups by menuItemId therefore return the
     * first declared entry. position must equal the index of the tab's fragment in the list built
     * in onCreate.
     */
    enum class MenuEntry(
            val position: Int,
            @IdRes val menuItemId: Int,
            val objectClass: KClass<*>,
            val submenu: HelpServicesFragment.SubMenu? = null) {
        BABY_AND_ME(0, R.id.menu_baby_and_me, ProgressData::class),
        PROMO_CONTENT(0, R.id.menu_baby_and_me, PromotionalContent::class),
        ARTICLES(1, R.id.menu_articles, Article::class),
        SERVICES_ADVANTAGES(2, R.id.menu_help_services, Advantage::class, HelpServicesFragment.SubMenu.ADVANTAGES),
        SERVICES_CHECKLISTS(2, R.id.menu_help_services, Checklist::class, HelpServicesFragment.SubMenu.CHECKLISTS),
        PARTNERS(3, R.id.menu_near_me, Partner::class),
        SETTINGS(4, R.id.menu_settings, Any::class),
        OPTINS(4, R.id.menu_settings, Consent::class)
    }

    /**
     * Registered lazily on first use in onCreate, which is before the activity is started, as the
     * result API requires. The grant result is ignored.
     */
    private val notificationsPermissionsLauncher: ActivityResultLauncher<String> by lazy {
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Runs only on a fresh launch, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            SharedPrefs.acceptedTerms = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val notifPermission = Manifest.permission.POST_NOTIFICATIONS
                if (ContextCompat.checkSelfPermission(
                                this,
                                notifPermission
                        ) != PackageManager.PERMISSION_GRANTED) {
                    notificationsPermissionsLauncher.launch(notifPermission)
                }
            }
        }

        // Retries push registration while the token has not been sent. If no token is stored,
        // nothing happens.
        if (!SharedPrefs.pushTokenSent) {
            SharedPrefs.pushToken?.let { token ->
                FCMUtils.registerForPush(token)
            }
        }

        // The list index is the tab index. For example, SERVICES_ADVANTAGES has position 2, so it
        // opens HelpServicesFragment.
        val fragments = listOf(
                TimelineFragment(),
                ArticlesRecyclerFragment(),
                HelpServicesFragment(),
                NearMeViewPagerFragment(),
                SettingsFragment()
        )

        // Order of fragments must match MenuEntry index
        MapsInitializer.initialize(this)
        // Passing savedInstanceState lets FragNav restore the tab stacks saved in
        // onSaveInstanceState.
        mNavController = FragNavController.newBuilder(savedInstanceState, supportFragmentManager, R.id.rootLayout)
                .rootFragments(fragments)
                .build()

        // Tapping the current tab again scrolls the timeline to its week. On any other tab it pops
        // the stack back to the root. Exceptions from the scroll are swallowed.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemReselectedListener {
            if (mNavController.currentFrag is TimelineFragment) {
                try {
                    (mNavController.currentFrag as TimelineFragment).scrollToWeekNumber()
                } catch (e: Exception) { }
            } else {
                mNavController.clearStack()
            }
        }
        // Clears the stack of the tab being left before switching. Returning false from
        // onItemSelected keeps the old item highlighted.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener { menuItem ->
            mNavController.clearStack()
            onItemSelected(menuItem)
        }

        MapsInitializer.initialize(this)

        // A recreated activity has already welcomed the user and opened the push's content.
        if (savedInstanceState == null) checkFromSignup()

        if (UCM.DEBUG) {
        }

        // Later intents arrive through onNewIntent, so this only handles the launching intent.
        if (savedInstanceState == null) handleIntent(intent)
    }

    /**
     * A non-root fragment that implements BackPressPreventable takes the press instead of being
     * popped. At the root, NearMeViewPagerFragment can consume it. If it returns false, the
     * default behaviour runs.
     */
    override fun onBackPressed() {
        if (!mNavController.isRootFragment) {
            (mNavController.currentFrag as? BackPressPreventable)?.let {
                it.onBackPressed()
            } ?: run {
                mNavController.popFragment()
            }
        } else if (mNavController.currentFrag is NearMeViewPagerFragment) {
            (mNavController.currentFrag as NearMeViewPagerFragment).run {
                if (!this.onBackPressed()) {
                    super.onBackPressed()
                }
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Always pops one fragment from the current tab and reports the up press as handled.
     */
    override fun onNavigateUp(): Boolean {
        mNavController.popFragment()
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        return onNavigateUp()
    }

    /**
     * Saves FragNav's stacks next to the activity state so the builder in onCreate can restore
     * them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mNavController != null) {
            mNavController.onSaveInstanceState(outState)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Runs before setIntent, so getIntent still returns the previous intent while this runs.
        handleIntent(intent)

        setIntent(intent)
    }

    /**
     * A launcher intent drops any pending push target. Any other intent fills
     * PushesContentNavigator from its extras.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent.isFromLauncher()) {
            PushesContentNavigator.clear()
        } else {
            intent?.getStringExtra("content_type")?.let { contentType ->
                val objectClass = when (contentType) {
                    "opt_ins", "consent_types" -> Consent::class
                    else -> contentType.toClass()?.kotlin
                }
                // "opt_ins" and "consent_types" both map to Consent. Other types go through
                // toClass, and the result is null when that gives no class.
                PushesContentNavigator.objectClass = objectClass

                // Stays null for a class that no MenuEntry lists, which means no tab switch
                // happens below.
                PushesContentNavigator.menuEntry = MenuEntry.values().find { it.objectClass == objectClass }
                // Only the services entries have a submenu. Advantage selects page 1 and any other
                // class selects page 2.
                PushesContentNavigator.menuEntry?.submenu?.let {
                    PushesContentNavigator.servicesPage = when (objectClass) {
                        Advantage::class -> 1
                        else -> 2
                    }
                }
            }
            // A non-numeric id becomes null.
            intent?.getStringExtra("content_id")?.let { contentId ->
                PushesContentNavigator.objectId = contentId.toLongOrNull()
            }
            // Posted so the view is ready. It highlights the entry's item, then runs
            // onItemSelected for it, so the tab switch and detail handling happen for the pushed
            // content.
            PushesContentNavigator.menuEntry?.let { menuEntry ->
                findViewById<BottomNavigationView>(R.id.bottomNavigationView).post {
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = menuEntry.menuItemId
                    onItemSelected(findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.findItem(menuEntry.menuItemId))
                }
            }

        }
    }

    /**
     * Finds the tab for the menu item, switches to it, and handles any pending push target.
     * Returns false to block the switch while settings have unsaved edits. The confirm callback
     * sets selectedItemId, which enters this method again through the selected listener.
     */
    private fun onItemSelected(menuItem: MenuItem): Boolean {
        // Finds the first entry for the id. For example, R.id.menu_baby_and_me resolves to
        // BABY_AND_ME with position 0.
        val targetMenuEntry = MENU_ENTRIES.find { it.menuItemId == menuItem.itemId }
        val index = targetMenuEntry?.position

        // If we were editing some settings details, warn user and cancel
        mNavController.currentFrag?.run {
            try {
                if (this is SettingsFragment && this.hasEdited()) {
                    this.showCancelModifications {
                        this@MainActivity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = menuItem.itemId
                    }
                    return false
                }
            } catch (e: Exception) { }
        }

        hideKeyboard()

        // An unknown item id switches nothing, but push handling below still runs.
        index?.let {
            mNavController.switchTab(it)
        }

        handleFromPushs(targetMenuEntry)

        return true
    }

    /**
     * For a pending services push while HelpServicesFragment is showing, opens the pushed page, or
     * else the pager's current page, and leaves the state in place. In every other case it pushes
     * the detail fragment, if one can be built, then clears the state.
     */
    private fun handleFromPushs(targetMenuEntry: MenuEntry?) { if (PushesContentNavigator.objectClass != null && (targetMenuEntry == MenuEntry.SERVICES_ADVANTAGES || targetMenuEntry == MenuEntry.SERVICES_CHECKLISTS)) {
        if (mNavController.currentFrag is HelpServicesFragment) {
            try {
                (mNavController.currentFrag as HelpServicesFragment).run {
                    showPageFromPush(PushesContentNavigator.servicesPage ?: view!!.findViewById<ViewPager>(R.id.viewPager).currentItem)
                }
            } catch (e: Exception) { }
        } else {
            // instantiateDetails may return null. The state is cleared either way.
            PushesContentNavigator.instantiateDetails()?.let { fragment ->
                showFragment(fragment)
            }
            PushesContentNavigator.clear()
        }
    } else {
        // Same path for all other tabs, including when targetMenuEntry is null.
        PushesContentNavigator.instantiateDetails()?.let { fragment ->
            showFragment(fragment)
        }
        PushesContentNavigator.clear()
    } }

    fun showFragment(fragment: Fragment) {
        // Pushes onto the current tab's stack with default transaction options.
        mNavController.pushFragment(fragment, FragNavTransactionOptions.newBuilder().build())
    }

    private fun checkFromSignup() {
        // The dialog shows only when the extra is true. A missing extra counts as false.
        intent.getBooleanExtra(EXTRA_FROM_SIGNUP, false).let {
            if (it) {
                MaterialDialog.Builder(this)
                        .title(R.string.welcome_dialog_title)
                        .content(R.string.welcome_dialog_message)
                        .build()
                        .show()
            }
        }
    }

}
