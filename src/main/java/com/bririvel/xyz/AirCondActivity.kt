package com.bririvel.xyz

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bririvel.xyz.ad.AdSdk
import com.bririvel.xyz.ir.AcStatus
import com.bririvel.xyz.ir.AcStatusDao
import com.bririvel.xyz.ir.BrandIndex
import com.bririvel.xyz.ir.IRSender
import com.bririvel.xyz.utils.VbUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton

/**
 * Air-conditioner remote screen. The state of this remote (AcStatus whose remoteId is the
 * BrandIndex's primaryId) is changed by each control, sent whole with the control's key and kept,
 * so the screen reopens in the state it was left in.
 */
class AirCondActivity : AppCompatActivity() {
    lateinit var irSender: IRSender
    lateinit var brandData: BrandIndex
    lateinit var acStatusDao: AcStatusDao
    lateinit var acStatus: AcStatus

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.translucent(this)
        setContentView(R.layout.act_air_cond)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        brandData = intent.getSerializableExtra(BRAND_DATA) as BrandIndex
        findViewById<TextView>(R.id.dev_name).text = brandData.brandName

        AdSdk.getInstance().showInterAd(this)

        irSender = IRSender(this)
        acStatusDao = AcStatusDao(this)
        // AdaptActivity keeps a state with every saved air conditioner; without one the remote
        // starts from the default state.
        acStatus = acStatusDao.queryByRemoteId(brandData.primaryId)
            ?: AcStatus.init().also {
                it.remoteId = brandData.primaryId
                acStatusDao.add(it)
            }
        showStatus()

        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        irSender.close()
    }

    private fun initView() {
        // Keys: power 0, mode 1, temperature up 2, temperature down 3, wind speed 4.
        findViewById<QMUIAlphaImageButton>(R.id.func_power).setOnClickListener {
            acStatus.power =
                if (acStatus.power == AcStatus.POWER_ON) AcStatus.POWER_OFF else AcStatus.POWER_ON
            send(0)
        }
        findViewById<QMUIRoundButton>(R.id.mode).setOnClickListener {
            acStatus.mode = (acStatus.mode + 1) % MODES.size
            send(1)
        }
        findViewById<QMUIRoundButton>(R.id.temp_plus).setOnClickListener {
            if (acStatus.temperature < AcStatus.TEMP_MAX) {
                acStatus.temperature++
            }
            send(2)
        }
        findViewById<QMUIRoundButton>(R.id.temp_minus).setOnClickListener {
            if (acStatus.temperature > AcStatus.TEMP_MIN) {
                acStatus.temperature--
            }
            send(3)
        }
        findViewById<QMUIRoundButton>(R.id.wind_speed).setOnClickListener {
            acStatus.windSpeed = (acStatus.windSpeed + 1) % SPEEDS.size
            send(4)
        }
    }

    /** Sends the key with the new state, keeps the state and shows it. */
    private fun send(key: Int) {
        VbUtils.vib(this)
        irSender.sendSignalAC(key, brandData, acStatus)
        acStatusDao.update(acStatus)
        showStatus()
    }

    private fun showStatus() {
        findViewById<TextView>(R.id.tv_power).text =
            if (acStatus.power == AcStatus.POWER_ON) "已开机" else "已关机"
        findViewById<TextView>(R.id.tv_temp).text = "${acStatus.temperature}℃"
        findViewById<TextView>(R.id.tv_mode).text = "模式：${MODES[acStatus.mode]}"
        findViewById<TextView>(R.id.tv_wind).text = "风速：${SPEEDS[acStatus.windSpeed]}"
    }

    companion object {
        const val BRAND_DATA = "brand_data"
        private val MODES = arrayOf("制冷", "制热", "自动", "送风", "除湿")
        private val SPEEDS = arrayOf("自动", "低", "中", "高")
    }
}
