/*
 * Robolectric tests for the WebBridge singleton on a live Activity. setUp re-inits the bridge with
 * a client that records buy and log calls in order. The tests play the store page by calling the
 * object the bridge registers on the WebView as "kaleIAPAndroid". They play the browser by feeding
 * the WebView's WebViewClient and WebChromeClient callbacks directly.
 */
package com.galdemex.androidiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * URL that show("gems", false, 3) is expected to load, with the 3 and the product id in the
     * fragment "3__gems".
     */
    private static final String STORE = "https://iap.example/store/#3__gems";
    /**
     * Asset page expected after a main-frame load failure.
     */
    private static final String ERROR_PAGE = "file:///android_asset/iap_web_err.html";
    /**
     * Only buy and logEvent are recorded; fetchProducts just returns its fixed list.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private WebBridge bridge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getInstance returns a shared object, so init rebinds it to this test's new activity and
        // client before every test.
        bridge = WebBridge.getInstance();
        bridge.init(activity, new IUnityClient() {
            public void buy(String pid) { calls.add("buy " + pid); }
            public String fetchProducts() { return "[\"gems\"]"; }
            public void logEvent(String msg) { calls.add("log " + msg); }
        });
    }

    private WebView web() {
        return activity.findViewById(R.id.kaleiap_web);
    }

    private ShadowWebView page() {
        return shadowOf(web());
    }

    /**
     * The object the page's scripts reach under that name; calling it stands in for the page.
     */
    private IAPWebClient kaleIAPAndroid() {
        return (IAPWebClient) page().getJavascriptInterface("kaleIAPAndroid");
    }

    /**
     * The proxy answers isForMainFrame with true only for URLs starting with STORE, and returns
     * the parsed Uri for every other method. A call to any method with another return type would
     * throw ClassCastException.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("isForMainFrame") ? url.startsWith(STORE) : Uri.parse(url));
    }

    @Test
    public void showLoadsTheStoreAndThePageReachesTheClient() {
        bridge.show("gems", false, 3);
        assertEquals(STORE, page().getLastLoadedUrl());
        assertEquals("[\"gems\"]", kaleIAPAndroid().loadProducts());
        kaleIAPAndroid().buy("gems");
        kaleIAPAndroid().logEvent("opened");
        assertEquals(List.of("buy gems", "log opened"), calls);

        // Re-running setUp gives a fresh activity, so the next show loads again instead of being
        // ignored while the store is attached.
        setUp();
        bridge.show("gems", true, 3);
        // A true second argument appends "___1", giving "...#3__gems___1".
        assertEquals(STORE + "___1", page().getLastLoadedUrl());
    }

    @Test
    public void showWhileAttachedDoesNothingAndShowAfterQuitChangesPage() {
        bridge.show("gems", false, 3);
        WebView web = web();
        // A second show while the store is attached changes neither the URL nor runs any script.
        bridge.show("coins", false, 3);
        assertEquals(STORE, page().getLastLoadedUrl());
        assertNull(page().getLastEvaluatedJavascript());

        kaleIAPAndroid().quit();
        // After quit, the WebView's container has no parent, so the store is off screen.
        assertNull(((View) web.getParent()).getParent());
        bridge.show("coins", true, 3);
        // Once quit, show does not reload; it asks the loaded page to switch with the same
        // "coins___1" form.
        assertEquals("javascript:callJS.changePage(\"coins___1\")", page().getLastEvaluatedJavascript());
    }

    @Test
    public void gameAnswersReachThePageOnlyWhileAttached() {
        bridge.show("gems", false, 3);
        bridge.onPurchased("{\"id\":\"gems\"}");
        // Each answer becomes a javascript: URL calling callJS, with the argument JSON-quoted and
        // inner quotes escaped.
        assertEquals("javascript:callJS.onPurchased(\"{\\\"id\\\":\\\"gems\\\"}\")", page().getLastEvaluatedJavascript());
        bridge.refreshData("{}");
        assertEquals("javascript:callJS.refresh(\"{}\")", page().getLastEvaluatedJavascript());
        bridge.onPurchaseFailed();
        assertEquals("javascript:callJS.onPurchaseFailed(\"\")", page().getLastEvaluatedJavascript());

        // The shadow is kept before quit because the WebView then leaves the activity's views.
        ShadowWebView page = page();
        kaleIAPAndroid().quit();
        bridge.onPurchased("{}");
        // The last script is still the failure call, so onPurchased sent nothing once quit.
        assertEquals("javascript:callJS.onPurchaseFailed(\"\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void loadFailuresOfTheStorePageShowTheErrorPageAndReloadRetries() {
        bridge.show("gems", false, 3);
        WebView web = web();
        WebResourceError offline = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "offline"; }
        };
        // A sub-resource failure does not count: the store stays loaded.
        web.getWebViewClient().onReceivedError(web, request("https://iap.example/logo.png"), offline);
        assertEquals(STORE, page().getLastLoadedUrl());
        // Only a main-frame failure swaps in the error page.
        web.getWebViewClient().onReceivedError(web, request(STORE), offline);
        assertEquals(ERROR_PAGE, page().getLastLoadedUrl());
        // reload from the error page loads the store URL from the last show again.
        kaleIAPAndroid().reload();
        assertEquals(STORE, page().getLastLoadedUrl());

        // HTTP errors follow the same main-frame rule as network errors.
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        web.getWebViewClient().onReceivedHttpError(web, request("https://iap.example/logo.png"), notFound);
        assertEquals(STORE, page().getLastLoadedUrl());
        web.getWebViewClient().onReceivedHttpError(web, request(STORE), notFound);
        assertEquals(ERROR_PAGE, page().getLastLoadedUrl());
    }

    @Test
    public void onlyStoreHttpsLinksStayInTheWebView() {
        bridge.show("gems", false, 3);
        WebView web = web();
        // An https URL, even on another host, returns false so the WebView loads it itself, and no
        // activity starts.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, request("https://dev.iap.example/store/")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Plain http returns true and goes to an ACTION_VIEW intent carrying the same URL.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, request("http://iap.example/store/")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://iap.example/store/", intent.getDataString());
    }

    @Test
    public void loadingBarHidesAtFullProgress() {
        bridge.show("gems", false, 3);
        View loading = activity.findViewById(R.id.kaleiap_web_loading);
        // Partial progress keeps the loading bar up; only 100 sets it to GONE.
        web().getWebChromeClient().onProgressChanged(web(), 60);
        assertEquals(View.VISIBLE, loading.getVisibility());
        web().getWebChromeClient().onProgressChanged(web(), 100);
        assertEquals(View.GONE, loading.getVisibility());
    }
}
