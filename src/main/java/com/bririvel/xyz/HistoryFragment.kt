/*
 * Lists the saved BrandIndex records from IndexDao in a two-column grid, under a greeting line
 * that shows today's date. The fragment listens on the default EventBus for RefreshEvent and
 * reloads the full list from the DAO each time one arrives. The DAO and adapter exist only after
 * onViewCreated, so an event that arrives before then does nothing.
 */
package com.bririvel.xyz

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.TimeUtils
import com.bririvel.xyz.ir.IndexDao
import com.qmuiteam.qmui.widget.QMUITopBar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HistoryFragment :Fragment(){

    var adapter:HistoryAdapter?=null
    var indexDao:IndexDao?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered from onCreate until onDestroy, which lasts longer than the view; this is why
        // adapter and indexDao are used with ?.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: RefreshEvent) {
        try {
            // A failed query is swallowed and the grid keeps its previous rows.
            adapter?.refreshData(indexDao?.queryForAll())
        }catch (e:Exception){
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            requireView().findViewById<QMUITopBar>(R.id.top_bar).setTitle("我的设备")
            // AddActivity, the only way to the fan, light and air purifier remotes, opens from here.
            requireView().findViewById<QMUITopBar>(R.id.top_bar).addRightTextButton("添加", R.id.add_device)
                .setOnClickListener { startActivity(Intent(activity, AddActivity::class.java)) }
            requireView().findViewById<RecyclerView>(R.id.history_list).layoutManager=
                GridLayoutManager(activity,2)
            // The DAO and the adapter are both created here, and onMessageEvent depends on them.
            indexDao= IndexDao(context)
            adapter=HistoryAdapter(indexDao?.queryForAll())
            requireView().findViewById<RecyclerView>(R.id.history_list).adapter=adapter
            // Sets "Welcome home" and, on the next line, today's date as a four-digit year,
            // two-digit month and two-digit day joined by hyphens. Any exception in this setup is
            // swallowed, which leaves the rest of the screen unset.
            requireView().findViewById<TextView>(R.id.tv_time).text="欢迎回家\n"+
                    TimeUtils.getNowString(
                        TimeUtils.getSafeDateFormat("yyyy-MM-dd"))
        }catch (e:Exception){
        }
    }
}
