/*
 * Keeps a static application context, set in onCreate, and a list of live activities that
 * BaseActivity adds on create and removes on destroy. The last entry is the newest open activity,
 * and finishApp finishes them all. Every stack method synchronizes on the class, and finishApp's
 * copy takes the same lock.
 */
package com.obroro.doorbell.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the application context and the stack of open activities, which BaseActivity keeps.
 */
public class MyApplication extends Application {
    private static Context context;
    private static final List<Activity> activityStack = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays null until the Application's onCreate has run, so getContext() called before then
        // returns null.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized void pushActivityStack(Activity activity) {
        activityStack.add(activity);
    }

    public static synchronized void removeActivityStack(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * The activity created last that is still open, or null when none is.
     */
    public static synchronized Activity peekActivityStack() {
        return activityStack.isEmpty() ? null : activityStack.get(activityStack.size() - 1);
    }

    /**
     * Finishes every open activity on the main thread; callers may be on a network thread.
     */
    public static void finishApp() {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<Activity> activities;
            synchronized (MyApplication.class) {
                // The loop runs over a copy taken under the lock, because each finish() later
                // leads to onDestroy removing that activity from the list.
                activities = new ArrayList<>(activityStack);
            }
            for (Activity activity : activities) {
                activity.finish();
            }
        });
    }
}
