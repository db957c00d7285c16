/*
 * Opens each remote screen with a saved code set passed as the brand_data extra and checks what
 * its keys send, using ShadowIrEmitter's list of transmissions. sendsOwnCodes runs presses one at
 * a time and waits for each transmission before the next; it then requires every recorded pattern
 * to differ. click and pad turn taps into lambdas so sendsOwnCodes controls their order. pad
 * touches the round pad either at its centre or at a tenth of its height. The AC test closes the
 * screen and reopens it with the same primaryId to check that its state is kept.
 */
package com.bririvel.xyz

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import com.bririvel.xyz.ir.BrandIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Every remote screen sends each key's own code; the AC keeps its state. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowIrEmitter::class])
class RemoteScreensTest {

    @Before
    fun clear() {
        ShadowIrEmitter.sent.clear()
    }

    /**
     * Returns the controller rather than the activity, so the AC test can take the first screen
     * through pause, stop and destroy.
     */
    private fun <T : Activity> open(screen: Class<T>, index: BrandIndex): ActivityController<T> =
        Robolectric.buildActivity(
            screen, Intent(RuntimeEnvironment.getApplication(), screen).putExtra("brand_data", index)
        ).setup()

    /** Runs each press and waits for its transmission; the patterns must all differ. */
    private fun sendsOwnCodes(vararg presses: () -> Unit) {
        presses.forEachIndexed { i, press ->
            press()
            // Waiting for size i + 1 keeps exactly one pattern per press. A press that sends
            // nothing leaves this wait unmet.
            waitFor { ShadowIrEmitter.sent.size == i + 1 }
        }
        // Building a set merges equal patterns: four presses with two equal give a set of 3, and
        // the test fails.
        assertEquals(presses.size, ShadowIrEmitter.sent.toSet().size)
    }

    private fun Activity.click(id: Int): () -> Unit = { findViewById<View>(id).performClick() }

    /** A touch on the round pad: at its centre, or near its top edge. */
    private fun Activity.pad(centre: Boolean): () -> Unit = {
        val pad = findViewById<View>(R.id.mn)
        assertTrue(pad.width > 0)
        pad.touchAt(pad.width / 2f, if (centre) pad.height / 2f else pad.height * 0.1f)
    }

    @Test
    fun tvKeysAndPadSendTheirOwnCodes() {
        val tv = open(TVActivity::class.java, savedCodeSet(2001, 2, 21, "长虹", R.drawable.tv_holder)).get()
        sendsOwnCodes(tv.click(R.id.func_power), tv.pad(centre = true), tv.pad(centre = false), tv.click(R.id.ch_plus))
    }

    @Test
    fun boxKeysAndPadSendTheirOwnCodes() {
        val box = open(BoxActivity::class.java, savedCodeSet(4001, 4, 41, "华为", R.drawable.tv_holder)).get()
        sendsOwnCodes(box.click(R.id.func_power), box.pad(centre = true), box.click(R.id.func_home))
    }

    @Test
    fun boxOfBrand72HasNoPowerOrVolumeKeys() {
        val box = open(BoxActivity::class.java, savedCodeSet(4021, 4, 72, "小米", R.drawable.tv_holder)).get()
        // The first send loads the code set before the keys without listeners are tried.
        box.click(R.id.func_home)()
        waitFor { ShadowIrEmitter.sent.size == 1 }
        // The code set is kept now, so a key with a listener would send at once.
        box.click(R.id.func_power)()
        box.click(R.id.vol_plus)()
        box.click(R.id.func_back)()
        // Power, volume and back are pressed after home, but only one of them may send: two
        // patterns in all.
        assertEquals(2, ShadowIrEmitter.sent.size)
    }

    @Test
    fun fanKeysAndPadSendTheirOwnCodes() {
        val fan = open(FanActivity::class.java, savedCodeSet(7001, 7, 71, "美的", R.drawable.icon2)).get()
        sendsOwnCodes(fan.click(R.id.func_power), fan.pad(centre = true), fan.click(R.id.wind_type))
    }

    @Test
    fun airFilterKeysSendTheirOwnCodes() {
        val filter = open(AirFilterActivity::class.java, savedCodeSet(13001, 13, 131, "霍尼韦尔", R.drawable.icon6)).get()
        sendsOwnCodes(filter.click(R.id.func_power), filter.click(R.id.timer))
    }

    @Test
    fun lightKeysOnlyVibrate() {
        val light = open(LightActivity::class.java, savedCodeSet(10001, 10, 101, "雷士", R.drawable.icon5)).get()
        val vibrator = shadowOf(light.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // The switch must start the vibrator, with no transmission expected from it.
        light.click(R.id.switcher)()
        assertTrue(vibrator.isVibrating)
        // Every other clickable view except the switch and back is pressed, and there must be at
        // least one.
        val func = light.window.decorView.findAll { it.isClickable && it.id != R.id.switcher && it.id != R.id.iv_back }
        assertTrue(func.isNotEmpty())
        func.forEach { it.performClick() }
        // settleIr lets main-looper time and other threads' work pass, so a delayed send would
        // show up before the check.
        settleIr()
        assertTrue(ShadowIrEmitter.sent.isEmpty())
    }

    @Test
    fun airConditionerSendsItsStateAndKeepsIt() {
        val index = savedCodeSet(1001, 1, 1, "格力", R.drawable.air_holder).apply { primaryId = 42L }
        val first = open(AirCondActivity::class.java, index)
        val ac = first.get()
        assertEquals("26℃", ac.findViewById<TextView>(R.id.tv_temp).text.toString())
        // Two temp_plus presses go from 26 to 27 and then to 28, each sending a different pattern.
        sendsOwnCodes(ac.click(R.id.temp_plus), ac.click(R.id.temp_plus))
        // The first screen is fully destroyed, so the next one can only get 28℃ from stored state
        // for primaryId 42.
        first.pause().stop().destroy()

        val again = open(AirCondActivity::class.java, index).get()
        assertEquals("28℃", again.findViewById<TextView>(R.id.tv_temp).text.toString())
        again.click(R.id.temp_plus)()
        waitFor { ShadowIrEmitter.sent.size == 3 }
        // Sent from 29 degrees: a remote started afresh would repeat the first pattern (27).
        assertNotEquals(ShadowIrEmitter.sent[0], ShadowIrEmitter.sent[2])
        // The third pattern must also differ from the 28-degree one, so the new press did more
        // than resend the kept state.
        assertNotEquals(ShadowIrEmitter.sent[1], ShadowIrEmitter.sent[2])
    }
}
