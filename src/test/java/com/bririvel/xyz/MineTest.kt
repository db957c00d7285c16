/*
 * Drives the Mine tab of a MainActivity and checks what each row starts or shows. The `mine`
 * property opens the tab on first use and gives the fragment's root view. `open` taps a row and
 * returns the intent that MainActivity recorded, and each test builds that intent into its own
 * activity through Robolectric. Toasts are read from Robolectric's shadow, and the update check is
 * moved forward by idling the main looper's clock.
 */
package com.bririvel.xyz

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.bririvel.xyz.utils.UrlConst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Mine tab: about, privacy and agreement pages, feedback, check update. */
@RunWith(AppTestRunner::class)
class MineTest {

    /**
     * JUnit makes a new instance of the class for each test method, so every test gets a freshly
     * built activity.
     */
    private val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Lazy, so a test that needs the tab switches to it once. The rows belong to the fragment, so
     * they are looked up under its view and not under the activity's.
     */
    private val mine: View by lazy {
        main.findViewById<View>(R.id.menu5).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is MineFragment && it.isVisible } }
        main.supportFragmentManager.fragments.first { it is MineFragment }.requireView()
    }

    /** Taps the row and returns the intent it starts. */
    private fun open(row: Int): Intent {
        mine.findViewById<View>(row).performClick()
        // nextStartedActivity removes the queued intent it returns, so each tap must be read
        // before the next one. If the row starts nothing, the null platform value fails the
        // non-null Intent return.
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun aboutShowsInstalledVersion() {
        val about = Robolectric.buildActivity(AboutActivity::class.java, open(R.id.item_about)).setup().get()
        // The expected label is built from the installed package's versionName, so the check
        // follows whatever the build sets.
        val version = main.packageManager.getPackageInfo(main.packageName, 0).versionName
        assertEquals("当前版本: v$version", about.findViewById<TextView>(R.id.version).text.toString())
    }

    @Test
    fun privacyAndAgreementOpenTheirPages() {
        // Each pair ties a Mine row to the URL it must load. Both pairs run against the same
        // MainActivity.
        for ((row, url) in listOf(R.id.item_privacy to UrlConst.getAppPrivacy(), R.id.item_share to UrlConst.getAppAgreement())) {
            val intent = open(row)
            assertEquals(WebPage::class.java.name, intent.component!!.className)
            val page = Robolectric.buildActivity(WebPage::class.java, intent).setup().get()
            // The WebView shadow records the URL passed to loadUrl, so this checks what WebPage
            // asked for, not what was rendered.
            assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
            // Opening the asset path throws if the bundled page is absent, which fails the test.
            // Closing the stream is all that is needed.
            main.assets.open(url.removePrefix("file:///android_asset/")).close()
        }
    }

    @Test
    fun feedbackNeedsBothFields() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, open(R.id.item_feedback)).setup().get()
        val submit = feedback.findViewById<View>(R.id.feedback_btn_submit)
        // Submitting with both fields empty gives submit_tips. Submitting with only the feedback
        // text still gives submit_tips. submit_success comes only once the second field also has
        // text.
        submit.performClick()
        assertEquals(feedback.getString(R.string.submit_tips), ShadowToast.getTextOfLatestToast())
        feedback.findViewById<EditText>(R.id.feedback_edit_feedback).setText("遥控器很好用")
        submit.performClick()
        assertEquals(feedback.getString(R.string.submit_tips), ShadowToast.getTextOfLatestToast())
        feedback.findViewById<EditText>(R.id.feedback_edit_qq).setText("10001")
        submit.performClick()
        assertEquals(feedback.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checkUpdateToastsLatestAfterItsDelay() {
        mine.findViewById<View>(R.id.item_update).performClick()
        // The toast must not show straight after the tap, so the message comes from a delayed post
        // and not from the click itself.
        assertNotEquals("当前为最新版本", ShadowToast.getTextOfLatestToast())
        // Advancing the main looper 500 ms runs the delayed post. A delay longer than that would
        // leave the assertion below failing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("当前为最新版本", ShadowToast.getTextOfLatestToast())
    }
}
