/*
 * Exercises the news, joke, history and wallpaper screens under Robolectric with native graphics.
 * Each test builds an activity, or adds a NewsCellFragment to MainActivity, waits for the
 * asynchronous load with waitFor, and then checks the adapter data and the intent a tap starts.
 * ShadowWallpaper replaces WallpaperManager.setBitmap and keeps the last bitmap in a static field.
 * The wallpaper tests clear that field first and read it at the end. Both wallpaper paths have to
 * pass the reward's 解锁 dialog before anything is set.
 */
package com.bririvel.xyz

import android.app.Activity
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bririvel.xyz.abc.MyMultiTypeDelegate
import com.bririvel.xyz.abc.NewsAdapter
import com.bririvel.xyz.abc.NewsCellFragment
import com.bririvel.xyz.model.News
import com.bririvel.xyz.utils.AssetUtil
import com.bririvel.xyz.widget.JokeAdapter
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.qmuiteam.qmui.widget.QMUITopBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric's own WallpaperManager shadow names a class SDK 35 lacks (WallpaperDescription), so
 * the manager cannot load; this one records the bitmap set.
 */
@Implements(WallpaperManager::class)
class ShadowWallpaper {
    @Implementation
    protected fun setBitmap(bitmap: Bitmap) {
        // The bitmap is kept so the test can compare it, and the real system call is never made.
        set = bitmap
    }

    companion object {
        /**
         * Static, so it lives across tests; each wallpaper test sets it to null first.
         */
        var set: Bitmap? = null
    }
}

/** News, wallpapers, jokes, today in history. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowWallpaper::class])
class ContentTest {

    private fun RecyclerView.tap(position: Int) {
        // Rows arrive asynchronously, so this waits until the holder at position has been laid out
        // before clicking it.
        waitFor { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Each call takes the next recorded intent off Robolectric's queue, so two calls never return
     * the same one.
     */
    private fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity

    private fun newsIn(type: String): Pair<MainActivity, NewsCellFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = NewsCellFragment().apply { arguments = android.os.Bundle().apply { putString("type", type) } }
        // commitNow attaches the fragment synchronously, so its view exists as soon as this
        // returns.
        main.supportFragmentManager.beginTransaction().add(R.id.fragment_content, fragment).commitNow()
        return main to fragment
    }

    /**
     * If the adapter is not set yet, this gives an empty list instead of failing.
     */
    private fun NewsCellFragment.titles(): List<String?> =
        (requireView().findViewById<RecyclerView>(R.id.skill_list).adapter as NewsAdapter?)?.data.orEmpty().map { it.title }

    @Test
    fun newsOfItsTypeShowAndATapOpensTheArticle() {
        val (main, fragment) = newsIn("keji")
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.skill_list)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        val items = (list.adapter as NewsAdapter).data
        assertEquals(listOf("keji"), items.map { it.url!!.split("/")[3] }.distinct())
        list.tap(0)
        val web = started(main)
        assertEquals(WebPage::class.java.name, web.component!!.className)
        assertEquals(items[0].url, web.getStringExtra("data:link"))
    }

    @Test
    fun newsLoadMoreAppendsTheNextPageAndRefreshStartsOver() {
        val (_, fragment) = newsIn("top")
        val layout = fragment.requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        // The first page shows 12 titles. Load more must bring titles not seen before, 16 distinct
        // in all.
        waitFor { fragment.titles().size == 12 }
        val first = fragment.titles()
        layout.autoLoadMore()
        waitFor { fragment.titles().size > 12 }
        assertEquals(16, fragment.titles().toSet().size)
        // autoRefresh is started only after the layout has returned to None from loading more.
        waitFor { layout.state == RefreshState.None }
        layout.autoRefresh()
        waitFor { fragment.titles().size == 12 }
        // Refresh must start over from the first page, giving the same 12 titles in the same
        // order.
        assertEquals(first, fragment.titles())
    }

    @Test
    fun newsWithoutNetworkStayEmptyAndLoadMoreKeepsItsPage() = offline {
        val (_, fragment) = newsIn("top")
        settleIr()
        fragment.requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
        settleIr()
        assertEquals(emptyList<String?>(), fragment.titles())
        // A failed load more must leave page at 1, so the next attempt asks for the same page
        // again.
        assertEquals(1, fragment.page)
    }

    @Test
    fun newsTypeRule() {
        val context = RuntimeEnvironment.getApplication()
        var ad: TTNativeExpressAd? = null
        // A real TT express ad is loaded because an ad item carries one in adInfo.
        TTAdSdk.getAdManager().createAdNative(context).loadNativeExpressAd(
            AdSlot.Builder().setCodeId("950000003").setExpressViewAcceptedSize(300f, 0f).build(),
            object : TTAdNative.NativeExpressAdListener {
                override fun onError(code: Int, msg: String?) {}
                override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) { ad = ads!![0] }
            })
        waitFor { ad != null }
        // news(n) fills the first n picture fields and leaves the rest empty.
        fun news(pics: Int, adInfo: TTNativeExpressAd? = null) =
            News("t", "d", "c", "a", "u", if (pics > 0) "p1" else "", if (pics > 1) "p2" else "",
                if (pics > 2) "p3" else "", "k", 0, adInfo)
        val three = (0..11).map { news(3) }
        val one = (0..11).map { news(1) }
        val delegate = MyMultiTypeDelegate()
        // With three pictures, indexes 3, 7 and 11 get type 4 and indexes 1, 5 and 9 get type 2;
        // all others get 1.
        assertEquals(listOf(1, 2, 1, 4, 1, 2, 1, 4, 1, 2, 1, 4), three.indices.map { delegate.getItemType(three, it) })
        // With one picture, the type 2 slots fall back to 1, while every fourth slot stays 4.
        assertEquals(listOf(1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4), one.indices.map { delegate.getItemType(one, it) })
        val ads = listOf(news(3, ad), news(3, ad), news(3, ad), news(0, ad))
        // Any item with adInfo gets type 3, whatever its pictures or position, even with none.
        assertEquals(listOf(3, 3, 3, 3), ads.indices.map { delegate.getItemType(ads, it) })
    }

    @Test
    fun jokesFillAndLoadMoreAppendsPageTwo() {
        val act = Robolectric.buildActivity(JokeListAct::class.java).setup().get()
        val adapter = act.findViewById<RecyclerView>(R.id.joke_list).adapter as JokeAdapter
        // The first page holds 20 jokes.
        waitFor { adapter.data.size == 20 }
        // The first joke's text must actually be shown in the list's views.
        act.findViewById<View>(R.id.joke_list).withText(adapter.data[0].content!!)
        act.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
        waitFor { adapter.data.size > 20 }
        // After load more there are 26 distinct hashIds, and the merged list must stay newest
        // first by unixtime.
        assertEquals(26, adapter.data.map { it.hashId }.toSet().size)
        assertEquals(adapter.data.sortedByDescending { it.unixtime }, adapter.data)
    }

    @Test
    fun historyListsTheDateAndATapShowsTheDetail() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DailyListAct::class.java)
            .putExtra(DailyListAct.DATE, "1/1")
        val list = Robolectric.buildActivity(DailyListAct::class.java, intent).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.date_list)
        // Date 1/1 gives three events. The third (index 2) has e_id 103, and it has no cover.
        waitFor { rv.adapter!!.itemCount == 3 }
        rv.withText("欧元正式启动")
        rv.tap(2)
        val next = started(list)
        assertEquals(DailyDetailActivity::class.java.name, next.component!!.className)
        assertEquals("103", next.getStringExtra(DailyDetailActivity.E_ID))
        val detail = Robolectric.buildActivity(DailyDetailActivity::class.java, next).setup().get()
        // The top bar title is set only once the detail load arrives, so the test waits for it.
        waitFor { detail.findViewById<QMUITopBar>(R.id.top_bar).title == "欧元正式启动" }
        assert(detail.findViewById<TextView>(R.id.tv_content).text.startsWith("1999年1月1日，欧元"))
        // An event without a cover hides iv_cover completely.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.iv_cover).visibility)
    }

    @Test
    fun wallpaperGridOpensTheImageAndSetsItAfterTheReward() {
        ShadowWallpaper.set = null
        val find = Robolectric.buildActivity(FindActivity::class.java).setup().get()
        val grid = find.findViewById<RecyclerView>(R.id.skill_list)
        val bundled = AssetUtil.getImageList(find)
        // The grid lists every wallpaper bundled in assets.
        waitFor { grid.adapter?.itemCount == bundled.size }
        grid.withText(bundled[1].alt_description)
        grid.tap(1)
        val next = started(find)
        assertEquals(ImageAct::class.java.name, next.component!!.className)
        // ImageAct receives the regular url of the tapped wallpaper.
        assertEquals(bundled[1].urls.regular, next.getStringExtra(ImageAct.IMG))

        val image = Robolectric.buildActivity(ImageAct::class.java, next).setup().get()
        image.findViewById<View>(R.id.add_wallPaper).performClick()
        waitFor { shownDialogWith("解锁") != null }
        // Setting the wallpaper is gated behind the reward dialog, and tapping 解锁 lets it go
        // ahead.
        shownDialogWith("解锁")!!.window!!.decorView.withText("解锁").performClick()
        waitFor { ShadowWallpaper.set != null }
        // The bitmap that was set must be wp2.png from assets, compared by width and by its
        // top-left pixel.
        val asset = android.graphics.BitmapFactory.decodeStream(image.assets.open("wallpaper/wp2.png"))
        assertEquals(asset.width, ShadowWallpaper.set!!.width)
        assertEquals(asset.getPixel(0, 0), ShadowWallpaper.set!!.getPixel(0, 0))
    }

    @Test
    fun wallpaperThatFailsToDownloadSaysSo() {
        ShadowWallpaper.set = null
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageAct::class.java)
            .putExtra(ImageAct.IMG, "http://127.0.0.1:9/none.png")
        val image = Robolectric.buildActivity(ImageAct::class.java, intent).setup().get()
        image.findViewById<View>(R.id.add_wallPaper).performClick()
        waitFor { shownDialogWith("解锁") != null }
        shownDialogWith("解锁")!!.window!!.decorView.withText("解锁").performClick()
        // On failure the app must toast 设置失败, close the 设置中... dialog and set no wallpaper.
        waitFor { irToastText() == "设置失败" }
        assertEquals(null, shownDialogWith("设置中..."))
        assertEquals(null, ShadowWallpaper.set)
    }
}
