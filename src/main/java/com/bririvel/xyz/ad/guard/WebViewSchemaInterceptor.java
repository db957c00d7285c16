/*
 * Decides whether a URL should be blocked because it uses one of the listed app schemes or
 * contains one of the listed hosts, keywords or words, and reports each block. shouldInterceptUrl
 * lower-cases the URL and runs four checks in order: scheme prefixes, host substrings, keyword
 * substrings, then whole-string regexes. It returns true at the first hit. The two
 * interceptWebViewUrl overloads wrap that check with handleInterceptedUrl and return true to
 * block, matching the meaning of shouldOverrideUrlLoading. All state is in static constant lists,
 * so the class needs no instance.
 */
package com.bririvel.xyz.ad.guard;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.blankj.utilcode.util.ToastUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebView Schema拦截器
 * 拦截WebView中的微信、支付宝等第三方应用跳转
 */
public class WebViewSchemaInterceptor {

    private static final String TAG = "WebViewSchemaInterceptor";

    // 需要拦截的Schema前缀列表
    private static final List<String> BLOCKED_SCHEMA_PREFIXES = Arrays.asList(
            // 微信
            "weixin://",
            "wechat://",
            "wxpay://",
            "wx://",

            // 支付宝
            "alipay://",
            "alipays://",
            "alipayclient://",
            "alipayqr://",

            // QQ
            "mqq://",
            "mqqapi://",
            "mqqwpa://",
            "mqqbrowser://",
            "tim://",

            // 其他常见应用
            "taobao://",
            "tmall://",
            "tbopen://",
            "jdmobile://",
            "openapp.jdmobile://",
            "pinduoduo://",
            "suning://",
            "vipshop://",
            "dianping://",
            "meituan://",
            "eleme://",
            "unionpay://",
            "uppaywallet://",
            "cmbmobilebank://", // 招商银行
            "icbc://", // 工商银行
            "ccb://", // 建设银行
            "abc://", // 农业银行
            "boc://", // 中国银行
            "comm://", // 交通银行
            "psbc://", // 邮储银行
            "citic://", // 中信银行
            "cmb://", // 招商银行（简写）
            "spdb://", // 浦发银行
            "ceb://", // 光大银行
            "hxb://", // 华夏银行
            "gdb://", // 广发银行
            "pingan://", // 平安银行
            "cib://", // 兴业银行
            "bea://", // 东亚银行

            // 通用支付协议
            "pay://",
            "payment://",
            "wallet://",
            "bank://",
            "finance://",
            "money://",
            "shopping://",

            // 地图应用
            "baidumap://",
            "amap://",
            "qqmap://",

            // 应用商店
            "market://",
            "appmarket://",
            "himarket://",
            "oppomarket://",
            "vivomarket://",
            "xiaomimarket://"
    );

    // 需要拦截的域名关键词
    private static final List<String> BLOCKED_DOMAIN_KEYWORDS = Arrays.asList(
            "pay.weixin.qq.com",
            "wx.tenpay.com",
            "payapp.weixin.qq.com",
            "alipay.com",
            "alipayobjects.com",
            "pay.taobao.com",
            "cashier.alipay.com",
            "mclient.alipay.com",
            "mobilecashier.alipay.com"
    );

    // 需要拦截的URL关键词
    private static final List<String> BLOCKED_URL_KEYWORDS = Arrays.asList(
            "alipay_service",
            "wxpay",
            "weixin_pay",
            "qq_pay",
            "union_pay",
            "payment_method",
            "pay_channel"
    );

    // 正则表达式模式
    private static final List<Pattern> BLOCKED_URL_PATTERNS = Arrays.asList(
            Pattern.compile(".*://.*pay.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*://.*wallet.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*://.*bank.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*://.*finance.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*://.*money.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*://.*shopping.*", Pattern.CASE_INSENSITIVE)
    );

    /**
     * 检查URL是否需要被拦截
     *
     * @param url 要检查的URL
     * @return 如果需要拦截返回true，否则返回false
     */
    public static boolean shouldInterceptUrl(String url) {
        // A null or empty URL is never blocked.
        if (url == null || url.isEmpty()) {
            return false;
        }

        // Lower-cased once, so every later check ignores case. toLowerCase uses the default
        // locale.
        String lowerUrl = url.toLowerCase();

        // 1. 检查Schema前缀
        for (String schemaPrefix : BLOCKED_SCHEMA_PREFIXES) {
            if (lowerUrl.startsWith(schemaPrefix.toLowerCase())) {
                Log.w(TAG, "Blocked by schema prefix: " + url);
                return true;
            }
        }

        // 2. 检查域名关键词
        for (String domainKeyword : BLOCKED_DOMAIN_KEYWORDS) {
            if (lowerUrl.contains(domainKeyword.toLowerCase())) {
                Log.w(TAG, "Blocked by domain keyword: " + url);
                return true;
            }
        }

        // 3. 检查URL关键词
        for (String urlKeyword : BLOCKED_URL_KEYWORDS) {
            // Also a plain substring match, so "wxpay" inside any query parameter is enough to
            // block.
            if (lowerUrl.contains(urlKeyword.toLowerCase())) {
                Log.w(TAG, "Blocked by URL keyword: " + url);
                return true;
            }
        }

        // 4. 检查正则表达式模式
        for (Pattern pattern : BLOCKED_URL_PATTERNS) {
            Matcher matcher = pattern.matcher(lowerUrl);
            if (matcher.matches()) {
                Log.w(TAG, "Blocked by regex pattern: " + url);
                return true;
            }
        }

        return false;
    }

    /**
     * 处理拦截的URL
     *
     * @param context   上下文
     * @param url       拦截的URL
     * @param showToast 是否显示拦截提示
     */
    public static void handleInterceptedUrl(Context context, String url, boolean showToast) {
        // The context argument is not read; the method logs, optionally shows a toast and logs
        // again.
        Log.i(TAG, "Intercepted URL: " + url);

        if (showToast) {
            // 根据URL类型显示不同的提示
            String message = getInterceptMessage(url);
            ToastUtils.showShort(message);
        }

        // 记录拦截日志
        recordInterceptedUrl(url);
    }

    /**
     * 获取拦截提示消息
     */
    private static String getInterceptMessage(String url) {
        String lowerUrl = url.toLowerCase();

        if (lowerUrl.contains("weixin") || lowerUrl.contains("wechat") || lowerUrl.contains("wx")) {
            return "已拦截微信跳转";
        } else if (lowerUrl.contains("alipay")) {
            return "已拦截支付宝跳转";
        } else if (lowerUrl.contains("qq")) {
            return "已拦截QQ跳转";
        } else if (lowerUrl.contains("pay") || lowerUrl.contains("payment")) {
            return "已拦截支付相关跳转";
        } else if (lowerUrl.contains("bank") || lowerUrl.contains("finance")) {
            return "已拦截银行金融跳转";
        } else if (lowerUrl.contains("shopping") || lowerUrl.contains("taobao") || lowerUrl.contains("tmall")) {
            return "已拦截购物应用跳转";
        } else {
            return "已拦截应用跳转";
        }
    }

    /**
     * 记录拦截的URL
     */
    private static void recordInterceptedUrl(String url) {
        // 简单的日志记录
        Log.d(TAG, "Recorded intercepted URL: " + url);
    }

    /**
     * 判断是否是WebView中的安全URL
     *
     * @param url 要检查的URL
     * @return 如果是安全URL返回true，否则返回false
     */
    public static boolean isSafeUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        // 只允许http和https协议
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * 拦截WebView中的URL
     *
     * @param view    WebView
     * @param request 请求
     * @return 如果拦截返回true，否则返回false
     */
    public static boolean interceptWebViewUrl(WebView view, WebResourceRequest request) {
        // With no request or URL there is nothing to check, and the load goes ahead. When a URL is
        // blocked, view must not be null, because its context is read.
        if (request == null || request.getUrl() == null) {
            return false;
        }

        String url = request.getUrl().toString();
        if (shouldInterceptUrl(url)) {
            handleInterceptedUrl(view.getContext(), url, true);
            return true;
        }

        return false;
    }

    /**
     * 拦截WebView中的URL（兼容旧版本）
     *
     * @param view    WebView
     * @param url     URL
     * @return 如果拦截返回true，否则返回false
     */
    public static boolean interceptWebViewUrl(WebView view, String url) {
        // A null url reaches shouldInterceptUrl, which returns false, so the load goes ahead.
        if (shouldInterceptUrl(url)) {
            handleInterceptedUrl(view.getContext(), url, true);
            return true;
        }

        return false;
    }
}
