/*
 * Menu for adding a device. Each of six tiles calls VbUtils.vib and then opens SelectBrandActivity
 * with an integer "brand_type" extra naming a device category. The top bar's back button finishes
 * the activity.
 */
package com.bririvel.xyz

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bririvel.xyz.utils.VbUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundLinearLayout

class AddActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_add)
        findViewById<QMUITopBar>(R.id.top_bar).setTitle("添加设备")
        // The top bar's default back icon is replaced with R.drawable.back before the click
        // handler is attached.
        val imageButton: QMUIAlphaImageButton =
            findViewById<QMUITopBar>(R.id.top_bar).addLeftBackImageButton()
        imageButton.setImageResource(R.drawable.back)
        imageButton.setOnClickListener {
            finish()
        }
        // Tiles map to categories as item1→1, item2→7, item3→2, item4→4, item5→10, item6→13. These
        // are the same ids AdaptActivity branches on when saving, so a new tile also needs a
        // matching branch there, or its remotes are never stored.
        findViewById<QMUIRoundLinearLayout>(R.id.item1).setOnClickListener {
            VbUtils.vib(this)
            val intent = Intent(
                this,
                SelectBrandActivity::class.java
            )
            // The six handlers are identical except for this integer. Changing a value changes
            // which category SelectBrandActivity receives.
            intent.putExtra("brand_type", 1)
            startActivity(intent)
        }
        findViewById<QMUIRoundLinearLayout>(R.id.item2).setOnClickListener {
            VbUtils.vib(this)
            val intent = Intent(
                this,
                SelectBrandActivity::class.java
            )
            intent.putExtra("brand_type", 7)
            startActivity(intent)
        }
        findViewById<QMUIRoundLinearLayout>(R.id.item3).setOnClickListener {
            VbUtils.vib(this)
            val intent = Intent(
                this,
                SelectBrandActivity::class.java
            )
            intent.putExtra("brand_type", 2)
            startActivity(intent)
        }
        findViewById<QMUIRoundLinearLayout>(R.id.item4).setOnClickListener {
            VbUtils.vib(this)
            val intent = Intent(
                this,
                SelectBrandActivity::class.java
            )
            intent.putExtra("brand_type", 4)
            startActivity(intent)
        }
        findViewById<QMUIRoundLinearLayout>(R.id.item5).setOnClickListener {
            VbUtils.vib(this)
            val intent = Intent(
                this,
                SelectBrandActivity::class.java
            )
            intent.putExtra("brand_type", 10)
            startActivity(intent)
        }
        findViewById<QMUIRoundLinearLayout>(R.id.item6).setOnClickListener {
            VbUtils.vib(this)
            val intent = Intent(
                this,
                SelectBrandActivity::class.java
            )
            intent.putExtra("brand_type", 13)
            startActivity(intent)
        }


    }
}
