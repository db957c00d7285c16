/*
 * Shows the about screen: a back button that closes it, a title taken from string resources, and
 * the installed app version read at runtime.
 */
package com.bririvel.xyz

import android.os.Bundle
import android.widget.TextView
import com.qmuiteam.qmui.util.QMUIPackageHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class AboutActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_about_us)
        initTopBar()
    }

    private fun initTopBar() {
        findViewById<QMUITopBarLayout>(R.id.about_us_topbar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        findViewById<QMUITopBarLayout>(R.id.about_us_topbar).setTitle(
            resources.getString(R.string.about_us)
        )
        // The version comes from QMUIPackageHelper for this context, so the label always shows the
        // installed build with a fixed prefix.
        findViewById<TextView>(R.id.version).text =
            String.format("当前版本: v%s", QMUIPackageHelper.getAppVersion(this))
    }



}
