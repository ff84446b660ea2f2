/*
 * Rescales display metrics so the screen width equals 360 dp, and converts between pixels and dp
 * with the current density. setCustomDensity overwrites the density fields of both the
 * application's and the activity's metrics. px2dip and dip2px then read the application context's
 * rewritten density.
 */
package com.obroro.doorbell.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.obroro.doorbell.application.MyApplication;

public class UiAdapter {
    // 以 360dp 的屏幕宽度为基准调整 density
    private static float appDensity;
    private static float appScaledDensity;


    public static void setCustomDensity(final Activity activity, final Application application) {
        final DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();
        // The first call records the system density and text scaling before they are overwritten,
        // and it registers the font-scale listener only once.
        if (appDensity == 0) {
            appDensity = appDisplayMetrics.density;
            appScaledDensity = appDisplayMetrics.scaledDensity;
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    if (newConfig.fontScale > 0) {//监听字体
                        appScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                    }
                }
                @Override
                public void onLowMemory() {
                }
            });
        }
        final float targetDensity = appDisplayMetrics.widthPixels / 360f;
        // Keeps the user's font scale. With system density 2.75 and scaled density 3.025, a
        // 1080-px-wide screen gives density 3.0, scaled density 3.3 and densityDpi 480.
        final float targetScaledDensity = appScaledDensity / appDensity * targetDensity;
        final int targetDensityDpi = (int) (160 * targetDensity);
        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaledDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;

        final DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
    }

    public static int px2dip(float pxValue) {
        final float scale =  MyApplication.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest value: 100 px at density 3.0 gives
        // 33.8, which becomes 33.
        return (int) (pxValue / scale + 0.5f);
    }


    public static int dip2px(float dipValue) {
        final float scale = MyApplication.getContext().getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}
