/*
 * Binds one saved BrandIndex record to a list row: setData shows its brandName and loads its icon
 * resource with Glide into the row image, then installs a long-press handler and a tap handler on
 * the row. A long press asks for confirmation in a QMUIDialog and, on 删除, deletes the record
 * through IndexDao and posts a RefreshEvent on the default EventBus. A tap picks a remote screen
 * by categoryId and passes it the record.
 */
package com.bririvel.xyz

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bririvel.xyz.ir.BrandIndex
import com.bririvel.xyz.ir.IndexDao
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

import org.greenrobot.eventbus.EventBus

class HistoryHolder(var view: View) :RecyclerView.ViewHolder(view) {
    /**
     * Called on each bind, so both listeners are set again here and a reused holder acts on the
     * record it shows now, not an earlier one.
     */
    fun setData(brandData: BrandIndex){
        val tvName = view.findViewById<TextView>(R.id.tv_name)
        tvName.text = brandData.brandName

        Glide.with(view).load(view.resources.getDrawable(brandData.icon)).into(view.findViewById<ImageView>(R.id.iv_device));

        // 设置长按事件
        view.setOnLongClickListener {
            val builder = QMUIDialog.MessageDialogBuilder(view.context)
            builder.setMessage("是否删除这条记录？")
            builder.addAction(QMUIDialogAction("取消") { dialog, index -> dialog.dismiss() })
            builder.addAction(
                QMUIDialogAction("删除") { dialog, index ->
                    val dao = IndexDao(view.context)
                    dao.delete(brandData)
                    EventBus.getDefault().post(RefreshEvent())
                    dialog.dismiss()
                })
            builder.create().show()
            // Returning true consumes the long press, so the tap listener below does not also fire
            // and open a screen.
            true
        }

        // 按设备类别打开对应的遥控页面
        view.setOnClickListener {
            val context = it.context
            // Only these category ids open a screen, and any other id makes the tap do nothing.
            // Each screen gets the whole record under "brand_data", so BrandIndex must be
            // Serializable.
            when(brandData.categoryId){
                1 -> {
                    val intent = Intent(it.context, AirCondActivity::class.java)
                    intent.putExtra("brand_data", brandData)
                    context.startActivity(intent)
                }
                2 -> {
                    val intent = Intent(it.context, TVActivity::class.java)
                    intent.putExtra("brand_data", brandData)
                    context.startActivity(intent)
                }
                4 -> {
                    val intent = Intent(it.context, BoxActivity::class.java)
                    intent.putExtra("brand_data", brandData)
                    context.startActivity(intent)
                }
                7 -> {
                    val intent = Intent(it.context, FanActivity::class.java)
                    intent.putExtra("brand_data", brandData)
                    context.startActivity(intent)
                }
                10 -> {
                    val intent = Intent(it.context, LightActivity::class.java)
                    intent.putExtra("brand_data", brandData)
                    context.startActivity(intent)
                }
                13 -> {
                    val intent = Intent(it.context, AirFilterActivity::class.java)
                    intent.putExtra("brand_data", brandData)
                    context.startActivity(intent)
                }
            }
        }
    }
}
