/*
 * Hosts the bottom-tab screens, keeping five fragments in mFragments and switching between them
 * with hide/show so each keeps its state once added. initData drops fragments the FragmentManager
 * still holds, builds fresh ones and shows index 0. The navigation listener, setPos and selectTab
 * map the menu ids to indexes 0, 1 and 4. Back press shows an interstitial ad and an exit
 * confirmation. As a native express ad listener, it renders the first loaded ad and shows it once
 * rendering succeeds.
 */
package com.bririvel.xyz

import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bririvel.xyz.abc.NewsCellFragment
import com.bririvel.xyz.ad.AdSdk
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.umeng.commonsdk.UMConfigure
import android.hardware.ConsumerIrManager
import android.view.View

class MainActivity : BaseActivity(), TTAdNative.NativeExpressAdListener {
    /**
     * Index of the fragment now shown; setFragmentPosition hides this one before showing the new
     * one.
     */
    private var lastIndex = 0
    private val mFragments: MutableList<Fragment> = ArrayList()
    var irManager: ConsumerIrManager? = null
    /**
     * Ad load errors are ignored.
     */
    override fun onError(code: Int, msg: String?) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initBottomNavigation()
        initData()
        UMConfigure.init(
            this,
            "YOUR_UMENG_APP_KEY",
            "huawei万能电视遥控器",
            UMConfigure.DEVICE_TYPE_PHONE,
            null
        )
        initEvent()

    }
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun initEvent() {
        // The cast is to a nullable type, so a missing service leaves irManager null and the safe
        // call below yields false.
        irManager = getSystemService(Context.CONSUMER_IR_SERVICE) as ConsumerIrManager?
        if (irManager?.hasIrEmitter() == true) {

        }
    }

    private fun initData() {
        // After a restore, the FragmentManager can still hold fragments from the earlier instance;
        // removing them keeps them from stacking under the new ones.
        if (supportFragmentManager.fragments.size > 0) {
            val fragments = supportFragmentManager.fragments
            for (i in fragments) {
                supportFragmentManager.beginTransaction().remove(i).commit()
            }
        }
        mFragments.clear()
        // List order fixes the indexes setFragmentPosition uses: 0 HomeFragmentV2, 1
        // HistoryFragment, 2 NewsCellFragment, 3 FindFragment, 4 MineFragment.
        mFragments.add(HomeFragmentV2())
        mFragments.add(HistoryFragment())
        mFragments.add(NewsCellFragment())
        mFragments.add(FindFragment())
        mFragments.add(MineFragment())
        setFragmentPosition(0)
    }

    /**
     * super is not called, so the back key never closes the activity directly; leaving goes
     * through the dialog.
     */
    override fun onBackPressed() {
        showInterstitialAdWhenExit()
    }

    private fun showInterstitialAdWhenExit() {
        AdSdk.getInstance().showInterAd(this)

        val builder = QMUIDialog.MessageDialogBuilder(this)
        builder.setMessage("是否要退出当前应用？")
            .addAction(QMUIDialogAction("取消") { dialog, index ->
                dialog.dismiss()
            })
            .addAction(QMUIDialogAction("退出") { dialog, index ->
                dialog.dismiss()
                // Ends the whole process, not just this activity.
                System.exit(0);
            }).create().show()

    }

    private fun initBottomNavigation() {
        findViewById<BottomNavigationView>(R.id.nav_bar).labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        // Only menu1, menu2 and menu5 switch fragments; any other item is still marked selected
        // because the lambda returns true.
        findViewById<BottomNavigationView>(R.id.nav_bar).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.menu1 -> setFragmentPosition(0)
                R.id.menu2 -> setFragmentPosition(1)
                R.id.menu5 -> setFragmentPosition(4)
            }
            true
        }
    }

    /**
     * Example: moving from 0 to 4 hides fragment 0, adds fragment 4 on its first visit, and shows
     * it, all in one transaction. Choosing the current index hides and then shows the same
     * fragment, so it stays visible. commitAllowingStateLoss keeps a switch after
     * onSaveInstanceState from throwing.
     */
    private fun setFragmentPosition(position: Int) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val currentFragment = mFragments[position]
        val lastFragment = mFragments[lastIndex]
        lastIndex = position
        fragmentTransaction.hide(lastFragment)
        if (!currentFragment.isAdded) {
            supportFragmentManager.beginTransaction().remove(currentFragment).commit()
            fragmentTransaction.add(R.id.fragment_content, currentFragment)
        }
        fragmentTransaction.show(currentFragment)
        fragmentTransaction.commitAllowingStateLoss()
    }


    /**
     * Setting selectedItemId fires the navigation listener, which switches the fragment; positions
     * other than 0, 1 and 4 are ignored.
     */
    fun setPos(position: Int) {
        when (position) {
            0 -> findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId = R.id.menu1
            1 -> findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId = R.id.menu2
            4 -> findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId = R.id.menu5
        }
    }

    override fun onNativeExpressAdLoad(mTTAds: MutableList<TTNativeExpressAd>?) {
        // A null or empty list ends here; otherwise only the first ad is used.
        if (mTTAds == null || mTTAds.size == 0) {
            return
        }
        val mTTAd = mTTAds.get(0)
        mTTAd.setExpressInteractionListener(object : TTNativeExpressAd.AdInteractionListener {
            override fun onAdClicked(view: View, type: Int) {
            }

            override fun onAdShow(view: View, type: Int) {
            }

            override fun onRenderFail(view: View, msg: String, code: Int) {
            }

            // The ad is shown over this activity only after rendering succeeds.
            override fun onRenderSuccess(view: View, width: Float, height: Float) {
                mTTAd.showInteractionExpressAd(this@MainActivity)
            }

            override fun onAdDismiss() {
            }
        })
        //调用render开始渲染广告
        mTTAd.render()
    }

    /**
     * Same mapping as setPos.
     */
    fun selectTab(i: Int) {
        when (i) {
            0 -> findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId = R.id.menu1
            1 -> findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId = R.id.menu2
            4 -> findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId = R.id.menu5
        }
    }
}
