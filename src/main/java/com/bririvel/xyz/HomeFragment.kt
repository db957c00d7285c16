/*
 * Shows the home tab: a calendar whose selected date is pushed as text into a CalView, a top bar
 * titled 首页, an ad banner in ad_container, and a banner plus four top entries that open other
 * screens or switch the MainActivity page. onCreate records in hasIR whether the device has an IR
 * emitter. onViewCreated wires the views only after onCreateView has inflated fragment_home, since
 * every lookup goes through requireView().
 */
package com.bririvel.xyz

import android.content.Context
import android.content.Intent
import android.hardware.ConsumerIrManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.bririvel.xyz.ad.AdSdk
import com.bririvel.xyz.widget.CalView
import com.necer.calendar.EmuiCalendar
import com.qmuiteam.qmui.widget.QMUITopBar

import org.joda.time.DateTimeFieldType

class HomeFragment : Fragment() {

    /**
     * Stays false when the fragment has no activity yet or no ConsumerIrManager is returned,
     * because the null-safe check then compares null with true.
     */
    var hasIR = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initEvent()
    }

    private fun initEvent() {
        val irManager = activity?.getSystemService(Context.CONSUMER_IR_SERVICE) as ConsumerIrManager?
        hasIR = irManager?.hasIrEmitter() == true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val calendar = requireView().findViewById<EmuiCalendar>(R.id.miui9Calendar)
        calendar.setOnCalendarChangedListener { baseCalendar, year, month, localDate, dateChangeBehavior ->
            val date =  year.toString() + "-" + month + "-" + localDate?.get(
                DateTimeFieldType.dayOfMonth())
            // The date is built without zero padding, so year 2024, month 3 and day 7 give
            // 2024-3-7; a null localDate puts the text null in the day part.
            requireView().findViewById<CalView>(R.id.cal_view).setData(date)
        }
        initView()
        requireView().findViewById<ImageView>(R.id.banner).setOnClickListener {
            startActivity(Intent(context,TipActivity::class.java))
        }
        // Requires the host activity to be MainActivity, because the cast throws for any other
        // host; this entry calls setPos(1) instead of starting a new screen.
        requireView().findViewById<LinearLayout>(R.id.top_item1).setOnClickListener {
            (this.activity as MainActivity).setPos(1)
        }
        requireView().findViewById<LinearLayout>(R.id.top_item2).setOnClickListener {
            startActivity(Intent(this.context,JokeListAct::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.top_item3).setOnClickListener {
            startActivity(Intent(this.context,FindActivity::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.top_item4).setOnClickListener {
            startActivity(Intent(this.context,SkillActivity::class.java))
        }
    }

    private fun initView(){
        val topBar = requireView().findViewById<QMUITopBar>(R.id.top_bar)
        topBar.setTitle("首页")

        val  adContainer:FrameLayout = requireView().findViewById(R.id.ad_container)
        // A null activity is passed on to showBanner as it is.
        AdSdk.getInstance().showBanner(this.activity, adContainer)

    }
}
