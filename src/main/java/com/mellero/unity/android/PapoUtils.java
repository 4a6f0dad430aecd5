/*
 * Static helpers a host calls for Android UI and sharing: a loading view, alerts, toasts, opening
 * a store page, sharing text or an image, checking whether a package is installed and opening a
 * group-join link. setActivity must be called before the helpers that read the stored weak
 * reference. share, isAppInstalled and joinQQGroup take the activity as an argument instead. The
 * loading view is created once and then kept in a static field.
 */
package com.mellero.unity.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class PapoUtils {
    private static WeakReference<Activity> activityWeakReference;
    private static PapoLoadingView loadingView;

    public static void setActivity(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }

    /**
     * The view is built for the activity current at the first call and reused afterwards, even if
     * setActivity later stores another activity.
     */
    public static void showLoading() {
        if (loadingView == null) {
            loadingView = new PapoLoadingView(activityWeakReference.get());
        }
        loadingView.show();
    }

    public static void hideLoading() {
        loadingView.hide();
    }

    public static void showAlert(PapoAlert.OnCloseListener listener, String title, String message, String[] buttons) {
        PapoAlert.ShowAlert(listener, activityWeakReference.get(), title, message, buttons);
    }

    /**
     * Posted to the UI thread because toasts are shown from the main thread, and the activity is
     * read again when the runnable runs.
     */
    public static void showToast(final String message, final boolean isLong) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activityWeakReference.get(), message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Restricts the view intent to one store package. If that package is missing or the start
     * fails, the exception is swallowed and nothing is shown.
     */
    public static void gotoHuaweiMarket(final String url) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.setPackage("com.huawei.appmarket");
                    activityWeakReference.get().startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Builds an ACTION_SEND intent: a non-empty fileUri makes it an image share, otherwise plain
     * text, and an empty subject or body is left out.
     */
    public static void share(Activity activity, String chooserTitle, String subject, String body, String fileUri, String targetPackage, String targetActivity) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        if (!TextUtils.isEmpty(subject))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (!TextUtils.isEmpty(body))
            intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!TextUtils.isEmpty(fileUri)) {
            //分享图片
            intent.setType("image/*");
            // fileUri is treated as a file-system path, and a missing file only logs and returns
            // without showing a chooser.
            File shareFile = new File(fileUri);
            if (!shareFile.exists()) {
                Log.e("PapoShare", "image dose not exist");
                return;
            }
            // The authority is the package name plus ".fileprovider", which has to match a
            // provider declared by the app or this call throws.
            Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", shareFile);
            // Every app that can handle the image intent is granted read and write access to the
            // URI up front, as well as through the flags set on the intent itself.
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        } else {
            intent.setType("text/plain");
        }
        // Send directly to the given activity when both package and class are provided
        if (!TextUtils.isEmpty(targetPackage) && !TextUtils.isEmpty(targetActivity)) {
            // Even with a component set, the intent still goes through the chooser below.
            intent.setComponent(new ComponentName(targetPackage, targetActivity));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * getApplicationInfo throws when the package is absent, so any exception yields false.
     */
    public static boolean isAppInstalled(Activity activity, String packageName) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            packageManager.getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The key is appended as-is to the end of a fixed deep link, and false means no activity could
     * be started for it.
     */
    public static boolean joinQQGroup(Activity activity, String qq, String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
        return true;
    }
}
