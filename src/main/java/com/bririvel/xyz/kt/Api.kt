/*
 * Wraps several third-party HTTP lookups as callback-style calls. Each method issues a GET through
 * RxHttp and parses the JSON body into a model class. It then switches to the Android main thread
 * and hands the parsed result to the caller's Consumer. The location-based calls chain two
 * requests: an IP geolocation lookup supplies the city or province, which then drives the weather
 * or oil query. Every error handler is empty, so when a request fails the callback is simply never
 * invoked.
 */
package com.bririvel.xyz.kt

import com.bririvel.xyz.model.DailyData
import com.bririvel.xyz.model.DailyDetailData
import com.bririvel.xyz.model.JokeData
import com.bririvel.xyz.model.OilListData
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import rxhttp.wrapper.param.RxHttp

object Api {
    fun getWeatherByLoc(callback: Consumer<WeatherData>) {
        RxHttp.get("https://restapi.amap.com/v3/ip?key=YOUR_AMAP_KEY")
            .asClass(GDInfo::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The city from the IP lookup feeds a second request, and only that request's
                // result reaches the caller.
                getWeatherInfo(it.city, callback)
            }, {})
    }

    fun getCalInfo(date: String, callback: Consumer<CalInfo>) {
        RxHttp.get(" http://v.juhe.cn/laohuangli/d?date=$date&key=YOUR_JUHE_CALENDAR_KEY")
            .asClass(CalData::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The caller receives only the unwrapped result, not the CalData envelope.
                callback.accept(it.result)
            }, {})
    }

    fun getDailyInfo(date: String, callback: Consumer<DailyData>) {
        RxHttp.get("http://v.juhe.cn/todayOnhistory/queryEvent.php?date=$date&key=YOUR_JUHE_HISTORY_KEY")
            .asClass(DailyData::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              callback.accept(it)
            }, {})
    }

    fun getDailyDetail(eID: String, callback: Consumer<DailyDetailData>) {
        RxHttp.get("http://v.juhe.cn/todayOnhistory/queryDetail.php?key=YOUR_JUHE_HISTORY_KEY&e_id=$eID")
            .asClass(DailyDetailData::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.accept(it)
            }, {})

    }

    fun getOilByLoc(callback: Consumer<OilListData>) {
        RxHttp.get("https://restapi.amap.com/v3/ip?key=YOUR_AMAP_KEY")
            .asClass(GDInfo::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Passes the IP-derived province onward, since the oil query itself takes no
                // location.
                getOilPrice(callback, it.province)
            }, {})
    }

    private fun getOilPrice(
        callback: Consumer<OilListData>,
        province: String
    ) {
        RxHttp.get("https://apis.juhe.cn/gnyj/query?key=YOUR_JUHE_OIL_KEY")
            .asClass(OilListData::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The oil request sends no province, so the province from the IP lookup is written
                // onto the response for the caller to use.
                it.province = province
                callback.accept(it)
            }, {})
    }

    fun getJokeData(time: String, page: Int, callback: Consumer<JokeData>) {
        // The page size is fixed at 20, so page selects successive blocks of 20, newest first.
        RxHttp.get("https://v.juhe.cn/joke/content/list.php?sort=desc&page=$page&pagesize=20&time=$time&key=YOUR_JUHE_JOKE_KEY")
            .asClass(JokeData::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.accept(it)
            }, {})
    }

    /**
     * For example, "杭州市" reverses to "市州杭", replaceFirst removes its leading "市", and reversing
     * again gives "杭州"; a name without "市" passes through unchanged.
     */
    fun getWeatherInfo(city: String, callback: Consumer<WeatherData>) {
        // Drops the last "市" from the city name before querying
        RxHttp.get("https://apis.juhe.cn/simpleWeather/query?city=${city.reversed().replaceFirst("市","").reversed()}&key=YOUR_JUHE_WEATHER_KEY")
            .asClass(WeatherData::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.accept(it)
            }, {})
    }
}
