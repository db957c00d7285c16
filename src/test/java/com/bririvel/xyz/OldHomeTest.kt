/*
 * Exercises the old home fragment and the widgets on TipActivity against the stub server, whose
 * base URL is read from the stub.server system property. homeIn adds a HomeFragment to
 * MainActivity's content container with a synchronous transaction and returns both the activity
 * and the fragment's view. almanac asks the stub server directly, so the expected text comes from
 * the same data the app receives. Tests poll the views with waitFor until the answers land, and
 * dialog pickers are answered by row text through pick.
 */
package com.bririvel.xyz

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bririvel.xyz.utils.AssetUtil
import com.google.gson.JsonParser
import com.necer.calendar.EmuiCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.net.URL
import java.time.LocalDate

/** Old home, widgets (calendar almanac, weather, oil price), skills. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OldHomeTest {

    private fun homeIn(): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = HomeFragment()
        // commitNow runs the transaction before returning, so requireView on the next line already
        // has a view.
        main.supportFragmentManager.beginTransaction().add(R.id.fragment_content, home).commitNow()
        return main to home.requireView()
    }

    /** The stub server's almanac for [date], asked directly: its yinli (the day's cyclic name). */
    private fun almanac(date: LocalDate): String {
        // LocalDate.toString gives the ISO form, e.g. 2024-03-05, for the date parameter.
        val url = "${System.getProperty("stub.server")}/laohuangli/d?date=$date&key=YOUR_JUHE_CALENDAR_KEY"
        // Reads result.yinli from the JSON reply. A missing field throws and fails the test.
        return JsonParser.parseString(URL(url).readText()).asJsonObject["result"].asJsonObject["yinli"].asString
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Takes the next started intent of `from` and gives its component class name. If nothing was
     * started, the dereference throws.
     */
    private fun opened(from: Activity): String = shadowOf(from).nextStartedActivity.component!!.className

    @Test
    fun homeCalendarShowsTodayThenATappedDatesAlmanac() {
        val (_, home) = homeIn()
        val cal = home.findViewById<View>(R.id.cal_view)
        waitFor { cal.text(R.id.ch_date) == almanac(LocalDate.now()) }
        // The view and the calendar each ask for today; let the later answer land before a tap.
        Thread.sleep(300)
        waitFor { true }
        // Up to three days of the current month, never today. For example, on the 2nd this gives
        // the 1st and 3rd, so each tap moves the selection to a new date.
        val days = (1..3).filter { it != LocalDate.now().dayOfMonth }.map { LocalDate.now().withDayOfMonth(it) }
        val calendar = home.findViewById<EmuiCalendar>(R.id.miui9Calendar)
        for (day in days) {
            // The day cell is found by its day-number text inside the calendar view.
            calendar.withText(day.dayOfMonth.toString()).performClick()
            waitFor { cal.text(R.id.ch_date) == almanac(day) }
        }
        // Guards the test itself: if the stub gave two days the same name, the waits above would
        // pass without showing that a tap changed anything.
        assertNotEquals(almanac(days[0]), almanac(days[1]))
    }

    @Test
    fun homeWidgetsWithoutNetworkStayEmpty() = offline {
        val (_, home) = homeIn()
        settleIr()
        assertEquals("", home.text(R.id.ch_date))
    }

    @Test
    fun homeItemsAndBannerOpenWhatTheyName() {
        val (main, home) = homeIn()
        // Each tap is read with its own opened() call, so every intent stays matched to the view
        // that started it.
        home.findViewById<View>(R.id.top_item2).performClick()
        assertEquals(JokeListAct::class.java.name, opened(main))
        home.findViewById<View>(R.id.top_item3).performClick()
        assertEquals(FindActivity::class.java.name, opened(main))
        home.findViewById<View>(R.id.top_item4).performClick()
        assertEquals(SkillActivity::class.java.name, opened(main))
        home.findViewById<View>(R.id.banner).performClick()
        assertEquals(TipActivity::class.java.name, opened(main))
        // top_item1 starts no activity. Instead, the HistoryFragment tab becomes visible.
        home.findViewById<View>(R.id.top_item1).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is HistoryFragment && it.isVisible } }
    }

    private fun pick(row: String) {
        // The picker dialog may appear late, so it is waited for. tapRow then climbs from the
        // row's text to its nearest clickable parent.
        waitFor { shownDialogWith(row) != null }
        shownDialogWith(row)!!.window!!.decorView.withText(row).tapRow()
    }

    @Test
    fun weatherShowsTheLocatedCityThenAPickedOne() {
        val tip = Robolectric.buildActivity(TipActivity::class.java).setup().get()
        val weather = tip.findViewById<View>(R.id.weather_view)
        // The IP lookup places 127.0.0.1 in 杭州市; the query drops its 市.
        waitFor { weather.text(R.id.tv_loc) == "杭州" }
        // Temperature and the day entries come from the stub server's weather data for that city.
        // Each info field holds the condition and low/high on two lines.
        assertEquals("18", weather.text(R.id.tv_temp))
        assertEquals("多云\n14/21℃", weather.text(R.id.iv_info1))
        assertEquals("晴\n12/22℃", weather.text(R.id.iv_info4))
        // item_loc opens a city picker. Picking "北京市 海淀" must change the shown place to 北京 and
        // reload temperature and wind.
        weather.findViewById<View>(R.id.item_loc).performClick()
        pick("北京市 海淀")
        waitFor { weather.text(R.id.tv_loc) == "北京" }
        assertEquals("9", weather.text(R.id.tv_temp))
        assertEquals("西北风", weather.text(R.id.tv_wind_direct))
    }

    @Test
    fun oilPriceShowsTheLocatedProvinceAndFollowsFuelAndProvincePicks() {
        val tip = Robolectric.buildActivity(TipActivity::class.java).setup().get()
        val oil = tip.findViewById<View>(R.id.oil_price)
        // 浙江省 is listed as 浙江.
        waitFor { oil.text(R.id.tv_price) == "7.59" }
        assertEquals("浙江省", oil.text(R.id.tv_location))
        assertEquals("我的汽油：92#", oil.text(R.id.tv_oil_type))
        // Fuel picks change price and label with no wait, so they use prices already loaded for
        // the shown province.
        oil.findViewById<View>(R.id.tv_oil2).performClick()
        assertEquals("8.07" to "我的汽油：95#", oil.text(R.id.tv_price) to oil.text(R.id.tv_oil_type))
        oil.findViewById<View>(R.id.tv_oil4).performClick()
        assertEquals("7.23" to "我的柴油：0#", oil.text(R.id.tv_price) to oil.text(R.id.tv_oil_type))
        // The province picker is a dialog. The price is checked only after the location label
        // shows the picked province.
        oil.findViewById<View>(R.id.tv_location).performClick()
        pick("广东")
        waitFor { oil.text(R.id.tv_location) == "广东" }
        assertEquals("7.26", oil.text(R.id.tv_price))
    }

    @Test
    fun skillsListTheBundledEntriesAndATapOpensTheLink() {
        val act = Robolectric.buildActivity(SkillActivity::class.java).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.skill_list)
        // The expected entries come from AssetUtil.getSkillList, and the adapter must hold exactly
        // that many.
        val skills = AssetUtil.getSkillList(act)
        assertEquals(skills.size, list.adapter!!.itemCount)
        // The second entry's title must be found in the list before its view holder is used.
        list.withText(skills[1].title)
        waitFor { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val web = shadowOf(act).nextStartedActivity
        assertEquals(WebPage::class.java.name, web.component!!.className)
        // The link is passed under the "data:link" extra.
        assertEquals(skills[1].link, web.getStringExtra("data:link"))
    }
}
