/*
 * Tests the static helpers of AndroidTools against a PlayerActivity built by Robolectric, then
 * checks what each call leaves in the shadowed platform: started intents, toasts, logs, copied
 * files, clipboard and vibrator state. setUp gives each test a fresh activity. Tests that change
 * shared statics (SDK_INT, the StrictMode VM policy, the default Locale, the toasts AndroidTools
 * keeps) restore or reset them themselves. Intent tests read results through nextStarted, and
 * those needing a fallback path first call handle so unresolvable starts fail.
 */
package com.zenvitra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.os.Vibrator;
import android.widget.Toast;

import engine.player.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolsTest {

    private PlayerActivity activity;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so it can start activities
        // and hand out system services like a running one.
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    // Lets an activity handle intents of this action and scheme, and makes starts of unhandled ones throw.
    private void handle(String action, String scheme) {
        // The scheme is part of the class name, so each scheme gets its own component.
        ComponentName handler = new ComponentName("handler.app", "handler.app.Handler" + scheme);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
        // Without this call every start is recorded whether or not anything handles it; with it,
        // starts that match no filter fail, which sends AndroidTools to its fallback link.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    /**
     * Pops the oldest recorded start, so repeated calls walk them in order and give null once none
     * remain.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void isExcludeDevice_matchesListedCodenamesIgnoringCase() {
        // setDevice changes Build.DEVICE; the first codename is expected on the exclusion list and
        // the second not.
        ShadowBuild.setDevice("itel-a16s");
        assertTrue(AndroidTools.isExcludeDevice());
        ShadowBuild.setDevice("generic");
        assertFalse(AndroidTools.isExcludeDevice());
    }

    @Test
    public void watchDogCalls_areLoggedNoOpsFromAndroidP() {
        AndroidTools.disableWatchDog(activity);
        AndroidTools.maxWatchDogTimeOut(activity);
        // Two calls leave exactly one entry under this tag, so at most one of them logs on the SDK
        // level used here.
        assertEquals(1, ShadowLog.getLogsForTag("ContentValues").size());
    }

    @Test
    public void copyToScreenshots_copiesIntoCameraFolderAndScansIt() throws Exception {
        // The copy only proceeds when storage reports mounted; the removed state in the next test
        // gives false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File source = File.createTempFile("shot", ".png");
        Files.write(source.toPath(), new byte[]{1, 2, 3});

        assertTrue(AndroidTools.copyToScreenshots(activity, source.getPath(), "board.png"));

        // The copy lands in DCIM/Camera under the external storage root, named by the third
        // argument.
        File copy = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/board.png");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        // The copy's full path must reach the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getPath()));
    }

    @Test
    public void copyToScreenshots_unmountedStorageGivesFalse() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        File source = File.createTempFile("shot", ".png");
        assertFalse(AndroidTools.copyToScreenshots(activity, source.getPath(), "board.png"));
    }

    @Test
    public void copyToScreenshots_missingSourceGivesTrueAndCopiesNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The result reflects the storage check, not whether bytes were copied: a missing source
        // still returns true.
        assertTrue(AndroidTools.copyToScreenshots(activity, "/no/such/shot.png", "board.png"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/board.png").exists());
    }

    @Test
    public void shareImage_startsChooserWithImageTextAndStoreLink() {
        AndroidTools.shareImage(activity, "/sdcard/shot.png", "game.pkg", "My score");

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The text is the message, a space, a newline, then the store page for the given package:
        // "My score" becomes "My score \n" plus the link.
        assertEquals("My score \nhttps://play.google.com/store/apps/details?id=game.pkg",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareImage_onAndroid7StartsChooserUnderFileUriPolicy() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static final, so reflection is the only way to make the code take its Android
        // 7 branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        // Apps targeting API 24+ start with this policy on a device.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        try {
            AndroidTools.shareImage(activity, "/sdcard/shot.png", "game.pkg", "My score");
            assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        } finally {
            // Both statics outlive the test, so they are restored even if an assertion fails;
            // otherwise later tests would run as Android 7 under the strict policy.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }

    @Test
    public void openGooglePlay_opensMarketPage() {
        AndroidTools.openGooglePlay(activity, "game.pkg");
        assertEquals(Uri.parse("market://details?id=game.pkg"), nextStarted().getData());
    }

    @Test
    public void openGooglePlay_fallsBackToWebPageWithoutStoreApp() {
        handle(Intent.ACTION_VIEW, "https");
        AndroidTools.openGooglePlay(activity, "game.pkg");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=game.pkg"), nextStarted().getData());
    }

    @Test
    public void openThirdApp_opensLinkOrFallsBackToSecondLink() {
        AndroidTools.openThirdApp(activity, "other://app", "https://store/app");
        assertEquals(Uri.parse("other://app"), nextStarted().getData());

        // After this only https resolves, so the custom scheme fails and the second link starts
        // instead.
        handle(Intent.ACTION_VIEW, "https");
        AndroidTools.openThirdApp(activity, "other://app", "https://store/app");
        assertEquals(Uri.parse("https://store/app"), nextStarted().getData());
    }

    @Test
    public void getAndroidOsVersion_isTheSdkLevel() {
        assertEquals(Build.VERSION.SDK_INT, AndroidTools.getAndroidOsVersion());
    }

    @Test
    public void showToast_reusesShortAndLongToastsAndDestoryCancelsThem() {
        // AndroidTools keeps its toasts between calls, so leftovers from earlier tests are dropped
        // first.
        AndroidTools.destory(activity);
        // The third argument picks the length: 0 gives LENGTH_SHORT, 1 gives LENGTH_LONG.
        AndroidTools.showToast(activity, "first", 0);
        Toast shortToast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_SHORT, shortToast.getDuration());

        AndroidTools.showToast(activity, "second", 0);
        // A second short toast reuses the same object and only swaps its text.
        assertSame(shortToast, ShadowToast.getLatestToast());
        assertEquals("second", ShadowToast.getTextOfLatestToast());

        AndroidTools.showToast(activity, "long", 1);
        Toast longToast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, longToast.getDuration());
        assertEquals("long", ShadowToast.getTextOfLatestToast());

        AndroidTools.destory(activity);
        assertTrue(shadowOf(shortToast).isCancelled());
        assertTrue(shadowOf(longToast).isCancelled());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void getCountrySignAndGetLocale() {
        // Locale.setDefault changes JVM-wide state, so the old default is saved for the finally
        // block.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            // The result is the default locale's country code: Locale.GERMANY gives "DE".
            assertEquals("DE", AndroidTools.getCountrySign());
            Locale.setDefault(new Locale("de"));
            // A locale with only a language has an empty country, so the result is "", not null.
            assertEquals("", AndroidTools.getCountrySign());
        } finally {
            Locale.setDefault(before);
        }
        // The expected value matches the fr-rCA qualifier in this test's configuration.
        assertEquals(Locale.CANADA_FRENCH, AndroidTools.getLocale());
    }

    @Test
    public void doSendEmail_mailsFeedbackWithVersionInSubject() {
        handle(Intent.ACTION_SENDTO, "mailto");
        // The argument holds a backslash and an n as two characters; the body is expected to have
        // a real line break there.
        AndroidTools.doSendEmail(activity, "line one\\nline two");

        Intent mail = nextStarted();
        assertEquals(Uri.parse("mailto:feedback@mail.example"), mail.getData());
        assertEquals("Word Music Puzzle Games1.0.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("line one\nline two", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void doSendEmail_withoutMailAppStartsNothing() {
        // handle is not called, so any start would be recorded; the null shows doSendEmail starts
        // nothing when no app handles mailto.
        AndroidTools.doSendEmail(activity, "text");
        assertNull(nextStarted());
    }

    @Test
    public void getClipboardContext_givesFirstClipTextOrEmpty() {
        // With nothing on the clipboard the result is "", not null.
        assertEquals("", AndroidTools.getClipboardContext(activity));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "GEM-1010"));
        // The text of the clip's first item comes back unchanged.
        assertEquals("GEM-1010", AndroidTools.getClipboardContext(activity));
    }

    @Test
    public void cVibrate_vibratesFiveMilliseconds() {
        AndroidTools.CVibrate(activity);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(5, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void testExchange_givesBridgeCheckString() {
        assertEquals("You have called method builded from Android Studio successfully.", AndroidTools.testExchange());
    }
}
