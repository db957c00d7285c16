package com.bririvel.xyz

import android.content.Context
import android.hardware.ConsumerIrManager
import android.os.Looper
import com.bririvel.xyz.stubserver.StubServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Runs the app under Robolectric with the stub server up and `stub.server` pointing at it before
 * the Application starts; the server's classes are shared with the sandbox so tests can override
 * its data.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        System.setProperty("stub.server", StubServer.start())
    }

    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.bririvel.xyz.stubserver").build()
}

/** The IR emitter: Robolectric has no shadow for it, so this one records every transmission. */
@Implements(ConsumerIrManager::class)
class ShadowIrEmitter {
    @Implementation
    protected fun __constructor__(context: Context) {
    }

    @Implementation
    protected fun hasIrEmitter() = true

    @Implementation
    protected fun transmit(carrierFrequency: Int, pattern: IntArray) {
        sent.add(pattern.toList())
    }

    companion object {
        val sent = mutableListOf<List<Int>>()
    }
}

/**
 * Runs the main looper, 100 ms of its clock a step, until [done] holds (answers come from the stub
 * server on other threads).
 */
fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = java.lang.System.nanoTime() / 1000000 + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        if (done()) return
        check(java.lang.System.nanoTime() / 1000000 < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The view under [this] showing [text] (a button, a dialog action, a row). */
fun android.view.View.withText(text: String): android.view.View =
    findAll { it is android.widget.TextView && it.text.toString() == text }.firstOrNull()
        ?: error("no view shows \"$text\"")

fun android.view.View.findAll(match: (android.view.View) -> Boolean): List<android.view.View> {
    val found = mutableListOf<android.view.View>()
    if (match(this)) found.add(this)
    if (this is android.view.ViewGroup) for (i in 0 until childCount) found.addAll(getChildAt(i).findAll(match))
    return found
}

/** Runs [block] and fails if an Rx error goes unhandled meanwhile (on a device, that kills the app). */
fun noUnhandledRxErrors(block: () -> Unit) {
    val unhandled = mutableListOf<Throwable>()
    io.reactivex.rxjava3.plugins.RxJavaPlugins.setErrorHandler { unhandled.add(it) }
    try {
        block()
    } finally {
        io.reactivex.rxjava3.plugins.RxJavaPlugins.setErrorHandler(null)
    }
    org.junit.Assert.assertEquals(emptyList<Throwable>(), unhandled)
}

/** Runs [block] with every request sent to a closed port, as with no network, and no Rx error unhandled. */
fun offline(block: () -> Unit) = noUnhandledRxErrors {
    val server = System.getProperty("stub.server")
    System.setProperty("stub.server", "http://127.0.0.1:9")
    try {
        block()
    } finally {
        System.setProperty("stub.server", server)
    }
}
