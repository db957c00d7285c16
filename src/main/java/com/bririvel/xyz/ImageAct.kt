/*
 * Displays an image passed in the launching intent and lets the user set it as the device
 * wallpaper once the reward ad callback fires. onCreate reads the IMG and THUMB extras and shows a
 * loading dialog. Glide draws the thumbnail request until the full image arrives, and the dialog
 * closes on success or failure. The button calls AdSdk.showReward, whose callback runs
 * setWallPaper. setWallPaper reads IMG again, fetches it as a Bitmap on a worker thread, then
 * passes it to WallpaperManager on the UI thread.
 */
package com.bririvel.xyz

import android.app.WallpaperManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bririvel.xyz.ad.AdSdk
import com.qmuiteam.qmui.alpha.QMUIAlphaButton
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import kotlin.concurrent.thread

class ImageAct :AppCompatActivity(){
    /**
     * Keys callers use for the intent extras; this class reads only IMG and THUMB.
     */
    companion object{
        const val THUMB = "data_thumb_image"
        const val IMG = "data_image"
        const val TITLE = "data_title"
        const val FULL_IMG = "data_full_image"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_img)
        val imgPath = intent.getStringExtra(IMG)
        val thumb = intent.getStringExtra(THUMB)
        val dialog = QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .setTipWord("加载中").create()
        dialog.show()
        findViewById<QMUITopBar>(R.id.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        findViewById<QMUITopBar>(R.id.top_bar).setTitle("设置壁纸")
        // Both listener callbacks return false, so Glide still puts the result or the error
        // drawable into the ImageView; the callbacks only close the loading dialog.
        Glide.with(this).load(imgPath).listener(object:RequestListener<Drawable>{
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                dialog.dismiss()
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                dialog.dismiss()
                return false
            }
        }).thumbnail(Glide.with(this).load(thumb).centerInside()).into(findViewById<ImageView>(R.id.img))
        // setWallPaper runs only when AdSdk invokes this callback, so the wallpaper is never set
        // straight from the button.
        findViewById<QMUIAlphaButton>(R.id.add_wallPaper).setOnClickListener {
            AdSdk.getInstance().showReward(this, "是否解锁此壁纸?"){
                setWallPaper()
            }
        }
    }

    private fun setWallPaper() {
        val img = intent.getStringExtra(IMG)
        val dialog = QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .setTipWord("设置中...").create()
        val wpm = getSystemService(WALLPAPER_SERVICE) as WallpaperManager
        dialog.show()
        // submit().get() blocks until the bitmap is decoded, and Glide rejects a blocking get on
        // the main thread, so the download runs on a plain worker thread.
        thread {
            val bitmap = try {
                Glide.with(this).asBitmap().load(img).submit().get()
            } catch (e: Exception) {
                // A failed download closes the dialog and says so instead of ending the app.
                runOnUiThread {
                    dialog.dismiss()
                    ToastUtils.showLong("设置失败")
                }
                return@thread
            }
            // The dialog, toast and wallpaper call all go back through runOnUiThread once the
            // bitmap is in hand.
            runOnUiThread {
                dialog.dismiss()
                ToastUtils.showLong("设置成功")
                wpm.setBitmap(bitmap)
            }
        }
    }


}
