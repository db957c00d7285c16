/*
 * A list adapter that binds Skill items to skill_view_new_layout, using a mutable list supplied by
 * the caller. Each row shows the item's time, title and cover image. Tapping a row opens WebPage
 * with the item's title and link as extras.
 */
package com.bririvel.xyz.widget

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bririvel.xyz.R
import com.bririvel.xyz.WebPage
import com.bririvel.xyz.model.Skill

class SkillAdapter(data: MutableList<Skill>): BaseQuickAdapter<Skill, BaseViewHolder>(R.layout.skill_view_new_layout, data) {
    override fun convert(holder: BaseViewHolder, item: Skill) {
        // WebPage has to read the "data:title" and "data:link" keys, since the item is passed only
        // through these two extras.
        holder.itemView.setOnClickListener{
            val intent = Intent(context, WebPage::class.java).apply {
                putExtra("data:title", item.title)
                putExtra("data:link", item.link)
            }
            context.startActivity(intent)
        }
        holder.getView<TextView>(R.id.time).text = item.time
        holder.getView<TextView>(R.id.title).text = item.title
        // No placeholder is set here, so the cover stays empty until Glide finishes loading.
        Glide.with(context).load(item.cover).into(holder.getView<ImageView>(R.id.cover))
    }
}
