/*
 * A LinearLayout that shows one tappable tile per partner category and reports toggles through a
 * listener. initialize inflates the base layout and wires the view-pager icon.
 * setpartnerCategories then builds tiles into the container, loading each image with Glide from
 * SERVER_URL plus the category's imageUrl. Each tile's tag holds its index into
 * mPartnerCategories. The click handler uses that index to flip the category's isShown flag, dim
 * or restore its icon, and notify the listener.
 */
package be.cyvarix.ucm.views

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import be.cyvarix.ucm.AppConstants
import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.models.PartnerCategory

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class PartnerCategoriesLayout : LinearLayout {

    /**
     * Optional; taps are ignored when it is null.
     */
    var listener: PartnerCategoriesLayoutListener? = null
    /**
     * Click handlers look up categories here by tile index, and the PartnerCategory objects are
     * changed in place when toggled.
     */
    var mPartnerCategories: List<PartnerCategory>? = null

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    fun initialize() {
        // Using this view as root attaches the inflated children directly, so the findViewById
        // calls here find them.
        inflate(context, R.layout.view_partner_categories_layout, this)

        findViewById<ImageView>(R.id.imageViewViewPager).setOnClickListener { listener?.onImageViewPagerClicked() }
    }


    interface PartnerCategoriesLayoutListener {
        fun onCategoryLayoutClicked(category: PartnerCategory, isShown: Boolean)
        fun onImageViewPagerClicked()
    }

    fun setpartnerCategories(list: List<PartnerCategory>) {
        mPartnerCategories = list

        // Clearing first lets repeated calls replace the tiles and keeps child index i matched to
        // list index i.
        findViewById<LinearLayout>(R.id.container).removeAllViews() //N'affecte que les views, la liste des categories des partenaires reste intacte

        mPartnerCategories?.forEachIndexed { i, category ->
            inflate(context, R.layout.listitem_partner_category, findViewById<LinearLayout>(R.id.container))

            // Inflating with the container as root appends the item, so child i is the tile just
            // added for category i.
            val partnerCategory = findViewById<LinearLayout>(R.id.container).getChildAt(i)
            Glide.with(this)
                .asBitmap()
                .load(AppConstants.SERVER_URL + category.imageUrl)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // The bitmap arrives asynchronously and is applied through post on the
                        // tile.
                        partnerCategory.post {
                            partnerCategory.findViewById<ImageView>(R.id.imageView).setImageBitmap(resource)
                        }
                    }
                })
            partnerCategory.findViewById<TextView>(R.id.textView).text = category.shortName

            // Read back in the click listener to find this tile's category.
            partnerCategory.tag = i

            // These two ids are hidden and get no click handler, but they still take an index, so
            // later tags stay aligned.
            if (category.id == "desktop_camille" || category.id == "desktop_mc") {
                partnerCategory.hide()
            } else {
                partnerCategory.setOnClickListener {
                    // Returns early only when the list is null.
                    val pc = mPartnerCategories?.get(it.tag as Int) ?: return@setOnClickListener

                    // Example: tapping a shown category sets isShown false, sets alpha to 0.3 and
                    // sends false; tapping again sets alpha back to 1 and sends true.
                    if (pc.isShown) {
                        pc.isShown = false
                        it.findViewById<ImageView>(R.id.imageView).alpha = 0.3f
                        listener?.onCategoryLayoutClicked(pc, false)
                    } else {
                        mPartnerCategories?.get(it.tag as Int)?.isShown = true
                        it.findViewById<ImageView>(R.id.imageView).alpha = 1f
                        listener?.onCategoryLayoutClicked(pc, true)
                    }
                }
            }
        }
    }

    /**
     * Sets the icon whose clicks go to onImageViewPagerClicked.
     */
    fun setViewPagerImageRessource(resId: Int) {
        findViewById<ImageView>(R.id.imageViewViewPager).setImageResource(resId)
    }
}
