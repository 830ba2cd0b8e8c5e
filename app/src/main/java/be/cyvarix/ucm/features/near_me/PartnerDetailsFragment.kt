/*
 * Shows one partner's details on screen. It first draws the Partner stored in the fragment
 * arguments. If the stored id is nonzero, it then fetches "partners/{id}" and draws the parsed
 * result over the first view. setUpUi fills every field each time it runs, so the second draw
 * replaces the first.
 */
package be.cyvarix.ucm.features.near_me

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.extensions.appendNonEmpty
import be.cyvarix.ucm.extensions.get
import be.cyvarix.ucm.models.Partner
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback
import be.cyvarix.ucm.views.MyWebview

class PartnerDetailsFragment : BaseToolbarFragment() {
    companion object {
        @JvmStatic
        fun newInstance(partner: Partner) = PartnerDetailsFragment().apply {
            // The id is stored apart from the parcel so onViewCreated can read it directly to
            // start the refresh.
            arguments = Bundle().apply {
                putParcelable("partner", partner)
                putLong("id", partner.id)
            }
        }
    }

    override fun layoutId(): Int = R.layout.fragment_partner_details

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getLong returns 0 when the key is missing, so id is null only without arguments, and 0
        // skips the fetch below.
        val id = arguments?.getLong("id")
        val partner = arguments?.getParcelable<Partner>("partner")

        partner?.let {
            setUpUi(partner)
        }

        id?.let {
            if (id != 0L) {
                ApiRetriever.client.get(
                    "partners/${id}",
                    ResponseCallback(successCallback = {
                        val p = JsonParser.objectFromJson(it, Partner::class.java)
                        // The response is handled off the UI thread, so the redraw is posted to
                        // it; if the fragment has no activity or no view by then, the update is
                        // dropped.
                        p?.let { activity?.runOnUiThread { this@PartnerDetailsFragment.view?.let { setUpUi(p) } } }
                    }))
            }
        }
    }

    override fun onDestroyView() {
        (view?.parent as? ViewGroup)?.removeAllViews()
        super.onDestroyView()
    }

    /**
     * This needs a live view because of the view!! calls; the network callback checks for one
     * before calling it.
     */
    private fun setUpUi(partner: Partner) {
        setTitle(partner.name ?: "")
        view!!.findViewById<TextView>(R.id.nameTextview).text = partner.name

        // A null category and a null or empty name both hide the field; VISIBLE is set again
        // because a later draw may have a name.
        if (partner.category?.name.isNullOrEmpty()) {
            view!!.findViewById<TextView>(R.id.categoryTextview).visibility = View.GONE
        } else {
            view!!.findViewById<TextView>(R.id.categoryTextview).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.categoryTextview).text = partner.category!!.name
        }
        view!!.findViewById<TextView>(R.id.addressTextview).text = StringBuilder().apply {
            appendNonEmpty(partner.streetNumber)
            appendNonEmpty(partner.street)
            appendNonEmpty(partner.zipcode, ", ")
            appendNonEmpty(partner.locality)
        }
        view!!.findViewById<TextView>(R.id.emailTextview).text = partner.email
        view!!.findViewById<TextView>(R.id.phoneNumberTextview).text = partner.phoneNumber

        // renders the HTML business hours string of the partner
        view!!.findViewById<MyWebview>(R.id.businessHoursWebview).loadDataWithBaseURL(
            null,
            partner.businessHours ?: "",
            "text/html",
            "UTF-8",
            null
        )
        // With a transparent background, whatever is behind the web view shows through it.
        view!!.findViewById<MyWebview>(R.id.businessHoursWebview).setBackgroundColor(Color.TRANSPARENT)
    }
}
