/*
 * Screens link URLs before navigation. isBlockedSchema rejects any URL whose lower-cased form
 * contains "pay" or starts with a listed payment, bank or wallet scheme. handleUrlSafely applies
 * that test, returns http(s) links to the caller, and opens every other scheme through an
 * ACTION_VIEW intent.
 */
package com.bririvel.xyz.ad.guard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.blankj.utilcode.util.ToastUtils;

import java.util.Arrays;
import java.util.List;

public class SchemaBlocker {

    private static final String TAG = "SchemaBlocker";

    // 支付App的 Schema 列表
    private static final List<String> BLOCKED_SCHEMAS = Arrays.asList(
            // 微信支付
            "weixin://",
            "wechat://",
            // 支付宝
            "alipay://",
            "alipays://",
            // QQ
            "mqq://",
            "mqqapi://",
            // 银联支付
            "unionpay://",
            "uppaywallet://",
            // 招商银行
            "cmbmobilebank://",
            // 中国工商银行
            "icbc://",
            // 中国建设银行
            "ccb://",
            // 中国农业银行
            "abc://",
            // 中国银行
            "boc://",
            // 交通银行
            "comm://",
            // 中国邮政储蓄银行
            "psbc://",
            // 中信银行
            "citic://",
            // 招商银行
            "cmb://",
            // 浦发银行
            "spdb://",
            // 光大银行
            "ceb://",
            // 华夏银行
            "hxb://",
            // 广发银行
            "gdb://",
            // 平安银行
            "pingan://",
            // 兴业银行
            "cib://",
            // 东亚银行
            "bea://",
            // 通用支付相关
            "pay://",
            "payment://",
            "wallet://",
            "bank://",
            "finance://",
            "money://"
    );

    /**
     * 检查是否为被拦截的 Schema
     *
     * @param url 要检查的 URL
     * @return true 表示包含 "pay" 或是黑名单中的 Schema，应该被拦截
     */
    public static boolean isBlockedSchema(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        String lowerUrl = url.toLowerCase();

        if (lowerUrl.contains("pay")) {
            return true;
        }

        for (String schema : BLOCKED_SCHEMAS) {
            if (lowerUrl.startsWith(schema.toLowerCase())) {
                Log.w(TAG, "Blocked schema detected: " + url);
                return true;
            }
        }

        return false;
    }

    /**
     * 安全地处理链接点击
     *
     * @param context 上下文
     * @param url     链接地址
     * @return true 表示非 http(s) 链接已尝试交由外部应用打开；被拦截或 http(s) 链接返回 false
     */
    public static boolean handleUrlSafely(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        if (isBlockedSchema(url)) {
            ToastUtils.showShort("不支持此类跳转");
            return false;
        }

        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }

        try {
            // 尝试处理其他类型的链接（如 tel:、mailto: 等）
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle URL: " + url, e);
            ToastUtils.showShort("手机没有安装对应的应用！");
            // A failed launch still returns true: the link counts as handled once the user has
            // been told that no app can open it.
            return true;
        }
    }

    /**
     * 获取所有被拦截的 Schema 列表
     */
    public static List<String> getBlockedSchemas() {
        // Returns the constant list itself. Because it comes from Arrays.asList, add and remove
        // throw, but set would change what isBlockedSchema checks.
        return BLOCKED_SCHEMAS;
    }

}
