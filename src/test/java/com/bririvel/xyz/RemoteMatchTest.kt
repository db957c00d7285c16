/*
 * Walks the add-a-remote flow against the stub server, from the entry buttons through
 * SelectBrandActivity and AdaptActivity to saving, while ShadowIrEmitter records each
 * transmission. brandList builds the brand list for a category number and waits for its adapter.
 * adapt then taps a brand, follows the intent to AdaptActivity and waits until its counter starts
 * with "1/". StubServer overrides and the static send list are reset before each test, so earlier
 * tests cannot change later counts. Saving goes through a sheet dialog found by its tt_save view,
 * and the reward-offer dialogs are answered only when they show.
 */
package com.bririvel.xyz

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bririvel.xyz.ad.AdNet
import com.bririvel.xyz.ad.AdSdk
import com.bririvel.xyz.ir.AcStatusDao
import com.bririvel.xyz.ir.IRSender
import com.bririvel.xyz.ir.IndexDao
import com.bririvel.xyz.model.getTV
import com.bririvel.xyz.stubserver.StubServer
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Add a remote, brand list, match a remote, offline brand lists. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowIrEmitter::class])
class RemoteMatchTest {

    @Before
    fun clear() {
        // Stub response overrides from an earlier test are undone here.
        StubServer.clearOverrides()
        ShadowIrEmitter.sent.clear()
    }

    private fun android.app.Activity.nextBrandType(): Int {
        // Requires the next start to be SelectBrandActivity and returns its brand_type extra. If
        // the extra is missing, the -1 fallback fails the list comparisons.
        val next = shadowOf(this).nextStartedActivity
        assertEquals(SelectBrandActivity::class.java.name, next.component!!.className)
        return next.getIntExtra("brand_type", -1)
    }

    @Test
    fun myDevicesAddOpensTilesThatOpenTheBrandListOfTheirCategory() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.myDevices().requireView().findViewById<View>(R.id.add_device).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AddActivity::class.java.name, intent.component!!.className)
        val add = Robolectric.buildActivity(AddActivity::class.java, intent).setup().get()
        // The six tiles are tapped in order, and each intent is read before the next tap. This
        // gives [1, 7, 2, 4, 10, 13].
        val types = listOf(R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6).map {
            add.findViewById<View>(it).performClick()
            add.nextBrandType()
        }
        assertEquals(listOf(1, 7, 2, 4, 10, 13), types)
    }

    @Test
    fun homeAddButtonsOpenTheBrandListOfTheirCategory() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.findViewById<View>(R.id.add_tv) != null }
        // add_tv opens a picker dialog on every tap: 电视机 leads to type 2 and 网络盒子 to type 4.
        // add_air starts the brand list directly with type 1.
        val types = listOf("电视机", "网络盒子").map { item ->
            main.findViewById<View>(R.id.add_tv).performClick()
            waitFor { shownDialogWith(item) != null }
            shownDialogWith(item)!!.window!!.decorView.withText(item).tapRow()
            main.nextBrandType()
        }
        main.findViewById<View>(R.id.add_air).performClick()
        assertEquals(listOf(2, 4, 1), types + main.nextBrandType())
    }

    private fun brandList(type: Int): SelectBrandActivity {
        val list = Robolectric.buildActivity(
            SelectBrandActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), SelectBrandActivity::class.java).putExtra("brand_type", type)
        ).setup().get()
        // The adapter is set only once the brands have loaded, so callers can read rows as soon as
        // this returns.
        waitFor { list.findViewById<RecyclerView>(R.id.brand_list).adapter != null }
        return list
    }

    /** Picks [brand] in the brand list of [type] and opens the AdaptActivity it starts, loaded. */
    private fun adapt(type: Int, brand: String): AdaptActivity {
        val list = brandList(type)
        list.findViewById<RecyclerView>(R.id.brand_list).withText(brand).tapRow()
        // Picking a brand finishes the list at the same time as it starts AdaptActivity.
        assertTrue(list.isFinishing)
        val next = shadowOf(list).nextStartedActivity
        assertEquals(AdaptActivity::class.java.name, next.component!!.className)
        val adapt = Robolectric.buildActivity(AdaptActivity::class.java, next).setup().get()
        // The "1/" prefix shows that the code sets have loaded and the first is active, e.g. "1/3"
        // for 长虹.
        waitFor { adapt.findViewById<TextView>(R.id.tv_cnt).text.startsWith("1/") }
        return adapt
    }

    @Test
    fun brandListShowsTheServersBrandsAndAPickOpensMatching() {
        val list = brandList(2)
        // Category 2 lists exactly these three brands from the stub server, in this order.
        assertEquals(listOf("长虹", "海信", "索尼"), list.findViewById<RecyclerView>(R.id.brand_list).rowTexts(R.id.tv_name))
        val adapt = adapt(4, "小米")
        assertEquals("小米", adapt.brandData.name)
        assertEquals(4, adapt.brandData.categoryId)
        assertEquals(72, adapt.brandData.id)
        // Brand 72's remote has no power key: the test button shows menu and sends key 9.
        val test = adapt.findViewById<ImageView>(R.id.btn_adapt)
        assertEquals(R.drawable.ic_func_menu, shadowOf(test.drawable).createdFromResId)
        test.performClick()
        waitFor { ShadowIrEmitter.sent.size == 1 }
        // A direct send of key 9 from code set 4021 of brand 72 serves as the reference. Equality
        // with the button's pattern ties the button to that set and key.
        IRSender(adapt).sendSignalByKey(9, savedCodeSet(4021, 4, 72, "小米", R.drawable.tv_holder))
        waitFor { ShadowIrEmitter.sent.size == 2 }
        assertEquals(ShadowIrEmitter.sent[1], ShadowIrEmitter.sent[0])
    }

    @Test
    fun brandListWithoutCategoryFinishes() {
        val list = Robolectric.buildActivity(SelectBrandActivity::class.java).setup().get()
        assertTrue(list.isFinishing)
    }

    /**
     * The save sheet is the last showing dialog that holds a tt_save view. It is null while none
     * is showing.
     */
    private fun saveSheet() = ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && it.findViewById<View>(R.id.tt_save) != null }

    /** Answers the reward offer with "解锁" if the ad layer asks. */
    private fun unlockIfAsked(ask: String) {
        // Each step is null-safe, so the call does nothing when no dialog shows the question.
        shownDialogWith(ask)?.window?.decorView?.withText("解锁")?.performClick()
    }

    @Test
    fun matchingTestsStepsAndSavesATvRemote() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val history = main.myDevices()
        // The list starts empty, so the single row expected at the end must come from this save.
        assertEquals(0, history.adapter!!.itemCount)

        val adapt = adapt(2, "长虹")
        assertEquals("1/3", adapt.findViewById<TextView>(R.id.tv_cnt).text.toString())
        adapt.findViewById<View>(R.id.btn_adapt).performClick()
        waitFor { ShadowIrEmitter.sent.size == 1 }

        // With ads on, the first cancel only offers the reward; unlocking lets later ones step.
        waitFor { AdSdk.getInstance().isAdOpen() && !AdNet.adLimit }
        adapt.findViewById<View>(R.id.cancel).performClick()
        waitFor { shownDialogWith("是否解锁更多数据？") != null }
        // While the offer is showing, the counter stays at the first of the three sets.
        assertEquals("1/3", adapt.findViewById<TextView>(R.id.tv_cnt).text.toString())
        unlockIfAsked("是否解锁更多数据？")
        assertEquals(1, adapt.adCnt)
        adapt.findViewById<View>(R.id.cancel).performClick()
        assertEquals("2/3", adapt.findViewById<TextView>(R.id.tv_cnt).text.toString())
        adapt.findViewById<View>(R.id.btn_adapt).performClick()
        waitFor { ShadowIrEmitter.sent.size == 2 }
        // The second step sends a different pattern from the first, so the counter really moved to
        // another code set.
        assertNotEquals(ShadowIrEmitter.sent[0], ShadowIrEmitter.sent[1])

        adapt.findViewById<View>(R.id.ok).performClick()
        // The unlock question may come before the sheet. Answering it inside the waiting condition
        // lets the sheet appear.
        waitFor { unlockIfAsked("是否解锁此遥控器?"); saveSheet() != null }
        saveSheet()!!.findViewById<View>(R.id.tt_save).performClick()
        val saved = IndexDao(adapt).queryForAll().single()
        // Saving at step 2/3 stores code set 2002 under the brand's name.
        assertEquals(2002, saved.id)
        assertEquals("长虹", saved.brandName)
        val next = shadowOf(adapt).nextStartedActivity
        assertEquals(TVActivity::class.java.name, next.component!!.className)
        // Saving both starts the TV screen and finishes the matching screen.
        assertTrue(adapt.isFinishing)
        // The list in the still-running MainActivity picks up the new row without being rebuilt.
        waitFor { history.adapter!!.itemCount == 1 }
    }

    @Test
    fun matchingSavesAnAirConditionerWithItsState() {
        val adapt = adapt(1, "格力")
        adapt.findViewById<View>(R.id.btn_adapt).performClick()
        waitFor { ShadowIrEmitter.sent.size == 1 }
        adapt.findViewById<View>(R.id.ok).performClick()
        waitFor { unlockIfAsked("是否解锁此遥控器?"); saveSheet() != null }
        saveSheet()!!.findViewById<View>(R.id.tt_save).performClick()
        val saved = IndexDao(adapt).queryForAll().single()
        assertEquals(1001, saved.id)
        // An air conditioner gets a generated primaryId on save, and an AC state row is stored
        // under that id.
        assertNotEquals(0L, saved.primaryId)
        assertNotNull(AcStatusDao(adapt).queryByRemoteId(saved.primaryId))
        val next = shadowOf(adapt).nextStartedActivity
        assertEquals(AirCondActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun lastOrMissingCodeSetToasts() {
        val one = adapt(2, "海信")
        // 海信 has a single code set, so cancelling at 1/1 shows a toast instead of stepping.
        assertEquals("1/1", one.findViewById<TextView>(R.id.tv_cnt).text.toString())
        one.findViewById<View>(R.id.cancel).performClick()
        // irToastText also reads the text inside custom toast views, which getTextOfLatestToast
        // alone can miss.
        waitFor { irToastText() == "没有找到与你设备匹配的数据库" }
        assertEquals("1/1", one.findViewById<TextView>(R.id.tv_cnt).text.toString())

        // A brand without code sets: the test button sends nothing and ok saves nothing.
        val none = brandList(2)
        none.findViewById<RecyclerView>(R.id.brand_list).withText("索尼").tapRow()
        val adapt = Robolectric.buildActivity(AdaptActivity::class.java, shadowOf(none).nextStartedActivity).setup().get()
        // Waits for the loading tip to close, so the toast count below is taken after loading has
        // ended.
        waitFor { shownDialogWith("加载中..") == null }
        // The count taken before the taps makes sure the awaited toast is new, not the one left
        // from 海信 above.
        val toasts = ShadowToast.shownToastCount()
        adapt.findViewById<View>(R.id.btn_adapt).performClick()
        adapt.findViewById<View>(R.id.ok).performClick()
        waitFor { ShadowToast.shownToastCount() > toasts && irToastText() == "没有找到与你设备匹配的数据库" }
        // A brand without code sets leaves both the send list and the saved rows empty.
        assertTrue(ShadowIrEmitter.sent.isEmpty())
        assertTrue(IndexDao(adapt).queryForAll().isEmpty())
    }

    @Test
    fun withoutNetworkBrandListAndMatchingCloseTheirLoadingTip() {
        val list = brandList(2)
        // The tap leaves an AdaptActivity intent queued on `list` for the offline part to use.
        list.findViewById<RecyclerView>(R.id.brand_list).withText("长虹").tapRow()
        offline {
            // A copy of the first list's intent builds a second brand list while offline. Its
            // QMUITipDialog must close even though loading fails.
            Robolectric.buildActivity(SelectBrandActivity::class.java, Intent(list.intent)).setup()
            waitFor { ShadowDialog.getShownDialogs().last { it is QMUITipDialog }.isShowing.not() }
            // The AdaptActivity intent queued by the earlier tap is built offline too, and its
            // loading tip must also close.
            Robolectric.buildActivity(AdaptActivity::class.java, shadowOf(list).nextStartedActivity).setup()
            waitFor { shownDialogWith("加载中..") == null }
        }
    }

    @Test
    fun offlineBrandAdapterShowsTheListsNames() {
        // AddActivity serves only as the context for a RecyclerView built by hand.
        val list = Robolectric.buildActivity(AddActivity::class.java).setup().get()
        val view = RecyclerView(list)
        view.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(list)
        // getTV supplies an offline brand list, which is handed straight to BrandAdapter with no
        // network involved.
        val brands = getTV().toMutableList()
        view.adapter = SelectBrandActivity.BrandAdapter(brands)
        val names = view.rowTexts(R.id.tv_name)
        assertTrue(names.size > 1)
        // Only laid-out rows are compared, so the expected names are cut to as many as fit in the
        // 4000-pixel-high layout.
        assertEquals(brands.map { it.name }.take(names.size), names)
    }
}
