/*
 * Shows one daily entry fetched by the id passed in the intent. onCreate wires the top bar's back
 * button, then asks Api.getDailyDetail for the entry, and the callback fills the title, text and
 * optional cover image from the first result.
 */
package com.bririvel.xyz

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bririvel.xyz.kt.Api
import com.qmuiteam.qmui.widget.QMUITopBar

class DailyDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_daily_detail)

        findViewById<QMUITopBar>(R.id.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }

        // A missing E_ID extra throws here before any request is made.
        val id = intent.getStringExtra(E_ID)!!

        Api.getDailyDetail(id) {
            // Only the first result is shown; a null or empty result list throws.
            with(it.result!![0]) {
                findViewById<QMUITopBar>(R.id.top_bar).setTitle(title)
                findViewById<TextView>(R.id.tv_content).text = content
                // A null or empty picUrl hides the cover; otherwise only the first picture's url
                // is loaded.
                if (picUrl.isNullOrEmpty()) {
                    findViewById<ImageView>(R.id.iv_cover).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.iv_cover).visibility = View.VISIBLE
                    Glide.with(this@DailyDetailActivity).load(picUrl!![0].url)
                        .into(findViewById<ImageView>(R.id.iv_cover))
                }
            }
        }
    }

    companion object {
        const val E_ID = "data:e_id"
    }
}
