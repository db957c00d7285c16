package com.bririvel.xyz

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts FindFragment full screen; the fragment adds its own back button under this host.
 */
class FindActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_find)
        // A restored activity already has the fragment back from its saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.find_container, FindFragment())
                .commit()
        }
    }
}
