package com.mellero.unity.android;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

/**
 * An indeterminate spinner over the activity's content. show and hide may be called from any
 * thread: both post to the activity's UI thread.
 */
public class PapoLoadingView {
    private final WeakReference<Activity> activityWeakReference;
    private ProgressBar progressBar;

    public PapoLoadingView(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }

    public void show() {
        final Activity activity = activityWeakReference.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Added on the first show, then only made visible again.
                if (progressBar == null) {
                    progressBar = new ProgressBar(activity);
                    progressBar.setIndeterminate(true);
                    activity.addContentView(progressBar, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hide() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }
}
