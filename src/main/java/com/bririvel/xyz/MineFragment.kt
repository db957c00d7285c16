/*
 * Shows the settings-style "mine" screen: the layout is inflated first, and once the view exists
 * initView adds a banner ad and gives each menu row its click action. Rows either open another
 * screen, passing a title and link as extras, or run a short action behind a loading dialog. The
 * clean row deletes every row of cache_file_info through raw SQL, then after 500 ms closes the
 * dialog, shows a toast and posts a RefreshEvent on the default EventBus so subscribers can
 * reload. The update row only waits 500 ms and shows a fixed message.
 */
package com.bririvel.xyz

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bririvel.xyz.ad.AdSdk
import com.bririvel.xyz.model.Brand
import com.bririvel.xyz.model.DatabaseHelp
import com.bririvel.xyz.utils.UrlConst
import com.j256.ormlite.dao.Dao
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import org.greenrobot.eventbus.EventBus

class MineFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing the container still lets the XML layout params resolve.
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView is called here rather than in onCreateView because requireView() throws until
        // onCreateView has returned a view.
        initView()
    }

    private fun initView() {
        AdSdk.getInstance().showBanner(
            activity,
            requireView().findViewById<FrameLayout>(R.id.ad_container)
        )
        requireView().findViewById<TextView>(R.id.tv_app_name).text = "万能电视遥控器"
        requireView().findViewById<LinearLayout>(R.id.item_about).setOnClickListener {
            startActivity(Intent(activity, AboutActivity::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.item_privacy).setOnClickListener {
            // The page title and URL go under the extra keys data:title and data:link, the same
            // keys the item_share row uses.
            val intent = Intent(activity, WebPage::class.java)
            intent.putExtra("data:title", "隐私与政策")
            intent.putExtra("data:link", UrlConst.getAppPrivacy())
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.item_feedback).setOnClickListener {
            startActivity(Intent(activity, FeedbackActivity::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.item_clean).setOnClickListener {
            val tipDialog = QMUITipDialog.Builder(activity)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("清理中...")
                .create()
            tipDialog.show()
            // The Brand DAO serves only as a handle for raw SQL; both statements act on
            // cache_file_info, not on the Brand table.
            var brandDao: Dao<Brand, Int?> =
                DatabaseHelp.getHelp(context).getDao(Brand::class.java)
            brandDao.executeRaw("delete from cache_file_info")
            // sqlite_sequence stores the last AUTOINCREMENT value per table, so setting seq to 0
            // makes the next inserted row get id 1; if the table has no entry there, the update
            // matches nothing.
            brandDao.executeRaw("update sqlite_sequence SET seq = 0 where name ='cache_file_info'")
            // The deletes above have already finished synchronously, so the 500 ms delay only
            // keeps the dialog visible; Handler() posts to the looper of the thread that runs this
            // click, the main thread.
            Handler().postDelayed(Runnable {
                tipDialog.dismiss()
                Toast.makeText(activity, "清理成功", Toast.LENGTH_LONG).show()
                // The event is posted only after the table is cleared, so receivers reload from an
                // empty cache.
                EventBus.getDefault().post(RefreshEvent())
            }, 500)
        }
        requireView().findViewById<LinearLayout>(R.id.item_update).setOnClickListener {
            val tipDialog = QMUITipDialog.Builder(activity)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("检查中...")
                .create()
            tipDialog.show()
            Handler().postDelayed(Runnable {
                tipDialog.dismiss()
                Toast.makeText(activity, "当前为最新版本", Toast.LENGTH_LONG).show()
            }, 500)
        }
        // This row opens the user agreement page with the same extras that the privacy row uses.
        requireView().findViewById<LinearLayout>(R.id.item_share).setOnClickListener {
            val intent = Intent(activity, WebPage::class.java)
            intent.putExtra("data:title", "用户协议")
            intent.putExtra("data:link", UrlConst.getAppAgreement())
            startActivity(intent)
        }

    }
}
