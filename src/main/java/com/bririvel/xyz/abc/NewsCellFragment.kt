/*
 * Shows one news category in a pull-to-refresh list, fetched with RxHttp and shown through
 * NewsAdapter. onCreate reads the category type and title from the arguments. onViewCreated sets
 * up the top bar, the list and the refresh listeners, then starts the first load. loadData fetches
 * page 1 and replaces the adapter, while loadMore requests the next page and appends it to the
 * current adapter. Both share the page counter, which is rolled back when a load-more request
 * fails.
 */
package com.bririvel.xyz.abc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bririvel.xyz.R
import com.bririvel.xyz.model.News
import com.bririvel.xyz.model.NewsData
import com.qmuiteam.qmui.widget.QMUITopBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import rxhttp.wrapper.param.RxHttp

/**
 * Declared at file level, so it is shared by every instance; each onCreateView overwrites it with
 * a new native ad loader.
 */
internal var mTTAdNative: TTAdNative? = null

class NewsCellFragment : Fragment() {
    var adapter: NewsAdapter? = null
    var type:String? = "junshi"
    var title:String? = "军事"
    var page: Int = 1
    private var adList:MutableList<TTNativeExpressAd> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments give null for both type and title, replacing the defaults.
        type = arguments?.getString("type")
        title = arguments?.getString("title")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(context)
        return inflater.inflate(R.layout.fragment_news_cell, container, false)
    }

    // Puts an ad entry before every fourth news item while ads are available
    private fun insertAd(list:List<News>):MutableList<News>{
        val newlist: MutableList<News> = mutableListOf()
        var adindex = 0
        var index: Int = 0
        for (news in list){
            // Ad slots open at indices 0, 4, 8… The ad counter advances at every slot even when no
            // ad is left. With two ads and ten items, ads go before items 0 and 4 and none before
            // item 8.
            if (index % 4 == 0){
                if (adList.size > adindex){
                    val adNews = News("","","","","","","","","",3,adList[adindex])
                    newlist.add(adNews)
                }
                adindex = adindex + 1
            }
            newlist.add(news)
            index = index + 1
        }
        return newlist
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<QMUITopBar>(R.id.top_bar).setTitle(title)
        requireView().findViewById<RecyclerView>(R.id.skill_list).layoutManager = LinearLayoutManager(context)
        // An empty adapter is attached right away, so the list has one before the first response
        // arrives.
        adapter = NewsAdapter(mutableListOf())
        requireView().findViewById<RecyclerView>(R.id.skill_list).adapter = adapter
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            loadData()
            // The refresh animation ends after a fixed 2 seconds, whether or not the request has
            // finished.
            it.finishRefresh(2000)
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnLoadMoreListener {
            loadMore()
            it.finishLoadMore(2000)
        }
        loadData()
    }

    private fun loadData(){
        // Resets to 1, and loadMore increments before requesting, so the first load-more asks for
        // page 2.
        page = 1
        // Each page holds twelve items. The error handler is empty, so a failed refresh leaves the
        // current list unchanged.
        RxHttp.get("https://v.juhe.cn/toutiao/index?type=${type}&page=${page}&page_size=12&is_filter=&key=YOUR_JUHE_API_KEY")
            .asClass(NewsData::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A refresh builds and attaches a new adapter, dropping previously loaded items.
                // The view is gone when the user left before the answer came.
                adapter = NewsAdapter(it.result.data)
                view?.findViewById<RecyclerView>(R.id.skill_list)?.adapter = adapter

            }, {})
    }

    private fun loadMore(){
        // The page is incremented before the request and decremented in the error handler, so
        // after a failure the next load-more asks for the same page again.
        page += 1
        RxHttp.get("https://v.juhe.cn/toutiao/index?type=${type}&page=${page}&page_size=12&is_filter=&key=YOUR_JUHE_API_KEY")
            .asClass(NewsData::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Appends to the current adapter, which after a refresh is the one built from page
                // 1.
                adapter?.addData(it.result.data)
            }, { page -= 1 })
    }
}
