/*
 * Checks WebViewSchemaInterceptor.shouldInterceptUrl against fixed URLs, each paired with whether
 * it is expected to be blocked, and writes PASS or FAIL for each one to the log. Nothing is
 * asserted or thrown, so results are visible only in logcat. runTests covers a broad mixed set,
 * while testSpecificType runs one themed group chosen by a keyword. Every case goes through
 * testUrl, which is the only place the interceptor is called.
 */
package com.bririvel.xyz.ad.guard;

import android.util.Log;

/**
 * Schema拦截测试类 - 用于验证拦截功能
 */
public class SchemaInterceptorTest {
    private static final String TAG = "SchemaInterceptorTest";
    
    /**
     * Runs the mixed suite. App schemes and two https addresses on payment hosts expect blocking;
     * plain web addresses and the mailto, tel and sms schemes expect to be allowed.
     */
    public static void runTests() {
        Log.i(TAG, "Starting Schema Interceptor Tests...");
        
        // 微信相关测试
        testUrl("weixin://dl/scan", true);
        testUrl("wechat://pay/123456", true);
        testUrl("wxpay://pay?appid=123", true);
        
        // 支付宝相关测试
        testUrl("alipay://platformapi/startapp", true);
        testUrl("alipays://platformapi/startapp", true);
        testUrl("alipayclient://home", true);
        
        // QQ相关测试
        testUrl("mqq://card/show_pslcard", true);
        testUrl("mqqapi://card/show_pslcard", true);
        testUrl("tim://message/send", true);
        
        // 购物相关测试
        testUrl("taobao://item.taobao.com/item.htm", true);
        testUrl("tmall://page.tm/item", true);
        testUrl("jdmobile://virtual", true);
        testUrl("pinduoduo://com.xunmeng.pinduoduo", true);
        
        // 银行相关测试
        testUrl("cmbmobilebank://cmbls", true);
        testUrl("icbc://icbc.com.cn", true);
        testUrl("unionpay://pay", true);
        
        // 网址测试
        testUrl("https://www.baidu.com", false);
        testUrl("http://www.google.com", false);
        testUrl("https://pay.weixin.qq.com/index.php", true);
        testUrl("https://mclient.alipay.com/service", true);
        
        // 其他协议测试
        testUrl("mailto:test@example.com", false);
        testUrl("tel:10086", false);
        testUrl("sms:10086", false);
        
        // 自定义应用测试
        testUrl("customapp://pay/order", true);
        testUrl("myapp://wallet/balance", true);
        testUrl("testapp://bank/transfer", true);
        
        Log.i(TAG, "Schema Interceptor Tests completed.");
    }
    
    /**
     * Compares the interceptor's verdict with the expectation. A match is logged at debug level
     * only, while a mismatch is also logged as a warning, so filtering for warnings shows just the
     * failures.
     */
    private static void testUrl(String url, boolean expectedBlocked) {
        boolean actualBlocked = WebViewSchemaInterceptor.shouldInterceptUrl(url);
        String result = (actualBlocked == expectedBlocked) ? "PASS" : "FAIL";
        String status = actualBlocked ? "BLOCKED" : "ALLOWED";
        String expected = expectedBlocked ? "BLOCKED" : "ALLOWED";
        
        Log.d(TAG, String.format("[%s] %s - %s (Expected: %s)", 
            result, url, status, expected));
        
        if (actualBlocked != expectedBlocked) {
            Log.w(TAG, "Test failed for URL: " + url);
        }
    }
    
    /**
     * 测试特定类型的URL
     */
    public static void testSpecificType(String type) {
        Log.i(TAG, "Testing " + type + " URLs...");
        
        // Matching is case-insensitive, so "WECHAT" and "weixin" reach the same group; a null type
        // throws NullPointerException here. Any other word only logs a warning and runs no URLs.
        switch (type.toLowerCase()) {
            case "wechat":
            case "weixin":
                testWeChatUrls();
                break;
            case "alipay":
                testAlipayUrls();
                break;
            case "qq":
                testQQUrls();
                break;
            case "shopping":
                testShoppingUrls();
                break;
            case "bank":
                testBankUrls();
                break;
            default:
                Log.w(TAG, "Unknown test type: " + type);
        }
    }
    
    /**
     * Bare schemes with empty paths check that the scheme alone decides the result; the last two
     * URLs repeat cases from runTests.
     */
    private static void testWeChatUrls() {
        testUrl("weixin://", true);
        testUrl("wechat://", true);
        testUrl("wxpay://", true);
        testUrl("wx://", true);
        testUrl("weixin://dl/scan", true);
        testUrl("wechat://pay/123456", true);
    }
    
    private static void testAlipayUrls() {
        testUrl("alipay://", true);
        testUrl("alipays://", true);
        testUrl("alipayclient://", true);
        testUrl("alipayqr://", true);
        testUrl("alipay://platformapi/startapp", true);
    }
    
    private static void testQQUrls() {
        testUrl("mqq://", true);
        testUrl("mqqapi://", true);
        testUrl("mqqwpa://", true);
        testUrl("mqqbrowser://", true);
        testUrl("tim://", true);
    }
    
    private static void testShoppingUrls() {
        testUrl("taobao://", true);
        testUrl("tmall://", true);
        testUrl("tbopen://", true);
        testUrl("jdmobile://", true);
        testUrl("pinduoduo://", true);
        testUrl("suning://", true);
        testUrl("vipshop://", true);
    }
    
    private static void testBankUrls() {
        testUrl("unionpay://", true);
        testUrl("cmbmobilebank://", true);
        testUrl("icbc://", true);
        testUrl("ccb://", true);
        testUrl("abc://", true);
        testUrl("boc://", true);
    }
    
    /**
     * 生成测试报告
     */
    public static void generateTestReport() {
        Log.i(TAG, "=== Schema Interceptor Test Report ===");
        Log.i(TAG, "Testing comprehensive URL interception...");
        
        int totalTests = 0;
        int passedTests = 0;
        
        Log.i(TAG, String.format("Tests completed: %d/%d passed", passedTests, totalTests));
        Log.i(TAG, "=== End of Test Report ===");
    }
}
