package com.bririvel.xyz

import android.app.Dialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bririvel.xyz.ir.BrandIndex
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A showing dialog (reward offer, save sheet, delete question) that shows [text], or null. */
fun shownDialogWith(text: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { dialog ->
    dialog.isShowing && dialog.window!!.decorView.findAll { it is TextView && it.text.toString() == text }.isNotEmpty()
}

/** Clicks [this] or the nearest clickable view holding it (a sheet row, a list row). */
fun View.tapRow() {
    var view: View = this
    while (!view.isClickable) view = view.parent as View
    view.performClick()
}

/** A touch (down and up) at ([x], [y]) in the view's own coordinates. */
fun View.touchAt(x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
}

/** Text of the latest toast: a plain one, or the text view inside a custom one (utilcode's). */
fun irToastText(): String? {
    val toast = ShadowToast.getLatestToast() ?: return null
    ShadowToast.getTextOfLatestToast()?.let { return it }
    return toast.view?.findAll { it is TextView }?.map { (it as TextView).text.toString() }?.firstOrNull()
}

/** The texts of the rows a RecyclerView has laid out. */
fun RecyclerView.rowTexts(id: Int): List<String> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
}

/** A code set of the stub server's data, as AdaptActivity saves it. */
fun savedCodeSet(id: Int, categoryId: Int, brandId: Int, brandName: String, icon: Int) = BrandIndex().apply {
    this.id = id
    this.categoryId = categoryId
    this.brandId = brandId
    this.brandName = brandName
    this.icon = icon
}

/** Lets a second of the main looper's clock and of other threads' work pass. */
fun settleIr() {
    repeat(10) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(50)
    }
}

/** Opens the "my devices" tab and gives its HistoryFragment once the list is set up. */
fun MainActivity.myDevices(): HistoryFragment {
    selectTab(1)
    waitFor { supportFragmentManager.fragments.filterIsInstance<HistoryFragment>().firstOrNull()?.adapter != null }
    return supportFragmentManager.fragments.filterIsInstance<HistoryFragment>().single()
}
