/*
 * A custom FrameLayout that inflates a calendar layout into itself and, once XML inflation
 * finishes, requests calendar info for today's date through Api.getCalInfo. The result comes back
 * to initDataView, which fills four text views. Calling setData with another date string repeats
 * the request and refills the same views.
 */
package com.bririvel.xyz.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.bririvel.xyz.R
import com.bririvel.xyz.kt.Api
import com.bririvel.xyz.kt.CalInfo
import java.text.SimpleDateFormat
import java.util.Date

class CalView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_cal, this, true)
    }

    /**
     * This runs only when the view comes from XML; a CalView built in code shows nothing until
     * setData is called.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // The pattern gives a zero-padded year-month-day string, and that string is what setData
        // passes to the API.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val date = sdf.format(Date())
        setData(date)
    }

    fun setData(dateStr: String) {
        Api.getCalInfo(dateStr, ::initDataView)
    }

    /**
     * With a null calInfo, the first view gets null text, but toString on a null value gives the
     * literal text "null" in the other three views.
     */
    private fun initDataView(calInfo: CalInfo?) {
        findViewById<TextView>(R.id.ch_date).text = calInfo?.yinli
        findViewById<TextView>(R.id.tv_wuxing).text = calInfo?.wuxing.toString()
        findViewById<TextView>(R.id.tv_luck).text = calInfo?.yi.toString()
        findViewById<TextView>(R.id.tv_unluck).text = calInfo?.ji.toString()
    }

}
