/*
 * Shows the bundled skill entries from AssetUtil as a vertical list under a top bar titled "使用技巧",
 * whose back button finishes the screen.
 */
package com.bririvel.xyz

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bririvel.xyz.utils.AssetUtil
import com.bririvel.xyz.widget.SkillAdapter
import com.qmuiteam.qmui.widget.QMUITopBar

/**
 * Lists the bundled skill entries; a tap opens the entry's link in WebPage (see SkillAdapter).
 */
class SkillActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_skill)
        findViewById<QMUITopBar>(R.id.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        findViewById<QMUITopBar>(R.id.top_bar).setTitle("使用技巧")
        // Without a layout manager the RecyclerView lays out no rows; LinearLayoutManager stacks
        // them in one column.
        findViewById<RecyclerView>(R.id.skill_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.skill_list).adapter = SkillAdapter(AssetUtil.getSkillList(this))
    }
}
