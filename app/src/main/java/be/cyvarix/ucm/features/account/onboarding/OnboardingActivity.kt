/*
 * Hosts a three-page onboarding flow for a User passed in the intent under EXTRA_SIGNUP_INFOS and
 * stored on OnboardingViewModel. Pages change only through displayNextPage and displayPreviousPage
 * unless swiping is enabled. Closing from the toolbar deletes the stored users and logs out.
 */
package be.cyvarix.ucm.features.account.onboarding

import android.os.Bundle
import android.os.Parcelable
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import be.cyvarix.ucm.R
import be.cyvarix.ucm.UCM
import be.cyvarix.ucm.base.BaseActivity
import be.cyvarix.ucm.extensions.hideKeyboard
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.utils.AppUtils
import be.cyvarix.ucm.views.NonSwipableViewPager
import io.realm.Realm

class OnboardingActivity : BaseActivity() {

    companion object {
        const val EXTRA_SIGNUP_INFOS = "extra_signup-infos"
    }

    val mViewModel by viewModels<OnboardingViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)

        supportActionBar?.setTitle(getString(R.string.onboarding_account_configuration))

        // Swiping follows UCM.DEBUG; otherwise the two page methods are the only way to move
        // between pages.
        findViewById<NonSwipableViewPager>(R.id.viewPager).setSwipingEnabled(UCM.DEBUG)
        findViewById<NonSwipableViewPager>(R.id.viewPager).adapter = OnboardingPagerAdapter(supportFragmentManager)

        // Throws if the extra is missing or is not a User, since the cast is to a non-null User.
        mViewModel.user = intent.getParcelableExtra<Parcelable>(EXTRA_SIGNUP_INFOS) as User
        // Guarantees that the user holds at least one Pregnancy.
        if (mViewModel.user.pregnancies.size == 0) {
            mViewModel.user.pregnancies.add(Pregnancy())
        }
    }

    /**
     * Leaving through the up button abandons onboarding: all User rows are deleted before
     * AppUtils.logout runs.
     */
    override fun onNavigateUp(): Boolean {
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                it.delete(User::class.java)
            }
        }
        AppUtils.logout(this)
        return true
    }

    /**
     * Routes the toolbar's close icon to the same cleanup.
     */
    override fun onSupportNavigateUp(): Boolean {
        return onNavigateUp()
    }

    override fun onDestroy() {
        hideKeyboard()
        super.onDestroy()
    }

    /**
     * ViewPager clamps the index, so calling this on the last page keeps it there;
     * displayPreviousPage on the first page does the same.
     */
    fun displayNextPage() {
        findViewById<NonSwipableViewPager>(R.id.viewPager).setCurrentItem(findViewById<NonSwipableViewPager>(R.id.viewPager).currentItem + 1, true)
    }

    fun displayPreviousPage() {
        findViewById<NonSwipableViewPager>(R.id.viewPager).setCurrentItem(findViewById<NonSwipableViewPager>(R.id.viewPager).currentItem - 1, true)
    }


    class OnboardingPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return 3
        }

        /**
         * Positions above 2 are never requested, because getCount returns 3.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> OnboardingFragment1()
                1 -> OnboardingFragment2()
                2 -> OnboardingFragmentTerms()
                else -> Fragment()
            }
        }

    }

}
