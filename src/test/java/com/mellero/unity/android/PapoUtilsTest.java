/*
 * Robolectric tests for the static PapoUtils calls on a live Activity. They cover the loading
 * spinner, alert, toast, market link, share chooser, install check and group link. setUp registers
 * the activity with setActivity, which the calls that take no activity argument rely on.
 * Robolectric runs each test on the main thread, so work posted with runOnUiThread runs at once.
 * Started intents are read back in order from the activity's shadow.
 */
package com.mellero.unity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PapoUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // showLoading, hideLoading, showAlert, showToast and gotoHuaweiMarket take no activity, so
        // this must come first.
        PapoUtils.setActivity(activity);
    }

    /**
     * share wraps its ACTION_SEND in a chooser titled with its second argument. Reading the next
     * started intent also consumes it, so later null checks see only new starts.
     */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void loadingShowsAndHides() {
        PapoUtils.showLoading();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The spinner is taken as the last child of the content view, where addContentView
        // appends.
        View loading = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, loading.getVisibility());
        PapoUtils.hideLoading();
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void alertReportsTheTappedButtonAndCloses() {
        List<Integer> tapped = new ArrayList<>();
        // The labels fill positive, negative and neutral in order, so "No" is negative and "Later"
        // neutral.
        PapoUtils.showAlert(tapped::add, "Title", "Message", new String[]{"Yes", "No", "Later"});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Dialog clicks are delivered through the main looper, so it is drained before the
        // listener result and dismissal are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button holds the third label, so the listener gets index 2.
        assertEquals(List.of(2), tapped);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void toastIsLongOrShort() {
        PapoUtils.showToast("long", true);
        // true gives LENGTH_LONG and false LENGTH_SHORT.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        PapoUtils.showToast("short", false);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        assertEquals("short", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void huaweiMarketOpensInItsPackageAndAFailureIsSwallowed() {
        // With activity checks on, starting an intent nothing resolves throws. gotoHuaweiMarket
        // must catch that, so no exception escapes and no intent is recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        PapoUtils.gotoHuaweiMarket("appmarket://details?id=game");
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getApplication()).checkActivities(false);
        PapoUtils.gotoHuaweiMarket("appmarket://details?id=game");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // With checks off, the intent is recorded, pinned to the market's package, with the given
        // URI as data.
        assertEquals("com.huawei.appmarket", intent.getPackage());
        assertEquals("appmarket://details?id=game", intent.getDataString());
    }

    @Test
    public void shareSendsTextStraightToTheGivenComponent() {
        // A null image path makes a text share. The last two arguments name an explicit target
        // component.
        PapoUtils.share(activity, "Share", "Subject", "Body", null, "com.chat", "com.chat.Send");
        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(new ComponentName("com.chat", "com.chat.Send"), send.getComponent());
    }

    @Test
    public void shareSendsAnExistingImageThroughTheFileProviderAndNothingForAMissingOne() throws IOException {
        File image = new File(activity.getFilesDir(), "shot.png");
        // An empty file is enough, because only the file's existence is exercised here.
        new FileOutputStream(image).close();
        PapoUtils.share(activity, "Share", null, null, image.getPath(), null, null);
        Intent send = sharedIntent();
        assertEquals("image/*", send.getType());
        // A null package and class leave the choice to the chooser.
        assertNull(send.getComponent());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The file goes out as a content URI under the app's FileProvider authority rather than a
        // file path.
        assertEquals("com.mellero.papotown.stories.fileprovider", uri.getAuthority());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // The mask checks that both grants are set, whatever other flags the intent has.
        assertEquals(grants, send.getFlags() & grants);

        PapoUtils.share(activity, "Share", null, null, new File(activity.getFilesDir(), "none.png").getPath(), null, null);
        // A path to a missing file starts nothing at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void isAppInstalledTellsInstalledFromAbsent() {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Registering the package with the shadow PackageManager is what makes it count as
        // installed.
        shadowOf(activity.getPackageManager()).installPackage(qq);
        assertTrue(PapoUtils.isAppInstalled(activity, "com.tencent.mobileqq"));
        assertFalse(PapoUtils.isAppInstalled(activity, "com.absent"));
    }

    @Test
    public void joinQQGroupOpensTheGroupLinkOrReportsNoApp() {
        shadowOf(activity.getApplication()).checkActivities(true);
        // Without anything resolving the link, joinQQGroup reports false instead of throwing.
        assertFalse(PapoUtils.joinQQGroup(activity, "12345", "abc"));

        Intent link = new Intent();
        // The group link embeds only the key "abc"; the group number "12345" does not appear in
        // it.
        link.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3Dabc"));
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "com.tencent.open.agent.AgentActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(link, qq);
        // Once a handler resolves that exact URI, the call returns true and starts an intent
        // carrying it.
        assertTrue(PapoUtils.joinQQGroup(activity, "12345", "abc"));
        assertEquals(link.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
