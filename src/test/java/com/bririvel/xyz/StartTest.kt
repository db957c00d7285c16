/*
 * Drives the app from launch under Robolectric: each test starts the splash screen, follows the
 * intent it fires into the main screen, then checks which tab is visible after launch, after
 * bottom-bar taps, or after back is pressed and the exit prompt is cancelled. Native graphics mode
 * lets the first test draw real pixels.
 */
package com.bririvel.xyz

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/** Start, tabs, exit. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    /**
     * Waits for the splash to finish itself, then builds the main screen from the very intent it
     * started, so any extras the splash set reach it.
     */
    private fun startMain(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /**
     * single throws unless exactly one fragment is visible, so two tabs shown at once also fail
     * the test.
     */
    private fun MainActivity.shown() = supportFragmentManager.fragments.single { it.isVisible }

    /** The README's start command runs this one: it saves the screen it reaches as a PNG. */
    @Test
    fun startShowsSplashThenHomeTab() {
        val main = startMain()
        waitFor { main.shown() is HomeFragmentV2 }
        val decor = main.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The target folder must already exist, or FileOutputStream throws; PNG is lossless, so
        // the quality of 100 changes nothing.
        FileOutputStream(File("target/start-screen.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun navItemsSwitchTabs() {
        val main = startMain()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_bar)
        nav.findViewById<android.view.View>(R.id.menu2).performClick()
        waitFor { main.shown() is HistoryFragment }
        nav.findViewById<android.view.View>(R.id.menu5).performClick()
        waitFor { main.shown() is MineFragment }
        // Returns to home through the activity's own method rather than a tap.
        main.selectTab(0)
        waitFor { main.shown() is HomeFragmentV2 }
    }

    @Test
    fun backAsksBeforeExitAndCancelKeepsTheApp() {
        val main = startMain()
        main.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        val decor = dialog.window!!.decorView
        // withText throws when no view shows the text, so this line alone checks that the prompt
        // is there.
        decor.withText("是否要退出当前应用？")
        decor.withText("取消").performClick()
        waitFor { !dialog.isShowing }
        assertFalse(main.isFinishing)
        assertTrue(main.shown() is HomeFragmentV2)
    }
}
