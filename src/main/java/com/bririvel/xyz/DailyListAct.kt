/*
 * Lists daily entries for the date passed in the intent. onCreate uses that date as the top-bar
 * title and attaches a vertical RecyclerView with a DailyAdapter. loadData then fetches the
 * entries through Api.getDailyInfo and hands the result to the adapter.
 */
package com.bririvel.xyz

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bririvel.xyz.kt.Api
import com.bririvel.xyz.widget.DailyAdapter
import com.qmuiteam.qmui.widget.QMUITopBar

class DailyListAct : AppCompatActivity() {

    private lateinit var dailyAdapter: DailyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_daily_list)

        findViewById<QMUITopBar>(R.id.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }

        findViewById<QMUITopBar>(R.id.top_bar).setTitle(intent.getStringExtra(DATE))
        findViewById<RecyclerView>(R.id.date_list).layoutManager = LinearLayoutManager(this)
        dailyAdapter = DailyAdapter()
        findViewById<RecyclerView>(R.id.date_list).adapter = dailyAdapter

        // Called only after the adapter is created and attached, because the callback writes into
        // dailyAdapter.
        loadData()
    }

    private fun loadData() {
        // Unlike the title, the date is required here; a missing DATE extra throws before any
        // request.
        val date = intent.getStringExtra(DATE)!!
        Api.getDailyInfo(date) {
            dailyAdapter.setList(it.result)
        }
    }

    companion object {
        const val DATE = "data:date"
    }
}
