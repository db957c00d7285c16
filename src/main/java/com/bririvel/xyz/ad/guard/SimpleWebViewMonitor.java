/*
 * Watches every activity of the application and, shortly after each start or resume, walks the
 * activity's content view tree to find WebViews, then gives each one a wrapping WebViewClient. The
 * wrapper forwards its overridden callbacks to the previous client when that client can be read
 * (API 26 and later), or to the base WebViewClient otherwise. On page finish it also injects a
 * script that calls back through a registered JavaScript interface. Both the native and the script
 * path end in showLoadCompleteToast, which posts to the main thread. A view tag marks handled
 * WebViews so repeated scans do not wrap them twice; nothing runs until register is called with
 * the Application.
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
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.blankj.utilcode.util.ToastUtils;
import com.bririvel.xyz.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 简化版WebView页面加载监控器
 * 通过Activity生命周期回调查找WebView并包装其WebViewClient实现监控
 */
public class SimpleWebViewMonitor implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "SimpleWebViewMonitor";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SimpleWebViewMonitor instance;
    /**
     * Bound to the main looper so delayed scans and toasts run on the UI thread, where View and
     * WebView calls must be made.
     */
    private Handler mainHandler;
    
    private SimpleWebViewMonitor() {
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    public static SimpleWebViewMonitor getInstance() {
        if (instance == null) {
            instance = new SimpleWebViewMonitor();
        }
        return instance;
    }
    
    /**
     * 注册监控器
     */
    public void register(Application application) {
        // Callbacks fire only for lifecycle events after this call; an activity already running
        // gets no onActivityStarted until it starts again.
        application.registerActivityLifecycleCallbacks(this);
        Log.i(TAG, "Simple WebView monitor registered");
    }
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "Activity created: " + activity.getClass().getSimpleName());
    }
    
    @Override
    public void onActivityStarted(Activity activity) {
        // 延迟查找WebView，确保View树已经构建完成
        mainHandler.postDelayed(() -> findAndMonitorWebViews(activity), 1000);
    }
    
    @Override
    public void onActivityResumed(Activity activity) {
        // 再次检查WebView，以防中途加载
        mainHandler.postDelayed(() -> findAndMonitorWebViews(activity), 800);
    }
    
    @Override
    public void onActivityPaused(Activity activity) {
    }
    
    @Override
    public void onActivityStopped(Activity activity) {
    }
    
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
    
    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "Activity destroyed: " + activity.getClass().getSimpleName());
    }
    
    /**
     * 查找并监控WebView
     */
    private void findAndMonitorWebViews(Activity activity) {
        try {
            // android.R.id.content is the container for the activity's own layout, so WebViews in
            // dialogs or other windows are not reached.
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
     * 递归查找所有WebView
     */
    private List<WebView> findWebViews(View view) {
        List<WebView> webViews = new ArrayList<>();
        
        if (view instanceof WebView) {
            webViews.add((WebView) view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup viewGroup = (android.view.ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                webViews.addAll(findWebViews(viewGroup.getChildAt(i)));
            }
        }
        
        return webViews;
    }
    
    /**
     * 监控WebView页面加载
     */
    private void monitorWebView(final Activity activity, final WebView webView) {
        try {
            // 使用更可靠的方式检查是否已经监控
            Object tag = webView.getTag(R.id.webview_monitor_tag);
            if (tag != null && "simple_monitored".equals(tag)) {
                return; // 已经监控过了
            }
            // The marker is set before wrapping, so if a later step throws, the WebView stays
            // marked and is not retried.
            webView.setTag(R.id.webview_monitor_tag, "simple_monitored");
            
            // 添加JavaScript接口
            webView.addJavascriptInterface(new WebViewJSInterface(activity), "SimpleWebViewMonitor");
            
            // 保存原有的WebViewClient
            final WebViewClient originalClient = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? webView.getWebViewClient() : null;
            
            // 设置新的WebViewClient包装原有的
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // 转义URL，避免其中的引号破坏脚本中的字符串字面量
                    String safeUrl = url == null ? null : url.replace("\\", "\\\\").replace("'", "\\'");
                    // 注入监控脚本，监听页面加载完成
                    String script = "(function() {" +
                            "  if (window.SimpleWebViewMonitor) {" +
                            "    window.SimpleWebViewMonitor.onPageLoaded('" + safeUrl + "');" +
                            "  }" +
                            "  if (document.readyState === 'complete') {" +
                            "    if (window.SimpleWebViewMonitor) {" +
                            "      window.SimpleWebViewMonitor.onPageLoaded('" + safeUrl + "');" +
                            "    }" +
                            "  } else {" +
                            "    window.addEventListener('load', function() {" +
                            "      if (window.SimpleWebViewMonitor) {" +
                            "        window.SimpleWebViewMonitor.onPageLoaded('" + safeUrl + "');" +
                            "      }" +
                            "    });" +
                            "  }" +
                            "})();";
                    
                    view.evaluateJavascript(script, null);
                    
                    // 显示页面加载完成的Toast
                    showLoadCompleteToast(activity, url);
                    
                    // 调用原有的onPageFinished
                    if (originalClient != null) {
                        originalClient.onPageFinished(view, url);
                    } else {
                        super.onPageFinished(view, url);
                    }
                }
                
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d(TAG, "WebView started loading: " + url + " in " + activity.getClass().getSimpleName());
                    if (originalClient != null) {
                        originalClient.onPageStarted(view, url, favicon);
                    } else {
                        super.onPageStarted(view, url, favicon);
                    }
                }
                
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (originalClient != null) {
                        return originalClient.shouldOverrideUrlLoading(view, url);
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
                
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (originalClient != null) {
                        return originalClient.shouldOverrideUrlLoading(view, request);
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
                
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (originalClient != null) {
                        originalClient.onReceivedError(view, errorCode, description, failingUrl);
                    } else {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }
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
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (originalClient != null) {
                        return originalClient.shouldInterceptRequest(view, request);
                    }
                    return super.shouldInterceptRequest(view, request);
                }
                
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    if (originalClient != null) {
                        originalClient.onReceivedHttpError(view, request, errorResponse);
                    } else {
                        super.onReceivedHttpError(view, request, errorResponse);
                    }
                }
            });
            
            Log.i(TAG, "Simple WebView monitoring enabled for " + activity.getClass().getSimpleName());
            
        } catch (Exception e) {
            Log.e(TAG, "Error monitoring WebView", e);
        }
    }
    
    /**
     * JavaScript接口类
     */
    private class WebViewJSInterface {
        /**
         * Keeps the activity so the toast text can use its class name.
         */
        private final Activity activity;
        
        public WebViewJSInterface(Activity activity) {
            this.activity = activity;
        }
        
        @android.webkit.JavascriptInterface
        public void onPageLoaded(String url) {
            showLoadCompleteToast(activity, url);
        }
    }
    
    /**
     * 显示页面加载完成的Toast
     */
    private void showLoadCompleteToast(final Activity activity, final String url) {
        // Posting moves the work to the main thread, whichever thread called this method.
        mainHandler.post(() -> {
            String activityName = activity.getClass().getSimpleName();
            String message;
            
            // 根据Activity类型显示不同的消息
            if (activityName.contains("WebPage")) {
                message = "网页加载完成";
            } else if (activityName.contains("Splash")) {
                message = "开屏页面加载完成";
            } else {
                message = activityName + " 中的 WebView 加载完成";
            }
            ToastUtils.showShort(message);
            
            Log.d(TAG, "WebView finished loading: " + url + " in " + activityName);
        });
    }
}
