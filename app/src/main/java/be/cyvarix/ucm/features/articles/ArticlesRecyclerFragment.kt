/*
 * Shows a paged list of articles filtered by a main-category spinner and a sub-category spinner,
 * with the state held in ArticlesRecyclerViewModel LiveData. Picking a main category posts it to
 * mainCategory. Its observer loads matching articles and refills the sub-category spinner, whose
 * own selection either narrows the articles or, for the "all" entry, re-posts the main category.
 * The categoriesLoader result fills the main spinner from top-level categories stored in Realm,
 * and each articlesLoader page is appended to the list adapter. Scroll-triggered loadMore and
 * pull-to-refresh both go through the view model, and the observers are registered in onCreate
 * before the views are set up.
 */
package be.cyvarix.ucm.features.articles

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.base.PaginatedResult
import be.cyvarix.ucm.extensions.colorById
import be.cyvarix.ucm.extensions.dp
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.isNetworkAvailable
import be.cyvarix.ucm.extensions.onItemClicked
import be.cyvarix.ucm.extensions.onItemSelected
import be.cyvarix.ucm.extensions.refreshWithObjects
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.extensions.showOrHideIfEmpty
import be.cyvarix.ucm.features.baby_and_me.timeline.EntryDetailsFragment
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.helpers.LoadMoreScrollListener
import be.cyvarix.ucm.helpers.logScreen
import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.models.ArticleCategory
import be.cyvarix.ucm.network.ApiResult
import be.cyvarix.ucm.utils.AppUtils
import be.cyvarix.ucm.views.MediaLayout

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

import timber.log.Timber

class ArticlesRecyclerFragment : BaseToolbarFragment() {
    private val mViewModel: ArticlesRecyclerViewModel by viewModels()

    /**
     * On a failure while offline, shows a no-internet dialog whose retry calls loadCategories and
     * returns early. A null result, or a failure with a connection, still rebuilds the spinner
     * from whatever Realm already holds.
     */
    private val categoriesObserver = Observer<ApiResult<ArticleCategory>> { result ->
        if (result != null && !result.success) {
            // error
            requireContext().run {
                if (!isNetworkAvailable()) {
                    AppUtils.showNoInternetDialog(this) {
                        mViewModel.loadCategories()
                    }
                    return@Observer
                }
            }
        }

        val categoryAll = ArticleCategory.loadCategoryAll()
        val topLevelCategories = mViewModel.mRealm.where(ArticleCategory::class.java)
                .isNull("parentId").findAll()
        // copyFromRealm gives unmanaged copies of the categories with a null parentId, so the
        // adapter does not hold live Realm results.
        val categories = mViewModel.mRealm.copyFromRealm(topLevelCategories)
        // The synthetic "all" category goes first, so it sits at position 0 of the list given to
        // the main spinner, ahead of the top-level categories.
        val all = mutableListOf<ArticleCategory>(categoryAll)
        all.addAll(categories)

        val spinner = view?.findViewById<Spinner>(R.id.mainCategoriesSpinner)
        // Fetches the CategoriesSpinnerAdapter installed in setupView; this observer relies on the
        // view existing when the result arrives.
        val adapter = spinner?.adapter as CategoriesSpinnerAdapter

        adapter.refreshWithObjects(all)
    }

    private val mainCategoryObserver = Observer<ArticleCategory> { category ->
        if (category != null) {
            // The "all" entry loads unfiltered articles; any other category filters the load by
            // that category.
            if (category.isCategoryAll()) {
                mViewModel.loadArticles()
            } else {
                mViewModel.loadArticles(category)
            }

            val subCategories = category.loadCategories()

            val spinner = view?.findViewById<Spinner>(R.id.subCategoriesSpinner)
            val adapter = spinner?.adapter as CategoriesSpinnerAdapter
            adapter.refreshWithObjects(subCategories)
            // A list with zero or one entry counts as having no sub-categories, so the spinner is
            // hidden; two or more shows it.
            if (subCategories.size <= 1) {
                // no subcategories
                view?.findViewById<Spinner>(R.id.subCategoriesSpinner)?.hide()
            } else {
                view?.findViewById<Spinner>(R.id.subCategoriesSpinner)?.show()
            }
            // Moves the sub-category spinner back to its first entry on every main-category
            // change, so a sub-category from the previous main category is not left selected.
            view?.findViewById<Spinner>(R.id.subCategoriesSpinner)?.setSelection(0, true)
        }
    }

    private val subCategoryObserver = Observer<ArticleCategory> { category ->
        if (category != null) {
            if (category.isCategoryAll()) {
                // Choosing the sub-level "all" re-posts the main spinner's current item, but only
                // while loadingCategory is non-null. That re-runs mainCategoryObserver, which
                // reloads articles for the main category and rebuilds the sub list.
                if (mViewModel.loadingCategory != null) {
                    mViewModel.mainCategory.postValue(
                            view?.findViewById<Spinner>(R.id.mainCategoriesSpinner)?.selectedItem as ArticleCategory)
                }
            } else {
                mViewModel.loadArticles(category)
            }
        }
    }

    /**
     * An offline failure offers a retry that calls loadMore and skips the rest. Every other
     * outcome, including null, stops the refresh indicator.
     */
    private val articlesObserver = Observer<ApiResult<Any>> { result ->
        if (result != null && !result.success) {
            // error
            requireContext().run {
                if (!isNetworkAvailable()) {
                    AppUtils.showNoInternetDialog(this) {
                        mViewModel.loadMore()
                    }
                    return@Observer
                }
            }
        }
        view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
        if (result != null) {
            val data = result.data
            if (data != null && data.isNotEmpty()) {
                // Only the first element of the result data is inspected, and it is appended only
                // when it is a PaginatedResult page.
                if (data[0] is PaginatedResult<*>) {
                    @Suppress("UNCHECKED_CAST")
                    val items = result.data[0] as PaginatedResult<Article>
                    val adapter = view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter
                            as ArticlesAdapter
                    adapter.appendResult(items)
                }
            }
        }
    }

    /**
     * Calls loadMore on the view model whenever the scroll listener asks for more. Its loading
     * flag is cleared on pull-to-refresh.
     */
    private val loadMoreListener = object : LoadMoreScrollListener() {
        override fun onLoadMore() {
            mViewModel.loadMore()
        }
    }

    /**
     * The observers are bound to the fragment's own lifecycle rather than to the view's. They are
     * therefore registered once per fragment instance and keep delivering across view recreation,
     * which is why they look the views up through view?.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mViewModel.mainCategory.observe(this, mainCategoryObserver)
        mViewModel.subCategory.observe(this, subCategoryObserver)
        mViewModel.categoriesLoader.observe(this, categoriesObserver)
        mViewModel.articlesLoader.observe(this, articlesObserver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.main_tab_articles))

        logScreen("Articles")

        // setupView runs only while mView is still null, so adapters and listeners are installed
        // once. Categories are still reloaded on every onViewCreated.
        if (mView == null) {
            mView = view
            setupView(view)
        }
        mViewModel.loadCategories()
    }

    private fun setupView(view: View) {
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(view.context)
            adapter = ArticlesAdapter(view.context)
            // A transparent divider of 16 dp acts purely as vertical spacing between article
            // cards.
            addItemDecoration(HorizontalDividerItemDecoration.Builder(this@ArticlesRecyclerFragment.context)
                    .color(Color.TRANSPARENT)
                    .size(16.dp)
                    .build())
        }.onItemClicked { article: Article ->
            showArticle(article)
        }

        // Both spinners start with empty lists; categoriesObserver fills the main one and
        // mainCategoryObserver fills the sub one.
        view.findViewById<Spinner>(R.id.mainCategoriesSpinner).adapter = CategoriesSpinnerAdapter(
                requireContext(), CategoriesSpinnerAdapter.MAIN_CATEGORIES, mutableListOf())
        view.findViewById<Spinner>(R.id.subCategoriesSpinner).adapter = CategoriesSpinnerAdapter(
                requireContext(), CategoriesSpinnerAdapter.SUB_CATEGORIES, mutableListOf())

        // postValue hands the selection to the LiveData asynchronously, and the observers above
        // react to it.
        view.findViewById<Spinner>(R.id.mainCategoriesSpinner).onItemSelected { item: ArticleCategory ->
            Timber.d("$item")
            mViewModel.mainCategory.postValue(item)
        }
        view.findViewById<Spinner>(R.id.subCategoriesSpinner).onItemSelected { item: ArticleCategory ->
            Timber.d("$item")
            mViewModel.subCategory.postValue(item)
        }

        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            setColorSchemeColors(*intArrayOf(requireContext().colorById(R.color.colorAccent), requireContext().colorById(R.color.colorPrimary)))

            setOnRefreshListener {
                // Clears the scroll listener's loading flag so that, once the refreshed first page
                // arrives, scrolling can trigger loadMore again.
                loadMoreListener.loading = false
                mViewModel.refresh()
            }
        }

        view.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(loadMoreListener)
    }

    private fun showArticle(article: Article) {
        (requireActivity() as MainActivity).showFragment(EntryDetailsFragment.newInstance(article))
    }

    override fun layoutId(): Int {
        return R.layout.fragment_articles_recyclerview
    }

    /**
     * Inner class so that its view holders can reach the fragment's view model.
     */
    private inner class ArticlesAdapter(context: Context) : BaseRecyclerAdapter<Article, ArticleViewHolder>(context) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticlesRecyclerFragment.ArticleViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_article, parent, false)
            return ArticleViewHolder(view)
        }
    }

    /**
     * Binds one article card. It reads mViewModel.mRealm to render category names, which is why it
     * is an inner class.
     */
    private inner class ArticleViewHolder(view: View) : BaseRecyclerViewHolder<Article>(view) {
        override fun bindWithItem(item: Article) {
            itemView.findViewById<AppCompatTextView>(R.id.titleTextview).text = item.title
            // The safe call tolerates a layout without a teaser text view.
            itemView.findViewById<TextView>(R.id.accrocheTextview)?.apply {
                text = item.teaser
            }
            itemView.findViewById<MediaLayout>(R.id.mediaLayout).apply {
                disableClick()
                findViewById<ImageView>(R.id.imageView).apply {
                    (layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "H,16:9"
                }
                invalidate()
                item.let {
                    // Hands the whole article to the media layout as its media source, after
                    // clicks have been disabled so the row's item click handles taps.
                    media = it
                }
            }
            itemView.findViewById<TextView>(R.id.dateTextview).apply {
                text = item.displayDate()
                showOrHideIfEmpty()
            }

            itemView.findViewById<TextView>(R.id.categoriesTextview).apply {
                // Category names are resolved against the view model's Realm, so the text reflects
                // the categories stored there when the row is bound.
                text = item.displayCategories(mViewModel.mRealm)
                showOrHideIfEmpty()
            }
        }
    }

    /**
     * ArrayAdapter for either spinner. The type chooses the title shown for the synthetic "all"
     * category: MAIN_CATEGORIES uses the all-categories string, and any other value uses the
     * all-sub-categories string.
     */
    private class CategoriesSpinnerAdapter(context: Context,
                                           private var type: Int,
                                           categories: List<ArticleCategory>)
        : ArrayAdapter<ArticleCategory>(context, R.layout.spinner_item, categories) {

        private val ALL_TITLE_STRING = if (type == MAIN_CATEGORIES) {
            context.getString(R.string.articles_all_categories_title)
        } else {
            context.getString(R.string.articles_all_sub_categories_title)
        }

        companion object {
            const val MAIN_CATEGORIES = 0
            const val SUB_CATEGORIES = 1
        }

        init {
            setDropDownViewResource(R.layout.spinner_dropdown_item)
        }

        /**
         * Renders the closed spinner: the "all" entry shows ALL_TITLE_STRING instead of its name,
         * and any compound drawables are tinted with the accent colour.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent) as TextView
            getItem(position)?.let { category ->
                view.text = if (category.isCategoryAll()) {
                    ALL_TITLE_STRING
                } else {
                    category.name
                }

                // SRC_IN keeps each drawable's shape but replaces its colours with the tint, and
                // filterNotNull skips the empty drawable slots.
                view.compoundDrawablesRelative.filterNotNull().forEach {
                    DrawableCompat.setTintMode(it, PorterDuff.Mode.SRC_IN)
                    DrawableCompat.setTint(it, context.colorById(R.color.colorAccent))
                }
            }
            return view
        }

        /**
         * Applies the same title substitution and tint to each row of the open dropdown, so both
         * views label the "all" entry the same way.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent) as TextView
            getItem(position)?.let { category ->
                view.text = if (category.isCategoryAll()) {
                    ALL_TITLE_STRING
                } else {
                    category.name
                }
                view.compoundDrawablesRelative.filterNotNull().forEach {
                    DrawableCompat.setTintMode(it, PorterDuff.Mode.SRC_IN)
                    DrawableCompat.setTint(it, context.colorById(R.color.colorAccent))
                }
            }
            return view
        }
    }
}
