/*
 * Shows an infrared remote-control screen for one brand passed in through the intent, and turns
 * each button or round-menu press into a short vibration followed by an IRSender.sendSignalByKey
 * call with a numeric key and the stored BrandIndex. onCreate reads the brand, shows its name,
 * requests an interstitial ad, builds the IRSender and then calls initView, which wires the
 * listeners. Both lateinit fields must be set before initView runs, because every listener reads
 * them. For brandId 72 the power and volume controls are recolored and left without listeners,
 * while the round menu and the back, menu and home buttons are wired for every brand.
 */
package com.bririvel.xyz

import android.content.res.ColorStateList
import android.graphics.Color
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
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButtonDrawable
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundFrameLayout
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundLinearLayout

class BoxActivity : AppCompatActivity() {
    /**
     * Assigned once in onCreate before initView; reading either field earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var irSender: IRSender
    lateinit var brandData: BrandIndex


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.translucent(this)
        setContentView(R.layout.act_box)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // The cast throws if the BRAND_DATA extra is absent or holds another type, so callers must
        // put a BrandIndex under that key.
        val brand: BrandIndex = intent.getSerializableExtra(BRAND_DATA) as BrandIndex
        brandData = brand
        findViewById<TextView>(R.id.dev_name).let {
            it.text = "${brand.brandName}（若您的手机没有红外功能将无法使用）"
        }

        AdSdk.getInstance().showInterAd(this)

        irSender = IRSender(this)

        // Runs last so that irSender and brandData are both assigned before any listener built
        // there can fire.
        initView()
    }

    private fun initView() {
        // For brand 72 the power frame, both volume buttons and the volume layout get a fixed
        // background color and no click listeners, so pressing them sends nothing. Other brands
        // skip the recolor and wire power to key 0, volume up to key 6 and volume down to key 7.
        if (brandData.brandId == 72) {
            // Each cast assumes the view's background is a QMUIRoundButtonDrawable and throws
            // ClassCastException if it is not.
            findViewById<QMUIRoundFrameLayout>(R.id.power).background.let {
                (it as QMUIRoundButtonDrawable).setBgData(ColorStateList.valueOf(Color.parseColor("#cccccc")))
            }
            findViewById<QMUIRoundButton>(R.id.vol_plus).background.let {
                (it as QMUIRoundButtonDrawable).setBgData(ColorStateList.valueOf(Color.parseColor("#cccccc")))
            }
            findViewById<QMUIRoundButton>(R.id.vol_minus).background.let {
                (it as QMUIRoundButtonDrawable).setBgData(ColorStateList.valueOf(Color.parseColor("#cccccc")))
            }
            findViewById<QMUIRoundLinearLayout>(R.id.vol_layout).background.let {
                (it as QMUIRoundButtonDrawable).setBgData(ColorStateList.valueOf(Color.parseColor("#cccccc")))
            }
        } else {
            findViewById<QMUIAlphaImageButton>(R.id.func_power).setOnClickListener {
                VbUtils.vib(this@BoxActivity)
                irSender.sendSignalByKey(0, brandData)
            }
            findViewById<QMUIRoundButton>(R.id.vol_plus).setOnClickListener {
                VbUtils.vib(this@BoxActivity)
                irSender.sendSignalByKey(6, brandData)
            }
            findViewById<QMUIRoundButton>(R.id.vol_minus).setOnClickListener {
                VbUtils.vib(this@BoxActivity)
                irSender.sendSignalByKey(7, brandData)
            }
        }

        findViewById<DLRoundMenuView>(R.id.mn).let {
            it.setOnMenuClickListener(object : OnMenuClickListener {
                // Menu positions map to keys out of order: 0 sends 1, 1 sends 4, 2 sends 2, 3
                // sends 3 and -1 sends 5. For example, a press reported as position 1 vibrates and
                // sends key 4. Each value matches at most one test, and any other position does
                // nothing.
                override fun OnMenuClick(position: Int) {
                    if (position == 0) {
                        VbUtils.vib(this@BoxActivity)
                        irSender.sendSignalByKey(1, brandData)
                    }
                    if (position == 2) {
                        VbUtils.vib(this@BoxActivity)
                        irSender.sendSignalByKey(2, brandData)
                    }
                    if (position == 3) {
                        VbUtils.vib(this@BoxActivity)
                        irSender.sendSignalByKey(3, brandData)
                    }
                    if (position == 1) {
                        VbUtils.vib(this@BoxActivity)
                        irSender.sendSignalByKey(4, brandData)
                    }
                    if (position == -1) {
                        VbUtils.vib(this@BoxActivity)
                        irSender.sendSignalByKey(5, brandData)
                    }
                }
            })
        }

        // Back, menu and home send keys 8, 9 and 10 for every brand, outside the brand 72 check.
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
    }

    companion object {
        /**
         * Intent key under which callers must put the Serializable BrandIndex that onCreate reads.
         */
        const val BRAND_DATA = "brand_data"
    }
}
