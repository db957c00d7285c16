/*
 * A list adapter that binds each UnSplashModel to layout_find_view. The item's alt_description is
 * shown as the title, and its thumb URL is loaded into the cover image. Tapping a row opens
 * ImageAct and passes the item's image URLs as intent extras.
 */
package com.bririvel.xyz.widget

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bririvel.xyz.ImageAct
import com.bririvel.xyz.R
import com.bririvel.xyz.UnSplashModel

class FindAdapter : BaseQuickAdapter<UnSplashModel, BaseViewHolder>(R.layout.layout_find_view) {
    override fun convert(holder: BaseViewHolder, item: UnSplashModel) {
        // The listener captures this row's item, so each click sends the URLs of the row that was
        // tapped.
        holder.itemView.setOnClickListener{
            val intent = Intent(context, ImageAct::class.java).apply {
                putExtra("data_image", item.alt_description)
                putExtra("data_image", item.urls.regular)
                putExtra("data_thumb_image", item.urls.thumb)
                putExtra("data_full_image", item.urls.full)
            }
            context.startActivity(intent)
        }
        holder.getView<TextView>(R.id.title).text = item.alt_description
        // Glide shows place_holder while the thumb URL loads, and it replaces that image when the
        // load completes.
        Glide.with(context).load(item.urls.thumb)
            .placeholder(R.drawable.place_holder)
            .into(holder.getView<ImageView>(R.id.cover))
    }
}
