/*
 * Finds the WebViews under each started or resumed activity's content view, and sets each one up
 * once, as WebViewSecurityConfig allows. Setup swaps in a wrapping WebViewClient and hands the
 * WebView to the JavaScript and input-disabling helpers. Lifecycle callbacks post
 * setupWebViewInterception to the main thread after a delay. It collects WebViews with a recursive
 * walk, and setupInterceptionForWebView marks each one with a view tag so later passes skip it.
 * The wrapper, InterceptorWebViewClient, asks WebViewSchemaInterceptor about each navigation
 * first. Otherwise it forwards each callback it overrides to the WebView's previous client, or to
 * the base class when none could be read.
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
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bririvel.xyz.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 全局WebView拦截器
 * 
 * 通过监听Activity生命周期，自动给所有WebView设置拦截控制器，
 * 实现对应用内所有WebView的URL拦截功能
 */
public class GlobalWebViewInterceptor implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "GlobalWebViewInterceptor";
    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static GlobalWebViewInterceptor instance;
    /**
     * Main-looper handler, so the delayed setup touches views on the UI thread.
     */
    private Handler mainHandler;
    
    private GlobalWebViewInterceptor() {
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    public static GlobalWebViewInterceptor getInstance() {
        if (instance == null) {
            instance = new GlobalWebViewInterceptor();
        }
        return instance;
    }
    
    /**
     * 注册全局WebView拦截器
     * @param application 应用实例
     */
    public void register(Application application) {
        // Lifecycle events that happened before this call are not replayed, so an activity that is
        // already resumed is only handled at its next start or resume.
        application.registerActivityLifecycleCallbacks(this);
        Log.i(TAG, "Global WebView interceptor registered");
    }
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "Activity created: " + activity.getClass().getSimpleName());
    }
    
    /**
     * A launch calls started and then resumed, so the resumed pass at 500 ms runs before the
     * started pass at 1000 ms. The later pass skips WebViews that are already tagged, but it still
     * picks up WebViews added to the layout in between.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // 在Activity启动时设置WebView拦截
        mainHandler.postDelayed(() -> setupWebViewInterception(activity), 1000);
    }
    
    @Override
    public void onActivityResumed(Activity activity) {
        // 在Activity恢复时再次设置拦截
        mainHandler.postDelayed(() -> setupWebViewInterception(activity), 500);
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
     * 设置WebView拦截
     */
    private void setupWebViewInterception(Activity activity) {
        // Only the content view's subtree is searched, so WebViews in dialogs or popup windows,
        // which sit in their own windows, are not found.
        try {
            // 找到所有WebView并设置拦截
            View rootView = activity.findViewById(android.R.id.content);
            if (rootView != null) {
                List<WebView> webViews = findAllWebViews(rootView);
                if (!webViews.isEmpty()) {
                    Log.i(TAG, "Found " + webViews.size() + " WebView(s) in " + activity.getClass().getSimpleName());
                    for (WebView webView : webViews) {
                        setupInterceptionForWebView(activity, webView);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up WebView interception in " + activity.getClass().getSimpleName(), e);
        }
    }
    
    /**
     * 查找所有WebView
     */
    private List<WebView> findAllWebViews(View view) {
        List<WebView> webViews = new ArrayList<>();
        
        // WebView is itself a ViewGroup, so testing for it first keeps the walk from descending
        // into a WebView's own children. Each level merges its children's lists in child order, so
        // the result is depth-first.
        if (view instanceof WebView) {
            webViews.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                webViews.addAll(findAllWebViews(viewGroup.getChildAt(i)));
            }
        }
        
        return webViews;
    }
    
    /**
     * 为特定WebView设置拦截
     */
    private void setupInterceptionForWebView(Activity activity, WebView webView) {
        try {
            // 检查是否已经设置过拦截器
            Object tag = webView.getTag(R.id.webview_monitor_tag);
            if (tag != null && tag.equals("intercepted")) {
                return; // 已经设置过，不重复设置
            }
            
            // 标记已设置拦截器
            webView.setTag(R.id.webview_monitor_tag, "intercepted");
            
            // 获取当前的WebViewClient
            WebViewClient currentClient = getCurrentWebViewClient(webView);
            
            // 创建新的拦截器客户端
            WebViewClient interceptorClient = new InterceptorWebViewClient(currentClient, activity);
            
            // 根据配置可选：设置拦截的WebViewClient（Schema拦截）
            WebViewSecurityConfig config = WebViewSecurityConfig.getInstance();
            // The marker is set before any flag is read, so each WebView is configured once with
            // the flags as they are on that pass. An exception further down still leaves the
            // WebView marked, so later passes skip it too.
            if (config.isSchemaInterceptionEnabled()) {
                // The advanced and input-disabling page hooks run from the wrapper's
                // onPageFinished, so those hooks fire only on WebViews where this line installed
                // the wrapper.
                webView.setWebViewClient(interceptorClient);
            }
            
            // 根据配置可选：设置高级JavaScript注入拦截
            if (config.isAdvancedInterceptionEnabled()) {
                AdvancedWebViewInterceptor.injectInterceptor(webView, activity);
            }
            
            // 根据配置可选：禁用输入事件
            if (config.isInputDisablingEnabled()) {
                WebViewInputDisabler.disableInputs(webView, activity);
            }
            
            Log.i(TAG, "WebView security features enabled for " + activity.getClass().getSimpleName() + 
                  ": " + config.getConfigSummary());
            
        } catch (Exception e) {
            Log.e(TAG, "Error setting up interception for WebView", e);
        }
    }
    
    /**
     * 获取当前的WebViewClient
     */
    private WebViewClient getCurrentWebViewClient(WebView webView) {
        // Returns null when neither route yields a client, and the wrapper then falls back to
        // WebViewClient's own behavior for every callback.
        try {
            // From API 26 the WebView reports its client; below that a private field is tried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return webView.getWebViewClient();
            }
            // 通过反射获取当前的WebViewClient
            Field field = WebView.class.getDeclaredField("mWebViewClient");
            field.setAccessible(true);
            return (WebViewClient) field.get(webView);
        } catch (Exception e) {
            Log.w(TAG, "Could not get current WebViewClient", e);
            return null;
        }
    }
    
    /**
     * 拦截型WebViewClient
     */
    private static class InterceptorWebViewClient extends WebViewClient {
        /**
         * May be null, and each overridden callback checks it before forwarding.
         */
        private final WebViewClient originalClient;
        private final Activity activity;
        
        /**
         * Callbacks not overridden in this class, such as onLoadResource, go to WebViewClient's
         * defaults and never reach the original client.
         */
        public InterceptorWebViewClient(WebViewClient originalClient, Activity activity) {
            this.originalClient = originalClient;
            this.activity = activity;
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // 首先进行拦截器检查
            if (WebViewSchemaInterceptor.interceptWebViewUrl(view, request)) {
                return true; // 拦截成功，不继续加载
            }
            
            // 如果没有拦截，继续处理原始的WebViewClient
            if (originalClient != null) {
                return originalClient.shouldOverrideUrlLoading(view, request);
            }
            
            return super.shouldOverrideUrlLoading(view, request);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 首先进行拦截器检查
            if (WebViewSchemaInterceptor.interceptWebViewUrl(view, url)) {
                return true; // 拦截成功，不继续加载
            }
            
            // 如果没有拦截，继续处理原始的WebViewClient
            if (originalClient != null) {
                return originalClient.shouldOverrideUrlLoading(view, url);
            }
            
            return super.shouldOverrideUrlLoading(view, url);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (originalClient != null) {
                originalClient.onPageStarted(view, url, favicon);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            // 通知高级拦截器（如果启用）
            WebViewSecurityConfig config = WebViewSecurityConfig.getInstance();
            // The config is read again on every page finish rather than only at install, so later
            // flag changes still switch these hooks on or off. Both hooks run before the original
            // client's onPageFinished.
            if (config.isAdvancedInterceptionEnabled()) {
                AdvancedWebViewInterceptor.onPageFinished(view, url);
            }
            
            // 在页面加载完成后应用输入禁用（如果启用）
            if (config.isInputDisablingEnabled()) {
                WebViewInputDisabler.onPageFinished(view, url);
            }
            
            if (originalClient != null) {
                originalClient.onPageFinished(view, url);
            } else {
                super.onPageFinished(view, url);
            }
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the older int-code overload is forwarded; the WebResourceRequest form of
            // onReceivedError is left to WebViewClient's default.
            if (originalClient != null) {
                originalClient.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // A null response, which the base class returns, lets the WebView load the resource
            // itself.
            if (originalClient != null) {
                return originalClient.shouldInterceptRequest(view, request);
            }
            return super.shouldInterceptRequest(view, request);
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // With no original client, the base implementation cancels the load on an SSL error.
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
