package com.bririvel.xyz.ir

import android.content.ContentValues
import android.content.Context
import android.hardware.ConsumerIrManager
import android.util.Log
import com.bririvel.xyz.model.DatabaseHelp
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import net.irext.decoder.IRDecoder
import okhttp3.OkHttpClient
import okhttp3.Request
import rxhttp.wrapper.param.ServerSetting
import java.io.File
import java.io.IOException

/**
 * Sends the keys of a code set through the phone's IR emitter. A code set's binary is downloaded
 * from the index server once and kept in files/cache, listed in cache_file_info; while its row is
 * there, keys are sent at once, otherwise the binary is fetched off the main thread first and the
 * key is sent on the main thread afterwards.
 */
class IRSender(context: Context) {
    private val appContext = context.applicationContext
    private val irManager =
        appContext.getSystemService(Context.CONSUMER_IR_SERVICE) as ConsumerIrManager?
    private val disposables = CompositeDisposable()

    fun sendSignalByKey(key: Int, index: BrandIndex) {
        send(index) { it.decode(key) }
    }

    /** Sends an air-conditioner key with the default state, for testing a code set. */
    fun checkSignalAC(key: Int, index: BrandIndex) {
        sendSignalAC(key, index, AcStatus.init())
    }

    /** Sends an air-conditioner key with the given state (as it is at the call). */
    fun sendSignalAC(key: Int, index: BrandIndex, status: AcStatus) {
        val power = status.power
        val mode = status.mode
        val temperature = status.temperature
        val windSpeed = status.windSpeed
        val windDir = status.windDir
        send(index) { it.decodeAC(key, power, mode, temperature, windSpeed, windDir) }
    }

    /** Drops the downloads still running; their keys are not sent. */
    fun close() {
        disposables.clear()
    }

    private fun send(index: BrandIndex, decode: (IRDecoder) -> IntArray) {
        val cached = cachedFile(index.id)
        if (cached != null) {
            transmit(cached.readBytes(), decode)
            return
        }
        disposables.add(
            Single.fromCallable { cachedFile(index.id)?.readBytes() ?: download(index.id) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { transmit(it, decode) },
                    { Log.w(TAG, "code set ${index.id} not available", it) })
        )
    }

    private fun transmit(binary: ByteArray, decode: (IRDecoder) -> IntArray) {
        val ir = irManager ?: return
        if (!ir.hasIrEmitter()) {
            return
        }
        val decoder = IRDecoder(binary)
        ir.transmit(decoder.frequency, decode(decoder))
    }

    /** The kept binary of a code set, when cache_file_info lists it and the file is there. */
    private fun cachedFile(indexId: Int): File? {
        val db = DatabaseHelp.getHelp(appContext).readableDatabase
        db.rawQuery(
            "SELECT file_path FROM cache_file_info WHERE index_id = ? ORDER BY id DESC LIMIT 1",
            arrayOf(indexId.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return null
            }
            val file = File(cursor.getString(0))
            return if (file.isFile) file else null
        }
    }

    /** Fetches a code set's binary, writes it to files/cache and lists it in cache_file_info. */
    private fun download(indexId: Int): ByteArray {
        val url = ServerSetting.redirect("$DOWNLOAD_URL?id=$indexId")
        val bytes = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code} for code set $indexId")
            }
            response.body!!.bytes()
        }
        val dir = File(appContext.filesDir, "cache")
        dir.mkdirs()
        val file = File(dir, "irext_$indexId.bin")
        file.writeBytes(bytes)
        val values = ContentValues()
        values.put("index_id", indexId)
        values.put("file_name", file.name)
        values.put("file_path", file.absolutePath)
        DatabaseHelp.getHelp(appContext).writableDatabase.insert("cache_file_info", null, values)
        return bytes
    }

    companion object {
        private const val TAG = "IRSender"
        private const val DOWNLOAD_URL = "http://203.0.113.10:3000/irext/operation/download_bin"
        private val client = OkHttpClient()
    }
}
