/*
 * Shows one article. newInstance stores only the article's id in the arguments, and onViewCreated
 * hides the view and asks ArticleViewModel to load that id. The observer registered in onCreate
 * fills in the title, media, HTML body, date and categories when articleData emits, then fades the
 * view in. Categories are looked up through the view model's Realm instance.
 */
package be.cyvarix.ucm.features.articles

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.extensions.loadHtml
import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.views.MediaLayout
import be.cyvarix.ucm.views.MyWebview

class ArticleDetailsFragment : BaseToolbarFragment() {

    companion object {
        @JvmStatic
        fun newInstance(article: Article) =
            ArticleDetailsFragment().apply {
                arguments = Bundle().apply {
                    putLong("id", article.id)
                }
            }
    }

    private val mViewModel: ArticleViewModel by viewModels()

    private val articleObserver = Observer<Article> { article ->
        if (article != null) {
            view!!.findViewById<AppCompatTextView>(R.id.titleTextview).text = article.title

            view!!.findViewById<MediaLayout>(R.id.mediaLayout).media = article

            val webview = view!!.findViewById<MyWebview>(R.id.contentWebView)
            webview.loadHtml(article.content)

            view!!.findViewById<TextView>(R.id.dateTextview).text = article.displayDate()
            view!!.findViewById<TextView>(R.id.categoriesTextview).text = article.displayCategories(mViewModel.mRealm)

            view?.animate()?.alpha(1F)?.setDuration(300)?.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mViewModel.articleData.observe(this, articleObserver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts fully transparent so a half-filled screen is never shown; the observer raises
        // alpha from 0 to 1 over 300 ms once all fields are bound.
        view.alpha = 0F

        // With no arguments no load starts, so the view stays invisible.
        arguments?.let {
            mViewModel.loadArticle(it.getLong("id"))
        }
    }

    override fun layoutId() = R.layout.fragment_article_details
}
