/*
 * Chooses which of four row layouts a news item uses in a multi-type list. The init block binds
 * type numbers 1 to 4 to layouts, getItemType looks up the item at the position, and getType picks
 * the number from the item's ad info, its position and its three thumbnails.
 */
package com.bririvel.xyz.abc

import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.bririvel.xyz.R
import com.bririvel.xyz.model.News

class MyMultiTypeDelegate : BaseMultiTypeDelegate<News>() {
    init {
        addItemType(1, R.layout.skill_view_layout)
        addItemType(2, R.layout.skill_view_layout2)
        addItemType(3, R.layout.skill_item_layout)
        addItemType(4,R.layout.skill_view_layout3)
    }

    override fun getItemType(data: List<News>, position: Int): Int {
        return getType(position,data[position])
    }

    private fun getType(pos:Int, news: News):Int{
        val condition =
            ! news.thumbnail_pic_s.isNullOrEmpty() && !news.thumbnail_pic_s02.isNullOrEmpty() && !news.thumbnail_pic_s03.isNullOrEmpty()
        // Ad info wins first. Otherwise positions 1, 5, 9… with all three thumbnails get type 2,
        // positions 3, 7, 11… get type 4, and the rest get type 1. For example, position 5 missing
        // its third thumbnail falls through to type 1.
        return if (news.adInfo != null){
            3
        }else if (pos != 0 && (pos % 4 == 1 ) && condition){
            2
        }else if (pos != 0 && (pos % 4 == 3 ) ) {
            4
        }
        else 1
    }



}
