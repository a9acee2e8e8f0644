/*
 * Runs the activity under Robolectric and drives the bridge directly, as the page would. Each test
 * checks the native effects through shadows: loaded URLs, started intents, dialogs, the clipboard,
 * logs and files. start() builds a fresh activity and rebinds webView and bridge, so calling it
 * again inside a test simulates a restart over the same app files. install registers a fake app
 * for an intent, so that package-manager lookups resolve to it.
 */
package com.dralario.jaxx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;
    ShadowWebView webView;
    WebAppInterfaceJaxx bridge;

    @Before
    public void start() {
        // setup() drives the activity through create, start and resume, so onCreate has already
        // loaded the page.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.mWebView);
        // Looking the bridge up by its page-facing name proves it was registered, not just
        // constructed.
        bridge = (WebAppInterfaceJaxx) webView.getJavascriptInterface("Android");
    }

    void install(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void opensTheShippedPage() throws Exception {
        assertEquals("com.dralario.jaxx", activity.getPackageName());
        assertEquals("file:///android_asset/index.html", webView.getLastLoadedUrl());
        // open throws if the asset is missing, so this checks that the page file ships.
        activity.getAssets().open("index.html").close();
    }

    @Test
    public void showsThePageOnceLoaded() {
        assertEquals(View.INVISIBLE, activity.mWebView.getVisibility());
        // The test runs on the UI thread, where runOnUiThread executes at once, so the assertion
        // sees the change.
        bridge.setLoadingFinished(true);
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
        bridge.setLoadingFinished(false);
        assertEquals(View.INVISIBLE, activity.mWebView.getVisibility());
    }

    @Test
    public void scanResultReachesThePage() {
        // Faking a scanner app lets the scan intent resolve; without one the bridge prompts an
        // install, as a later test shows.
        install(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT),
                "com.google.zxing.client.android");
        bridge.ShowScanner("send");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
        // The embedded quote checks escaping: a"b must arrive as the literal "a\"b".
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a\"b"));
        assertEquals("javascript:native_scanResult(\"a\\\"b\");", webView.getLastLoadedUrl());

        bridge.scanCode();
        scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A cancelled scan has no contents, so the last loaded URL must still be the previous
        // result.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:native_scanResult(\"a\\\"b\");", webView.getLastLoadedUrl());
    }

    @Test
    public void scanWithoutScannerAppPromptsInstall() {
        // No app handles the scan intent here, so an install prompt is expected.
        bridge.scanCode();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void opensLinksOutside() {
        bridge.openExternalURL("https://example.com/");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/"), view.getData());
    }

    @Test
    public void keepsDataForTheNextStart() {
        bridge.setToStorage("key", "value");
        // After a restart, an empty key must read back as null while the normal key survives.
        bridge.setToStorage("", "value");
        // The new activity and bridge have no memory of the writes, so the values must come from
        // the file.
        start();
        assertEquals("value", bridge.getFromStorage("key"));
        assertNull(bridge.getFromStorage(""));
    }

    @Test
    public void storageFailuresReachThePage() throws Exception {
        File store = activity.getFileStreamPath(bridge.FILENAME);
        // Truncated JSON leaves the store unparseable; the write must throw and leave the file's
        // bytes unchanged.
        Files.write(store.toPath(), "{\"key\":".getBytes());
        assertThrows(RuntimeException.class, () -> bridge.setToStorage("key", "value"));
        assertEquals("{\"key\":", new String(Files.readAllBytes(store.toPath())));
        store.delete();
        // A directory in the file's place makes the store unusable; after a restart the write must
        // still throw rather than fail silently.
        store.mkdir();
        start();
        assertThrows(RuntimeException.class, () -> bridge.setToStorage("key", "value"));
    }

    @Test
    public void tweetsOnlyWithTwitterInstalled() {
        // With no Twitter app installed, no intent may start.
        bridge.tweet("hi");
        assertNull(shadowOf(activity).getNextStartedActivity());
        install(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.twitter.android");
        bridge.tweet("hi");
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
        assertEquals("hi", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void givesWindowSize() {
        assertEquals(320f, bridge.getWindowWidth(), 0);
        assertEquals(470f, bridge.getWindowHeight(), 0);
    }

    @Test
    public void copiesToClipboard() {
        bridge.copyToClipboard("address");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("address", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void backClosesWhatThePageHasOpen() {
        // With both the menu and the modal open, the menu must close first.
        bridge.setMainMenuOpenStatus(true);
        bridge.setIsModalOpenStatus(true);
        activity.onBackPressed();
        assertEquals("javascript:native_closeMainMenu();", webView.getLastLoadedUrl());
        bridge.setMainMenuOpenStatus(false);
        activity.onBackPressed();
        assertEquals("javascript:native_closeModal();", webView.getLastLoadedUrl());
        bridge.setIsModalOpenStatus(false);
        bridge.setSettingsStackStatusSize(1);
        activity.onBackPressed();
        assertEquals("javascript:native_popSettings();", webView.getLastLoadedUrl());
        bridge.setSettingsStackStatusSize(0);
        bridge.setTabName("wallet");
        activity.onBackPressed();
        assertEquals("javascript:native_closeTab();", webView.getLastLoadedUrl());
        // An empty tab name counts as no tab, so the next press finishes the activity.
        bridge.setTabName("");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logsPageMessages() {
        bridge.createLogMessage("hello");
        // Matching by suffix allows for a prefix added to the logged text.
        assertTrue(ShadowLog.getLogsForTag("JaxxAppWeb").stream().anyMatch(log -> log.msg.endsWith("hello")));
    }

    @Test
    public void exitFinishesTheApp() {
        bridge.exitApplication();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void givesNavigationBarHeight() {
        assertEquals(48.0, bridge.getSoftNavbarHeight(), 0);
    }
}
