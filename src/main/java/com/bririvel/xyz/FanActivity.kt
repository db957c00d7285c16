/*
 * Shows a remote-control screen for one brand record that the caller passes in the intent, under
 * the key BRAND_DATA. onCreate reads that record and shows its name, then builds the IRSender, and
 * only after that calls initView, because every listener uses both fields. Each button and each
 * round-menu position vibrates once through VbUtils and hands a fixed key index, from 0 to 13,
 * together with the brand record to irSender.sendSignalByKey. The key index depends only on which
 * control is tapped.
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

class FanActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before initView runs, so no listener can reach it uninitialised.
     */
    lateinit var irSender: IRSender

    lateinit var brandData: BrandIndex

    companion object {
        /**
         * Intent extra key; the value must be a Serializable BrandIndex.
         */
        const val BRAND_DATA = "brand_data"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        QMUIStatusBarHelper.translucent(this)

        setContentView(R.layout.act_fan)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // The unchecked cast throws during onCreate if the extra is missing or is not a
        // BrandIndex.
        brandData = intent.getSerializableExtra(BRAND_DATA) as BrandIndex
        findViewById<TextView>(R.id.dev_name).text = brandData.brandName

        AdSdk.getInstance().showInterAd(this)

        irSender = IRSender(this)

        initView()
    }

    private fun initView() {

        findViewById<QMUIAlphaImageButton>(R.id.func_power).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(0, brandData)
        }

        findViewById<QMUIAlphaImageButton>(R.id.func_signal).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(1, brandData)
        }

        // The menu position does not match the key index: 0→1, 1→4, 2→2, 3→3 and -1→5, so tapping
        // position 1 sends key 4. Any other value sends nothing and does not vibrate. Key 1 is
        // also sent by func_signal.
        findViewById<DLRoundMenuView>(R.id.mn).setOnMenuClickListener(OnMenuClickListener {
            if (it == 0) {
                VbUtils.vib(this@FanActivity)
                irSender.sendSignalByKey(1, brandData)
            }
            if (it == 2) {
                VbUtils.vib(this@FanActivity)
                irSender.sendSignalByKey(2, brandData)
            }
            if (it == 3) {
                VbUtils.vib(this@FanActivity)
                irSender.sendSignalByKey(3, brandData)
            }
            if (it == 1) {
                VbUtils.vib(this@FanActivity)
                irSender.sendSignalByKey(4, brandData)
            }
            if (it == -1) {
                VbUtils.vib(this@FanActivity)
                irSender.sendSignalByKey(5, brandData)
            }
        })

        // The remaining buttons send keys 6 to 13 in the order they appear here.
        findViewById<QMUIRoundButton>(R.id.vol_plus).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(6, brandData)
        }

        findViewById<QMUIRoundButton>(R.id.vol_minus).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(7, brandData)
        }

        findViewById<QMUIRoundButton>(R.id.shake).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(8, brandData)
        }

        findViewById<QMUIRoundButton>(R.id.wind_level).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(9, brandData)
        }

        findViewById<QMUIRoundButton>(R.id.wind_type).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(10, brandData)
        }

        findViewById<QMUIAlphaImageButton>(R.id.func_back).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(11, brandData)
        }

        findViewById<QMUIAlphaImageButton>(R.id.func_home).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(12, brandData)
        }

        findViewById<QMUIAlphaImageButton>(R.id.func_menu).setOnClickListener {
            VbUtils.vib(this)
            irSender.sendSignalByKey(13, brandData)
        }

    }
}
