/*
 * Hosts one fragment in an empty layout, chosen from the intent extras. A form-name extra picks a
 * form fragment; otherwise a serialized model Class plus an id picks a details fragment. The
 * companion builds both kinds of intent, and onCreate dispatches on whether EXTRA_FORM_NAME is
 * present. After adding the fragment, each path changes the fragment's toolbar inside retry,
 * because the fragment's view does not exist yet right after commit.
 */
package be.cyvarix.ucm.features.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseActivity
import be.cyvarix.ucm.base.BaseFragment
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.extensions.detailsFragment
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.retry
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.extensions.showBackNavigation
import be.cyvarix.ucm.features.baby_and_me.timeline.EntryDetailsFragment
import be.cyvarix.ucm.features.near_me.PartnerDetailsFragment
import be.cyvarix.ucm.features.services.checklists.ChecklistDetailsFragment
import be.cyvarix.ucm.features.services.contact.ContactUsFragment
import be.cyvarix.ucm.features.services.forms.BabyMCFormFragment
import be.cyvarix.ucm.features.services.forms.ContactMutualityFragment
import be.cyvarix.ucm.features.services.forms.FormAllocationDetailsFragment
import be.cyvarix.ucm.models.Checklist
import be.cyvarix.ucm.models.Partner

class DetailsActivity : BaseActivity() {
    companion object {
        /**
         * contentType must be a simple class name under the models package, or Class.forName
         * throws. Example: package "be.cyvarix.ucm.dev" and "Partner" give
         * "be.cyvarix.ucm.models.Partner". The Class travels as a Serializable extra.
         */
        fun newIntent(context: Context, contentId:Long, contentType:String): Intent {
            return Intent(context, DetailsActivity::class.java).apply {
                putExtra("id", contentId)
                // Model classes live under the base package, without the ".dev" suffix
                val clazz = Class.forName("${context.packageName.replace(".dev","")}.models.${contentType}")
                putExtra("clazz", clazz)
            }
        }

        /**
         * Sets only the form name. onCreate checks this extra first, so any intent carrying it
         * takes the form path.
         */
        fun formIntent(context: Context, form:String): Intent {
            return Intent(context, DetailsActivity::class.java).apply {
                putExtra(EXTRA_FORM_NAME, form)
            }
        }

        const val EXTRA_FORM_NAME = "extra-form-name"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty)
        if (intent.hasExtra(EXTRA_FORM_NAME)) {
            initForm()
        } else {
            initDetails()
        }
    }

    private fun initDetails() {
        // This is the Class object stored by newIntent. It is compared against the model classes
        // by reference equality.
        val clazz = intent.getSerializableExtra("clazz")
        val fragToolbar: BaseToolbarFragment
        if (clazz == Partner::class.java) {
            // The id falls back to 0 when the extra is missing. The Partner passed on has only its
            // id set.
            val id = intent.getLongExtra("id", 0)
            val partner = Partner().apply { this.id=id }
            fragToolbar = PartnerDetailsFragment.newInstance(partner)
        } else if (clazz == Checklist::class.java) {
            fragToolbar = detailsFragment<ChecklistDetailsFragment>(intent.getLongExtra("id", 0)) as BaseToolbarFragment
        } else {
            // Any other class, or a missing clazz extra, ends here. The whole extras bundle, with
            // "id" and "clazz", becomes the fragment's arguments.
            fragToolbar = EntryDetailsFragment().apply { arguments = intent.extras }
        }
        supportFragmentManager.beginTransaction()
                .add(R.id.empty_root, fragToolbar)
                .commit()

        // commit() is asynchronous, so the fragment's view is still null at this point, and view!!
        // throws until onCreateView has run. The details path hides the fragment's own toolbar.
        retry {
            fragToolbar.view!!.findViewById<Toolbar>(R.id.toolbar)!!.let { runOnUiThread { it.hide() } }
        }
    }

    private fun initForm() {
        val form = intent.getStringExtra(EXTRA_FORM_NAME)
        val fragment: BaseFragment
        // For example, "birth_allowance" gives FormAllocationDetailsFragment. An unknown or null
        // form name falls through to ContactMutualityFragment.
        when(form) {
            "contact" -> {
                fragment = ContactUsFragment()
            }
            "register_baby_mc" -> {
                fragment = BabyMCFormFragment()
            }
            "birth_allowance" -> {
                fragment = FormAllocationDetailsFragment()
            }
            else -> {
                fragment = ContactMutualityFragment()
            }
        }
        supportFragmentManager.beginTransaction()
                .add(R.id.empty_root, fragment)
                .commit()
        // The activity's action bar is hidden. The fragment's own toolbar is shown below with back
        // navigation instead, unlike the details path, which hides it.
        supportActionBar?.hide()
        retry{
            fragment.view!!.findViewById<Toolbar>(R.id.toolbar)!!.let { runOnUiThread { it.show(); it.showBackNavigation() } }
        }
    }


}
