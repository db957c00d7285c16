/*
 * Shows a paged list of jokes from Api.getJokeData in a RecyclerView with pull-to-refresh and
 * load-more. The time field is fixed once in onCreate and sent with every request, so refresh and
 * paging query against the same timestamp. Refresh replaces the adapter's list and load-more
 * appends to it. Each callback ends the matching SmartRefreshLayout animation.
 */
package com.bririvel.xyz

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bririvel.xyz.kt.Api
import com.bririvel.xyz.widget.JokeAdapter
import com.qmuiteam.qmui.widget.QMUITopBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class JokeListAct : AppCompatActivity(){
    lateinit var adapter: JokeAdapter
    /**
     * Page last requested; loadData resets it to 1 and loadMore increments before asking, so a
     * refresh followed by two load-mores requests pages 1, 2, 3.
     */
    var page = 0
    var time = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_act_joke_list)
        findViewById<RecyclerView>(R.id.joke_list).layoutManager = LinearLayoutManager(this)
        adapter = JokeAdapter()
        findViewById<QMUITopBar>(R.id.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        findViewById<QMUITopBar>(R.id.top_bar).setTitle("经典笑话")
        findViewById<RecyclerView>(R.id.joke_list).adapter = adapter
        // Seconds since the epoch as text, e.g. 1234567 ms gives "1234"; it is not updated on
        // refresh.
        time = (System.currentTimeMillis() / 1000).toString()
        loadData()
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            loadData()
        }
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnLoadMoreListener {
            loadMore()
        }
    }

    private fun loadMore() {
        // Advanced before the call so the request asks for the page after the last one loaded.
        page ++
        Api.getJokeData(time, page){
            adapter.addData(it.result.data)
            findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishLoadMore()
        }
    }

    private fun loadData() {
        page = 1
        Api.getJokeData(time, page){
            // setList drops the old rows, so a refresh starts the list over from page 1.
            adapter.setList(it.result.data)
            findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh()
        }
    }
}
