/*
 * Injects a script into a WebView that sends the common ways a page navigates (window.open,
 * location changes, link clicks, form submits and iframe src changes) through
 * WebViewSchemaInterceptor. The check uses a Java object exposed to the page as SchemaInterceptor.
 * injectInterceptor registers that object and runs the script. Because the script's overrides are
 * lost on each navigation, onPageFinished runs the script again after every page load and also
 * marks matching links. Each hook asks shouldInterceptUrl and hands blocked URLs to
 * handleInterceptedUrl; when the bridge object is absent, the browser's original behaviour runs
 * unchanged.
 */
package com.bririvel.xyz.ad.guard;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * 高级 WebView 拦截器
 * 通过注入 JavaScript 代码来更彻底地拦截 WebView 中的 URL 请求
 */
public class AdvancedWebViewInterceptor {

    private static final String TAG = "AdvancedWebViewInterceptor";
    /**
     * Global name under which JSInterface is exposed; the generated scripts refer to window plus
     * this name, so the two must match.
     */
    private static final String JS_INTERFACE_NAME = "SchemaInterceptor";

    /**
     * 为 WebView 注入拦截器
     * @param webView WebView 实例
     * @param context Context
     */
    public static void injectInterceptor(WebView webView, Context context) {
        // Registration and the script run share one try, so an exception from either is logged
        // rather than thrown to the caller.
        try {
            // 添加 JavaScript 接口
            webView.addJavascriptInterface(new JSInterface(context), JS_INTERFACE_NAME);
            
            // 注入拦截器代码
            injectInterceptorScript(webView);
            
            Log.i(TAG, "Advanced interceptor injected successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to inject advanced interceptor", e);
        }
    }

    /**
     * 注入 JavaScript 拦截器代码
     */
    private static void injectInterceptorScript(WebView webView) {
        String script = buildInterceptorScript();
        // The result callback is null, so whatever the script returns is ignored.
        webView.evaluateJavascript(script, null);
    }

    /**
     * 构建拦截器脚本
     */
    private static String buildInterceptorScript() {
        // Each wrapper asks the bridge first and falls back to the saved original, so window.open
        // on a matched URL returns null instead of opening a window. The href setter is redefined
        // inside try/catch because the location object may refuse it, in which case only that hook
        // is skipped. Click and submit listeners use the capture phase to run before page
        // handlers. The click handler climbs to the enclosing A element, so clicks on nested
        // elements count. The iframe observer resets a matched src to about:blank before reporting
        // the original URL.
        return "(function() {" +
                // 拦截 window.open
                "var originalOpen = window.open;" +
                "window.open = function(url, name, specs) {" +
                "  if (window." + JS_INTERFACE_NAME + " && window." + JS_INTERFACE_NAME + ".shouldInterceptUrl(url)) {" +
                "    window." + JS_INTERFACE_NAME + ".handleInterceptedUrl(url, 'window.open');" +
                "    return null;" +
                "  }" +
                "  return originalOpen.call(this, url, name, specs);" +
                "};" +
                
                // 拦截 location.href 赋值
                "try {" +
                "var originalLocationHref = Object.getOwnPropertyDescriptor(Location.prototype, 'href');" +
                "Object.defineProperty(location, 'href', {" +
                "  get: function() {" +
                "    return originalLocationHref.get.call(this);" +
                "  }," +
                "  set: function(url) {" +
                "    if (window." + JS_INTERFACE_NAME + " && window." + JS_INTERFACE_NAME + ".shouldInterceptUrl(url)) {" +
                "      window." + JS_INTERFACE_NAME + ".handleInterceptedUrl(url, 'location.href');" +
                "      return;" +
                "    }" +
                "    originalLocationHref.set.call(this, url);" +
                "  }" +
                "});" +
                "} catch (e) {}" +
                
                // 拦截 location.replace
                "var originalReplace = location.replace;" +
                "location.replace = function(url) {" +
                "  if (window." + JS_INTERFACE_NAME + " && window." + JS_INTERFACE_NAME + ".shouldInterceptUrl(url)) {" +
                "    window." + JS_INTERFACE_NAME + ".handleInterceptedUrl(url, 'location.replace');" +
                "    return;" +
                "  }" +
                "  return originalReplace.call(this, url);" +
                "};" +
                
                // 拦截 location.assign
                "var originalAssign = location.assign;" +
                "location.assign = function(url) {" +
                "  if (window." + JS_INTERFACE_NAME + " && window." + JS_INTERFACE_NAME + ".shouldInterceptUrl(url)) {" +
                "    window." + JS_INTERFACE_NAME + ".handleInterceptedUrl(url, 'location.assign');" +
                "    return;" +
                "  }" +
                "  return originalAssign.call(this, url);" +
                "};" +
                
                // 拦截所有链接点击
                "document.addEventListener('click', function(e) {" +
                "  var target = e.target;" +
                "  while (target && target.tagName !== 'A') {" +
                "    target = target.parentElement;" +
                "  }" +
                "  if (target && target.href) {" +
                "    if (window." + JS_INTERFACE_NAME + " && window." + JS_INTERFACE_NAME + ".shouldInterceptUrl(target.href)) {" +
                "      e.preventDefault();" +
                "      e.stopPropagation();" +
                "      window." + JS_INTERFACE_NAME + ".handleInterceptedUrl(target.href, 'link.click');" +
                "      return false;" +
                "    }" +
                "  }" +
                "}, true);" +
                
                // 拦截表单提交
                "document.addEventListener('submit', function(e) {" +
                "  var form = e.target;" +
                "  if (form && form.action) {" +
                "    if (window." + JS_INTERFACE_NAME + " && window." + JS_INTERFACE_NAME + ".shouldInterceptUrl(form.action)) {" +
                "      e.preventDefault();" +
                "      e.stopPropagation();" +
                "      window." + JS_INTERFACE_NAME + ".handleInterceptedUrl(form.action, 'form.submit');" +
                "      return false;" +
                "    }" +
                "  }" +
                "}, true);" +
                
                // 监听 iframe 的 src 属性变化
                "var observer = new MutationObserver(function(mutations) {" +
                "  mutations.forEach(function(mutation) {" +
                "    if (mutation.type === 'attributes' && mutation.attributeName === 'src') {" +
                "      var iframe = mutation.target;" +
                "      if (iframe.tagName === 'IFRAME' && iframe.src) {" +
                "        if (window." + JS_INTERFACE_NAME + " && window." + JS_INTERFACE_NAME + ".shouldInterceptUrl(iframe.src)) {" +
                "          var blockedSrc = iframe.src;" +
                "          iframe.src = 'about:blank';" +
                "          window." + JS_INTERFACE_NAME + ".handleInterceptedUrl(blockedSrc, 'iframe.src');" +
                "        }" +
                "      }" +
                "    }" +
                "  });" +
                "});" +
                "observer.observe(document, { attributes: true, subtree: true, attributeFilter: ['src'] });" +
                
                "console.log('Advanced WebView interceptor injected');" +
                "})();";
    }

    /**
     * JavaScript 接口类
     */
    public static class JSInterface {
        /**
         * Kept for handleInterceptedUrl, which passes it on to WebViewSchemaInterceptor.
         */
        private final Context context;

        public JSInterface(Context context) {
            this.context = context;
        }

        /**
         * Called from page JavaScript on a WebView background thread rather than the main thread;
         * the decision is left entirely to WebViewSchemaInterceptor.
         */
        @JavascriptInterface
        public boolean shouldInterceptUrl(String url) {
            return WebViewSchemaInterceptor.shouldInterceptUrl(url);
        }

        /**
         * Logs the hook name the script passes as source, such as 'link.click' or 'iframe.src',
         * then hands the URL on; the script skips the original navigation for that URL.
         */
        @JavascriptInterface
        public void handleInterceptedUrl(String url, String source) {
            Log.i(TAG, "Intercepted URL from " + source + ": " + url);
            WebViewSchemaInterceptor.handleInterceptedUrl(context, url, true);
        }

        /**
         * Only the link scan in onPageFinished uses this, to report how many matching links it
         * found.
         */
        @JavascriptInterface
        public void logMessage(String message) {
            Log.d(TAG, "JS Log: " + message);
        }
    }

    /**
     * 在页面加载完成后重新注入拦截器
     * @param webView WebView 实例
     * @param url 页面 URL
     */
    public static void onPageFinished(WebView webView, String url) {
        // Runs after each finished page, because the overrides from the previous page are gone and
        // the bridge registered earlier is now reachable from the new page.
        try {
            // After the hooks are re-run, a second script gives every matching link a red border
            // and a tooltip. It logs the count through logMessage only when the count is above
            // zero; for example, three matching links log 'Found 3 suspicious links on page'.
            injectInterceptorScript(webView);
            
            // 额外检查页面中的所有链接
            webView.evaluateJavascript(
                "(function() {" +
                "  var links = document.getElementsByTagName('a');" +
                "  var suspiciousCount = 0;" +
                "  for (var i = 0; i < links.length; i++) {" +
                "    var href = links[i].href;" +
                "    if (href && window." + JS_INTERFACE_NAME + " && window." + JS_INTERFACE_NAME + ".shouldInterceptUrl(href)) {" +
                "      suspiciousCount++;" +
                "      links[i].style.border = '2px solid red';" +
                "      links[i].title = '此链接已被拦截';" +
                "    }" +
                "  }" +
                "  if (suspiciousCount > 0) {" +
                "    window." + JS_INTERFACE_NAME + ".logMessage('Found ' + suspiciousCount + ' suspicious links on page');" +
                "  }" +
                "})();",
                null
            );
        } catch (Exception e) {
            Log.e(TAG, "Error in onPageFinished", e);
        }
    }

    /**
     * 创建一个测试页面
     * 可用于测试拦截功能
     */
    public static String createTestPage() {
        // Static page with schema links, ordinary links and buttons for the window.open,
        // location.href and location.replace hooks; loading it into a WebView with the interceptor
        // injected shows which paths are blocked.
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<title>Schema Interceptor Test</title>" +
                "<meta charset='utf-8'>" +
                "</head>" +
                "<body>" +
                "<h1>Schema 拦截测试页面</h1>" +
                "<p>点击下面的链接测试拦截功能：</p>" +
                "<h2>微信相关链接（应该被拦截）</h2>" +
                "<a href='weixin://dl/scan'>微信扫一扫</a><br>" +
                "<a href='wechat://pay/123456'>微信支付</a><br>" +
                "<a href='wxpay://pay?appid=123'>微信支付2</a><br>" +
                "<h2>支付宝相关链接（应该被拦截）</h2>" +
                "<a href='alipay://platformapi/startapp'>支付宝启动</a><br>" +
                "<a href='alipays://platformapi/startapp'>支付宝启动2</a><br>" +
                "<h2>正常链接（不应该被拦截）</h2>" +
                "<a href='https://www.baidu.com'>百度</a><br>" +
                "<a href='mailto:test@example.com'>发送邮件</a><br>" +
                "<h2>JavaScript 测试</h2>" +
                "<button onclick=\"window.open('weixin://test')\">window.open 测试</button><br>" +
                "<button onclick=\"location.href='alipay://test'\">location.href 测试</button><br>" +
                "<button onclick=\"location.replace('mqq://test')\">location.replace 测试</button><br>" +
                "</body>" +
                "</html>";
    }
}
