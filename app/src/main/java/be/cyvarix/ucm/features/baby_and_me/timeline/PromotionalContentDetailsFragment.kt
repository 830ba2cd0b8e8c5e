/*
 * Shows one promotional content item, with its title, an HTML body in a web view and its display
 * date. The nested view model fetches the item by id and posts the parsed result. The fragment
 * observes that result from onCreate and starts the fetch only in onViewCreated, so the observer's
 * requireView lookups run once a view exists. Each time the view is created, the item is fetched
 * again.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.extensions.get
import be.cyvarix.ucm.extensions.loadHtml
import be.cyvarix.ucm.models.PromotionalContent
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback

class PromotionalContentDetailsFragment : BaseToolbarFragment() {

    /**
     * By default this view model is scoped to the fragment, so the last loaded details outlive
     * configuration changes.
     */
    private val mViewModel : PromotionalContentViewModel by viewModels()

    class PromotionalContentViewModel : ViewModel() {
        val details = MutableLiveData<PromotionalContent>()

        fun loadDetails(id: Long) {
            ApiRetriever.client.get("promotional_contents/$id", ResponseCallback({ response ->
                details.postValue(JsonParser.objectFromJson(response, PromotionalContent::class.java))
            }))
        }
    }

    private val detailsObserver = Observer<PromotionalContent?> {
        if (it != null) {
            requireView().findViewById<TextView>(R.id.titleTextview).text = it.title
            val wv = requireView().findViewById<WebView>(R.id.contentWebView)
            wv.loadHtml(it.content)
            requireView().findViewById<TextView>(R.id.dateTextview).text = it.displayedDate
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The observer is bound to the fragment's lifecycle, not the view's, so this one
        // registration stays in place across view recreation.
        mViewModel.details.observe(this, detailsObserver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the key is absent, getLong returns 0, so id is null only when the fragment has no
        // arguments bundle at all.
        val id = arguments?.getLong("id")
        if (id != null) {
            mViewModel.loadDetails(id)
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_promotional_content
    }
}
