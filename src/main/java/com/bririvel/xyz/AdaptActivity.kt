/*
 * Helps the user find which candidate IR code set for one chosen brand works on their device, then
 * saves that set. onCreate reads the BrandEntity from the intent, fetches candidate BrandIndex
 * entries from a server into indexList, and wires the buttons. cnt is the shared cursor into that
 * list. The test button sends a signal from indexList[cnt], the cancel button moves cnt forward
 * (at times behind a rewarded ad), and the ok button saves indexList[cnt] and opens the remote
 * screen for the brand's category.
 */
package com.bririvel.xyz

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import com.blankj.utilcode.util.ToastUtils
import com.bririvel.xyz.ad.AdNet
import com.bririvel.xyz.ad.AdSdk
import com.bririvel.xyz.ir.AcStatus
import com.bririvel.xyz.ir.AcStatusDao
import com.bririvel.xyz.ir.BrandEntity
import com.bririvel.xyz.ir.BrandIndex
import com.bririvel.xyz.ir.BrandIndexInfo
import com.bririvel.xyz.ir.IRSender
import com.bririvel.xyz.ir.IndexDao
import com.bririvel.xyz.utils.VbUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import rxhttp.wrapper.param.RxHttp

class AdaptActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any listener can fire and closed in onDestroy, so every signal on
     * this screen goes through this one instance.
     */
    private lateinit var irSender: IRSender
    /**
     * Required: onCreate throws if the intent lacks a BrandEntity under DATA. Its categoryId
     * chooses the send method and the destination screen, and its id chooses the test key.
     */
    lateinit var brandData: BrandEntity
    /**
     * Empty until a non-empty server reply arrives; while empty, every button handler below exits
     * early.
     */
    private val indexList: MutableList<BrandIndex> = ArrayList()
    /**
     * Zero-based index of the set under test; the label shows it one-based, so cnt 0 with 5
     * entries reads "1/5". Only the cancel button increments it and nothing resets it.
     */
    private var cnt = 0
    /**
     * Counts rewards earned here; once it reaches 1, the cancel button stops asking for a reward.
     */
    var adCnt = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        irSender = IRSender(this)
        setContentView(R.layout.act_adapt)
        brandData = intent.getSerializableExtra(DATA)!! as BrandEntity
        findViewById<QMUITopBar>(R.id.top_bar).setTitle(brandData.name)
        // Brand id 72 gets a different button icon, matching the different key sent for it in the
        // click handler below.
        if (brandData.id==72) {
            findViewById<QMUIAlphaImageButton>(R.id.btn_adapt).setImageResource(R.drawable.ic_func_menu)
        }else{
            findViewById<QMUIAlphaImageButton>(R.id.btn_adapt).setImageResource(R.drawable.ic_func_power)
        }

        val imageButton: QMUIAlphaImageButton =
            findViewById<QMUITopBar>(R.id.top_bar).addLeftBackImageButton()
        imageButton.setImageResource(R.drawable.back)
        imageButton.setOnClickListener {
            finish()
        }

        findViewById<QMUIAlphaImageButton>(R.id.btn_adapt).setOnClickListener {
            VbUtils.vib(this)
            if (indexList.size>0&&cnt<indexList.size){
                when(brandData.categoryId){
                    // Category 1 goes through checkSignalAC; every other category uses
                    // sendSignalByKey, with key 9 for brand 72 and key 0 otherwise.
                    1->irSender.checkSignalAC(0, indexList[cnt])
                    else->{
                        if (brandData.id==72){
                            irSender.sendSignalByKey(9, indexList[cnt])
                        }else{
                            irSender.sendSignalByKey(0, indexList[cnt])
                        }
                    }
                }

            }
        }
        // The request is asynchronous, so the listeners may fire before indexList is filled; their
        // size checks cover that.
        getIndexData()
        initEvent()

        AdSdk.getInstance().showBanner(this,findViewById(R.id.ad_adapt_banner))
    }

    override fun onDestroy() {
        super.onDestroy()
        irSender.close()
    }

    private fun initEvent() {

        findViewById<QMUIRoundButton>(R.id.cancel).setOnClickListener {
            // Stops at the last entry: with 5 entries, cnt 3 advances to 4 and shows "5/5", while
            // a tap at cnt 4 (4 >= 4) only shows the toast. An empty list gives 0 >= -1 and also
            // stops.
            if (cnt >= indexList.size - 1) {
                ToastUtils.showLong("没有找到与你设备匹配的数据库")
                return@setOnClickListener
            }
            // While ads are open and unlimited and no reward is earned yet, the tap shows a reward
            // prompt instead of advancing. Only a result of 1 counts, and the user must tap again
            // to move on.
            if (AdSdk.getInstance().isAdOpen() && !AdNet.adLimit && adCnt < 1){
                AdSdk.getInstance().showReward(this, "是否解锁更多数据？"){
                    if (it == 1){
                        adCnt ++
                    }
                }
                return@setOnClickListener
            }
            cnt++
            findViewById<TextView>(R.id.tv_cnt).text =
                "${cnt + 1}/${indexList.size}"
            // This dialog is closed by a fixed 300 ms main-thread timer, not by any finished work.
            val tipDialog = QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("更换下一组数据")
                .create()
            tipDialog.show()
            Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    tipDialog.dismiss()
                }

        }

        findViewById<QMUIRoundButton>(R.id.ok).setOnClickListener {
            // Rejects only an empty list (0 > -1); every cnt the cancel button can reach is a
            // valid index.
            if (cnt > indexList.size - 1) {
                ToastUtils.showLong("没有找到与你设备匹配的数据库")
                return@setOnClickListener
            }
            // The save sheet is built inside the reward callback whatever value it passes, so
            // saving depends only on the callback being invoked.
            AdSdk.getInstance().showReward(this, "是否解锁此遥控器?") {
                val bottomSheet = QMUIBottomSheet(this)
                val view = layoutInflater.inflate(R.layout.dialog_save, null)
                bottomSheet.addContentView(view)

                view.findViewById<AppCompatEditText>(R.id.tv_dev_name).setText(brandData.name)

                view.findViewById<TextView>(R.id.tt_cancel).setOnClickListener {
                    bottomSheet.dismiss()
                }
                view.findViewById<TextView>(R.id.tt_save).setOnClickListener {
                    bottomSheet.dismiss()
                    // The branch copies brand names onto the chosen BrandIndex, sets an icon,
                    // stores it via IndexDao and opens that category's screen with it under
                    // "brand_data". Any categoryId outside these six saves nothing but still posts
                    // the event and finishes.
                    when (brandData.categoryId) {
                        1 -> {
                            val bean = indexList[cnt]
                            bean.brandName = brandData.name
                            bean.nameEn = brandData.nameEn
                            bean.categoryName = brandData.categoryName
                            bean.icon = R.drawable.air_holder
                            // The timestamp becomes this remote's key, and the AcStatus created
                            // below stores it as remoteId, tying the saved state to this entry;
                            // only category 1 sets it.
                            bean.primaryId = System.currentTimeMillis()
                            brandData.icon = R.drawable.air_holder
                            IndexDao(view.context).add(indexList[cnt])
                            val acStatusDao = AcStatusDao(view.context)
                            val acStatus: AcStatus = AcStatus.init()
                            acStatus.remoteId = bean.primaryId
                            acStatusDao.add(acStatus)
                            val intent = Intent(
                                this,
                                AirCondActivity::class.java
                            )
                            intent.putExtra("brand_data", bean)
                            startActivity(intent)
                        }
                        2 -> {
                            val bean = indexList[cnt]
                            bean.brandName = brandData.name
                            bean.nameEn = brandData.nameEn
                            bean.categoryName = brandData.categoryName
                            bean.icon = R.drawable.tv_holder
                            brandData.icon = R.drawable.tv_holder
                            IndexDao(view.context).add(indexList[cnt])
                            val intent = Intent(
                                this,
                                TVActivity::class.java
                            )
                            intent.putExtra("brand_data", bean)
                            startActivity(intent)
                        }
                        4 -> {
                            val bean = indexList[cnt]
                            bean.brandName = brandData.name
                            bean.nameEn = brandData.nameEn
                            bean.categoryName = brandData.categoryName
                            bean.icon = R.drawable.tv_holder
                            brandData.icon = R.drawable.tv_holder
                            IndexDao(view.context).add(indexList[cnt])
                            val intent = Intent(
                                this,
                                BoxActivity::class.java
                            )
                            intent.putExtra("brand_data", bean)
                            startActivity(intent)
                        }
                        7 -> {
                            val bean = indexList[cnt]
                            bean.brandName = brandData.name
                            bean.nameEn = brandData.nameEn
                            bean.categoryName = brandData.categoryName
                            bean.icon = R.drawable.icon2
                            brandData.icon = R.drawable.icon2
                            IndexDao(view.context).add(indexList[cnt])
                            val intent = Intent(
                                this,
                                FanActivity::class.java
                            )
                            intent.putExtra("brand_data", bean)
                            startActivity(intent)
                        }
                        10 -> {
                            val indexBean = indexList[cnt]
                            indexBean.brandName = brandData.name
                            indexBean.nameEn = brandData.nameEn
                            indexBean.categoryName = brandData.categoryName
                            indexBean.icon = R.drawable.icon5
                            brandData.icon = R.drawable.icon5
                            IndexDao(view.context).add(indexList[cnt])
                            val intent = Intent(
                                this,
                                LightActivity::class.java
                            )
                            intent.putExtra("brand_data", indexBean)
                            startActivity(intent)
                        }
                        13 -> {
                            val indexBean = indexList[cnt]
                            indexBean.brandName = brandData.name
                            indexBean.nameEn = brandData.nameEn
                            indexBean.categoryName = brandData.categoryName
                            indexBean.icon = R.drawable.icon6
                            brandData.icon = R.drawable.icon6
                            IndexDao(view.context).add(indexList[cnt])
                            val intent = Intent(
                                this,
                                AirFilterActivity::class.java
                            )
                            intent.putExtra("brand_data", indexBean)
                            startActivity(intent)
                        }
                    }
                    // Runs after every branch: RefreshEvent subscribers learn of the save, and
                    // finish() drops this screen from the back stack.
                    EventBus.getDefault().post(RefreshEvent())
                    finish()
                }
                bottomSheet.show()

            }
        }

    }

    /**
     * 获取匹配的品牌
     */
    private fun getIndexData() {
        val tipDialog = QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .setTipWord("加载中..")
            .create()
        tipDialog.show()
        // Requests candidate sets filtered by the brand's categoryId and id plus fixed client
        // parameters, parsed into BrandIndexInfo.
        RxHttp.get("http://203.0.113.10:3000/irext/indexing/list_indexes")
            .add("categoryId", brandData.categoryId)
            .add("brandId", brandData.id)
            .add("ch", "huawei")
            .add("version", 6001)
            .add("appId", "com.bririvel.xyz")
            .asClass(BrandIndexInfo::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ brandIndexInfo ->
                tipDialog.dismiss()
                // A null or empty reply leaves indexList and the label unchanged. The error
                // callback only closes the dialog, so a failed load leaves every button inert.
                if (null != brandIndexInfo && brandIndexInfo.entity.size > 0) {
                    indexList.clear()
                    indexList.addAll(brandIndexInfo.entity)
                    findViewById<TextView>(R.id.tv_cnt).text =
                        "${cnt + 1}/${indexList.size}"
                }
            }, { tipDialog.dismiss() })

    }

    companion object {
        /**
         * Intent extra key under which callers must pass the BrandEntity read in onCreate.
         */
        const val DATA = "data:info"

    }
}
