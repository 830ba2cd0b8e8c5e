/*
 * Fetches an article by id through ApiRetriever, parses the JSON into an Article and publishes it
 * on articleData for the fragment. It also holds a Realm instance for category lookups, which is
 * closed in onCleared.
 */
package be.cyvarix.ucm.features.articles

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback
import io.realm.Realm

class ArticleViewModel : ViewModel() {

    val articleData = MutableLiveData<Article>()

    val mRealm: Realm = Realm.getDefaultInstance()

    fun loadArticle(id: Long) {
        ApiRetriever.getArticle(id, ResponseCallback(successCallback = { success: String ->
            val article = JsonParser.objectFromJson(success, Article::class.java)

            if (article != null) {
                // postValue can be called from any thread; a failed parse posts nothing, so the
                // last value stays.
                articleData.postValue(article)
            }
        }))
    }

    override fun onCleared() {
        mRealm.close()
        super.onCleared()
    }
}
