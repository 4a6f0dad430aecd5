/*
 * Relays calls between a web-based purchase screen and a client interface. It keeps one shared
 * bridge and passes logging, buy and product requests straight to the client. Display and
 * purchase-result calls are posted to the activity's UI thread, so the web component is touched
 * only there. init must run first, since it stores the client and, on the UI thread, creates the
 * web component and the activity reference that later calls read.
 */
package com.galdemex.androidiap;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class WebBridge {
    private static WebBridge instance;

    /**
     * Creates the shared bridge on the first call and returns that same object on every later
     * call.
     */
    public static WebBridge getInstance(){
        if (instance == null){
            instance = new WebBridge();
        }
        return instance;
    }

    private IAPWeb web;
    private IUnityClient client;
    private WeakReference<Activity> activityWeakReference;

    public void init(final Activity activity, IUnityClient client) {
        this.client = client;
        // The web component and activity reference are set inside the posted runnable, so they
        // exist only once the UI thread has run it, while the client is stored at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web = new IAPWeb();
                web.init(activity);
                activityWeakReference = new WeakReference<>(activity);
            }
        });
    }

    public void show(final String pid, final boolean buyImmediately, final int version) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web.show(pid, buyImmediately, version);
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike the web calls below.
     */
    public void logEvent(String event) {
        client.logEvent(event);
    }

    public void buy(String productId) {
        client.buy(productId);
    }

    /**
     * Returns the client's product data unchanged, on the caller's thread.
     */
    public String getProducts() {
        return client.fetchProducts();
    }

    public void onPurchased(final String json) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web.onPurchased(json);
            }
        });
    }

    public void refreshData(final String json) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web.refreshData(json);
            }
        });
    }

    public void onPurchaseFailed() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web.onPurchaseFailed();
            }
        });
    }
}
