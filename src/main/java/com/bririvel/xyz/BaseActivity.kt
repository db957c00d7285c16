package com.bririvel.xyz

import androidx.appcompat.app.AppCompatActivity

/**
 * Common parent of MainActivity, AboutActivity and FeedbackActivity.
 */
open class BaseActivity : AppCompatActivity()
