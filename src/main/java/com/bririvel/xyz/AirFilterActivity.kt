/*
 * Works the remote of an air purifier whose BrandIndex arrives in the BRAND_DATA extra. onCreate
 * shows that brand's name, asks the ad layer for an interstitial, creates the IRSender and then
 * wires the buttons. Each of the four buttons vibrates and sends one fixed key of that code set
 * through IRSender. Unlike the air-conditioner screen, no state is kept, so the same button always
 * sends the same key.
 */
package com.bririvel.xyz

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bririvel.xyz.ad.AdSdk
import com.bririvel.xyz.ir.BrandIndex
import com.bririvel.xyz.ir.IRSender
import com.bririvel.xyz.utils.VbUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton

/**
 * Air purifier remote screen. Each control vibrates, then sends its own key for the brand passed
 * in the intent.
 */
class AirFilterActivity : AppCompatActivity() {
    lateinit var irSender: IRSender
    lateinit var brandData: BrandIndex

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.translucent(this)
        setContentView(R.layout.act_air_filter)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // The cast throws if the extra is missing or holds another type, so whoever opens this
        // screen must put a BrandIndex under BRAND_DATA.
        brandData = intent.getSerializableExtra(BRAND_DATA) as BrandIndex
        findViewById<TextView>(R.id.dev_name).text = brandData.brandName

        AdSdk.getInstance().showInterAd(this)

        // IRSender keeps only the application context taken from this activity.
        irSender = IRSender(this)

        // This must follow the two assignments above: every listener reads both lateinit fields,
        // and reading one that is unset throws UninitializedPropertyAccessException.
        initView()
    }

    private fun initView() {
        // Keys: power 0, mode 1, wind speed 2, timer 3.
        findViewById<QMUIAlphaImageButton>(R.id.func_power).setOnClickListener {
            VbUtils.vib(this)
            // When the code set's binary is already cached the key goes out at once; otherwise it
            // is downloaded first and sent afterwards on the main thread.
            irSender.sendSignalByKey(0, brandData)
        }
        findViewById<QMUIRoundButton>(R.id.mode).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(1, brandData)
        }
        findViewById<QMUIRoundButton>(R.id.wind_level).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(2, brandData)
        }
        findViewById<QMUIRoundButton>(R.id.timer).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(3, brandData)
        }
    }

    companion object {
        /**
         * This is the same string as the BRAND_DATA keys of AirCondActivity and TVActivity.
         */
        const val BRAND_DATA = "brand_data"
    }
}
