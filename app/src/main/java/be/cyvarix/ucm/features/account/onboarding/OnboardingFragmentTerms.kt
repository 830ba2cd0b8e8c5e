/*
 * Final onboarding step: shows the terms text, lets the user submit only while the general terms
 * are accepted in the consents list, then starts signup through the view model shared with the
 * activity. Observers on that view model's user loader drive the progress and error display; a
 * successful result marks the user logged in and restarts into MainActivity, while a login error
 * restarts into LoginActivity. All observers are bound to viewLifecycleOwner, so they stop when
 * this fragment's view is destroyed.
 */
package be.cyvarix.ucm.features.account.onboarding

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.base.BaseFragment
import be.cyvarix.ucm.base.ObjectsLoader
import be.cyvarix.ucm.extensions.inflate
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.features.account.login.LoginActivity
import be.cyvarix.ucm.features.account.settings.ConsentsRecyclerView
import be.cyvarix.ucm.features.account.settings.remoteConsents
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiResult
import be.cyvarix.ucm.utils.AppUtils
import be.cyvarix.ucm.views.LoadingLayout
import timber.log.Timber

class OnboardingFragmentTerms : BaseFragment() {
    /**
     * Scoped to the activity, so this fragment uses the same instance, and the data held in it, as
     * the other fragments in that activity.
     */
    private val mViewModel: OnboardingViewModel by activityViewModels()

    private val onClickValidate = View.OnClickListener {
        mViewModel.save()
        // Consents are read from the list at click time, so the request carries the current
        // checkbox state.
        val consents = requireView().findViewById<ConsentsRecyclerView>(R.id.consentsRecyclerView).consents.remoteConsents()
        mViewModel.signup(consents)
    }

    private val onClickTerms = View.OnClickListener {
        AppUtils.showPrivacy(requireActivity())
    }

    // The loading state shows the progress, the error state shows the error text
    private val loadingStateObserver = Observer<Int> { loadingState ->
        when (loadingState) {
            ObjectsLoader.STATE_LOADING -> {
                // Posting defers the scroll until the pending layout work is done, so fullScroll
                // measures the updated content height.
                requireView().findViewById<NestedScrollView>(R.id.scrollView).post { requireView().findViewById<NestedScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN) }
                requireView().findViewById<LoadingLayout>(R.id.loadingLayout).showLoading(R.string.onboarding_terms_progress_creating_account)
            }
            ObjectsLoader.STATE_ERROR -> {
                // Only reveals the error text view; the message itself is set by showError in
                // signupResultObserver.
                requireView().findViewById<LoadingLayout>(R.id.loadingLayout)
                        .findViewById<TextView>(R.id.errorTextView).show()
            }
        }
    }

    private val signupResultObserver = Observer<ApiResult<User>> {
        // A null result is ignored.
        it?.let { result ->
            if (result.success) {
                SharedPrefs.logged = true
                // If the fragment is detached, context is null and no navigation happens, although
                // logged has already been set to true.
                context?.let {
                    val intent = Intent(it, MainActivity::class.java)
                    // MainActivity can read this extra to tell that it was opened right after
                    // signup.
                    intent.putExtra("from-signup", true)
                    AppUtils.showActivityAndClearTasks(it, intent)
                }
            }
            else {
                Timber.e("Error")
                requireView().findViewById<LoadingLayout>(R.id.loadingLayout).showError(result.errorMessage)
            }
        }
    }

    /**
     * The emitted value is not read: each emission clears the task stack and opens LoginActivity.
     */
    private val loginErrorObserver = Observer<Boolean> {
        context?.let {
            AppUtils.showActivityAndClearTasks(it, LoginActivity::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null container no view is returned, and onViewCreated is then not called.
        return container?.inflate(R.layout.fragment_onboarding_terms)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewModel.userLoader.loadingState.observe(viewLifecycleOwner, loadingStateObserver)
        mViewModel.userLoader.apiResult.observe(viewLifecycleOwner, signupResultObserver)
        mViewModel.errorLogin.observe(viewLifecycleOwner, loginErrorObserver)

        val termsOfUse: String = getString(R.string.signup_terms_of_use)
        val termsOfUseText = SpannableString(termsOfUse)
        requireView().findViewById<TextView>(R.id.textViewTermOfUse).text = termsOfUseText

        // Without LinkMovementMethod, link spans in the text would not react to taps.
        requireView().findViewById<TextView>(R.id.textViewTermOfUse).movementMethod = LinkMovementMethod.getInstance()

        requireView().findViewById<ConsentsRecyclerView>(R.id.consentsRecyclerView).generalTermsAccepted.observe(viewLifecycleOwner, Observer { isAccepted ->
            if (isAccepted == true) {
                requireView().findViewById<Button>(R.id.validateButton).alpha = 1f
                requireView().findViewById<Button>(R.id.validateButton).isEnabled = true
            }
            else {
                requireView().findViewById<Button>(R.id.validateButton).alpha = 0.3f
                requireView().findViewById<Button>(R.id.validateButton).isEnabled = false
            }
        })

        requireView().findViewById<Button>(R.id.validateButton).setOnClickListener(onClickValidate)
    }
}
