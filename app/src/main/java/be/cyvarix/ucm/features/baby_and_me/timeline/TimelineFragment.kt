/*
 * Shows a pregnancy and baby timeline in a RecyclerView fed by TimeLineViewModel, whose
 * objectsLoader delivers pages of TimeLineEntry by week. onCreate subscribes observers to the view
 * model's LiveData, and onViewCreated builds the view once, wires the toolbar, floating menu,
 * adapter and scroll listeners, then starts loadData and a pregnancy fetch. Loaded pages reach
 * dataObserver, which replaces, appends or prepends entries depending on the loader's state.
 * Dialogs for baby choice, pregnancy, note and event expose LiveData that this fragment observes
 * to reload or patch the list. EventBus is registered only between onStart and onStop, for the
 * sticky light mode event.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import be.cyvarix.ucm.Events
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseFragment
import be.cyvarix.ucm.extensions.colorById
import be.cyvarix.ucm.extensions.dp
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.isNetworkAvailable
import be.cyvarix.ucm.extensions.joinToString
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.features.baby_and_me.BabyChoiceDialogFragment
import be.cyvarix.ucm.features.baby_and_me.NewPregnancyDialogFragment
import be.cyvarix.ucm.features.baby_and_me.event.EventDialogFragment
import be.cyvarix.ucm.features.baby_and_me.note.NoteDialogFragment
import be.cyvarix.ucm.features.baby_and_me.timeline.adapter.TimeLineAdapter
import be.cyvarix.ucm.features.baby_and_me.timeline.adapter.TimeLineLoadMoreListener
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.helpers.DataManager
import be.cyvarix.ucm.helpers.logScreen
import be.cyvarix.ucm.interfaces.TimeLineEntry
import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.models.Baby
import be.cyvarix.ucm.models.Event
import be.cyvarix.ucm.models.Note
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.models.ProgressData
import be.cyvarix.ucm.models.PromotionalContent
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiResult
import be.cyvarix.ucm.utils.AppUtils
import be.cyvarix.ucm.views.LoadingLayout
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import java.text.DateFormat
import java.util.Date

class TimelineFragment : BaseFragment() {

    /**
     * Caches the root view, so onCreateView hands back the same hierarchy and onViewCreated runs
     * its setup only while this is still null.
     */
    var mView: View? = null
    /**
     * Scoped to this fragment by viewModels(), so loader state and LiveData values outlive a
     * destroyed view.
     */
    val mViewModel: TimeLineViewModel by viewModels()

    /**
     * Opens the baby picker and turns the toolbar arrow to 180 degrees over 150 ms; the dialog's
     * dismiss listener turns it back to 0.
     */
    private val onClickSelectBaby = View.OnClickListener { view ->
        val arrow: AppCompatImageView = requireView().findViewById(R.id.babyArrowImageview)
        val babyDialog = BabyChoiceDialogFragment.newInstance(true, false)
        // A pregnancy picked or edited in the dialog goes through editedPregnancyObserver, which
        // either reselects babies or reloads another pregnancy.
        babyDialog.newPregnancy.observe(this, editedPregnancyObserver)
        babyDialog.dismissListener = DialogInterface.OnDismissListener { d ->
            arrow.animate().rotation(0f).setDuration(150L).setInterpolator(DecelerateInterpolator()).start()
        }
        babyDialog.show(childFragmentManager, BabyChoiceDialogFragment.TAG)
        arrow.animate().rotation(180f).setDuration(150L).setInterpolator(DecelerateInterpolator()).start()
    }

    // Closes the open floating menu as soon as the list is scrolled (unless it is settling)
    private val fabButtonScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            try {
                // requireView throws IllegalStateException when no view exists, so the catch makes
                // a scroll callback that arrives without a view do nothing.
                if (requireView().findViewById<FloatingActionMenu>(R.id.floatingMenu).isOpened && recyclerView.scrollState != RecyclerView.SCROLL_STATE_SETTLING) {
                    requireView().findViewById<FloatingActionMenu>(R.id.floatingMenu).close(true)
                }
            } catch (ignore: Exception) {
            }
        }
    }
    /**
     * A page is requested only when the loader reports a previous or next week. The spinner shown
     * here is hidden again in dataObserver once data arrives.
     */
    private val loadMoreListener = object : TimeLineLoadMoreListener() {
        override fun onLoadMoreTop() {
            val loader = mViewModel.objectsLoader
            if (loader.previousWeek != null) {
                requireView().findViewById<View>(R.id.headerLoader).show()
                loader.loadPrevious()
            }
        }

        override fun onLoadMoreBottom() {
            val loader = mViewModel.objectsLoader
            if (loader.nextWeek != null) {
                loader.loadNext()
                requireView().findViewById<View>(R.id.footerLoader).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These observers use the fragment, not the view, as owner, so they are registered once
        // per fragment instance. They reach the UI through requireView and depend on LiveData
        // delivering only while the owner is started, which follows view creation.
        val loader = mViewModel.objectsLoader
        loader.apiResult.observe(this, dataObserver)
        mViewModel.currentWeek.observe(this, currentWeekObserver)
        mViewModel.emptyData.observe(this, emptyDataObserver)
        mViewModel.selectedBabies.observe(this, selectedBabyObserver)
    }

    /**
     * Joins the baby names with the localized "and" word surrounded by spaces: two babies named A
     * and B give "A <and> B" as the toolbar title. A null list leaves the toolbar unchanged.
     */
    private val selectedBabyObserver = Observer<List<Baby>?> { babies ->
        babies?.let { babies ->
            requireView().findViewById<Toolbar>(R.id.appbarToolbar).title = babies.map { it.name }.joinToString(separator = " " + requireContext().getString(R.string.timeline_progress_data_and) + " ")
            if (babies.size <= 1) {
                requireView().findViewById<ImageView>(R.id.toolbarBabyImageview).setImageResource(R.drawable.ic_baby_single_vector)
            } else {
                requireView().findViewById<ImageView>(R.id.toolbarBabyImageview).setImageResource(R.drawable.ic_baby_single_vector)
            }
        }
    }

    /**
     * When a request fails and the device is offline, a dialog offers a retry through reload and
     * the list is left untouched. A failure while online falls through, and a result without data
     * changes nothing.
     */
    private val dataObserver = Observer<ApiResult<TimeLineEntry>> { result ->
        if (result != null && !result.success) {
            requireContext().apply {
                if (!isNetworkAvailable()) {
                    AppUtils.showNoInternetDialog(this) { mViewModel.reload() }
                    return@Observer
                }
            }
        }
        var shouldNotifyDataSetChanged = false
        val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as TimeLineAdapter
        result?.data?.let { items ->
            requireView().findViewById<LoadingLayout>(R.id.loadingLayout).hideLoading()
            requireView().findViewById<View>(R.id.headerLoader).hide()
            requireView().findViewById<View>(R.id.footerLoader).hide()
            // A null weekToLoad marks the first page, which replaces the whole list. Otherwise the
            // loader's loadingNext or loadingPrevious flag decides whether the page is appended or
            // prepended.
            if (mViewModel.objectsLoader.weekToLoad == null) {
                adapter?.refreshWithObjects(items)
                // A first page of 4 or fewer entries, for example 3, makes loadOther fetch more
                // right away; a page of 5 does not.
                if (items.size <= 4) {
                    mViewModel.objectsLoader.loadOther()
                }
            } else if (mViewModel.objectsLoader.loadingNext == true) {
                shouldNotifyDataSetChanged = true
                adapter?.addItems(items)
            } else if (mViewModel.objectsLoader.loadingPrevious == true) {
                adapter?.addItems(items, 0)
                // A negative dy scrolls toward the top by 30 dp, so part of the newly prepended
                // entries comes into view.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollBy(0, (-30.dp))
            }
            // The empty view is only hidden here. Showing it for an empty timeline is left to
            // emptyDataObserver through showEmptyView.
            if ((adapter?.getItemCount() ?: 0) > 0) {
                requireView().findViewById<TextView>(R.id.emptyView).hide()
                requireView().findViewById<RecyclerView>(R.id.recyclerView).show()
            }
            if (shouldNotifyDataSetChanged) {
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Always refreshes the header, but jumps to the week's entry only when the view model's
     * autoScrollWeekNumber flag is set.
     */
    private val currentWeekObserver = Observer<Int> { week ->
        week?.let {
            displayCurrentWeek(it)
            if (mViewModel.autoScrollWeekNumber) {
                Timber.d("Start scrolling to current week")
                scrollToWeekNumber(it)
                Timber.d("Finished scrolling to current week")
            }
        }
    }

    /**
     * Refreshes pregnancies through DataManager. If the edited pregnancy has the same id as the
     * displayed one, only the baby selection is updated; otherwise the timeline reloads for the
     * edited pregnancy.
     */
    private val editedPregnancyObserver = Observer<Pregnancy> { pregnancy ->
        DataManager.fetchPregnancies(lifecycleScope)
        if (mViewModel.pregnancy?.id == pregnancy?.id) {
            mViewModel.selectBabies(pregnancy?.babies)
        } else {
           pregnancy?.let { mViewModel.reload(it) }
        }
    }

    private val deletedPregnancyObserver = Observer<Pregnancy> { pregnancy ->
        DataManager.fetchPregnancies(lifecycleScope)
        // Falls back to Pregnancy.currentPregnancy(), then to the user's first pregnancy; if both
        // are null, reload receives null.
        val defaultPregnancy = Pregnancy.currentPregnancy() ?: User.currentUser()?.pregnancies?.firstOrNull()
        mViewModel.reload(defaultPregnancy, true)
    }

    /**
     * Looks up the deleted baby's pregnancy by id in the default Realm instance, which use closes
     * after the query. A baby without a pregnancy leads to reload(null, true).
     */
    private val deletedBabyObserver = Observer<Baby> { baby ->
        DataManager.fetchPregnancies(lifecycleScope)
        var defaultPregnancy: Pregnancy? = null
        baby?.pregnancy?.let{pregnancy ->
            defaultPregnancy = Realm.getDefaultInstance().use {
                it.where(Pregnancy::class.java).equalTo("id", pregnancy.id).findFirst()
            }
        }
        mViewModel.reload(defaultPregnancy, true)
    }

    private val editedBabyObserver = Observer<Baby> { baby ->
        DataManager.fetchPregnancies(lifecycleScope)
        // The edited baby becomes the only selected baby.
        baby?.let { mViewModel.selectBabies(listOf(it)) }
    }

    /**
     * Any saved note or event triggers a full reload of the current pregnancy instead of an
     * insertion into the adapter.
     */
    private val contentAddedObserver = Observer<TimeLineEntry?> {
        it?.let { it -> mViewModel.reload(mViewModel.pregnancy, true) }
    }

    /**
     * Removes the adapter entry whose id matches the deleted note or event. When no entry matches,
     * removeItem receives null.
     */
    private val contentDeletedObserver = Observer<TimeLineEntry?> {
        it?.let { it ->
            val items = (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as TimeLineAdapter).items
            val itemToDelete = items?.firstOrNull { item -> item.id == it.id }
            (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as TimeLineAdapter).removeItem(itemToDelete)
        }
    }

    /**
     * true clears the menu, shows the empty message and hides the loading layout. false clears the
     * menu before inflating it, because inflateMenu adds to the existing items and would duplicate
     * them.
     */
    private val emptyDataObserver = Observer<Boolean> {
        if (it == true) {
            requireView().findViewById<Toolbar>(R.id.appbarToolbar).menu?.clear()
            showEmptyView()
            requireView().findViewById<LoadingLayout>(R.id.loadingLayout).hide()
        } else {
            requireView().findViewById<Toolbar>(R.id.appbarToolbar).menu.clear()
            requireView().findViewById<Toolbar>(R.id.appbarToolbar).inflateMenu(R.menu.menu_timeline)
            requireView().findViewById<TextView>(R.id.emptyView).hide()
        }
    }

    /**
     * Returns the cached view when there is one, so the hierarchy and its listeners are reused.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = mView
            ?: inflater.inflate(R.layout.fragment_baby_and_me, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logScreen("Ligne du temps")
        // Setup and loading run only the first time a view is created for this fragment instance.
        if (mView == null) {
            mView = view
            setupView()
            // The overlay is skipped when the retained view model already holds a result, for
            // example after the fragment was recreated.
            if (mViewModel.objectsLoader.apiResult.value == null) {
                (requireView().findViewById<LoadingLayout>(R.id.loadingLayout)).show()
                requireView().findViewById<LoadingLayout>(R.id.loadingLayout).showLoading(R.string.app_loading)
            }
            mViewModel.loadData()
            DataManager.fetchPregnancies(lifecycleScope)
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    private fun setupView() {
        requireView().findViewById<Toolbar>(R.id.appbarToolbar).menu.clear()
        requireView().findViewById<Toolbar>(R.id.appbarToolbar).inflateMenu(R.menu.menu_timeline)
        // Routes toolbar menu clicks to onOptionsItemSelected, because the toolbar is not set as
        // the activity's action bar.
        requireView().findViewById<Toolbar>(R.id.appbarToolbar).setOnMenuItemClickListener {item ->
            onOptionsItemSelected(item)
        }

        requireView().findViewById<FloatingActionButton>(R.id.menu_item_calendar).setOnClickListener {
            // Closes the floating menu without animation before opening the dialog.
            requireView().findViewById<FloatingActionMenu>(R.id.floatingMenu).close(false)
            showAddEvent()
        }
        requireView().findViewById<FloatingActionButton>(R.id.menu_item_note).setOnClickListener {
            requireView().findViewById<FloatingActionMenu>(R.id.floatingMenu).close(false)
            showAddNote()
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        // Articles, promotional content and progress data open EntryDetailsFragment; clicks on any
        // other entry type do nothing.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = TimeLineAdapter(requireContext(), onClickItemListener@ { timeLineItem: TimeLineEntry ->
            if (timeLineItem is Article || timeLineItem is PromotionalContent) {
                (activity as MainActivity).showFragment(EntryDetailsFragment.newInstance(timeLineItem))
            } else if (timeLineItem is ProgressData) {
                (activity as MainActivity).showFragment(EntryDetailsFragment.newInstance(timeLineItem))
            }
        }, onProgressDataEditClicked@ { progressData: ProgressData ->
            setFragmentResultListener("progressDataEdit") { requestKey, bundle ->
                mViewModel.reload(mViewModel.pregnancy)
            }
            (activity as MainActivity).showFragment(ProgressDataEditFragment.newInstance(progressData))
        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(loadMoreListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(fabButtonScrollListener)
        // Styles the loading layout's own text view as a title in the primary color.
        val loadingTextView = requireView().findViewById<LoadingLayout>(R.id.loadingLayout).findViewById<TextView>(R.id.loadingTextview)
        TextViewCompat.setTextAppearance(loadingTextView, R.style.TextAppearance_AppCompat_Title)
        loadingTextView.setTextColor(requireContext().colorById(R.color.colorPrimary))

        // Both the toolbar image and the selector container open the same baby picker.
        requireView().findViewById<ImageView>(R.id.toolbarBabyImageview).setOnClickListener(onClickSelectBaby)
        requireView().findViewById<LinearLayout>(R.id.toolbarBabyelector).setOnClickListener(onClickSelectBaby)
    }

    /**
     * A null note opens the dialog for a new note. Deletion is observed only when an existing note
     * is edited, and both observers follow the view's lifecycle.
     */
    fun showAddNote(note: Note? = null) {
        val noteFragment = NoteDialogFragment.newInstance(note)
        noteFragment.show(childFragmentManager, NoteDialogFragment.TAG)
        noteFragment.noteObserver.observe(viewLifecycleOwner, contentAddedObserver)
        note?.let { noteFragment.deletedNoteObserver.observe(viewLifecycleOwner, contentDeletedObserver) }
    }

    /**
     * Same as showAddNote, for calendar events.
     */
    fun showAddEvent(event: Event? = null) {
        val eventFragment = EventDialogFragment.newInstance(event)
        eventFragment.show(childFragmentManager, EventDialogFragment.TAG)
        eventFragment.eventObserver.observe(viewLifecycleOwner, contentAddedObserver)
        event?.let{ eventFragment.deletedEventObserver.observe(viewLifecycleOwner, contentDeletedObserver)}
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // With exactly one born baby, the baby itself is edited. Otherwise the first selected
            // baby's pregnancy is edited, and nothing opens if there is no baby or no pregnancy.
            R.id.action_timline_edit -> {
                mViewModel.selectedBabies.value?.let { babies ->
                    if (babies.size == 1 && babies.first().isBorn) {
                        val babyFragment = NewPregnancyDialogFragment.newInstance(babies.first())
                        babyFragment.deletedBaby.observe(viewLifecycleOwner, deletedBabyObserver)
                        babyFragment.editedBaby.observe(viewLifecycleOwner, editedBabyObserver)
                        babyFragment.show(childFragmentManager, NewPregnancyDialogFragment.TAG)
                    }
                    else {
                        babies.firstOrNull()?.pregnancy?.let { pregnancy ->
                            val babyFragment = NewPregnancyDialogFragment.newInstance(pregnancy)
                            babyFragment.newPregnancy.observe(viewLifecycleOwner, editedPregnancyObserver)
                            babyFragment.deletedPregnancy.observe(viewLifecycleOwner, deletedPregnancyObserver)
                            babyFragment.show(childFragmentManager, NewPregnancyDialogFragment.TAG)
                        }
                    }
                }
            }
        }
        // Always returns false, whether or not an action was handled.
        return false
    }

    /**
     * A born first baby gets the age format, singular for week 1 or less and plural otherwise, so
     * week 3 gives the plural string with 3 and the name. An unborn baby gets the pregnancy week
     * format. With no baby, or for any negative week, "/" is shown.
     */
    private fun displayCurrentWeek(currentWeek: Int) {
        val firstBaby = mViewModel.firstBaby
        var toDisplay: String?
        val formattedValue = if (firstBaby?.isBorn == true) {
            getString(if (currentWeek <= 1) R.string.timeline_title_baby_age_format else R.string.timeline_title_baby_age_format_plural, currentWeek, firstBaby.name)
        }
        else if (firstBaby?.isBorn == false) {
            getString(R.string.timeline_title_week_format, currentWeek)
        }
        else {
            "/"
        }
        toDisplay = if (currentWeek < 0) "/" else formattedValue
        requireView().findViewById<AppCompatTextView>(R.id.currentWeekTextview).text = toDisplay
        // Shows today's date in the locale's full date format.
        requireView().findViewById<TextView>(R.id.currentDateTextview).text = DateFormat.getDateInstance(DateFormat.FULL).format(Date())
    }

    // Scrolls to the progress entry of the given week, or back to the top when none matches
    fun scrollToWeekNumber(weekNumber: Int? = try { mViewModel.currentWeek.value } catch ( e: Exception) { 0 }): Boolean {
        val items = (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as TimeLineAdapter).items
        if (items != null) {
            var position = 0

            // Linear scan over the list: the first ProgressData whose weekNumber equals the target
            // wins. A null target never matches and ends at the top with false.
            while (position < items.count()) {
                val item = items[position]
                if (item is ProgressData) {
                    val itemWeekNumber = item.weekNumber
                    if (weekNumber != null) {
                        if (itemWeekNumber == weekNumber) {
                            // Stopping the current scroll first keeps an ongoing fling from
                            // carrying the list past the jump target.
                            requireView().findViewById<RecyclerView>(R.id.recyclerView).stopScroll()
                            (requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
                            return true
                        }
                    }
                }
                position += 1
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).stopScroll()
        (requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        return false
    }

    /**
     * Clears the adapter, title and week text, and swaps the baby icon for an add icon.
     */
    private fun showEmptyView() {
        (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as TimeLineAdapter).clear()
        requireView().findViewById<Toolbar>(R.id.appbarToolbar).title = ""
        requireView().findViewById<AppCompatTextView>(R.id.currentWeekTextview).text = ""
        requireView().findViewById<ImageView>(R.id.toolbarBabyImageview).setImageResource(R.drawable.ic_add_white_24dp)
        requireView().findViewById<TextView>(R.id.emptyView).show()
        requireView().findViewById<TextView>(R.id.emptyView).setText(R.string.timeline_empty_view_message)
        requireView().findViewById<Toolbar>(R.id.appbarToolbar).menu.clear()
    }

    @Subscribe(sticky = true)
    fun onLightModeChanged(event: Events.LightModehangedEvent) {
        // Removing the sticky event means it is handled once and is not redelivered when the
        // fragment registers again in onStart.
        EventBus.getDefault().removeStickyEvent(event)
        mViewModel.reload()
    }
}
