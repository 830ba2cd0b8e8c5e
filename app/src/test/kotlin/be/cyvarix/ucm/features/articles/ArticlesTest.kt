/*
 * Tests the articles tab with Robolectric and defines list helpers for other test files: rows
 * reads the adapter's items, scrollDown jumps to the last row to load the next page, and pull
 * fakes a pull-to-refresh. Tests compare the titles shown with the seed's articles filtered by
 * category, waiting with until for each page or filter to land. The last test holds the backend
 * state's lock so two answers queue up, then checks that only the answer for the current filter
 * shows.
 */
package be.cyvarix.ucm.features.articles

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.models.Article
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The items the list on screen holds, shown or scrolled away. */
internal fun AppDriver.rows(): List<Any> = ((find("recyclerView") as RecyclerView).adapter as BaseRecyclerAdapter<*, *>).items

/** Swipes the list up to its last row. */
internal fun AppDriver.scrollDown(wait: Long = 600) = apply {
    val list = find("recyclerView") as RecyclerView
    // Jumping to the last item is what asks for the next page. The adapter must already be set.
    list.scrollToPosition(list.adapter!!.itemCount - 1)
    settle(wait)
}

/** Swipes the list back to its top, then pulls it down, as a finger does to refresh it. */
internal fun AppDriver.pull() = apply {
    (find("recyclerView") as RecyclerView).scrollToPosition(0)
    // Lets the scroll apply before the gesture starts.
    settle(100)
    val layout = find("refreshLayout") as SwipeRefreshLayout
    val time = SystemClock.uptimeMillis()
    // Four touch events 20 ms apart: down near the top, a small move, a drag to 10 px above the
    // bottom, and a release there. That pull is long enough for the layout to start refreshing.
    listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to layout.height - 10f, MotionEvent.ACTION_UP to layout.height - 10f)
        .forEachIndexed { i, (action, y) -> layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 20L * i, action, layout.width / 2f, y, 0)) }
    // The pull started the spinner. Robolectric draws no frames, so the spinner's animation, whose end hands
    // the refresh to the listener, does not end by itself.
    if (layout.isRefreshing) (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    // Lets the refresh request answer and the list rebuild.
    settle()
}

@RunWith(RobolectricTestRunner::class)
class ArticlesTest {
    private val seed = AppDriver.backend.state.seed

    /** The titles of the seed's articles in a category or its subcategory (all of them for null). */
    private fun titles(category: Long?) =
        seed.articles.filter { category == null || it.categoryId == category || it.subCategoryId == category }.map { it.title["fr"] }.toSet()

    /**
     * Titles of the rows held, read on the assumption that every row is an Article.
     */
    private fun AppDriver.titles() = rows().map { (it as Article).title }

    /**
     * Signed in, on the articles tab, waiting for a first page of 10. runCatching counts a list
     * not yet found as not ready.
     */
    private fun articles() = AppDriver().signIn().click("menu_articles").until { runCatching { rows().size == 10 }.getOrDefault(false) }

    @Test
    fun j22_articlesByCategoryPagedRefreshedAndOpened() {
        val d = articles()
        // One scroll loads a second page. The twelve rows then hold every seed title, so the first
        // page has 10 and the second 2.
        d.scrollDown().until { rows().size == 12 }.scrollDown()
        assertEquals(titles(null), d.titles().toSet())
        assertEquals(12, d.rows().size)

        // The refresh goes back to the first page of 10.
        d.pull().until { rows().size == 10 }
        assertEquals(10, d.rows().size)

        // The expected set is the seed filtered by the id the test pairs with the chosen name,
        // matching either categoryId or subCategoryId.
        d.select("mainCategoriesSpinner", "Grossesse").until { titles().toSet() == titles(1) }
        assertEquals(titles(1), d.titles().toSet())
        d.select("subCategoriesSpinner", "Santé").until { titles().toSet() == titles(12) }
        assertEquals(titles(12), d.titles().toSet())

        val article = d.rows()[0] as Article
        // Opening a row waits for the detail screen's teaser view. Its text and the category path
        // must match the article.
        d.click(article.title!!).until { runCatching { find("teaserTextview") }.isSuccess }
        assertEquals(article.teaser, (d.find("teaserTextview") as TextView).text.toString())
        assertTrue(d.shows("Grossesse / Santé"))
    }

    @Test
    fun categoryFilters_subcategoriesComeAndGoWithTheirCategory() {
        val d = articles()
        d.select("mainCategoriesSpinner", "Grossesse").until { titles().toSet() == titles(1) }
        d.select("subCategoriesSpinner", "Alimentation").until { titles().toSet() == titles(11) }
        assertEquals(titles(11), d.titles().toSet())
        // Its "all" entry goes back to the whole category.
        d.select("subCategoriesSpinner", "Toutes les sous-catégories").until { titles().toSet() == titles(1) }
        assertEquals(titles(1), d.titles().toSet())
        // A category without subcategories hides their spinner.
        d.select("mainCategoriesSpinner", "Démarches").until { titles().toSet() == titles(3) }
        assertEquals(titles(3), d.titles().toSet())
        // find fails when the subcategory spinner is absent, so a failure here means it was
        // hidden.
        assertTrue(runCatching { d.find("subCategoriesSpinner") }.isFailure)
        // Back to all categories, the list starts again at a first page of 10.
        d.select("mainCategoriesSpinner", "Toutes les catégories").until { rows().size == 10 }
        assertEquals(10, d.rows().size)
    }

    @Test
    fun paging_aLateAnswerForTheListLeftIsNotShown() {
        val d = articles()
        // The server holds both answers until the second category is chosen: the next page of all the
        // articles, then the first page of "Bébé".
        synchronized(AppDriver.backend.state) {
            d.scrollDown(300).select("mainCategoriesSpinner", "Bébé", 300)
        }
        // After the lock is released, the stale page for all articles must not be added to the
        // Bébé list.
        d.until { titles().toSet() == titles(2) }.settle()
        // The row count equal to the size of the Bébé set shows no stale rows were appended.
        assertEquals(titles(2).size, d.rows().size)
        assertEquals(titles(2), d.titles().toSet())
    }
}
