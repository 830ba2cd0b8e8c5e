/*
 * Models a category tree stored in Realm, where each category holds lists of child categories and
 * articles. loadCategories puts an unsaved all entry in front of the active children, with id -1
 * and parentId set to the owning category. loadArticles detects that entry by its id and queries
 * articles by the parent category instead of reading a stored list.
 */
package be.cyvarix.ucm.models

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.Sort
import io.realm.annotations.PrimaryKey

import java.util.Date

open class ArticleCategory : RealmObject() {

    companion object {
        /**
         * Builds an unmanaged entry that is never written to Realm and has no name.
         */
        fun loadCategoryAll(id: Long? = null, parentId: Long? = null): ArticleCategory {
            return ArticleCategory().apply {
                this.id = id
                this.active = true
                this.parentId = parentId
            }
        }
    }

    @PrimaryKey
    var id: Long? = null
    var name: String? = null
    var categories = RealmList<ArticleCategory>()
    var articles = RealmList<Article>()

    var active: Boolean = true
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var deletedAt: Date? = null
    var disabledAt: Date? = null

    var parentId: Long? = null

    fun loadCategories(): List<ArticleCategory> {
        // Add the all category
        val list = mutableListOf(
                loadCategoryAll(-1, id)
        )
        // Inactive children are skipped, and the rest are sorted by name after the all entry.
        list.addAll(categories.filter { it.active }.sortedBy { it.name })
        return list
    }

    fun parentCategory(realm: Realm): ArticleCategory? {
        return realm.where(ArticleCategory::class.java)
                .equalTo("id", parentId)
                .findFirst()
    }

    fun loadArticles(realm: Realm): List<Article> {
        return if (isCategoryAll()) {
            // An all entry with no parent returns every Article, while one built by loadCategories
            // returns the articles whose categoryId equals the owning category's id.
            if (parentId == null) {
                realm.where(Article::class.java)
                        .sort("updatedAt", Sort.DESCENDING)
                        .findAll()
            } else {
                realm.where(Article::class.java)
                        .equalTo("categoryId", parentId)
                        .sort("updatedAt", Sort.DESCENDING)
                        .findAll()
            }
        } else {
            // Articles with a null updatedAt come last, since nulls compare lowest.
            articles.filter { it.active }.sortedByDescending { it.updatedAt }
        }
    }

    /**
     * Matches both the -1 entry and a category whose id was never set.
     */
    fun isCategoryAll(): Boolean {
        return id == null || id == -1L
    }

    override fun toString(): String {
        return "ArticleCategory(id=$id, name=$name, categories=$categories, articles=$articles, active=$active, createdAt=$createdAt, updatedAt=$updatedAt, deletedAt=$deletedAt)"
    }
}
