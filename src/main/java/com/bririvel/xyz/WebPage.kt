package com.bririvel.xyz

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.qmuiteam.qmui.widget.QMUITopBar

/**
 * Shows the page of the "data:link" extra under the title of the "data:title" extra. The ad
 * guard finds this activity's WebView by itself and wraps the plain client set here.
 */
class WebPage : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_web_page)

        val topBar = findViewById<QMUITopBar>(R.id.web_top_bar)
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        topBar.setTitle(intent.getStringExtra(E_TITLE) ?: "")

        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // Links open inside this WebView.
        webView.webViewClient = WebViewClient()
        intent.getStringExtra(E_LINK)?.let { webView.loadUrl(it) }
    }

    override fun onDestroy() {
        findViewById<WebView>(R.id.web_view).destroy()
        super.onDestroy()
    }

    companion object {
        const val E_TITLE = "data:title"
        const val E_LINK = "data:link"
    }
}
