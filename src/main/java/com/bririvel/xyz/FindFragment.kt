/*
 * Shows a two-column grid of images from AssetUtil through a FindAdapter. The list is built on a
 * worker thread and then handed to the adapter on the UI thread. When the host is FindActivity,
 * the top bar also gets a back button that finishes it.
 */
package com.bririvel.xyz

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bririvel.xyz.utils.AssetUtil
import com.bririvel.xyz.widget.FindAdapter
import com.bririvel.xyz.widget.SpacesItemDecoration
import com.qmuiteam.qmui.widget.QMUITopBar

import kotlin.concurrent.thread

class FindFragment : Fragment() {

    private lateinit var findAdapter: FindAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_find, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Two columns, with SpacesItemDecoration(10) adding the gaps between cells.
        requireView().findViewById<RecyclerView>(R.id.skill_list).layoutManager = GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.skill_list).addItemDecoration(SpacesItemDecoration(10))

        // The adapter is attached empty; it is filled later by loadData, so the grid briefly shows
        // no items.
        findAdapter = FindAdapter()
        requireView().findViewById<RecyclerView>(R.id.skill_list).adapter = findAdapter

        requireView().findViewById<QMUITopBar>(R.id.top_bar).setTitle("精美壁纸")

        // In any other host activity, no back button is added.
        if (activity is FindActivity) {
            val button = requireView().findViewById<QMUITopBar>(R.id.top_bar).addLeftBackImageButton()
            button.setImageResource(R.drawable.back)
            button.setOnClickListener { (activity as FindActivity).finish() }
        }

        loadData()
    }

    private fun loadData() {
        // Images are read off the main thread, then handed to the adapter on the UI thread
        thread {
            // Fragment.context is null once the fragment is detached, and this call can run after
            // that happens.
            val imgList = AssetUtil.getImageList(context)
            // If the fragment has lost its activity by the time loading ends, activity?. skips the
            // update and the list is dropped.
            activity?.runOnUiThread { findAdapter.setList(imgList) }
        }
    }
}
