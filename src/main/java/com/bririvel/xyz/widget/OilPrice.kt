/*
 * A fuel-price card that asks Api.getOilByLoc for the user's province and a list of per-city
 * prices once XML inflation finishes. updateInfo then picks the matching record and shows one
 * grade's price. Four grade buttons change oilType and recolor themselves through the shared
 * curSelect, and tapping the location text opens a bottom sheet that changes province. Every
 * change goes back through updateInfo, which reads the three fields province, oilPriceList and
 * oilType.
 */
package com.bririvel.xyz.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bririvel.xyz.R
import com.bririvel.xyz.kt.Api
import com.bririvel.xyz.model.OilData
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton

class OilPrice @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * This is the record whose prices are on screen. It keeps its old value when a new province
     * matches no record.
     */
    var oilData: OilData? = null
    var oilPriceList: List<OilData>? = null
    var province: String? = ""
    /**
     * The values 1 to 4 select the o92, o95, o98 and o0 fields in updateInfo, and any other value
     * leaves the price text unchanged.
     */
    var oilType = 1 // 92

    /**
     * This holds the button that is currently highlighted, so resetColor can restore it before
     * another button is highlighted.
     */
    var curSelect: QMUIRoundButton? = null

    init {
        initView()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The callback fills province and the city list, then redraws. Until it runs, the list is
        // null and the location sheet is empty.
        Api.getOilByLoc { data ->
            province = data.province
            oilPriceList = data.result
            updateInfo()
        }
    }

    private fun updateInfo() {
        findViewById<TextView>(R.id.tv_location).text = province
        // A record matches when its city equals province or appears anywhere inside it. For
        // example, province "XY1" and city "XY" give indexOf 0, so that record matches. Later
        // matches overwrite earlier ones, so the last match in the list wins. An empty city always
        // matches, because indexOf of an empty string is 0.
        oilPriceList?.forEach { data ->
            if (data.city == province || province?.indexOf(data.city)!! > -1) {
                oilData = data
            }
        }
        when (oilType) {
            1 -> {
                findViewById<TextView>(R.id.tv_price).text = oilData?.o92
                findViewById<TextView>(R.id.tv_oil_type).text = "我的汽油：92#"
            }
            2 -> {
                findViewById<TextView>(R.id.tv_price).text = oilData?.o95
                findViewById<TextView>(R.id.tv_oil_type).text = "我的汽油：95#"
            }
            3 -> {
                findViewById<TextView>(R.id.tv_price).text = oilData?.o98
                findViewById<TextView>(R.id.tv_oil_type).text = "我的汽油：98#"
            }
            4 -> {
                findViewById<TextView>(R.id.tv_price).text = oilData?.o0
                findViewById<TextView>(R.id.tv_oil_type).text = "我的柴油：0#"
            }
        }
    }

    private fun initView() {
        FrameLayout.inflate(context, R.layout.view_oil_price, this)
        // This starts on the first button, which agrees with the default oilType of 1.
        curSelect = findViewById(R.id.tv_oil1)
        findViewById<QMUIRoundButton>(R.id.tv_oil1).setOnClickListener {
            // resetColor must run before curSelect is reassigned. Otherwise it would restore the
            // colors of the button just tapped instead of the previous one.
            resetColor()
            curSelect = findViewById(R.id.tv_oil1)

            val button: QMUIRoundButton? = findViewById(R.id.tv_oil1)
            button?.backgroundTintList = resources.getColorStateList(R.color.oil_select)
            button?.setTextColor(Color.parseColor("#FFFFFF"))

            oilType = 1
            updateInfo()
        }
        findViewById<QMUIRoundButton>(R.id.tv_oil2).setOnClickListener {
            resetColor()
            curSelect = findViewById(R.id.tv_oil2)
            val button: QMUIRoundButton? = findViewById(R.id.tv_oil2)
            button?.backgroundTintList = resources.getColorStateList(R.color.oil_select)
            button?.setTextColor(Color.parseColor("#FFFFFF"))
            oilType = 2
            updateInfo()
        }
        findViewById<QMUIRoundButton>(R.id.tv_oil3).setOnClickListener {
            resetColor()
            curSelect = findViewById(R.id.tv_oil3)
            val button: QMUIRoundButton? = findViewById(R.id.tv_oil3)
            button?.backgroundTintList = resources.getColorStateList(R.color.oil_select)
            button?.setTextColor(Color.parseColor("#FFFFFF"))
            oilType = 3
            updateInfo()
        }
        findViewById<QMUIRoundButton>(R.id.tv_oil4).setOnClickListener {
            resetColor()
            curSelect = findViewById(R.id.tv_oil4)
            val button: QMUIRoundButton? = findViewById(R.id.tv_oil4)
            button?.backgroundTintList = resources.getColorStateList(R.color.oil_select)
            button?.setTextColor(Color.parseColor("#FFFFFF"))
            oilType = 4
            updateInfo()
        }
        // The sheet lists one item per record's city. Picking an item sets province to that item's
        // tag and redraws.
        findViewById<TextView>(R.id.tv_location).setOnClickListener {
            val builder = QMUIBottomSheet.BottomListSheetBuilder(context)
            oilPriceList?.forEach {
                builder.addItem(it.city)
            }
            builder.setOnSheetItemClickListener { dialog: QMUIBottomSheet, itemView: View, position: Int, tag: String? ->
                province = tag
                updateInfo()
                dialog.dismiss()
            }
            builder.build().show()
        }
    }

    /**
     * This sets the previous button back to dark text and the oil_normal tint. When nothing is
     * selected, both calls are skipped.
     */
    private fun resetColor() {
        curSelect?.setTextColor(Color.parseColor("#333333"))
        curSelect?.backgroundTintList = resources.getColorStateList(R.color.oil_normal)
    }

}
