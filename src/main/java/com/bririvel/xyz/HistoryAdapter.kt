/*
 * Binds a nullable list of BrandIndex records to HistoryHolder rows. Callers swap the whole list
 * through refreshData, and a null list shows as zero rows.
 */
package com.bririvel.xyz

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bririvel.xyz.ir.BrandIndex

class HistoryAdapter(var list: List<BrandIndex>?) : RecyclerView.Adapter<HistoryHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return HistoryHolder(view)
    }

    fun refreshData(indexList: List<BrandIndex>?) {
        list = indexList
        // Redraws every row, because the old and new lists are not compared.
        notifyDataSetChanged()
    }

    fun getData(): List<BrandIndex>? = list

    override fun onBindViewHolder(holder: HistoryHolder, position: Int) {
        // Called only for positions below getItemCount, which is 0 when list is null, so the !! is
        // reached only with a non-null list.
        holder.setData(list!![position])
    }

    override fun getItemCount(): Int = if (list == null) 0 else list!!.size

}
