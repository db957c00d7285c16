/*
 * Finds every WebView in each activity of the application and attaches load and error monitoring
 * to it. After register, each activity creation and each resume posts a scan to the main thread,
 * run 500 ms later, of the activity's content view tree. Each WebView found is marked with a view
 * tag, given a JavaScript bridge named "WebViewMonitor", and has its client replaced by a wrapper.
 * The wrapper logs, shows toasts and forwards every overridden callback to the client it replaced.
 * When a page finishes, the wrapper runs a script that calls back through the bridge with the page
 * URL, so one finished load can show a toast from the wrapper and another from the bridge.
 */
package com.bririvel.xyz.ad.guard;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.blankj.utilcode.util.ToastUtils;
import com.bririvel.xyz.R;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class WebViewMonitor implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "WebViewMonitor";
    private static WebViewMonitor instance;
    /**
     * Bound to the main looper, so delayed scans and toasts run on the UI thread even when the
     * trigger comes from the JavaScript bridge, which is not called on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebViewMonitor() {}

    /**
     * Returns the one shared monitor, creating it on the first call; the instance lives in a
     * static field for the life of the process.
     */
    public static WebViewMonitor getInstance() {
        if (instance == null) {
            instance = new WebViewMonitor();
        }
        return instance;
    }

    /**
     * Nothing is scanned until this is called. Calling it twice registers the same callbacks
     * twice, so each event posts two scans; the view tag check in monitorWebView still keeps any
     * WebView from being set up twice.
     */
    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(this);
        Log.i(TAG, "WebView monitor registered");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "Activity created: " + activity.getClass().getSimpleName());
        // 延迟检查WebView，确保布局已完成
        mainHandler.postDelayed(() -> findAndMonitorWebViews(activity), 500);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // 不需要处理
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // 每次Activity恢复时重新检查WebView
        mainHandler.postDelayed(() -> findAndMonitorWebViews(activity), 500);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // 不需要处理
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // 不需要处理
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // 不需要处理
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "Activity destroyed: " + activity.getClass().getSimpleName());
    }

    /**
     * The search starts at android.R.id.content, so only views inside the activity's content frame
     * are found, not those in dialogs or other windows. Any exception is caught and logged with
     * the activity name, so a failing scan never escapes the posted runnable.
     */
    private void findAndMonitorWebViews(Activity activity) {
        try {
            View rootView = activity.findViewById(android.R.id.content);
            if (rootView != null) {
                List<WebView> webViews = findWebViews(rootView);
                if (!webViews.isEmpty()) {
                    Log.i(TAG, "Found " + webViews.size() + " WebView(s) in " + activity.getClass().getSimpleName());
                    for (WebView webView : webViews) {
                        monitorWebView(activity, webView);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error finding WebViews in " + activity.getClass().getSimpleName(), e);
        }
    }

    /**
     * Depth-first and recursive, returning WebViews in layout order. The search stops at a WebView
     * and does not look at its children. A view that is neither a WebView nor a ViewGroup yields
     * an empty list.
     */
    private List<WebView> findWebViews(View view) {
        List<WebView> webViews = new ArrayList<>();
        if (view instanceof WebView) {
            webViews.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                webViews.addAll(findWebViews(viewGroup.getChildAt(i)));
            }
        }
        return webViews;
    }

    /**
     * Set-up happens once per WebView: the tag under webview_monitor_tag is written before any
     * set-up, so a WebView whose set-up throws partway is still marked and is not retried on later
     * scans.
     */
    private void monitorWebView(Activity activity, WebView webView) {
        try {
            // 标记为已监控，避免重复添加
            Object tag = webView.getTag(R.id.webview_monitor_tag);
            if (tag != null && tag.equals("monitored")) {
                return;
            }
            webView.setTag(R.id.webview_monitor_tag, "monitored");

            // 方案一：使用JavaScript监听
            setupJavaScriptMonitoring(activity, webView);

            // 方案二：尝试包装WebViewClient（如果可能）
            try {
                // The client wrapper is tried in its own try block so that a failure there still
                // leaves the JavaScript bridge in place.
                setupWebViewClientWrapper(activity, webView);
            } catch (Exception e) {
                Log.w(TAG, "Could not set WebViewClient wrapper, using JS monitoring only", e);
            }

            Log.i(TAG, "WebView monitoring enabled for " + activity.getClass().getSimpleName());
        } catch (Exception e) {
            Log.e(TAG, "Error monitoring WebView", e);
        }
    }

    private void setupJavaScriptMonitoring(Activity activity, WebView webView) {
        // 添加JavaScript接口
        webView.addJavascriptInterface(new WebViewJSInterface(activity), "WebViewMonitor");
    }

    /**
     * The existing client is wrapped rather than dropped, so the app's own handling keeps working
     * through delegation. If other code later calls setWebViewClient, the wrapper is gone, and
     * later scans do not re-wrap because the tag is already set.
     */
    private void setupWebViewClientWrapper(Activity activity, WebView webView) {
        // 获取当前的WebViewClient
        WebViewClient currentClient = getCurrentWebViewClient(webView);

        // 创建包装的WebViewClient
        WebViewClient wrappedClient = new WebViewClientWrapper(currentClient, activity);
        webView.setWebViewClient(wrappedClient);
    }

    /**
     * From API 26 the WebView reports its client; below that a private field is tried by
     * reflection. On any failure it returns null, and the wrapper then falls back to default
     * WebViewClient behaviour.
     */
    private WebViewClient getCurrentWebViewClient(WebView webView) {
        // 尝试通过反射获取当前的WebViewClient
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return webView.getWebViewClient();
            }
            Field field = WebView.class.getDeclaredField("mWebViewClient");
            field.setAccessible(true);
            return (WebViewClient) field.get(webView);
        } catch (Exception e) {
            // 如果无法获取，返回null
            Log.w(TAG, "Could not get current WebViewClient", e);
            return null;
        }
    }

    /**
     * WebView JavaScript接口
     */
    private class WebViewJSInterface {
        private final Activity activity;

        public WebViewJSInterface(Activity activity) {
            this.activity = activity;
        }

        /**
         * Called by page JavaScript on a WebView background thread, so the toast and log are
         * posted to mainHandler. The toast is chosen in order: names containing "WebPage" are
         * checked first, so a class named SplashWebPageActivity gets the web page message, not the
         * splash one.
         */
        @JavascriptInterface
        public void onPageLoaded(String url) {
            mainHandler.post(() -> {
                String activityName = activity.getClass().getSimpleName();
                String message = "WebView 加载完成: " + activityName;

                // 根据Activity类型显示不同的Toast消息
                if (activityName.contains("WebPage")) {
                    ToastUtils.showShort("网页加载完成");
                } else if (activityName.contains("Splash")) {
                    ToastUtils.showShort("开屏页面加载完成");
                } else {
                    ToastUtils.showShort(activityName + " 中的 WebView 加载完成");
                }

                Log.d(TAG, "WebView loaded via JS: " + url + " in " + activityName);
            });
        }
    }

    /**
     * WebViewClient包装器
     */
    private class WebViewClientWrapper extends WebViewClient {
        /**
         * May be null when the lookup failed. Every override then falls back to the default
         * WebViewClient behaviour through super.
         */
        private final WebViewClient originalClient;
        private final Activity activity;

        public WebViewClientWrapper(WebViewClient originalClient, Activity activity) {
            this.originalClient = originalClient;
            this.activity = activity;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Logs only, then hands the event on unchanged.
            Log.d(TAG, "WebView started loading: " + url + " in " + activity.getClass().getSimpleName());
            if (originalClient != null) {
                originalClient.onPageStarted(view, url, favicon);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The script checks window.WebViewMonitor first, so pages without the bridge do
            // nothing. JSONObject.quote turns the URL into a quoted, escaped JavaScript string
            // literal, so a quote or backslash in the URL cannot end the literal early.
            Log.d(TAG, "WebView finished loading: " + url + " in " + activity.getClass().getSimpleName());

            // 注入JavaScript监听，URL作为转义后的字符串字面量传入
            String js = "(function() {" +
                    "if (window.WebViewMonitor) {" +
                    "window.WebViewMonitor.onPageLoaded(" + JSONObject.quote(url) + ");" +
                    "}" +
                    "})();";
            // Runs asynchronously; the null callback means the script's result is ignored.
            view.evaluateJavascript(js, null);

            // 显示Toast
            mainHandler.post(() -> {
                // The toast uses the same name rule as the bridge, so a page that reaches the
                // bridge produces two completion toasts for one load.
                String activityName = activity.getClass().getSimpleName();
                String message = "WebView 加载完成: " + activityName;

                // 根据Activity类型显示不同的Toast消息
                if (activityName.contains("WebPage")) {
                    ToastUtils.showShort("网页加载完成");
                } else if (activityName.contains("Splash")) {
                    ToastUtils.showShort("开屏页面加载完成");
                } else {
                    ToastUtils.showShort(activityName + " 中的 WebView 加载完成");
                }
            });

            // The original client is told about the finish only after the script is queued and the
            // toast is posted.
            if (originalClient != null) {
                originalClient.onPageFinished(view, url);
            } else {
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, "WebView error: " + description + " for URL: " + failingUrl + " in " + activity.getClass().getSimpleName());

            mainHandler.post(() -> {
                ToastUtils.showShort("WebView 加载错误: " + description);
            });

            if (originalClient != null) {
                originalClient.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 委托给原始客户端
            if (originalClient != null) {
                return originalClient.shouldOverrideUrlLoading(view, url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // 委托给原始客户端
            if (originalClient != null) {
                return originalClient.shouldOverrideUrlLoading(view, request);
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (originalClient != null) {
                return originalClient.shouldInterceptRequest(view, request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (originalClient != null) {
                originalClient.onReceivedSslError(view, handler, error);
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (originalClient != null) {
                originalClient.onReceivedHttpError(view, request, errorResponse);
            } else {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        }
    }
}
