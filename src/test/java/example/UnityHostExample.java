package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.galdemex.androidiap.IAPWebClient;
import com.galdemex.androidiap.IUnityClient;
import com.galdemex.androidiap.R;
import com.galdemex.androidiap.WebBridge;
import com.mellero.unity.android.PapoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for Unity, the host that loads this plug-in: Robolectric plays Android, this class plays
 * the game. It starts the game's Activity, hands it to both entry points with an IUnityClient of
 * its own (an unpaid store: every buy fails), and calls kaleIAPAndroid as the store page would,
 * since the store server is not contacted and Robolectric's WebView loads nothing.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PapoUtils.setActivity(game);
        WebBridge.getInstance().init(game, new IUnityClient() {
            @Override
            public void buy(String pid) {
                System.out.println("game: buy " + pid + " -> not paid");
                WebBridge.getInstance().onPurchaseFailed();
            }

            @Override
            public String fetchProducts() {
                return "[{\"id\":\"gems_100\",\"price\":\"0.99\"}]";
            }

            @Override
            public void logEvent(String msg) {
                System.out.println("game: logEvent " + msg);
            }
        });

        WebBridge.getInstance().show("gems_100", false, 3);
        WebView web = game.findViewById(R.id.kaleiap_web);
        ShadowWebView page = shadowOf(web);
        System.out.println("store loads: " + page.getLastLoadedUrl());

        IAPWebClient kaleIAPAndroid = (IAPWebClient) page.getJavascriptInterface("kaleIAPAndroid");
        System.out.println("page: loadProducts -> " + kaleIAPAndroid.loadProducts());
        kaleIAPAndroid.logEvent("store_opened");
        kaleIAPAndroid.buy("gems_100");
        System.out.println("page gets: " + page.getLastEvaluatedJavascript());
        kaleIAPAndroid.quit();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page: quit -> store shown: " + (web.getRootView() == game.getWindow().getDecorView()));

        PapoUtils.showToast("See you soon", false);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("com.huawei.appmarket installed: " + PapoUtils.isAppInstalled(game, "com.huawei.appmarket"));
    }
}
