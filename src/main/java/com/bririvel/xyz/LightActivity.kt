/*
 * Shows the brand name passed in the intent and vibrates when the switcher image, or any view
 * wired to onFunc, is tapped. It also shows an interstitial ad during onCreate.
 */
package com.bririvel.xyz

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bririvel.xyz.ad.AdSdk
import com.bririvel.xyz.ir.BrandIndex
import com.bririvel.xyz.utils.VbUtils
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

class LightActivity : AppCompatActivity() {
    companion object {
        const val BRAND_DATA = "brand_data"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.translucent(this)
        setContentView(R.layout.act_light)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // The extra must be a non-null BrandIndex, or the cast throws and onCreate fails.
        brandData = intent.getSerializableExtra(BRAND_DATA) as BrandIndex
        findViewById<TextView>(R.id.dev_name).text = brandData.brandName
        findViewById<ImageView>(R.id.switcher).setOnClickListener {
            VbUtils.vib(this)
        }
        AdSdk.getInstance().showInterAd(this)
    }

    /**
     * Assigned in onCreate before any click handler can read it.
     */
    lateinit var brandData: BrandIndex

    /**
     * Takes a View, the signature an XML android:onClick handler needs.
     */
    fun onFunc(view: View) {
        VbUtils.vib(this)
    }
}
