/*
 * Sets up networking when the process starts, turns unauthorized responses into a single redirect
 * to the login screen, and tracks whether any activity is started so it can tell registered
 * listeners when the app moves to the foreground or background. The static fields hold shared
 * state across the process. The lifecycle callbacks keep a started-activity count. A background
 * notice is delayed so that switching between activities does not report a false background.
 */
package com.melvorio.qdapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melvorio.qdapp.network.Api;
import com.melvorio.qdapp.network.AuthInterceptor;
import com.melvorio.qdapp.network.Http;
import com.melvorio.qdapp.ui.LoginActivity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class QdApplication extends Application {
    public interface AppVisibilityListener {
        void onAppForeground();
        void onAppBackground();
    }

    /**
     * Iteration works over a snapshot, so a listener can add or remove itself inside a callback
     * without disturbing the loop that is notifying it.
     */
    private static final Set<AppVisibilityListener> LISTENERS = new CopyOnWriteArraySet<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set by the first forceLogout call and cleared only when a LoginActivity resumes; calls made
     * in between return without doing anything.
     */
    private static final AtomicBoolean AUTH_REDIRECTING = new AtomicBoolean(false);
    private static QdApplication instance;
    /**
     * This count, the foreground flag and the pending Runnable are changed only in lifecycle
     * callbacks and in Runnables posted to MAIN, so all of them run on the main thread.
     */
    private static int startedActivities = 0;
    private static boolean foreground = false;
    private static Runnable pendingBackground;

    /**
     * 提示消息并跳回登录页（清空当前任务栈）。
     * 多次并发调用时只会跳转一次，直到登录页重新显示，避免重复弹窗/重复启动 Activity。
     */
    public static void forceLogout(String message) {
        QdApplication app = instance;
        // Before onCreate has set instance, the call is dropped without setting the guard, so a
        // later call can still redirect.
        if (app == null || !AUTH_REDIRECTING.compareAndSet(false, true)) return;
        // Posting to the main looper lets any thread call this while the Toast and activity start
        // still run on the UI thread.
        MAIN.post(() -> {
            Toast.makeText(app, message, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(app, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            app.startActivity(intent);
        });
    }

    public static void addVisibilityListener(AppVisibilityListener listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    public static void removeVisibilityListener(AppVisibilityListener listener) {
        if (listener != null) LISTENERS.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Api must be initialised first because its session is passed into the interceptor on the
        // next line.
        Api.init(this);
        Http.init(new AuthInterceptor(Api.session()));
        AuthInterceptor.setOnUnauthorized(QdApplication::forceLogout);
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) {
                // 启动/切换 Activity 时短暂会出现 stopped/started 过渡，延迟判定才能避免误触发后台退出。
                startedActivities++;
                if (pendingBackground != null) {
                    MAIN.removeCallbacks(pendingBackground);
                    pendingBackground = null;
                }
                if (!foreground) {
                    foreground = true;
                    for (AppVisibilityListener listener : LISTENERS) listener.onAppForeground();
                }
            }
            @Override public void onActivityResumed(Activity activity) {
                // Clearing the guard only once the login screen is visible lets a later
                // unauthorized response redirect again.
                if (activity instanceof LoginActivity) AUTH_REDIRECTING.set(false);
            }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) {
                // The count is clamped at zero so an unmatched stop cannot drive it negative.
                startedActivities = Math.max(0, startedActivities - 1);
                // At most one check is pending at a time. For example, activity A stops and the
                // count drops to 0, so a check is posted. Activity B then starts within 350 ms and
                // its onActivityStarted removes the check, so no background event fires.
                if (startedActivities == 0 && pendingBackground == null) {
                    pendingBackground = () -> {
                        pendingBackground = null;
                        // The count and flag are checked again when the Runnable runs, so a
                        // background event fires only if nothing has started and foreground had
                        // been reported.
                        if (startedActivities == 0 && foreground) {
                            foreground = false;
                            for (AppVisibilityListener listener : LISTENERS) listener.onAppBackground();
                        }
                    };
                    MAIN.postDelayed(pendingBackground, 350);
                }
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }
}
