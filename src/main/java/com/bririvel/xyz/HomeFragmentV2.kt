/*
 * Shows the second home layout: a top bar titled 首页, an ad banner, and image buttons that either
 * start SelectBrandActivity with a numeric brand_type or open WebPage with a title and a link. The
 * add buttons pass the same numbers that HistoryHolder maps to its remote screens: 2 and 4 from
 * the bottom sheet and 1 from add_air. onCreate stores in hasIR whether an IR emitter exists, and
 * all view wiring runs in onViewCreated after fragment_home_v2 is inflated.
 */
package com.bririvel.xyz

import android.content.Context
import android.content.Intent
import android.hardware.ConsumerIrManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.bririvel.xyz.ad.AdSdk
import com.bririvel.xyz.utils.VbUtils
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

class HomeFragmentV2 : Fragment() {

    var hasIR = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initEvent()
    }

    private fun initEvent() {
        val irManager = activity?.getSystemService(Context.CONSUMER_IR_SERVICE) as ConsumerIrManager?
        hasIR = irManager?.hasIrEmitter() == true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // WebPage is given its page through the extras data:title and data:link; this banner
        // points at an HTML file bundled in the app assets rather than at a network page.
        requireView().findViewById<ImageView>(R.id.review_banner).setOnClickListener {
            VbUtils.vib(activity)
            val intent = Intent(this.context,WebPage::class.java)
            intent.putExtra("data:title","2025年度智能电视选购全攻略")
            intent.putExtra("data:link","file:///android_asset/tv_review_article.html")
            this.context?.startActivity(intent)
        }
        requireView().findViewById<ImageView>(R.id.add_tv).setOnClickListener {
            // The sheet reports the tapped row by position, so the order of the addItem calls
            // below decides the brand_type: row 0 (电视机) sends 2 and row 1 (网络盒子) sends 4, and any
            // other position starts nothing.
            val builderList: QMUIBottomSheet.BottomListSheetBuilder = QMUIBottomSheet.BottomListSheetBuilder(activity)
            builderList.setOnSheetItemClickListener { dialog, itemView, position, tag ->
                dialog.dismiss();
                VbUtils.vib(activity)
                if(position == 0){
                    // The cast to Context needs the fragment still attached; with no activity it
                    // throws instead of skipping the start.
                    this.activity?.startActivity(Intent(activity as Context,SelectBrandActivity::class.java).apply {
                        putExtra("brand_type", 2)
                    })
                }
                if (position == 1){
                    this.activity?.startActivity(Intent(activity as Context,SelectBrandActivity::class.java).apply {
                        putExtra("brand_type", 4)
                    })
                }
            }
                .addItem("电视机")
                .addItem("网络盒子")
                .build().show();
        }
        // Opens brand selection directly with brand_type 1, the value HistoryHolder sends to
        // AirCondActivity.
        requireView().findViewById<ImageView>(R.id.add_air).setOnClickListener {
            VbUtils.vib(activity)
            this.activity?.startActivity(Intent(activity as Context,SelectBrandActivity::class.java).apply {
                putExtra("brand_type", 1)
            })
        }
        // The func buttons open network article pages in WebPage with the same two extras and,
        // unlike the banner and add buttons, do not call VbUtils.vib.
        requireView().findViewById<ImageView>(R.id.func1).setOnClickListener {
            val intent = Intent(this.context,WebPage::class.java)
            intent.putExtra("data:title","2022年最值得买的电视测评，TCL Q10G带来极限观影体验播")
            intent.putExtra("data:link","https://app.yinxiang.com/fx/8451599d-544a-4f4e-b072-9c495a5f2b06")
            this.context?.startActivity(intent)
        }
        requireView().findViewById<ImageView>(R.id.func2).setOnClickListener {
            val intent = Intent(this.context,WebPage::class.java)
            intent.putExtra("data:title","外媒旗舰电视机王评测结果出炉，索尼A95K压倒性赢得“4K电视机王”")
            intent.putExtra("data:link","https://app.yinxiang.com/fx/f2a052e1-62f2-4aab-8917-97da1542ab07")
            this.context?.startActivity(intent)
        }
        requireView().findViewById<ImageView>(R.id.func3).setOnClickListener {
            val intent = Intent(this.context,WebPage::class.java)
            intent.putExtra("data:title","海信U8H测评：万元级电视的画质天花板")
            intent.putExtra("data:link","https://app.yinxiang.com/fx/d4491a29-ea8b-45e4-ae40-9252eec79c7f")
            this.context?.startActivity(intent)
        }
        requireView().findViewById<ImageView>(R.id.func5).setOnClickListener {
            val intent = Intent(this.context,WebPage::class.java)
            intent.putExtra("data:title","出道即称王! 国内首款QD-OLED电视索尼A95K评测")
            intent.putExtra("data:link","https://app.yinxiang.com/fx/9ee49adc-de9b-4319-a5ea-badb13e7d082")
            this.context?.startActivity(intent)
        }
    }

    private fun initView(){
        val topBar = requireView().findViewById<QMUITopBar>(R.id.top_bar)
        topBar.setTitle("首页")

        val  adContainer:FrameLayout = requireView().findViewById(R.id.ad_container)
        AdSdk.getInstance().showBanner(this.activity, adContainer)

    }
}
