/*
 * Displays one advantage. newInstance stores the id in the arguments, onViewCreated reads it back
 * and passes it to AdvantageViewModel.loadAdvantage, and the observer registered in onCreate fills
 * the title, teaser, date, HTML body and media views. The view model can post a cached value and
 * then a network value, so the observer may run twice. The second run overwrites the views.
 */
package be.cyvarix.ucm.features.services.advantages

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.models.Advantage
import be.cyvarix.ucm.views.MediaLayout
import be.cyvarix.ucm.views.MyWebview

class AdvantageDetailsFragment : BaseToolbarFragment() {

    private val mViewModel by viewModels<AdvantageViewModel>()

    override fun layoutId(): Int {
        return R.layout.fragment_advantage_details
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs once per fragment instance, so recreating the view does not register a second
        // observer.
        mViewModel.advantageData.observe(this, advantageObserver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.apply {
            // getLong returns 0 when the key is missing, so the fragment relies on newInstance
            // having set it.
            val advantageId = getLong("id")

            mViewModel.loadAdvantage(advantageId)
        }
    }

    /**
     * A null value, such as a cache miss posted by the view model, is skipped by the safe call,
     * and the views are left unchanged.
     */
    private val advantageObserver = Observer<Advantage> { advantage ->
        advantage?.apply {
            this@AdvantageDetailsFragment.setTitle(this.title.orEmpty())

            requireView().findViewById<TextView>(R.id.titleTextview).text = this.title
            requireView().findViewById<TextView>(R.id.accrocheTextview).text = this.teaser
            requireView().findViewById<TextView>(R.id.dateTextview).text = this.displayDate()

            // The base URL and history URL are null. Missing content loads an empty page instead
            // of failing.
            requireView().findViewById<MyWebview>(R.id.contentWebview).loadDataWithBaseURL(null, this.content.orEmpty(),
                    "text/html", "UTF-8", null)

            requireView().findViewById<MyWebview>(R.id.contentWebview).setBackgroundColor(Color.TRANSPARENT)

            // The whole Advantage is handed to MediaLayout as its media.
            requireView().findViewById<MediaLayout>(R.id.mediaLayout).media = this
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(advantage: Advantage): AdvantageDetailsFragment {
            return AdvantageDetailsFragment().apply {
                arguments = Bundle().apply {
                    putLong("id", advantage.id)
                }
            }
        }
    }
}
