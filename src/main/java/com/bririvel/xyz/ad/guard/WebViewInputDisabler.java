/*
 * Makes the form fields on a page in a WebView unusable. It evaluates one self-contained script
 * that disables input, textarea, select and contenteditable elements, blocks keyboard, focus,
 * click, context-menu and drop events on them, and re-runs the disabling whenever elements are
 * added. disableInputs registers JSInterface as window.InputDisabler and injects the script at
 * once. onPageFinished takes what a WebViewClient's onPageFinished receives and re-injects 500 ms
 * later, then separately counts the fields. The script reports counts and blocked attempts back
 * through the interface, which only logs them. createTestPage supplies an HTML page with one field
 * of each kind and a button that adds more.
 */
package com.bririvel.xyz.ad.guard;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

/**
 * WebView输入框禁用工具类
 * 在WebView加载完成后自动禁用所有输入框，防止用户交互
 */
public class WebViewInputDisabler {
    private static final String TAG = "WebViewInputDisabler";
    /**
     * The name under which JSInterface appears in pages. Every window.InputDisabler check in the
     * scripts depends on this name matching.
     */
    private static final String JS_INTERFACE_NAME = "InputDisabler";
    
    /**
     * 禁用WebView中的所有输入框
     * @param webView 目标WebView
     * @param context 上下文
     */
    public static void disableInputs(WebView webView, Context context) {
        // Both steps share one try, so a failure in either is logged and swallowed. If the script
        // runs before the interface reaches the page, its window.InputDisabler guards skip the
        // callbacks but the fields are still disabled.
        try {
            // 添加JavaScript接口
            webView.addJavascriptInterface(new JSInterface(context), JS_INTERFACE_NAME);
            
            // 注入禁用脚本
            injectDisableScript(webView);
            
            Log.i(TAG, "Input disabler injected successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to inject input disabler", e);
        }
    }
    
    /**
     * 注入JavaScript禁用脚本
     */
    private static void injectDisableScript(WebView webView) {
        String script = buildDisableScript();
        // Evaluation is asynchronous, and the null callback discards the script's return value.
        webView.evaluateJavascript(script, null);
    }
    
    /**
     * 页面加载完成后延迟注入脚本（确保DOM完全加载）
     */
    public static void onPageFinished(WebView webView, String url) {
        try {
            // 延迟执行，确保页面内容完全加载
            webView.postDelayed(() -> {
                injectDisableScript(webView);
                
                // 同时执行一次页面检查脚本
                String checkScript = "(function() {" +
                    "  var inputs = document.querySelectorAll('input, textarea, [contenteditable=\"true\"]');" +
                    "  if (inputs.length > 0 && window.InputDisabler) {" +
                    "    window.InputDisabler.onPageInputsFound(inputs.length, location.href);" +
                    "  }" +
                    "})();";
                // Fields that are already disabled still match these selectors, so the count
                // reports what the page contains, not what remains enabled.
                webView.evaluateJavascript(checkScript, null);
            }, 500);
        } catch (Exception e) {
            Log.e(TAG, "Error in onPageFinished", e);
        }
    }
    
    /**
     * 构建JavaScript禁用脚本
     */
    private static String buildDisableScript() {
        // Builds one immediately invoked function, so its helpers stay out of the page's global
        // scope. disableAllInputs disables every match, turns off pointer events, greys the
        // background and sets a title. It reports only when at least one input, textarea or
        // editable changed; selects are disabled but never counted. Handlers are added on document
        // in the capture phase, so they run before the fields' own handlers and also receive
        // focus, which does not bubble. The observer flags any added element, because every
        // element has querySelector, and schedules a full re-scan 100 ms later.
        return "(function() {" +
            "console.log('WebView Input Disabler: Starting injection...');" +
            
            "function disableAllInputs() {" +
            "  var inputCount = 0;" +
            "  var textareaCount = 0;" +
            "  var editableCount = 0;" +
            
            // 禁用所有input元素
            "  var inputs = document.querySelectorAll('input');" +
            "  for (var i = 0; i < inputs.length; i++) {" +
            "    var input = inputs[i];" +
            "    input.disabled = true;" +
            "    input.readonly = true;" +
            "    input.style.pointerEvents = 'none';" +
            "    input.style.backgroundColor = '#f0f0f0';" +
            "    input.style.cursor = 'not-allowed';" +
            "    input.placeholder = '输入已禁用';" +
            "    input.title = '此输入框已被禁用';" +
            "    inputCount++;" +
            "  }" +
            
            // 禁用所有textarea元素
            "  var textareas = document.querySelectorAll('textarea');" +
            "  for (var i = 0; i < textareas.length; i++) {" +
            "    var textarea = textareas[i];" +
            "    textarea.disabled = true;" +
            "    textarea.readonly = true;" +
            "    textarea.style.pointerEvents = 'none';" +
            "    textarea.style.backgroundColor = '#f0f0f0';" +
            "    textarea.style.cursor = 'not-allowed';" +
            "    textarea.placeholder = '输入已禁用';" +
            "    textarea.title = '此文本框已被禁用';" +
            "    textareaCount++;" +
            "  }" +
            
            // 禁用所有可编辑元素
            "  var editables = document.querySelectorAll('[contenteditable=\"true\"], [contenteditable=\"\"]');" +
            "  for (var i = 0; i < editables.length; i++) {" +
            "    var editable = editables[i];" +
            "    editable.contentEditable = 'false';" +
            "    editable.style.pointerEvents = 'none';" +
            "    editable.style.backgroundColor = '#f0f0f0';" +
            "    editable.style.cursor = 'not-allowed';" +
            "    editable.title = '此编辑区域已被禁用';" +
            "    editableCount++;" +
            "  }" +
            
            // 禁用所有select元素
            "  var selects = document.querySelectorAll('select');" +
            "  for (var i = 0; i < selects.length; i++) {" +
            "    var select = selects[i];" +
            "    select.disabled = true;" +
            "    select.style.pointerEvents = 'none';" +
            "    select.style.backgroundColor = '#f0f0f0';" +
            "    select.style.cursor = 'not-allowed';" +
            "    select.title = '此选择框已被禁用';" +
            "  }" +
            
            "  var totalDisabled = inputCount + textareaCount + editableCount;" +
            "  if (totalDisabled > 0 && window.InputDisabler) {" +
            "    window.InputDisabler.onInputsDisabled(totalDisabled, inputCount, textareaCount, editableCount);" +
            "  }" +
            "}" +
            
            // 阻止用户输入相关的事件
            "function blockKeyboardEvents(e) {" +
            "  var target = e.target || e.srcElement;" +
            "  if (target.tagName === 'INPUT' || target.tagName === 'TEXTAREA' || target.contentEditable === 'true') {" +
            "    e.preventDefault();" +
            "    e.stopPropagation();" +
            "    if (window.InputDisabler) {" +
            "      window.InputDisabler.onInputAttempt('keyboard', target.tagName);" +
            "    }" +
            "    return false;" +
            "  }" +
            "}" +

            "function blockFocusEvents(e) {" +
            "  var target = e.target || e.srcElement;" +
            "  if (target.tagName === 'INPUT' || target.tagName === 'TEXTAREA' || target.contentEditable === 'true') {" +
            "    target.blur();" +
            "    e.preventDefault();" +
            "    e.stopPropagation();" +
            "    if (window.InputDisabler) {" +
            "      window.InputDisabler.onInputAttempt('focus', target.tagName);" +
            "    }" +
            "    return false;" +
            "  }" +
            "}" +

            "function blockClickEvents(e) {" +
            "  var target = e.target || e.srcElement;" +
            "  if (target.tagName === 'INPUT' || target.tagName === 'TEXTAREA' || target.contentEditable === 'true') {" +
            "    e.preventDefault();" +
            "    e.stopPropagation();" +
            "    if (window.InputDisabler) {" +
            "      window.InputDisabler.onInputAttempt('click', target.tagName);" +
            "    }" +
            "    return false;" +
            "  }" +
            "}" +
            
            // 执行禁用
            "disableAllInputs();" +
            
            // 添加事件监听器阻止交互
            "document.addEventListener('keydown', blockKeyboardEvents, true);" +
            "document.addEventListener('keyup', blockKeyboardEvents, true);" +
            "document.addEventListener('keypress', blockKeyboardEvents, true);" +
            "document.addEventListener('input', blockKeyboardEvents, true);" +
            "document.addEventListener('focus', blockFocusEvents, true);" +
            "document.addEventListener('click', blockClickEvents, true);" +
            
            // 监听DOM变化，动态禁用新增的输入框
            "var observer = new MutationObserver(function(mutations) {" +
            "  var needsUpdate = false;" +
            "  mutations.forEach(function(mutation) {" +
            "    if (mutation.type === 'childList') {" +
            "      mutation.addedNodes.forEach(function(node) {" +
            "        if (node.nodeType === 1) {" +
            "          if (node.tagName === 'INPUT' || node.tagName === 'TEXTAREA' || " +
            "              node.contentEditable === 'true' || node.querySelector) {" +
            "            needsUpdate = true;" +
            "          }" +
            "        }" +
            "      });" +
            "    }" +
            "  });" +
            "  if (needsUpdate) {" +
            "    setTimeout(disableAllInputs, 100);" +
            "  }" +
            "});" +
            
            "observer.observe(document.body || document.documentElement, {" +
            "  childList: true," +
            "  subtree: true" +
            "});" +
            
            // 覆盖一些可能的绕过方法
            "document.addEventListener('contextmenu', function(e) {" +
            "  var target = e.target || e.srcElement;" +
            "  if (target.tagName === 'INPUT' || target.tagName === 'TEXTAREA' || target.contentEditable === 'true') {" +
            "    e.preventDefault();" +
            "    return false;" +
            "  }" +
            "}, true);" +
            
            "document.addEventListener('drop', function(e) {" +
            "  var target = e.target || e.srcElement;" +
            "  if (target.tagName === 'INPUT' || target.tagName === 'TEXTAREA' || target.contentEditable === 'true') {" +
            "    e.preventDefault();" +
            "    return false;" +
            "  }" +
            "}, true);" +
            
            "console.log('WebView Input Disabler: Injection completed');" +
            "})();";
    }
    
    /**
     * JavaScript接口类
     */
    public static class JSInterface {
        private final Context context;
        
        public JSInterface(Context context) {
            this.context = context;
        }
        
        /**
         * Invoked by page script on a background thread; it only writes to Log, so it needs no
         * switch to the UI thread.
         */
        @android.webkit.JavascriptInterface
        public void onInputsDisabled(int totalCount, int inputCount, int textareaCount, int editableCount) {
            // totalCount is the sum of the other three. For example, 2 inputs, 1 textarea and 0
            // editables log "Disabled 3 inputs (2 input, 1 textarea, 0 editable)".
            Log.i(TAG, String.format("Disabled %d inputs (%d input, %d textarea, %d editable)", 
                totalCount, inputCount, textareaCount, editableCount));
        }
        
        @android.webkit.JavascriptInterface
        public void onInputAttempt(String eventType, String elementType) {
            // eventType is keyboard, focus or click. Keyboard covers keydown, keyup, keypress and
            // input, so one keystroke on a field can log several attempts.
            Log.w(TAG, "Input attempt blocked: " + eventType + " on " + elementType);
        }
        
        @android.webkit.JavascriptInterface
        public void onPageInputsFound(int inputCount, String url) {
            // Called only by the check script in onPageFinished, and only when at least one field
            // matched.
            Log.d(TAG, "Found " + inputCount + " input elements on page: " + url);
        }
        
        @android.webkit.JavascriptInterface
        public void logMessage(String message) {
            // Available to page script as window.InputDisabler.logMessage for free-form log lines.
            Log.d(TAG, "JS Log: " + message);
        }
    }
    
    /**
     * 创建测试页面HTML内容
     */
    public static String createTestPage() {
        // Returns a static page with text, password, email and number inputs, a textarea, a
        // contenteditable div, a select, and a button that appends new inputs. This shows both the
        // immediate disabling and the observer re-scan. The button is a button element, which none
        // of the disable or click rules match, so it keeps working after injection.
        return "<!DOCTYPE html>" +
            "<html>" +
            "<head>" +
            "<title>Input Disabler Test</title>" +
            "<meta charset='utf-8'>" +
            "<style>" +
            "body { font-family: Arial, sans-serif; margin: 20px; }" +
            ".test-section { margin: 20px 0; padding: 15px; border: 1px solid #ccc; }" +
            "</style>" +
            "</head>" +
            "<body>" +
            "<h1>输入框禁用测试页面</h1>" +
            "<p>以下所有输入框都应该被禁用：</p>" +
            
            "<div class='test-section'>" +
            "<h2>文本输入框</h2>" +
            "<input type='text' placeholder='普通文本框' />" +
            "<br><br>" +
            "<input type='password' placeholder='密码框' />" +
            "<br><br>" +
            "<input type='email' placeholder='邮箱框' />" +
            "<br><br>" +
            "<input type='number' placeholder='数字框' />" +
            "<br><br>" +
            "</div>" +
            
            "<div class='test-section'>" +
            "<h2>文本区域</h2>" +
            "<textarea placeholder='文本区域' rows='4' cols='50'></textarea>" +
            "</div>" +
            
            "<div class='test-section'>" +
            "<h2>可编辑元素</h2>" +
            "<div contenteditable='true' style='border: 1px solid #ccc; padding: 10px; min-height: 50px;'>" +
            "这是一个可编辑的div元素" +
            "</div>" +
            "</div>" +
            
            "<div class='test-section'>" +
            "<h2>选择框</h2>" +
            "<select>" +
            "<option>选项1</option>" +
            "<option>选项2</option>" +
            "<option>选项3</option>" +
            "</select>" +
            "</div>" +
            
            "<div class='test-section'>" +
            "<h2>动态添加的输入框</h2>" +
            "<button onclick='addInput()'>添加输入框</button>" +
            "<div id='dynamic-inputs'></div>" +
            "</div>" +
            
            "<script>" +
            "function addInput() {" +
            "  var div = document.getElementById('dynamic-inputs');" +
            "  var input = document.createElement('input');" +
            "  input.type = 'text';" +
            "  input.placeholder = '动态添加的输入框';" +
            "  div.appendChild(input);" +
            "  div.appendChild(document.createElement('br'));" +
            "}" +
            "</script>" +
            "</body>" +
            "</html>";
    }
}
