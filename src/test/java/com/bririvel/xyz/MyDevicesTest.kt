/*
 * Checks the saved-remotes list on the "my devices" tab and the clear-cache row, using the app
 * database shared by the DAOs. Each test writes BrandIndex rows through IndexDao before
 * MainActivity is built, so HistoryFragment finds them when it sets up. The row helpers measure
 * and lay out the RecyclerView by hand before reading row names. ShadowIrEmitter keeps every
 * transmission in a static list, which is cleared before each test. The cache test reads the
 * cache_file_info table directly to see what downloads were recorded.
 */
package com.bririvel.xyz

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bririvel.xyz.ir.BrandIndex
import com.bririvel.xyz.ir.IndexDao
import com.bririvel.xyz.model.DatabaseHelp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** My devices, clear cache. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowIrEmitter::class])
class MyDevicesTest {

    @Before
    fun clear() {
        // The list is static, so patterns from an earlier test would otherwise break the size
        // counts below.
        ShadowIrEmitter.sent.clear()
    }

    private fun HistoryFragment.list() = requireView().findViewById<RecyclerView>(R.id.history_list)

    private fun HistoryFragment.rows(): List<String> = list().rowTexts(R.id.tv_name)

    /** Long-presses the row at [position] and answers "删除". */
    private fun HistoryFragment.delete(position: Int) {
        // rowTexts measures and lays out the list. Without that, getChildAt finds no child views
        // on a list that has never had a layout pass.
        rows() // lays the rows out
        list().getChildAt(position).performLongClick()
        // The question dialog may show after the long press returns, so it is waited for before
        // its button is looked up by text.
        waitFor { shownDialogWith("是否删除这条记录？") != null }
        shownDialogWith("是否删除这条记录？")!!.window!!.decorView.withText("删除").performClick()
    }

    @Test
    fun savedRemotesShowOpenByCategoryAndDelete() {
        val app = RuntimeEnvironment.getApplication()
        IndexDao(app).add(savedCodeSet(2001, 2, 21, "长虹", R.drawable.tv_holder))
        // Only the second code set gets primaryId 7, so the extra checked further down can be
        // traced to this row.
        IndexDao(app).add(savedCodeSet(1001, 1, 1, "格力", R.drawable.air_holder).apply { primaryId = 7L })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val history = main.myDevices()
        assertEquals(listOf("长虹", "格力"), history.rows())

        // Each click is followed by its own nextStartedActivity read, so the two intents line up
        // with rows 0 and 1.
        val opened = (0..1).map {
            history.list().getChildAt(it).performClick()
            shadowOf(main).nextStartedActivity
        }
        // The category picks the screen here: categoryId 2 opened TVActivity and categoryId 1
        // opened AirCondActivity.
        assertEquals(listOf(TVActivity::class.java.name, AirCondActivity::class.java.name), opened.map { it.component!!.className })
        // The BrandIndex travels as a Serializable extra, and its primaryId must come through
        // unchanged.
        assertEquals(7L, (opened[1].getSerializableExtra("brand_data") as BrandIndex).primaryId)

        history.delete(0)
        // After the list updates, the DAO query confirms the row is gone from storage and not just
        // from the adapter.
        waitFor { history.rows() == listOf("格力") }
        assertEquals(listOf("格力"), IndexDao(app).queryForAll().map { it.brandName })
    }

    @Test
    fun twoRemotesOfOneCodeSetCoexistAndDeleteRemovesTheOneShown() {
        val app = RuntimeEnvironment.getApplication()
        // Both rows share id 2001, categoryId and brandId and differ only in name. Deleting by
        // code-set id alone would remove both, but the assertions require only the second one to
        // go.
        IndexDao(app).add(savedCodeSet(2001, 2, 21, "长虹 客厅", R.drawable.tv_holder))
        IndexDao(app).add(savedCodeSet(2001, 2, 21, "长虹 卧室", R.drawable.tv_holder))
        val history = Robolectric.buildActivity(MainActivity::class.java).setup().get().myDevices()
        assertEquals(listOf("长虹 客厅", "长虹 卧室"), history.rows())
        history.delete(1)
        waitFor { history.rows() == listOf("长虹 客厅") }
        assertEquals(listOf("长虹 客厅"), IndexDao(app).queryForAll().map { it.brandName })
    }

    @Test
    fun deleteStillRefreshesTheListAfterItsViewIsRebuilt() {
        val app = RuntimeEnvironment.getApplication()
        IndexDao(app).add(savedCodeSet(2001, 2, 21, "长虹", R.drawable.tv_holder))
        IndexDao(app).add(savedCodeSet(1001, 1, 1, "格力", R.drawable.air_holder))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val history = main.myDevices()
        // Detaching and then reattaching destroys and recreates the fragment's view while keeping
        // the same fragment. The delete below therefore runs on a new RecyclerView, and the list
        // must still refresh.
        main.supportFragmentManager.beginTransaction().detach(history).commitNow()
        main.supportFragmentManager.beginTransaction().attach(history).commitNow()
        history.delete(0)
        waitFor { history.rows() == listOf("格力") }
    }

    /**
     * Returns the id of every cache row through the app's own database helper. `use` closes the
     * cursor even if reading fails.
     */
    private fun cachedRows(): List<Int> {
        val db = DatabaseHelp.getHelp(RuntimeEnvironment.getApplication()).readableDatabase
        // generateSequence stops at the first null, which comes when moveToNext has no more rows.
        // An empty table gives an empty list.
        return db.rawQuery("SELECT id FROM cache_file_info", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList()
        }
    }

    @Test
    fun clearCacheEmptiesTheCacheAndTheNextSendDownloadsAgain() {
        val app = RuntimeEnvironment.getApplication()
        val tv = Robolectric.buildActivity(
            TVActivity::class.java,
            Intent(app, TVActivity::class.java).putExtra("brand_data", savedCodeSet(2001, 2, 21, "长虹", R.drawable.tv_holder))
        ).setup().get()
        // The first power press downloads the code set. After its one transmission, exactly one
        // cache row with id 1 exists.
        tv.findViewById<View>(R.id.func_power).performClick()
        waitFor { ShadowIrEmitter.sent.size == 1 }
        assertEquals(listOf(1), cachedRows())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The clean row is looked up on the activity's view tree once MineFragment is visible.
        main.selectTab(4)
        waitFor { main.supportFragmentManager.fragments.any { it is MineFragment && it.isVisible } }
        main.findViewById<View>(R.id.item_clean).performClick()
        // Checked straight after the click with no wait, so clearing has to finish on the click's
        // own path.
        assertEquals(emptyList<Int>(), cachedRows())

        // Not kept any more: the key waits for a new download, which lists the file again.
        tv.findViewById<View>(R.id.func_power).performClick()
        assertEquals(1, ShadowIrEmitter.sent.size)
        waitFor { ShadowIrEmitter.sent.size == 2 }
        // The set downloaded again must give the same pattern as the copy that was cleared.
        assertEquals(ShadowIrEmitter.sent[0], ShadowIrEmitter.sent[1])
        // The new download adds one cache row again, with id 1 once more.
        assertEquals(listOf(1), cachedRows())
    }
}
