/*
 * Binds one today-in-history item into each item_daily row, showing its date and title, and opens
 * DailyDetailActivity for that item's event when the row is tapped.
 */
package com.bririvel.xyz.widget

import android.content.Intent
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bririvel.xyz.DailyDetailActivity
import com.bririvel.xyz.R
import com.bririvel.xyz.model.DailyItem

class DailyAdapter : BaseQuickAdapter<DailyItem, BaseViewHolder>(R.layout.item_daily) {
    override fun convert(holder: BaseViewHolder, item: DailyItem) {
        // Set on every bind so a recycled holder opens its current event.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, DailyDetailActivity::class.java).apply {
                // DailyDetailActivity reads the event id back under this same E_ID key, so the two
                // must stay in step.
                putExtra(DailyDetailActivity.E_ID, item.e_id)
            }
            context.startActivity(intent)
        }
        holder.getView<TextView>(R.id.tv_date).text = item.date
        holder.getView<TextView>(R.id.tv_title).text = item.title
    }
}
