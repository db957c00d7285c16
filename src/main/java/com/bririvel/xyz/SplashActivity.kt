package com.bririvel.xyz

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.bririvel.xyz.ad.pos.AdSplash

/**
 * Launcher. Shows the splash ad in splash_container, whose siblings the splash check hides once an
 * ad is shown, and opens MainActivity once, on whichever of enterMain or onADDismissed comes first.
 */
class SplashActivity : AppCompatActivity(), AdSplash.SplashLister {
    private var adSplash: AdSplash? = null
    private var entered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        adSplash = AdSplash(this, this, findViewById<FrameLayout>(R.id.splash_container))
        adSplash?.showSplash()
    }

    override fun onADDismissed() {
        enterMain()
    }

    override fun enterMain() {
        // The splash check may already have opened MainActivity and finished this activity.
        if (entered || isFinishing) {
            return
        }
        entered = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        adSplash?.destroy()
        adSplash = null
        super.onDestroy()
    }
}
