/*
 * Collects static helpers that the host calls one at a time: a device-code check against a fixed
 * list, reflective changes to the runtime's finalizer watchdog, copying a file into the camera
 * folder and asking the media scanner to index it, share and store intents, toasts, a feedback
 * e-mail, clipboard reads and a short vibration. Most methods stand alone. The exceptions are
 * showToast and destory, which share the cached short and long toasts and the activity field, and
 * copyToScreenshots, which builds its target path with getSharePath and createDir.
 */
package com.zenvitra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.os.ConfigurationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Static helpers for device checks, sharing, store links, toasts, e-mail, clipboard and vibration.
 * The cached toasts and vibrator live in static fields until destory clears the toasts and the
 * activity.
 */
public class AndroidTools {


    /**
     * Holds the vibrator from the most recent CVibrate call; no other method in this class reads
     * it.
     */
    public static Vibrator s_vibrator;
    /**
     * One reusable toast per duration; showToast creates each on first use and afterwards only
     * swaps its text and duration.
     */
    private static Toast shortToast;
    private static Toast longToast;


    /**
     * Upper-cases Build.DEVICE and compares it case-insensitively against a fixed list of device
     * codes; any exception while reading or comparing yields false, as does no match.
     */
    public static boolean isExcludeDevice() {
        try {
            String device = Build.DEVICE.toUpperCase();
            // Logs the device code at error level on every call.
            Log.e("Hello Video", device);
            return (device.equalsIgnoreCase("HWDRA-MG")
                    || device.equalsIgnoreCase("FORTUNA3G")
                    || device.equalsIgnoreCase("BLINK")
                    || device.equalsIgnoreCase("ITEL-A14")
                    || device.equalsIgnoreCase("ITEL-A16")
                    || device.equalsIgnoreCase("HS7731ESP")
                    || device.equalsIgnoreCase("1801")
                    || device.equalsIgnoreCase("E2M")
                    || device.equalsIgnoreCase("U683CL")
                    || device.equalsIgnoreCase("LS-4505")
                    || device.equalsIgnoreCase("JFLTECSP")
                    || device.equalsIgnoreCase("ITEL-W4003")
                    || device.equalsIgnoreCase("E475")
                    || device.equalsIgnoreCase("ITEL-A16S")
                    || device.equalsIgnoreCase("A50")
            );

        } catch (Exception e) {
            return false;
        }
    }


    // Stops the finalizer watchdog thread through reflection; skipped from Android P on.
    public static void disableWatchDog(Context context) {
        // On API 28 and later it only logs a warning and returns before any reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.w("ContentValues", "stopWatchDog, do not support after Android P, just return");
            return;
        }
        try {
            // Reads the daemon's singleton through its static INSTANCE field; if the class or
            // field is missing, the outer catch prints the error and nothing changes.
            Class daemonsClass = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Field INSTANCE = daemonsClass.getDeclaredField("INSTANCE");
            INSTANCE.setAccessible(true);
            Object o = INSTANCE.get(null);
            try {
                // First tries to null the inherited thread field; only if that throws does it fall
                // back to invoking the inherited stop method, and a failure there is only printed.
                Field field = daemonsClass.getSuperclass().getDeclaredField("thread");
                field.setAccessible(true);
                field.set(o, null);
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    Method method = daemonsClass.getSuperclass().getDeclaredMethod("stop");
                    method.setAccessible(true);
                    method.invoke(o);
                } catch (Throwable tt) {
                    tt.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }


    public static void maxWatchDogTimeOut(Context  context) {
        try {
            // Writes Long.MAX_VALUE into the static finalize timeout of the runtime's Daemons
            // class; only the three reflection exceptions below are caught and printed.
            Class classType = Class.forName("java.lang.Daemons");
            Field field = classType.getDeclaredField("MAX_FINALIZE_NANOS");
            field.setAccessible(true);
            field.set(null, Long.MAX_VALUE); //这里可以修改为需要的超时时间
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    public static boolean copyToScreenshots(Context context, String currentFilePath, String screenshotName) {
        // Returns false only when external storage is not mounted; otherwise the target folder is
        // created before the source is checked.
        String shareScreenshotDir = getSharePath();
        if (shareScreenshotDir == null) {
            return false;
        } else {
            createDir(shareScreenshotDir);
        }
        File f = new File(currentFilePath);
        // A missing source counts as success: it returns true without copying or scanning.
        if (!f.exists()) {
            return true;
        }
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            fi = new FileInputStream(currentFilePath);
            // The target is the folder path with screenshotName appended directly, e.g.
            // ".../DCIM/Camera/" plus "shot.png"; an existing file of that name is overwritten.
            fo = new FileOutputStream(shareScreenshotDir + screenshotName);
            // The buffer is sized from available(), and exactly the byte count returned by this
            // single read is written out.
            byte[] buf = new byte[fi.available()];
            int len = fi.read(buf);
            fo.write(buf, 0, len);

            // Announces the new file so gallery apps can see it: before KitKat by a scan
            // broadcast, from KitKat on through MediaScannerConnection with no MIME type and no
            // callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                //原生android 小于4.4
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(shareScreenshotDir + screenshotName))));
            } else {
                MediaScannerConnection.scanFile(context, new String[]{shareScreenshotDir + screenshotName}, null, null);
            }

            return true;
        } catch (Exception ig) {
            // Any exception while opening, copying or scanning yields false; the finally block
            // still closes both streams and ignores a failure to close.
            return false;
        } finally {
            try {
                if (fi != null) fi.close();
                if (fo != null) fo.close();

            } catch (Exception ig) {
            }
        }
    }


    /**
     * Gives the DCIM/Camera folder under primary external storage, ending in a slash so a file
     * name can be appended, or null when storage is not mounted.
     */
    private static String getSharePath() {
        String shareScreenshotDir = null;
        String externalStoragePath;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (externalStoragePath == null)
                return shareScreenshotDir;
            else
                shareScreenshotDir = externalStoragePath + "/DCIM/Camera/";
        }
        return shareScreenshotDir;
    }


    /**
     * mkdirs also creates missing parents; its result is not checked, so a failure only surfaces
     * when the output stream is opened.
     */
    private static void createDir(String path) {
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
    }


    public static void shareImage(Context context, String imagePath, String packageName, String text) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                builder.detectFileUriExposure();
            }

            File file = new File(imagePath);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            // 设置分享内容的类型
            shareIntent.setType("image/*");

            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Help!");
            shareIntent.putExtra(Intent.EXTRA_TITLE, "Help!");
            // The caller's text is followed by a space, a line break and the store details link
            // for packageName.
            shareIntent.putExtra(Intent.EXTRA_TEXT, text + " \nhttps://play.google.com/store/apps/details?id=" + packageName);
            // NEW_TASK allows the chooser to start from a context that is not an activity.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Only Error is caught, so a RuntimeException from startActivity reaches the caller.
            context.startActivity(Intent.createChooser(shareIntent, ""));
        } catch (Error e) {
            e.printStackTrace();
        }
    }


    public static void openGooglePlay(Context context, String packageName) {
        // Tries the market: scheme first; if no app handles it, opens the same details page over
        // https, and an exception from that second start is not caught here.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }


    /**
     * Same two-step pattern with caller-given links: gpUrlLink is opened only on
     * ActivityNotFoundException, and exceptions from the fallback pass the Error handler.
     */
    public static void openThirdApp(Context context, String urlLink, String gpUrlLink) {
        try {
            Uri uri = Uri.parse(urlLink);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(gpUrlLink)));
            }
        } catch (Error e) {
            e.printStackTrace();
        }
    }


    public static int getAndroidOsVersion() {
        return Build.VERSION.SDK_INT;
    }


    /**
     * Shared with the runnable in showToast and cleared by destory.
     */
    public static Activity activity;
    public static String toastContent = "";
    public static int toastType = 0;

    /**
     * context must be an Activity or the cast throws ClassCastException; type 0 selects the short
     * toast and any other value the long one.
     */
    public static void showToast(Context context, String content, int type) {
        activity = (Activity) context;
        toastContent = content;
        toastType = type;
        // After the cast this is null only when context itself was null.
        if (activity == null)
            return;
        // The runnable reads toastContent and toastType when it runs on the UI thread, not when
        // posted, so if a second call updates them first, both runs show the later values.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toastType == 0) {
                    if (shortToast == null) {
                        // Built on the application context, so the cached toast keeps no reference
                        // to the activity.
                        shortToast = Toast.makeText(context.getApplicationContext(), toastContent, Toast.LENGTH_SHORT);
                    } else {
                        shortToast.setText(toastContent);
                        shortToast.setDuration(Toast.LENGTH_SHORT);
                    }
                    shortToast.show();
                } else {
                    if (longToast == null) {
                        longToast = Toast.makeText(context.getApplicationContext(), toastContent, Toast.LENGTH_LONG);
                    } else {
                        longToast.setText(toastContent);
                        longToast.setDuration(Toast.LENGTH_LONG);
                    }
                    longToast.show();
                }
            }
        });
    }

    public static String getCountrySign() {
        final String localeCountry = Locale.getDefault().getCountry();
        // An empty country code, as with a language-only default locale, becomes ""; upper-casing
        // with Locale.US does not depend on the device language, e.g. "gb" becomes "GB".
        String countrySign = ((TextUtils.isEmpty(localeCountry)) ? "" : localeCountry);
        return countrySign.toUpperCase(Locale.US);
    }

    public static Locale getLocale() {
        Locale locale;
        try {
            // Takes the first entry of the system configuration's locale list and falls back to
            // the JVM default if that lookup throws.
            locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        } catch (Exception e) {
            locale = Locale.getDefault();
        }

        return locale;
    }

    public static void doSendEmail(Context context, String text) {
        try {
            final String emailSign = "feedback";
            final String emailAddress = emailSign + "@mail.example";
            String appVersionName = "";
            try {
                String packageName = context.getPackageName();
                // If the version lookup fails, appVersionName stays empty and the subject carries
                // no version.
                appVersionName = context.getPackageManager().getPackageInfo(
                        packageName, 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The version is appended with no separator, e.g. "1.0.1" is glued directly to the end
            // of the fixed title.
            String mSubject = "Word Music Puzzle Games" + appVersionName;
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:" + emailAddress));
            // The mail app is started only when some activity handles the mailto: Uri; otherwise
            // the call does nothing.
            if (data.resolveActivity(context.getPackageManager()) != null) {
                data.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                data.putExtra(Intent.EXTRA_SUBJECT, mSubject);
                // Turns each literal backslash followed by n into a real line break, so text
                // holding a, backslash, n, b arrives as "a" and "b" on two lines.
                String mtext = text.replace("\\n", "\n");
                data.putExtra(Intent.EXTRA_TEXT, mtext);
                context.startActivity(data);
            }


        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text of the first clip item, or "" when there is no clip, the clip is empty or
     * that item has no text, as with a URI or intent item.
     */
    public static String getClipboardContext(Context context) {
        String ret = "";
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if ((clip != null) && (clip.getItemCount() > 0)) {
            ClipData.Item item = clip.getItemAt(0);
            if (item != null) {
                CharSequence text = item.getText();
                if (text != null) {
                    ret = text.toString();
                }
            }
        }
        return ret;
    }

    public static void CVibrate(Context context){
        // Stores the service in s_vibrator and vibrates for 5 milliseconds; this requires the
        // VIBRATE permission.
        s_vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        s_vibrator.vibrate(5);
    }

    /**
     * Cancels and drops the cached toasts and the activity, so the next showToast creates fresh
     * ones.
     */
    public static void destory(Context context){
        try {
            if (shortToast != null) {
                shortToast.cancel();
                shortToast = null;
            }
            if (longToast != null) {
                longToast.cancel();
                longToast = null;
            }
            activity = null;
        } catch (Error e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a fixed message confirming that the library call works.
     */
    public static String testExchange() {
        return "You have called method builded from Android Studio successfully.";
    }
}
