/*
 * Holds one process-wide set of seven on/off switches: three for WebView protection features and
 * four for toasts and logging. Each setter returns the same instance, so calls can be chained.
 * Each preset method is such a chain that sets all seven switches, so a later preset fully
 * replaces an earlier one. isValid and getConfigSummary look only at the three feature switches.
 */
package com.bririvel.xyz.ad.guard;

import android.util.Log;

/**
 * WebView安全配置类
 * 用于集中管理WebView安全策略
 */
public class WebViewSecurityConfig {

    private static final String TAG = "WebViewSecurityConfig";

    /**
     * Created lazily by getInstance and held for the life of the process. Nothing here saves the
     * switches, so each process starts from the defaults below.
     */
    private static WebViewSecurityConfig instance;

    // 默认配置
    private boolean schemaInterceptionEnabled = true;
    /**
     * These starting values are the ones reset() writes back, so a change to a default has to be
     * made in both places.
     */
    private boolean inputDisablingEnabled = true;
    private boolean advancedInterceptionEnabled = true;
    private boolean showToastOnIntercept = true;
    private boolean showToastOnInputAttempt = false; // 输入禁用时默认不显示toast
    private boolean logInterceptions = true;
    private boolean logInputAttempts = true;

    // 私有构造函数
    private WebViewSecurityConfig() {
        // 单例模式
    }

    /**
     * 获取单例实例
     */
    public static WebViewSecurityConfig getInstance() {
        if (instance == null) {
            instance = new WebViewSecurityConfig();
        }
        return instance;
    }

    /**
     * 是否启用基本的Schema拦截
     */
    public boolean isSchemaInterceptionEnabled() {
        return schemaInterceptionEnabled;
    }

    /**
     * 设置是否启用基本的Schema拦截
     */
    public WebViewSecurityConfig setSchemaInterceptionEnabled(boolean enabled) {
        // The three feature setters each log the change; the four toast and log setters change
        // their field silently.
        this.schemaInterceptionEnabled = enabled;
        Log.i(TAG, "Schema interception " + (enabled ? "enabled" : "disabled"));
        return this;
    }

    /**
     * 是否禁用输入框
     */
    public boolean isInputDisablingEnabled() {
        return inputDisablingEnabled;
    }

    /**
     * 设置是否禁用输入框
     */
    public WebViewSecurityConfig setInputDisablingEnabled(boolean enabled) {
        this.inputDisablingEnabled = enabled;
        Log.i(TAG, "Input disabling " + (enabled ? "enabled" : "disabled"));
        return this;
    }

    /**
     * 是否启用高级拦截功能
     */
    public boolean isAdvancedInterceptionEnabled() {
        return advancedInterceptionEnabled;
    }

    /**
     * 设置是否启用高级拦截功能
     */
    public WebViewSecurityConfig setAdvancedInterceptionEnabled(boolean enabled) {
        this.advancedInterceptionEnabled = enabled;
        Log.i(TAG, "Advanced interception " + (enabled ? "enabled" : "disabled"));
        return this;
    }

    /**
     * 是否显示拦截Toast
     */
    public boolean isShowToastOnIntercept() {
        return showToastOnIntercept;
    }

    /**
     * 设置是否显示拦截Toast
     */
    public WebViewSecurityConfig setShowToastOnIntercept(boolean showToast) {
        this.showToastOnIntercept = showToast;
        return this;
    }

    /**
     * 是否显示输入尝试Toast
     */
    public boolean isShowToastOnInputAttempt() {
        return showToastOnInputAttempt;
    }

    /**
     * 设置是否显示输入尝试Toast
     */
    public WebViewSecurityConfig setShowToastOnInputAttempt(boolean showToast) {
        this.showToastOnInputAttempt = showToast;
        return this;
    }

    /**
     * 是否记录拦截日志
     */
    public boolean isLogInterceptions() {
        return logInterceptions;
    }

    /**
     * 设置是否记录拦截日志
     */
    public WebViewSecurityConfig setLogInterceptions(boolean log) {
        this.logInterceptions = log;
        return this;
    }

    /**
     * 是否记录输入尝试日志
     */
    public boolean isLogInputAttempts() {
        return logInputAttempts;
    }

    /**
     * 设置是否记录输入尝试日志
     */
    public WebViewSecurityConfig setLogInputAttempts(boolean log) {
        this.logInputAttempts = log;
        return this;
    }

    /**
     * 应用严格模式配置
     * 启用所有安全特性
     */
    public WebViewSecurityConfig strictMode() {
        // Sets all seven switches to true, which gives the same values as debugMode. It writes
        // three log lines, one from each feature setter.
        return setSchemaInterceptionEnabled(true)
                .setInputDisablingEnabled(true)
                .setAdvancedInterceptionEnabled(true)
                .setShowToastOnIntercept(true)
                .setShowToastOnInputAttempt(true)
                .setLogInterceptions(true)
                .setLogInputAttempts(true);
    }

    /**
     * 应用静默模式配置
     * 减少用户干扰，但保持安全性
     */
    public WebViewSecurityConfig silentMode() {
        // The same as strictMode except that both toast switches are off; interception and logging
        // stay on.
        return setSchemaInterceptionEnabled(true)
                .setInputDisablingEnabled(true)
                .setAdvancedInterceptionEnabled(true)
                .setShowToastOnIntercept(false)
                .setShowToastOnInputAttempt(false)
                .setLogInterceptions(true)
                .setLogInputAttempts(true);
    }

    /**
     * 应用基本模式配置
     * 只启用基本拦截功能
     */
    public WebViewSecurityConfig basicMode() {
        // Schema interception is the only feature left on, so getConfigSummary reports 1/3 and
        // isValid still returns true.
        return setSchemaInterceptionEnabled(true)
                .setInputDisablingEnabled(false)
                .setAdvancedInterceptionEnabled(false)
                .setShowToastOnIntercept(true)
                .setShowToastOnInputAttempt(false)
                .setLogInterceptions(true)
                .setLogInputAttempts(false);
    }

    /**
     * 应用禁用模式配置
     * 禁用所有安全特性
     */
    public WebViewSecurityConfig disabledMode() {
        // Turns off all seven switches; isValid then returns false and logs a warning.
        return setSchemaInterceptionEnabled(false)
                .setInputDisablingEnabled(false)
                .setAdvancedInterceptionEnabled(false)
                .setShowToastOnIntercept(false)
                .setShowToastOnInputAttempt(false)
                .setLogInterceptions(false)
                .setLogInputAttempts(false);
    }

    /**
     * 应用调试模式配置
     * 启用所有特性并记录详细日志
     */
    public WebViewSecurityConfig debugMode() {
        // Gives the same values as strictMode.
        return setSchemaInterceptionEnabled(true)
                .setInputDisablingEnabled(true)
                .setAdvancedInterceptionEnabled(true)
                .setShowToastOnIntercept(true)
                .setShowToastOnInputAttempt(true)
                .setLogInterceptions(true)
                .setLogInputAttempts(true);
    }

    /**
     * 打印当前配置
     */
    public void printConfig() {
        // Logs at info level whatever the logInterceptions and logInputAttempts switches say.
        Log.i(TAG, "=== WebView Security Configuration ===");
        Log.i(TAG, "Schema Interception: " + schemaInterceptionEnabled);
        Log.i(TAG, "Input Disabling: " + inputDisablingEnabled);
        Log.i(TAG, "Advanced Interception: " + advancedInterceptionEnabled);
        Log.i(TAG, "Show Toast on Intercept: " + showToastOnIntercept);
        Log.i(TAG, "Show Toast on Input Attempt: " + showToastOnInputAttempt);
        Log.i(TAG, "Log Interceptions: " + logInterceptions);
        Log.i(TAG, "Log Input Attempts: " + logInputAttempts);
        Log.i(TAG, "=====================================");
    }

    /**
     * 重置为默认配置
     */
    public WebViewSecurityConfig reset() {
        // Writes back the field defaults, which differ from strictMode only in
        // showToastOnInputAttempt being false. It writes one log line, where a preset writes
        // three.
        schemaInterceptionEnabled = true;
        inputDisablingEnabled = true;
        advancedInterceptionEnabled = true;
        showToastOnIntercept = true;
        showToastOnInputAttempt = false;
        logInterceptions = true;
        logInputAttempts = true;

        Log.i(TAG, "Configuration reset to defaults");
        return this;
    }

    /**
     * 检查配置是否有效
     *
     * @return 如果配置有效返回true
     */
    public boolean isValid() {
        // 至少需要启用一种拦截功能
        if (!schemaInterceptionEnabled && !inputDisablingEnabled && !advancedInterceptionEnabled) {
            Log.w(TAG, "All security features are disabled");
            return false;
        }

        // Any one of the three feature switches is enough, so basicMode is valid; the toast and
        // log switches play no part.
        return true;
    }

    /**
     * 获取配置摘要
     *
     * @return 配置摘要字符串
     */
    public String getConfigSummary() {
        // Counts only the three feature switches, for example 3/3 for the defaults, 1/3 after
        // basicMode and 0/3 after disabledMode. The denominator 3 is fixed in the format string,
        // so adding a feature switch means changing both the count and the format.
        int enabledFeatures = 0;
        if (schemaInterceptionEnabled) enabledFeatures++;
        if (inputDisablingEnabled) enabledFeatures++;
        if (advancedInterceptionEnabled) enabledFeatures++;

        return String.format("WebView Security: %d/3 features enabled", enabledFeatures);
    }
}
