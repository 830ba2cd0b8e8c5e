/*
 * Fetches article categories and paginated article lists from the API, stores them in Realm with
 * their category links, and reports progress through two loaders the UI observes. Each request
 * picks a JSON array out of the response body, maps it with the shared Jackson mapper and writes
 * it in one Realm transaction. When the body can't be parsed, the loader gets postError(null).
 * Article paging state lives in articlesLoader.page and loadingCategory: changing category resets
 * pagination, each posted page moves page to the server's next_page, and -1 means no further page
 * exists. loadMore and refresh both go back through loadArticles with the category last requested.
 */
package be.cyvarix.ucm.features.articles

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import be.cyvarix.ucm.base.ObjectsLoader
import be.cyvarix.ucm.base.PaginatedResult
import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.models.ArticleCategory
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback

import io.realm.Realm

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class ArticlesRecyclerViewModel : ViewModel() {

    /**
     * Opened when the view model is built and closed only in onCleared; the response callbacks
     * open and close their own instances instead of using this one.
     */
    val mRealm: Realm = Realm.getDefaultInstance()
    val categoriesLoader = ObjectsLoader<ArticleCategory>()
    /**
     * Typed as Any because it posts PaginatedResult values, each pairing a page number with that
     * page's articles.
     */
    val articlesLoader = ObjectsLoader<Any>()
    val mainCategory = MutableLiveData<ArticleCategory>()
    val subCategory = MutableLiveData<ArticleCategory>()

    fun loadCategories() {
        categoriesLoader.postLoading()
        val callback = ResponseCallback({ success ->
            Timber.i(success)
            val categories: List<ArticleCategory>? = try {
                var jsonObject = JSONObject(success)
                // Walk the dotted path down to the object holding the JSON array
                val jsonArrayChildsNames = "categories".split("\\.")
                val childsLength = jsonArrayChildsNames.size
                for (i in 0 until childsLength - 1) {
                    jsonObject = jsonObject.getJSONObject(jsonArrayChildsNames[i])
                }
                val array = jsonObject.getJSONArray(jsonArrayChildsNames[childsLength - 1])
                // Any Jackson or JSON failure yields null, which is reported below as
                // postError(null), so the UI gets no error message for a malformed body.
                try {
                    JsonParser.mMapper.readValue<List<ArticleCategory>>(
                        array.toString(),
                        JsonParser.mMapper.typeFactory.constructCollectionType(List::class.java, ArticleCategory::class.java)
                    )
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
            if (categories != null) {
                Realm.getDefaultInstance().use {
                    // Copying the whole list before linking means children from this same response
                    // are already stored when each parent's parentId query runs.
                    it.executeTransaction { realm ->
                        val managedList = realm.copyToRealmOrUpdate(categories)
                        for (category in managedList) {
                            val subCategories = realm.where(ArticleCategory::class.java).equalTo("parentId", category.id).findAll()
                            category.categories.addAll(subCategories)
                        }
                    }
                    // Posts the parsed list rather than the managed copies, which belong to the
                    // Realm instance that use closes right after.
                    categoriesLoader.postSuccessResult(categories)
                }
            } else categoriesLoader.postError(null)
        }, { error ->
            categoriesLoader.postError(error?.message)
        })
        ApiRetriever.getArticlesCategories(callback)
    }

    var loadingCategory: ArticleCategory? = null
    fun loadArticles(articleCategory: ArticleCategory? = null) {
        Timber.d("Loading articles for Category = $articleCategory")
        // For example, switching from category A to B resets paging, while calling again with B
        // keeps the page reached so far.
        if (articleCategory != loadingCategory) {
            articlesLoader.resetPagination()
        }

        loadingCategory = articleCategory

        // Page -1 is set when an earlier response had a null next_page, so requests stop until
        // refresh or a category change resets pagination.
        if (articlesLoader.page == -1) {
            return
        }

        // Captured so that the response, when it arrives, can be compared with the loader's
        // current page.
        val page = articlesLoader.page
        ApiRetriever.getArticles(articleCategory, page, ResponseCallback({ success ->
            val `object` = try { JSONObject(success) } catch (e: JSONException) { JSONObject() }
            val articles: List<Article>? = try {
                var jsonObject = `object`
                // Walk the dotted path down to the object holding the JSON array
                val jsonArrayChildsNames = "articles".split("\\.")
                val childsLength = jsonArrayChildsNames.size
                for (i in 0 until childsLength - 1) {
                    jsonObject = jsonObject.getJSONObject(jsonArrayChildsNames[i])
                }
                val array = jsonObject.getJSONArray(jsonArrayChildsNames[childsLength - 1])
                try {
                    JsonParser.mMapper.readValue<List<Article>>(
                        array.toString(),
                        JsonParser.mMapper.typeFactory.constructCollectionType(List::class.java, Article::class.java)
                    )
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
            if (articles != null) {
                Realm.getDefaultInstance().use {
                    it.executeTransaction { realm ->
                        val managedList = realm.copyToRealmOrUpdate(articles)
                        for (article in managedList) {
                            if (article.categoryId != null) {
                                val categoryResults = realm.where(ArticleCategory::class.java).equalTo("id", article.categoryId).findAll()
                                // Linking by both categoryId and subCategoryId makes the article
                                // appear in its main category's list and in its subcategory's
                                // list.
                                categoryResults?.forEach { category ->
                                    category.articles.add(article)
                                }
                            }
                            if (article.subCategoryId != null) {
                                val categoryResults = realm.where(ArticleCategory::class.java).equalTo("id", article.subCategoryId).findAll()
                                categoryResults?.forEach { category ->
                                    category.articles.add(article)
                                }
                            }
                        }
                    }
                    // A late answer, for a category or page that is no longer the one loading, is
                    // not shown.
                    if (articleCategory != loadingCategory || page != articlesLoader.page) return@use
                    articlesLoader.postSuccessResult(PaginatedResult(page, articles))

                    // The next_page value is read from the root object. A JSON null ends paging,
                    // and any other value is cast to Int and becomes the page of the next request.
                    val nextPage = `object`.get("next_page")
                    if (nextPage == JSONObject.NULL) {
                        articlesLoader.page = -1
                    } else {
                        articlesLoader.page = nextPage as Int
                    }
                }
            } else articlesLoader.postError(null)
        }, { error ->
            articlesLoader.postError(error?.message)
        }))
    }

    /**
     * Passing the current category means pagination is not reset, so the stored next page is
     * requested, or nothing when it is -1.
     */
    fun loadMore() {
        loadArticles(loadingCategory)
    }

    fun refresh() {
        // The explicit reset is needed because the category stays the same, so loadArticles alone
        // would keep the old page or stop at -1.
        articlesLoader.resetPagination()
        loadArticles(loadingCategory)
    }

    override fun onCleared() {
        super.onCleared()
        // Closes only the instance opened at construction; the callback instances are already
        // closed by their use blocks.
        mRealm.close()
    }

}
