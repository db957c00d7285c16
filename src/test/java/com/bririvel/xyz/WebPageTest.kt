/*
 * Opens the main screen directly, skipping the splash, and taps home-tab views that each start
 * WebPage: one test checks the bundled article loads from assets with its title in the top bar,
 * the other that each article link carries its own https address.
 */
package com.bririvel.xyz

import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.qmuiteam.qmui.widget.QMUITopBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** WebPage from the home tab: the review banner's bundled article and the article links. */
@RunWith(AppTestRunner::class)
class WebPageTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh main screen.
     */
    private val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun tap(id: Int): Intent {
        waitFor { main.supportFragmentManager.fragments.any { it is HomeFragmentV2 && it.isVisible } }
        val home = main.supportFragmentManager.fragments.first { it is HomeFragmentV2 }.requireView()
        home.findViewById<View>(id).performClick()
        // nextStartedActivity takes the intent off the queue, so each tap returns its own: four
        // taps give the four intents read below.
        return shadowOf(main).nextStartedActivity.also {
            assertEquals(WebPage::class.java.name, it.component!!.className)
        }
    }

    @Test
    fun reviewBannerOpensBundledArticle() {
        val title = "2025年度智能电视选购全攻略"
        val intent = tap(R.id.review_banner)
        assertEquals(title, intent.getStringExtra("data:title"))
        val page = Robolectric.buildActivity(WebPage::class.java, intent).setup().get()
        val url = shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        assertEquals("file:///android_asset/tv_review_article.html", url)
        // open throws if the asset is missing, so this checks that the file the URL names is
        // bundled.
        page.assets.open("tv_review_article.html").close()
        assertEquals(title, page.findViewById<QMUITopBar>(R.id.web_top_bar).title.toString())
    }

    @Test
    fun articleLinksOpenTheirOwnPages() {
        val links = listOf(R.id.func1, R.id.func2, R.id.func3, R.id.func5).map { tap(it).getStringExtra("data:link")!! }
        assertTrue(links.all { it.startsWith("https://") })
        // A set of size four means no two links are equal.
        assertEquals(4, links.toSet().size)
    }
}
