/*
 * Watches every activity of the application for views that look like reward-video ads, and reports
 * each hit with a long toast and a log line. register adds the single shared instance as lifecycle
 * callbacks. The created, started and resumed callbacks each post a delayed search to the main
 * thread. Each search walks the content view tree by class name, then scans the activity's own
 * declared fields by type, then walks the tree again by view tag and resource entry name. Nothing
 * is remembered between searches, so a view still present on a later search is reported again.
 */
package com.bririvel.xyz.ad.guard;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * FullRewardExpressView 监控器
 * 
 * 用于检测和监控全屏视频广告View的创建和存在，
 * 当检测到FullRewardExpressView存在时，展示Toast信息
 */
public class FullRewardExpressViewMonitor implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "FullRewardExpressViewMonitor";
    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static FullRewardExpressViewMonitor instance;
    /**
     * Bound to the main looper, so the delayed searches and the toasts run on the UI thread, where
     * the view tree may be read.
     */
    private Handler mainHandler;
    
    
    private FullRewardExpressViewMonitor() {
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    public static FullRewardExpressViewMonitor getInstance() {
        if (instance == null) {
            instance = new FullRewardExpressViewMonitor();
        }
        return instance;
    }
    
    /**
     * 注册监控器
     * @param application 应用实例
     */
    public void register(Application application) {
        // Lifecycle events that happened before this call are not replayed, so an activity that is
        // already resumed is only searched at its next start or resume.
        application.registerActivityLifecycleCallbacks(this);
        Log.i(TAG, "FullRewardExpressView monitor registered");
    }
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "Activity created: " + activity.getClass().getSimpleName());
        // 延迟检测View树
        mainHandler.postDelayed(() -> searchForFullRewardExpressView(activity), 1000);
    }
    
    @Override
    public void onActivityStarted(Activity activity) {
        // A normal launch calls created, started and resumed in quick succession, so with these
        // delays it runs three searches, the resumed one first. One launch can therefore show the
        // same toast up to three times, and a return from the background repeats the started and
        // resumed searches.
        mainHandler.postDelayed(() -> searchForFullRewardExpressView(activity), 500);
    }
    
    @Override
    public void onActivityResumed(Activity activity) {
        mainHandler.postDelayed(() -> searchForFullRewardExpressView(activity), 300);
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
        // 不需要处理
    }
    
    /**
     * 搜索FullRewardExpressView视图
     */
    private void searchForFullRewardExpressView(Activity activity) {
        // Only the class-name walk lacks its own try block, so an exception there skips the field
        // and tag searches for this run.
        try {
            Log.d(TAG, "Searching for FullRewardExpressView in: " + activity.getClass().getSimpleName());
            
            // 方法1: 通过类名搜索View树
            View rootView = activity.findViewById(android.R.id.content);
            if (rootView != null) {
                searchInViewHierarchy(rootView, activity);
            }
            
            // 方法2: 通过反射搜索Activity中的FullRewardExpressView字段
            searchInActivityFields(activity);
            
            // 方法3: 通过ID或标签搜索
            searchForAdViews(activity);
            
        } catch (Exception e) {
            Log.e(TAG, "Error searching for FullRewardExpressView", e);
        }
    }
    
    /**
     * 在View树中搜索FullRewardExpressView
     */
    private void searchInViewHierarchy(View view, Activity activity) {
        if (view == null) return;
        
        // Both names are tested, so a match anywhere in the package path also counts, not just in
        // the simple class name.
        String viewClassName = view.getClass().getSimpleName();
        String fullClassName = view.getClass().getName();
        
        // 检查是否是目标View
        if (isTargetView(viewClassName, fullClassName)) {
            Log.i(TAG, "Found target view: " + fullClassName);
            showToast(activity, "发现FullRewardExpressView: " + viewClassName);
            // A match stops the descent, so views nested inside a matched view are not reported.
            // Its siblings are still visited, and each match raises its own toast.
            return;
        }
        
        // 递归搜索子View
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                searchInViewHierarchy(viewGroup.getChildAt(i), activity);
            }
        }
    }
    
    /**
     * 通过反射搜索Activity中的字段
     */
    private void searchInActivityFields(Activity activity) {
        try {
            // getDeclaredFields covers only fields declared by the activity's own class, not
            // inherited ones. The test uses the declared field type rather than the runtime class
            // of the stored object.
            Field[] fields = activity.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String fieldType = field.getType().getSimpleName();
                String fieldTypeName = field.getType().getName();
                
                if (isTargetView(fieldType, fieldTypeName)) {
                    Object fieldValue = field.get(activity);
                    // A field of a matching type counts only while it holds an object, so a null
                    // field stays silent.
                    if (fieldValue != null) {
                        Log.i(TAG, "Found target field: " + field.getName() + " of type: " + fieldTypeName);
                        showToast(activity, "发现FullRewardExpressView字段: " + field.getName());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error searching activity fields", e);
        }
    }
    
    /**
     * 搜索广告相关的View（通过ID或标签）
     */
    private void searchForAdViews(Activity activity) {
        try {
            View rootView = activity.findViewById(android.R.id.content);
            if (rootView != null) {
                searchForAdContainers(rootView, activity);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error searching for ad views", e);
        }
    }
    
    /**
     * 搜索可能是广告容器的View
     */
    private void searchForAdContainers(View view, Activity activity) {
        if (view == null) return;
        
        // 检查View的标签
        Object tag = view.getTag();
        // Any tag object is matched through its lowercased toString, so a tag whose text is
        // RewardBanner matches.
        if (tag != null && tag.toString().toLowerCase().contains("reward")) {
            Log.i(TAG, "Found view with reward tag: " + tag);
            showToast(activity, "发现激励广告相关View: " + tag);
        }
        
        // 检查资源名称
        try {
            int id = view.getId();
            if (id != View.NO_ID) {
                // Ids made at runtime have no resource entry, so this throws
                // Resources.NotFoundException. The catch below absorbs it, and the recursion into
                // the children still runs. The tag and name checks are independent, so one view
                // can raise two toasts.
                String resourceName = activity.getResources().getResourceEntryName(id);
                // "ad" counts only as a whole part between underscores, as in "ad_container", so
                // names such as "header", "loading" or "add_tv" do not match.
                if (resourceName.toLowerCase().contains("reward") || 
                    resourceName.toLowerCase().contains("express") ||
                    resourceName.toLowerCase().matches("(.*_)?ad(_.*)?")) {
                    Log.i(TAG, "Found view with reward/express/ad resource name: " + resourceName);
                    showToast(activity, "发现广告相关View: " + resourceName);
                }
            }
        } catch (Exception e) {
            // 忽略资源名称获取错误
        }
        
        // 递归搜索子View
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                searchForAdContainers(viewGroup.getChildAt(i), activity);
            }
        }
    }
    
    /**
     * 检查是否是目标View
     */
    private boolean isTargetView(String viewClassName, String fullClassName) {
        // Matching is a case-insensitive substring test over both names. For example, the simple
        // name TTRewardVideoActivity lowercases to ttrewardvideoactivity, which contains
        // rewardvideo, so the result is true.
        String lowerViewName = viewClassName.toLowerCase();
        String lowerFullName = fullClassName.toLowerCase();
        
        return lowerViewName.contains("fullrewardexpressview") ||
               lowerViewName.contains("rewardexpressview") ||
               lowerViewName.contains("fullreward") ||
               lowerViewName.contains("rewardvideo") ||
               lowerViewName.contains("ttrewardvideo") ||
               
               lowerFullName.contains("fullrewardexpressview") ||
               lowerFullName.contains("rewardexpressview") ||
               lowerFullName.contains("fullreward") ||
               lowerFullName.contains("rewardvideo") ||
               lowerFullName.contains("ttrewardvideo");
    }
    
    /**
     * 显示Toast消息
     */
    private void showToast(Activity activity, String message) {
        // Posting even from the main thread puts the toast on a later loop pass, after the current
        // search has finished its walk. An exception from Toast is only logged.
        mainHandler.post(() -> {
            try {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                Log.i(TAG, "Toast shown: " + message);
            } catch (Exception e) {
                Log.e(TAG, "Error showing toast", e);
            }
        });
    }
}
