/*
 * Binds news items to list rows using the layouts chosen by MyMultiTypeDelegate, and opens WebPage
 * with an item's title and link when a news row is tapped. convert branches on the row's view
 * type. Types 1, 2 and 4 fill text and load thumbnails through Glide into their own view IDs,
 * while type 3 hosts the item's express ad view. Items live in the base adapter's data list, which
 * getList exposes read-only.
 */
package com.bririvel.xyz.abc

import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bririvel.xyz.R
import com.bririvel.xyz.WebPage
import com.bririvel.xyz.model.News

class NewsAdapter(data:MutableList<News>?):BaseDelegateMultiAdapter<News,BaseViewHolder>(data){
    init {
        // The delegate is set in init, before any row is created, so each position maps to a
        // layout whose view IDs match the branch taken in convert.
        setMultiTypeDelegate(MyMultiTypeDelegate())
    }

    fun getList():List<News>{
        return data
    }

    override fun convert(holder: BaseViewHolder, item: News) {
        if (holder.itemViewType == 1){
            holder.itemView.setOnClickListener {
                val intent = Intent(context,WebPage::class.java)
                // The title and link travel as extras keyed data:title and data:link, the same
                // keys used by all three news branches.
                intent.putExtra("data:title",item.title)
                intent.putExtra("data:link",item.url)
                context.startActivity(intent)
            }
            // Author and date share one text line, separated by two spaces.
            holder.getView<TextView>(R.id.time).text = "${item.author_name}  ${item.date}"
            holder.getView<TextView>(R.id.title).text = item.title
            Glide.with(context).load(item.thumbnail_pic_s).into( holder.getView<ImageView>(R.id.cover))
        }else if (holder.itemViewType == 2){
            holder.itemView.setOnClickListener {
                val intent = Intent(context,WebPage::class.java)
                intent.putExtra("data:title",item.title)
                intent.putExtra("data:link",item.url)
                context.startActivity(intent)
            }
            holder.getView<TextView>(R.id.time2).text = "${item.author_name}  ${item.date}"
            holder.getView<TextView>(R.id.title2).text = item.title
            // The delegate gives type 2 only when all three thumbnails are non-empty, so each of
            // the three image views gets a URL.
            Glide.with(context).load(item.thumbnail_pic_s).into(holder.getView<ImageView>(R.id.iv1))
            Glide.with(context).load(item.thumbnail_pic_s02).into(holder.getView<ImageView>(R.id.iv2))
            Glide.with(context).load(item.thumbnail_pic_s03).into(holder.getView<ImageView>(R.id.iv3))
        }else if (holder.itemViewType == 3){
            val adContainer: FrameLayout = holder.getView<FrameLayout>(R.id.ad_frame)
            // A recycled row may still hold an earlier item's ad view, so the frame is cleared
            // before the current ad view is added.
            adContainer.removeAllViews()
            adContainer.addView(item.adInfo?.expressAdView)
            // render runs after the ad view is in the frame and is skipped when adInfo is null.
            item.adInfo?.render()
        }else if (holder.itemViewType == 4){
            holder.itemView.setOnClickListener {
                val intent = Intent(context,WebPage::class.java)
                intent.putExtra("data:title",item.title)
                intent.putExtra("data:link",item.url)
                context.startActivity(intent)
            }
            holder.getView<TextView>(R.id.title4).text = item.title
            Glide.with(context).load(item.thumbnail_pic_s).into(holder.getView<ImageView>(R.id.cover4))
            holder.getView<TextView>(R.id.tv_source4).text = "${item.author_name}  ${item.date}"
        }
    }
}
