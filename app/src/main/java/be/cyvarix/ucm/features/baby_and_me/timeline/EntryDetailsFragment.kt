/*
 * Shows the details of one timeline entry, fetched from the API by id and type. newInstance puts
 * the entry's id and class into the arguments. onViewCreated hides the view, observes the view
 * model's LiveData and asks it to load. The view model builds a request path from the class,
 * parses the JSON reply into that class and posts it. The observer then fills the title, date,
 * HTML content, media, categories and teaser, logs a tracking event and fades the view in.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.extensions.dp
import be.cyvarix.ucm.extensions.get
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.loadHtml
import be.cyvarix.ucm.extensions.showOrHideIfEmpty
import be.cyvarix.ucm.extensions.toApiPath
import be.cyvarix.ucm.extensions.toSnakeCase
import be.cyvarix.ucm.helpers.TrackingHelper
import be.cyvarix.ucm.interfaces.Media
import be.cyvarix.ucm.interfaces.TimeLineEntry
import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.models.ProgressData
import be.cyvarix.ucm.models.PromotionalContent
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.fragment_article_details.*

class EntryDetailsFragment : BaseToolbarFragment() {

    private val mViewModel: DetailsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun layoutId() = R.layout.fragment_article_details

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view starts fully transparent so a half-filled layout is never visible; the observer
        // fades it to opaque over 100 ms once an entry arrives.
        view.alpha = 0F
        // Tied to viewLifecycleOwner so updates stop reaching views that onDestroyView has torn
        // down.
        mViewModel.details.observe(viewLifecycleOwner, detailsObserver)

        // Without arguments nothing is requested and the view stays transparent.
        arguments?.let { arg ->
            val clazz = arg.getSerializable("clazz") as Class<TimeLineEntry>
            // The id and class are the values newInstance stored, so the request targets the same
            // entry type the caller passed in.
            mViewModel.loadDetails(arg.getLong("id"), clazz )
        }
    }


    // A null value leaves the screen untouched and still transparent.
    private val detailsObserver = Observer<TimeLineEntry?> { entry ->

        if(entry != null) {
            setTitle(entry.displayDetailsScreenTitle(requireActivity()))

            dateTextview.text = entry.displayedDate
            titleTextview.text = entry.displayTitle(requireContext())
            entry.displayContent(requireActivity()).let {
                contentWebView.loadHtml(it, "css/content.css")
            }
            // Media is hidden first; only Media entries are handed to mediaLayout, and the title
            // margin fix runs either at once or when that layout reports its image hidden.
            mediaLayout.hide()
            if(entry is Media) {
                mediaLayout.requestOptions = RequestOptions().centerCrop()
                mediaLayout.onImageHidden = {
                    fixTitleOutsideScreen()
                }
                mediaLayout.media = entry
            } else {
                fixTitleOutsideScreen()
            }
            // Categories are set only for articles; other entry types leave categoriesTextview as
            // the layout defines it.
            if(entry is Article) {
                categoriesTextview.text = entry.displayCategories()
                categoriesTextview.showOrHideIfEmpty()
            }
            when (entry) {
                is Article -> TrackingHelper.logEvent(TrackingHelper.Event.ArticleDetails(entry))
                is PromotionalContent -> TrackingHelper.logEvent(TrackingHelper.Event.PromotionalContentDetails(entry))
            }
            teaserTextview.text = entry.displayTeaser(requireActivity())
            teaserTextview.showOrHideIfEmpty()
            this@EntryDetailsFragment.view?.animate()?.alpha(1f)?.setDuration(100)?.start()
        }
    }

    /**
     * Sizes the guideline space to the title's height and adds a top margin so the title stays on screen.
     */
    internal fun fixTitleOutsideScreen() {
        // The synthetic guideline2 can be null when the inflated layout has no such view, so the
        // fix is skipped then.
        if(guideline2 != null) {
            guideline2.layoutParams.height = titleTextview.height
            val params = guideline2.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = 16.dp
            guideline2.requestLayout()
        }
    }

    // All children of the fragment view's parent are removed before the base class tears the view
    // down.
    override fun onDestroyView() {
        (this@EntryDetailsFragment.view?.parent as? ViewGroup)?.removeAllViews()
        super.onDestroyView()
    }

    class DetailsViewModel : ViewModel() {
        val details = MutableLiveData<TimeLineEntry>()
        fun loadDetails(id: Long, clazz: Class<TimeLineEntry>) {
            // ProgressData gets a path from its simple name run through toSnakeCase; every other
            // class uses toApiPath. For id 42 the request is "<path>/42".
            val path = if(clazz == ProgressData::class.java) clazz.simpleName.toSnakeCase() else clazz.toApiPath()
            // postValue is used because it may be called off the main thread; the observer still
            // runs on the main thread.
            ApiRetriever.client.get("$path/$id", ResponseCallback(successCallback = { success ->
                details.postValue(JsonParser.objectFromJson(success, clazz))
            }))
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(timeLineEntry: TimeLineEntry): EntryDetailsFragment {

            val res = EntryDetailsFragment()

            val arg = Bundle()
            arg.putLong("id", timeLineEntry.id)
            // Storing the class in the arguments lets a recreated fragment reload the same entry
            // type.
            arg.putSerializable("clazz", timeLineEntry.javaClass)
            res.arguments = arg

            return res
        }
    }
}
