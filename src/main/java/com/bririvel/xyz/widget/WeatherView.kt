/*
 * A FrameLayout that inflates a weather layout, fetches weather for the current location once it
 * has been inflated, and fills the realtime and four-day forecast views from the result.
 * initDataView does all the binding. It also rebuilds a bottom sheet of cities and districts, and
 * picking an item fetches that district's weather and sends it back through initDataView.
 */
package com.bririvel.xyz.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bririvel.xyz.R
import com.bririvel.xyz.kt.Api
import com.bririvel.xyz.kt.WeatherResult
import com.bririvel.xyz.utils.AssetUtil
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import java.util.Calendar
import java.util.Date
import java.util.Locale

class WeatherView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Maps realtime wid codes to drawables; a wid missing from this map falls back to w4 when
     * binding.
     */
    var iconMap: Map<String, Int> = mapOf("00" to R.drawable.w1, "01" to R.drawable.w2, "02" to R.drawable.w3, "03" to R.drawable.w4)
    // Calendar.DAY_OF_WEEK value to weekday label
    var dayMap: Map<String, String> = mapOf("2" to "周一",
        "3" to "周二",
        "4" to "周三",
        "5" to "周四",
        "6" to "周五",
        "7" to "周六",
        "1" to "周日"
    )
    init {
        initView()
    }

    private fun initView(){
        // attachToRoot is true, so the layout's children become children of this view, which every
        // findViewById lookup relies on.
        LayoutInflater.from(context).inflate(R.layout.layout_weather, this, true)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The framework calls onFinishInflate only when this view is inflated from XML, so a
        // WeatherView created in code never fetches.
        setData()
    }

    private fun setData(){
        // The lambda destructures the response and passes its first component on as the
        // WeatherResult.
        Api.getWeatherByLoc { (weatherResult) ->
            initDataView(weatherResult)
        }
    }

    private fun initDataView(weatherResult: WeatherResult?){
        val city = AssetUtil.getCity(context)
        val builder = QMUIBottomSheet.BottomListSheetBuilder(context)
        // Each entry becomes an item labelled "city district" and tagged with the district, which
        // the click listener sends to getWeatherInfo.
        city.forEach {
            builder.addItem(it.city + " " + it.district, it.district)
        }
        // The dialog is dismissed right after the request starts; the response rebinds through
        // initDataView, which builds a new sheet and replaces the item_loc click listener.
        builder.setOnSheetItemClickListener { dialog, itemView, position, tag ->
            Api.getWeatherInfo(tag) { weatherResultResponse ->
                initDataView(weatherResultResponse.result)
            }
            dialog.dismiss()
        }
        val buildMenu = builder.build()
        findViewById<LinearLayout>(R.id.item_loc).setOnClickListener {
            buildMenu.show()
        }

        findViewById<TextView>(R.id.tv_loc).text = weatherResult?.city

        // The calendar starts at the current time, giving today's date; Calendar.MONTH is
        // zero-based, hence the +1.
        val instance = Calendar.getInstance(Locale.CHINA)

        weatherResult?.future?.let {
            // Entries 0 through 3 of future fill four slots: today and tomorrow get fixed labels,
            // and the later two get weekday labels from dayMap.
            findViewById<TextView>(R.id.tv_date1).text = "今天"
            findViewById<TextView>(R.id.tv_info1).text = "${instance[Calendar.MONTH] + 1}/${instance[Calendar.DATE]}"
            findViewById<TextView>(R.id.iv_info1).text = it[0].weather + "\n" + it[0].temperature

            // Offsets are milliseconds from now: 24 * 3600000 = 86,400,000 is one day, so on 3/31
            // this shows 4/1.
            instance.time = Date(System.currentTimeMillis() + 24 * 3600000)
            findViewById<TextView>(R.id.tv_date2).text = "明天"
            findViewById<TextView>(R.id.tv_info2).text = "${instance[Calendar.MONTH] + 1}/${instance[Calendar.DATE]}"
            findViewById<TextView>(R.id.iv_info2).text = it[1].weather + "\n" + it[1].temperature

            instance.time = Date(System.currentTimeMillis() + 48 * 3600000)
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is turned into a string to
            // match dayMap's keys.
            val day3 = dayMap[instance[Calendar.DAY_OF_WEEK].toString()]
            findViewById<TextView>(R.id.tv_date3).text = day3
            findViewById<TextView>(R.id.tv_info3).text = "${instance[Calendar.MONTH] + 1}/${instance[Calendar.DATE]}"
            findViewById<TextView>(R.id.iv_info3).text = it[2].weather + "\n" + it[2].temperature

            instance.time = Date(System.currentTimeMillis() + 72 * 3600000)
            val day4 = dayMap[instance[Calendar.DAY_OF_WEEK].toString()]
            findViewById<TextView>(R.id.tv_date4).text = day4
            findViewById<TextView>(R.id.tv_info4).text = "${instance[Calendar.MONTH] + 1}/${instance[Calendar.DATE]}"
            findViewById<TextView>(R.id.iv_info4).text = it[3].weather + "\n" + it[3].temperature
        }

        weatherResult?.realtime?.let {
            // A null or unmapped wid shows w4.
            if (iconMap[it.wid] == null){
                findViewById<ImageView>(R.id.iv_now).setImageResource(R.drawable.w4)
            }else{
                findViewById<ImageView>(R.id.iv_now).setImageResource(iconMap[it.wid]!!)
            }
            findViewById<TextView>(R.id.tv_info).text = it.info
            findViewById<TextView>(R.id.tv_temp).text = it.temperature
            findViewById<TextView>(R.id.tv_wind_level).text = it.power
            findViewById<TextView>(R.id.tv_wind_direct).text = it.direct
            findViewById<TextView>(R.id.tv_air_level).text = it.aqi
            findViewById<TextView>(R.id.tv_wet_level).text = it.humidity
        }
    }

}
