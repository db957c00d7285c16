/*
 * Works a TV remote for the BrandIndex passed in the BRAND_DATA extra. onCreate shows the brand
 * name with a note about IR support, asks for an interstitial ad, creates the IRSender and then
 * wires the controls. The power button, the round menu and seven buttons each vibrate and send one
 * fixed key number through IRSender. The round menu's click positions go through a table first,
 * and positions outside it send nothing.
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
import com.dlong.rep.dlroundmenuview.DLRoundMenuView
import com.dlong.rep.dlroundmenuview.Interface.OnMenuClickListener
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton

/**
 * TV remote screen. Each control vibrates, then sends its own key for the brand passed in the
 * intent.
 */
class TVActivity : AppCompatActivity() {
    /**
     * Both fields are set in onCreate before initView, so the listeners can read them.
     */
    lateinit var irSender: IRSender
    lateinit var brandData: BrandIndex

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.translucent(this)
        setContentView(R.layout.act_tv)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // The cast throws if the extra is missing or is not a BrandIndex.
        brandData = intent.getSerializableExtra(BRAND_DATA) as BrandIndex
        findViewById<TextView>(R.id.dev_name).text =
            "${brandData.brandName}（若您的手机没有红外功能将无法使用）"

        AdSdk.getInstance().showInterAd(this)

        irSender = IRSender(this)

        initView()
    }

    private fun initView() {
        // Keys as on the box screen: power 0, pad 1 to 5, volume 6 and 7, back, menu and home 8 to
        // 10; channel up and down are 11 and 12.
        findViewById<QMUIAlphaImageButton>(R.id.func_power).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(0, brandData)
        }

        // Menu positions map to keys as 0→1, 1→4, 2→2, 3→3 and -1→5.
        findViewById<DLRoundMenuView>(R.id.mn).setOnMenuClickListener(OnMenuClickListener {
            // For example, position 1 sends key 4. Any position outside the table returns from the
            // listener before the vibration, so nothing is sent.
            val key = when (it) {
                0 -> 1
                1 -> 4
                2 -> 2
                3 -> 3
                -1 -> 5
                else -> return@OnMenuClickListener
            }
            VbUtils.vib(this@TVActivity)
            // The key is sent at once when its code set is cached; otherwise it goes out after the
            // download finishes.
            irSender.sendSignalByKey(key, brandData)
        })

        findViewById<QMUIRoundButton>(R.id.vol_plus).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(6, brandData)
        }
        findViewById<QMUIRoundButton>(R.id.vol_minus).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(7, brandData)
        }
        findViewById<QMUIAlphaImageButton>(R.id.func_back).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(8, brandData)
        }
        findViewById<QMUIAlphaImageButton>(R.id.func_menu).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(9, brandData)
        }
        findViewById<QMUIAlphaImageButton>(R.id.func_home).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(10, brandData)
        }
        findViewById<QMUIRoundButton>(R.id.ch_plus).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(11, brandData)
        }
        findViewById<QMUIRoundButton>(R.id.ch_minus).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(12, brandData)
        }
    }

    companion object {
        /**
         * This matches the BRAND_DATA keys of the other remote screens.
         */
        const val BRAND_DATA = "brand_data"
    }
}
