/*
 * Runs the app's ad stack under Robolectric against StubServer. Each test reshapes the ad.json
 * answer (positions, limit) before the code under test asks for it. Most tests build a throwaway
 * AboutActivity as host, drive a singleton entry point, wait for asynchronous answers with waitFor
 * or settleIr, and then inspect shown dialogs, view trees, started intents or callback codes. Any
 * view tree counts as holding an ad when one of its TextViews reads AD. Server overrides,
 * AdNet.adLimit and the singletons are static, so they outlive a single test; tearDown resets the
 * first two.
 */
package com.bririvel.xyz

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import com.bririvel.xyz.ad.AdNet
import com.bririvel.xyz.ad.AdSdk
import com.bririvel.xyz.ad.cfg.AdNewConfig
import com.bririvel.xyz.ad.cfg.AdPosConst
import com.bririvel.xyz.ad.guard.FullRewardExpressViewMonitor
import com.bririvel.xyz.ad.guard.RapidOcrAnalyzer
import com.bririvel.xyz.ad.guard.SimpleWebViewMonitor
import com.bririvel.xyz.ad.guard.WebViewMonitor
import com.bririvel.xyz.ad.guard.police.SplashPoliceMan
import com.bririvel.xyz.ad.overlay.AdOverlayDialog
import com.bririvel.xyz.ad.overlay.AdOverlayManager
import com.bririvel.xyz.ad.pos.AdFeed
import com.bririvel.xyz.ad.pos.AdReward
import com.bririvel.xyz.ad.pos.AdSplash
import com.bririvel.xyz.ad.tool.EnvChecker
import com.bririvel.xyz.stubserver.StubServer
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.qq.e.ads.nativ.NativeExpressADView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Ads: banner, interstitial gate, reward, limit, splash with ads off or destroyed, feed, native, positions, overlay, guard. */
@RunWith(AppTestRunner::class)
class AdsTest {

    /**
     * The overrides and the limit flag would otherwise carry over, and the next test would see ads
     * off or limited.
     */
    @After
    fun tearDown() {
        StubServer.clearOverrides()
        AdNet.adLimit = false
    }

    /** The ad server answers code 1 and no data for every position. */
    private fun adsOff() = StubServer.override("ad.json", "positions", emptyMap<String, Any>())

    /**
     * Finds every TextView in the tree whose text is exactly AD. One match is enough to count the
     * tree as showing an ad.
     */
    private fun View.hasAd() = findAll { it is TextView && it.text.toString() == "AD" }.isNotEmpty()

    /**
     * Switches MainActivity to the menu5 tab and waits until MineFragment is visible. Only then
     * does its view exist, and this returns that view's ad_container, where the banner is placed.
     */
    private fun mineAdContainer(main: MainActivity): FrameLayout {
        main.findViewById<View>(R.id.menu5).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is MineFragment && it.isVisible } }
        val mine = main.supportFragmentManager.fragments.first { it is MineFragment }
        return mine.requireView().findViewById(R.id.ad_container)
    }

    /**
     * An AboutActivity taken through its full lifecycle. It is used only as the Activity that ad
     * calls need.
     */
    private fun host() = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    /**
     * One position entry in the shape the stub ad server returns. Below, an empty posId is what
     * makes a load fail.
     */
    private fun pos(platform: Int, posId: String) = mapOf("platform" to platform, "posId" to posId, "openAppId" to "1")

    @Test
    fun bannerAppearsInMineContainer() {
        val container = mineAdContainer(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // The banner arrives asynchronously, so this polls until the AD marker is present and the
        // container is visible.
        waitFor { container.hasAd() && container.visibility == View.VISIBLE }
    }

    @Test
    fun limitedAnswerShowsNoBanner() {
        // The limit reaches the app through SplashActivity. For that reason MainActivity is built
        // from the intent the splash itself started, not from a fresh one.
        StubServer.override("ad.json", "limit", 1)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { splash.isFinishing }
        assertTrue(EnvChecker.isLimit(splash))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val container = mineAdContainer(main)
        repeat(30) {  // time for the banner's answer (another thread) and its render
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        // A missing view cannot be waited for. The loop above therefore first gives 30 × 100 ms =
        // 3 s of looper time plus 30 × 50 ms = 1.5 s of real sleep.
        assertFalse(container.hasAd())
    }

    /** The app reads the host's wall clock (not Robolectric's), so ten minutes pass by moving the stored time back. */
    @Test
    fun interstitialShowsOnceInTenMinutes() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // getShownDialogs keeps every dialog ever shown, so this count only grows. It rises by one
        // each time the interstitial really appears.
        fun adDialogs() = ShadowDialog.getShownDialogs().count { it.window!!.decorView.hasAd() }
        main.onBackPressed()
        waitFor { adDialogs() == 1 }

        // A second back press inside ten minutes must not add a dialog. Five seconds of looper
        // time give any pending one the chance to show.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, adDialogs())

        val prefs = main.getSharedPreferences("ad_display_prefs", 0)
        val shown = prefs.getLong("last_inter_ad_shown_time", 0)
        // 10 × 60 × 1000 = 600000 ms moves the stored time exactly ten minutes back, so the next
        // back press must pass the gate again.
        prefs.edit().putLong("last_inter_ad_shown_time", shown - 10 * 60 * 1000).commit()
        main.onBackPressed()
        waitFor { adDialogs() == 2 }
    }

    @Test
    fun rewardWithAdsOffGrantsAtOnce() {
        // With no positions at all, the reward must report 1 at once and never open the unlock
        // dialog.
        adsOff()
        val codes = mutableListOf<Int>()
        AdSdk.getInstance().showReward(host(), "解锁?") { codes.add(it) }
        waitFor { codes.isNotEmpty() }
        assertEquals(listOf(1), codes)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun rewardDialogCancelGivesMinusOneAndUnlockGivesOne() {
        val host = host()
        val codes = mutableListOf<Int>()
        // The same host runs two rounds: tapping 取消 must report -1 and tapping 解锁 must report 1,
        // in that order.
        for (action in listOf("取消", "解锁")) {
            AdSdk.getInstance().showReward(host, "解锁?") { codes.add(it) }
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog()
            dialog.window!!.decorView.withText(action).performClick()
            // Without this wait, the next round's check on the latest dialog could match the old
            // dialog that is still showing.
            waitFor { !dialog.isShowing }
        }
        assertEquals(listOf(-1, 1), codes)
    }

    @Test
    fun splashWithAdsOffEntersMainAtOnce() {
        adsOff()
        // uptimeMillis follows Robolectric's clock. If less than AdStage.COUNTDOWN_MS passes, no
        // countdown ran before main was entered.
        val start = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { splash.isFinishing }
        assertTrue(SystemClock.uptimeMillis() - start < stub.ads.AdStage.COUNTDOWN_MS)
        assertFalse(splash.findViewById<View>(R.id.splash_container).hasAd())
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun feedAndNativeDeliverAds() {
        val host = host()
        var feed: List<TTNativeExpressAd>? = null
        // The TT feed and the QQ native ad load at the same time. The wait below needs both the
        // feed callback and the AD view in the container.
        AdSdk.getInstance().loadFeed(host, 3, object : AdFeed.OnAdListInterface {
            override fun onTTAd(ads: MutableList<TTNativeExpressAd>) {
                feed = ads
            }

            override fun onQQAd(adList: MutableList<NativeExpressADView>) {
            }
        })
        val container = FrameLayout(host)
        host.findViewById<ViewGroup>(android.R.id.content).addView(container)
        AdSdk.getInstance().showQQNative(host, container)
        waitFor { feed != null && container.hasAd() }
        assertTrue(feed!!.isNotEmpty())
        // The native ad view must be the container's first child.
        assertTrue(container.getChildAt(0) is NativeExpressADView)
    }

    @Test
    fun adPosIsNullOnErrorCodeOrFailedRequest() {
        // answered is kept apart from id because null is itself a valid answer (no position), so
        // id alone cannot end the wait.
        fun pos(): AdNewConfig.AdID? {
            var answered = false
            var id: AdNewConfig.AdID? = null
            AdNet.getAdPos(AdPosConst.BANNER) { id = it; answered = true }
            waitFor { answered }
            return id
        }
        // The default stub answer holds a banner position with a main id.
        assertNotNull(pos()!!.mainPosId)
        adsOff()
        assertNull(pos())
        StubServer.override("ad.json", "positions", "broken")  // the server answers 500
        assertNull(pos())
    }

    @Test
    fun failedAdOpenRefreshRaisesNoError() = noUnhandledRxErrors {
        adsOff()
        var answered = false
        // The answer from this call is awaited before the override, so the refresh in the next
        // isAdOpen() meets the 500.
        AdSdk.getInstance().isAdOpen { answered = true }  // ads count as off again, so isAdOpen() asks anew
        waitFor { answered }
        StubServer.override("ad.json", "positions", "broken")  // the server answers 500
        // Even when the refresh fails, isAdOpen() must still answer false. settleIr then lets the
        // failed refresh finish inside the wrapper.
        assertFalse(AdSdk.getInstance().isAdOpen())
        settleIr()
    }

    /** Destroyed before the answer, before the QQ start, before the main load fails (with and without a fallback). */
    @Test
    fun splashDestroyedWhilePendingEntersNothing() = noUnhandledRxErrors {  // a throw in the answer's callback ends up there
        val looper = shadowOf(Looper.getMainLooper())
        val loading = { ShadowDialog.getLatestDialog()?.isShowing == true }
        // This is the moment just before the TT main load fails: the loading dialog is up and the
        // TT SDK is ready.
        val mainFailing = { loading() && TTAdSdk.isSdkReady() }
        // With the empty map, ready is true at once, so destroy follows showSplash before any task
        // runs. The other cases pick later moments.
        for ((positions, ready) in listOf(
            emptyMap<String, Any>() to { true },
            mapOf("1" to mapOf("mainPosId" to pos(2, "9"))) to loading,
            mapOf("1" to mapOf("mainPosId" to pos(1, ""))) to mainFailing,
            mapOf("1" to mapOf("mainPosId" to pos(1, ""), "fallbackPosId" to pos(2, "9"))) to mainFailing)) {
            StubServer.override("ad.json", "positions", positions)
            val host = host()
            val calls = mutableListOf<String>()
            val splash = AdSplash(host, object : AdSplash.SplashLister {
                override fun onADDismissed() { calls.add("dismissed") }
                override fun enterMain() { calls.add("main") }
            }, FrameLayout(host))
            splash.showSplash()
            // Ten seconds of real time bound the stepping, so a state that never arrives fails the
            // test instead of hanging it.
            val end = SystemClock.elapsedRealtime() + 10000
            while (!ready()) {  // one task at a time, so destroy comes between two steps
                check(SystemClock.elapsedRealtime() < end) { "timed out" }
                // An idle looper means the work is on another thread, so the test sleeps briefly
                // rather than spin.
                if (looper.isIdle) Thread.sleep(20) else looper.runOneTask()
            }
            splash.destroy()
            settleIr()
            // In every case, neither dismissed nor main may be reported after destroy.
            assertEquals(emptyList<String>(), calls)
        }
    }

    @Test
    fun overlayShowsAndUpdatesCallersMessage() {
        AdOverlayManager.getInstance().showOverlay(host(), "正在检测", true)
        assertNotNull(shownDialogWith("正在检测"))
        AdOverlayManager.getInstance().updateOverlayMessage("正在分析")
        assertNotNull(shownDialogWith("正在分析"))
        // The overlay is closed here because the manager is shared through getInstance and would
        // otherwise keep it.
        AdOverlayManager.getInstance().finishCurrentOverlay()
    }

    @Test
    fun autoFinishTimerLeavesNewerOverlay() {
        val host = host()
        // The first overlay's 1000 ms timer fires during the two seconds below.
        AdOverlayManager.getInstance().showOverlayWithAutoFinish(host, "稍候", 1000)
        AdOverlayManager.getInstance().showOverlay(host, "正在检测", true)
        val newer = AdOverlayDialog.getCurrentDialog()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        AdOverlayManager.getInstance().finishCurrentOverlay()
        // If the timer had closed or dropped the current overlay instead of only its own,
        // finishCurrentOverlay would miss the newer dialog and it would stay showing.
        assertFalse(newer.isShowing)
    }

    @Test
    fun failedRewardLeavesNoActivityWatcher() {
        // Platform 2 with an empty posId makes the reward fail.
        StubServer.override("ad.json", "positions", mapOf("2" to mapOf("mainPosId" to pos(2, ""))))
        val host = host()
        // This is the application's live callback list, read by reflection. Its size after
        // settleIr shows whether a watcher was left registered.
        val watchers = ReflectionHelpers.getField<List<*>>(host.application, "mActivityLifecycleCallbacks")
        val before = watchers.size
        AdReward(host).show()
        settleIr()
        assertEquals(before, watchers.size)
    }

    /** The reward's watcher waits for the ad's activity; an app screen with "ad" in its name is not it. */
    @Test
    fun rewardWatcherLeavesAppScreensAlone() {
        AdReward(host()).show()
        waitFor { ShadowDialog.getShownDialogs().any { it.isShowing && it.window!!.decorView.hasAd() } }
        // AddActivity is an app screen whose name contains "ad". Starting it while the reward
        // dialog shows must not make the watcher open an AdOverlayDialog.
        Robolectric.buildActivity(AddActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(ShadowDialog.getShownDialogs().none { it is AdOverlayDialog })
    }

    @Test
    fun guardBlocksPaymentLinksInWebPage() {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebPage::class.java)
            .putExtra("data:title", "页面").putExtra("data:link", "https://example.org/")
        val page = Robolectric.buildActivity(WebPage::class.java, intent).setup().get()
        // One second lets the page set up its WebView client before the test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val web = page.findViewById<WebView>(R.id.web_view)
        val client = web.webViewClient
        // Returning true means the client takes over the load: the alipays and weixin pay schemes
        // are held back, while the https link below loads normally.
        assertTrue(client.shouldOverrideUrlLoading(web, request("alipays://platformapi/startapp?appId=1")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("weixin://wap/pay?prepayid=1")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/next")))
    }

    /** A page's own client: it keeps its links and records the callbacks that reach it. */
    private val hostClient = object : WebViewClient() {
        val calls = mutableListOf<String>()
        // add returns true, so this client claims every link as its own.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = calls.add("link")
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            calls.add("request")
            return null
        }
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            calls.add("ssl")
        }
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            calls.add("http")
        }
    }

    /** A WebView with JavaScript off and [hostClient], scanned by the guards; [register] adds a monitor first. */
    private fun hostWebView(register: (android.app.Application) -> Unit = {}): WebView {
        // The monitor registers on the application before the host activity is created, so it sees
        // that activity and its WebView.
        register(RuntimeEnvironment.getApplication())
        val host = host()
        val web = WebView(host)
        // JavaScript off is the page's own setting, which no monitor may change.
        web.settings.javaScriptEnabled = false
        web.webViewClient = hostClient
        host.findViewById<ViewGroup>(android.R.id.content).addView(web)
        // Two seconds give the guards time to scan the newly attached WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return web
    }

    /** Sends four callbacks through the WebView's client and answers those that reached [hostClient]. */
    private fun WebView.hostCalls(): List<String> {
        val url = request("https://example.org/own")
        // The calls go through whatever client the WebView holds at this point. Any guard that has
        // wrapped hostClient must pass each call on.
        webViewClient.shouldOverrideUrlLoading(this, url)
        webViewClient.shouldInterceptRequest(this, url)
        webViewClient.onReceivedSslError(this, object : SslErrorHandler() {}, null)
        webViewClient.onReceivedHttpError(this, url, null)
        return hostClient.calls
    }

    @Test
    fun guardKeepsPageOwnWebViewClient() {
        // Order and count both matter: each of the four callbacks must reach hostClient exactly
        // once.
        assertEquals(listOf("link", "request", "ssl", "http"), hostWebView().hostCalls())
    }

    @Test
    fun webViewMonitorsKeepPageJavaScriptSettingAndClient() {
        for (monitor in listOf<(android.app.Application) -> Unit>({ WebViewMonitor.getInstance().register(it) },
                { SimpleWebViewMonitor.getInstance().register(it) })) {
            // hostClient is one object for the whole test, so its record is cleared before each
            // monitor's round.
            hostClient.calls.clear()
            val web = hostWebView(monitor)
            assertFalse(web.settings.javaScriptEnabled)
            assertEquals(listOf("link", "request", "ssl", "http"), web.hostCalls())
        }
    }

    @Test
    fun rewardViewMonitorReportsAdIdsOnly() {
        FullRewardExpressViewMonitor.getInstance().register(RuntimeEnvironment.getApplication())
        val content = host().findViewById<ViewGroup>(android.R.id.content)
        // Two views are added: ad_container, named as an ad view, and add_tv, which only shares
        // the leading letters.
        for (id in listOf(R.id.add_tv, R.id.ad_container)) content.addView(View(content.context).also { it.id = id })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The monitor toasts the id name of each view it reports, so the toast text shows which
        // ids it picked.
        assertTrue(ShadowToast.showedToast("发现广告相关View: ad_container"))
        assertFalse(ShadowToast.showedToast("发现广告相关View: add_tv"))
    }

    @Test
    fun splashCheckWithUnsavedImageDoesNotThrow() {
        val host = host()
        File(host.filesDir, "ad_images").writeText("")  // a file where the folder goes: saving fails
        val container = FrameLayout(host).apply { minimumWidth = 200; minimumHeight = 200 }
        // checkAdImage must still return true, without throwing, when the image cannot be saved.
        assertTrue(SplashPoliceMan.checkAdImage(host, container, true, true))
    }

    /** The OCR stand-in finds no text, so a run answers "". */
    private fun ocr(bitmap: Bitmap): String {
        // text stays null until a callback fires. An error is turned into a string, so the wait
        // still ends and the failed assertion shows the exception.
        var text: String? = null
        RapidOcrAnalyzer.getInstance(host()).analyzeImage(bitmap, object : RapidOcrAnalyzer.AnalysisCallback {
            override fun onTextRecognized(recognized: String?, confidence: Float) {
                text = recognized
            }

            override fun onError(exception: Exception?) {
                text = "error: $exception"
            }
        })
        waitFor { text != null }
        return text!!
    }

    @Test
    fun ocrRunsAfterRelease() {
        RapidOcrAnalyzer.getInstance(host()).release()
        // After release, a 300 × 300 bitmap must still get an answer, and that answer is the empty
        // text.
        assertEquals("", ocr(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun ocrCacheLeavesCallersBitmapUsable() {
        // 200 wide is the minimum side, so scaling 1500 high to the limit gives back the bitmap itself
        val bitmap = Bitmap.createBitmap(200, 1500, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false)
        assertEquals("", ocr(bitmap))
        // The caller's bitmap is immutable and may be the very object the analyzer cached.
        // Clearing the cache must not recycle it.
        RapidOcrAnalyzer.clearImageCache()
        assertFalse(bitmap.isRecycled)
    }

    /**
     * A minimal main-frame GET with a user gesture, which is enough for the clients' URL checks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
