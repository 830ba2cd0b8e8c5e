/*
 * Shows the parent fragment's partners as a vertical list of rows and opens a partner's detail
 * screen on tap. The fragment and the other observers of its parent share one NearMeViewModel, and
 * the list updates from two sources. New partner lists from the view model replace the adapter's
 * items and toggle the empty message. New user locations re-sort whatever the adapter already
 * holds. Each row is bound by PartnersViewHolder, which shows or hides its optional fields and
 * loads the category icon through Glide.
 */
package be.cyvarix.ucm.features.near_me

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.AppConstants
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseFragment
import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.extensions.colorById
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.inflate
import be.cyvarix.ucm.extensions.onItemClicked
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.extensions.tint
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.helpers.DataManager
import be.cyvarix.ucm.models.Partner
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Builds its view once and keeps it in mView, so later passes through onCreateView return that
 * same view with its adapter and items intact.
 */
class PartnersRecyclerFragment : BaseFragment() {

    /**
     * Holds the first view built; onCreateView returns it and onViewCreated uses it to run setUpUI
     * only once.
     */
    var mView: View? = null

    /**
     * Scoped to the parent fragment, so this fragment reads the same partners data as its
     * siblings; it needs a parent fragment or requireParentFragment throws.
     */
    val mViewModel: NearMeViewModel by viewModels(ownerProducer = { this.requireParentFragment() })

    /**
     * Binds one Partner into a recycled listitem_partners row; every optional field is explicitly
     * shown or hidden so no state leaks from a previous partner.
     */
    class PartnersViewHolder(
        view: View
    ) : BaseRecyclerViewHolder<Partner>(view) {
        // The pending Glide request for this row, kept so it can be cleared when the row is
        // rebound to another partner.
        private var categoryImageTarget: SimpleTarget<Bitmap>? = null

        @SuppressLint("SetTextI18n")
        override fun bindWithItem(partner: Partner) {

            // region DISTANCE
            if (partner.distance > 0) {
                // Only a positive, finite-looking distance is printed, e.g. 2.5 becomes "2.5 km";
                // Float.MAX_VALUE hides the field.
                if (partner.distance == Float.MAX_VALUE) {
                    itemView.findViewById<AppCompatTextView>(R.id.distanceTextView).visibility = View.GONE
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.distanceTextView).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.distanceTextView).text =
                        "${partner.distance} km"
                }
            } else {
                // A distance of zero or below also hides the field.
                itemView.findViewById<AppCompatTextView>(R.id.distanceTextView).visibility = View.GONE
            }
            // endregion

            // region Email
            if(partner.email != null && partner.email!!.isNotEmpty()) {
                // Email is shown only when non-null and non-empty; otherwise the view is hidden so
                // a recycled row drops the old value.
                itemView.findViewById<TextView>(R.id.emailTextview).text = partner.email
                itemView.findViewById<TextView>(R.id.emailTextview).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.emailTextview).visibility = View.GONE
            }
            // endregion

            // region CATEGORY IMAGE
            itemView.findViewById<ImageView>(R.id.categoryImageView).setImageDrawable(null)
            categoryImageTarget?.let { Glide.with(itemView).clear(it) }
            // The drawable and the previous partner's image request were cleared just above so a
            // recycled row never shows the previous partner's icon.
            if (partner.category != null) {
                // The icon background is tinted colorPrimary for the category id "desktop_camille"
                // and colorAccent for every other category.
                if(partner.category?.id == "desktop_camille") {
                    itemView.findViewById<ImageView>(R.id.categoryImageView).background.tint(itemView.context.colorById(
                        R.color.colorPrimary))
                    } else {
                    itemView.findViewById<ImageView>(R.id.categoryImageView).background.tint(itemView.context.colorById(
                        R.color.colorAccent))
                    }
                itemView.findViewById<ImageView>(R.id.categoryImageView).visibility = View.VISIBLE
                // The icon URL is SERVER_URL followed directly by the category's imageUrl, and the
                // returned target is stored so the next bind can cancel it.
                categoryImageTarget = Glide.with(itemView.findViewById<ImageView>(R.id.categoryImageView)).asBitmap()
                    .load("${AppConstants.SERVER_URL}${partner.category?.imageUrl}").into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Setting the bitmap is posted to the image view, so it runs on that
                        // view's message queue.
                        itemView.findViewById<ImageView>(R.id.categoryImageView).post {
                            itemView.findViewById<ImageView>(R.id.categoryImageView).setImageBitmap(resource);
                        }
                    }
                });
            } else {
                // Partners without a category get no icon at all.
                itemView.findViewById<ImageView>(R.id.categoryImageView).visibility = View.GONE
            }
            // endregion

            // region NAME
            itemView.findViewById<TextView>(R.id.nameTextview).text = partner.name
            // endregion

            // region ADDRESS
            itemView.findViewById<TextView>(R.id.postalTextview).text = partner.zipcode?.toString()
            itemView.findViewById<TextView>(R.id.localityTextview).text = partner.locality
            // endregion

            // region cATEOGRY
            if (partner.category != null) {
                // The category label is shown only when the name is present and non-empty; each
                // missing level hides the label.
                if(partner.category?.name != null) {
                    if(partner.category?.name!!.isNotEmpty())
                    {
                        itemView.findViewById<TextView>(R.id.categoryTextview).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.categoryTextview).text =
                            "${partner.category?.name}"
                    }
                    else {
                        itemView.findViewById<TextView>(R.id.categoryTextview).visibility = View.GONE
                    }
                }
                else {
                    itemView.findViewById<TextView>(R.id.categoryTextview).visibility = View.GONE
                }
            } else {
                itemView.findViewById<TextView>(R.id.categoryTextview).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.categoryTextview). text = "${partner.category}"
            // endregion
        }
    }

    /**
     * Each row is inflated from listitem_partners without attaching it to the parent, as
     * RecyclerView requires.
     */
    private class PartnersAdapter (context: Context) : BaseRecyclerAdapter<Partner, PartnersViewHolder>(context) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PartnersViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_partners, parent, false)
            return PartnersViewHolder(view)
        }
    }

    /**
     * Replaces the adapter's items with each new list from the view model; a null value is ignored
     * and leaves the current rows in place.
     */
    private val partnersObserver =
        Observer<List<Partner>> { newPartners ->
            Log.d("ITWLog", "partnersObserver")

            if (newPartners != null) {

                // An empty list shows the empty message but is still passed to the adapter, so the
                // old rows are replaced too.
                if (newPartners.size == 0) {
                    requireView().findViewById<TextView>(R.id.emptyView).text =
                        getString(R.string.partners_empty_view_message)
                    requireView().findViewById<TextView>(R.id.emptyView).show()
                } else {
                    requireView().findViewById<TextView>(R.id.emptyView).hide()
                }


                (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as PartnersAdapter).refreshWithObjects(
                    newPartners
                )
            }
        }

    /**
     * Re-sorts the partners already in the adapter by the new location instead of waiting for a
     * new list; it does nothing before the adapter has items.
     */
    private val userLocationObserver =
        Observer<Location> { userLocation ->
            Log.d("ITWLog", "userLocationObserver")
            if (userLocation != null) {
                val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as PartnersAdapter
                if (adapter.items != null) {
                    adapter.refreshWithObjects(
                        mViewModel.sortPartners(adapter.items!!, userLocation)
                    )
                }

            }
        }

    /**
     * Both observers are registered with the fragment's own lifecycle, and both read the
     * RecyclerView through requireView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        DataManager.userLocation.observe(this, userLocationObserver)
        mViewModel.mPartnersData.observe(this, partnersObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns the cached view when there is one, so the list keeps its state; without a
        // container the safe call yields null and no view is made.
        return mView ?: container?.inflate(R.layout.fragment_recyclerview)
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The first view only is set up; a cached view already has its layout manager, adapter,
        // decoration and click handler.
        if (mView == null) {
            mView = view

            setUpUI()
        }
    }

    fun setUpUI() {

        // 56dp bottom padding converted to pixels
        val scale = resources.displayMetrics.density
        // Converts 56dp to pixels with rounding, e.g. density 3.0 gives 56 × 3 + 0.5 = 168.5,
        // truncated to 168.
        val dpAsPixels = (56 * scale + 0.5f).toInt()

        requireView().findViewById<RecyclerView>(R.id.recyclerView).setPadding(0, 0, 0, dpAsPixels)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)

        // The adapter must be a PartnersAdapter because both observers cast to it.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
            PartnersAdapter(requireContext())

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // The partners come from the parent's sources, not from a reload here, so pull-to-refresh is off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled = false

        requireView().findViewById<RecyclerView>(R.id.recyclerView).onItemClicked { partner: Partner ->
            showPartner(partner)
        }
    }

    /**
     * Casts the host activity to MainActivity to push the detail screen, so this fragment must be
     * hosted in MainActivity or the cast throws.
     */
    private fun showPartner(
        partner: Partner
    ) {
        (activity as MainActivity).showFragment(PartnerDetailsFragment.newInstance(partner))
    }
}
