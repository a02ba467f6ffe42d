/*
 * Tracks every live activity of the app: the lifecycle callbacks registered in onCreate add each
 * activity when it is created and remove it when it is destroyed. exitApp then finishes all of
 * them at once.
 */
package com.cylenix.lotteryshop.lotteryservicetv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    /**
     * Kept in creation order. A finishing activity stays listed until Android actually destroys
     * it.
     */
    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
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
                activities.remove(activity);
            }
        });
    }

    // 关闭本应用所有打开的界面
    public void exitApp() {
        // Walks a copy so that removals made by onActivityDestroyed cannot change the list during
        // the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }
}
