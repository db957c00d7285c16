/*
 * Fills each item_joke row with a joke's content and its updatetime text. Either may be null, and
 * a null shows as an empty TextView.
 */
package com.bririvel.xyz.widget

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bririvel.xyz.R
import com.bririvel.xyz.model.Joke

class JokeAdapter : BaseQuickAdapter<Joke, BaseViewHolder>(R.layout.item_joke) {
    override fun convert(holder: BaseViewHolder, item: Joke) {
        holder.getView<TextView>(R.id.tv_content).text = item.content
        holder.getView<TextView>(R.id.tv_time).text = item.updatetime
    }
}
