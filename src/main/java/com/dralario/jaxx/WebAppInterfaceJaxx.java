/*
 * Connects a WebView's page script to native Android code through methods marked
 * @JavascriptInterface. The page calls them to start a barcode scanner, open links, share text to
 * a Twitter client, copy to the clipboard, read the screen size and store key/value strings. The
 * page also pushes UI state (menu open, modal open, settings stack depth, tab name) into fields
 * that native code reads back through the plain getters. Storage is one JSON object, read lazily
 * from a private file on first use and cached in _KeyStore, and every write rewrites the whole
 * file from that cache.
 */
package com.dralario.jaxx;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

import org.json.JSONObject;

public class WebAppInterfaceJaxx {

    /**
     * Cast to Activity when a scan starts, so it must be an Activity or those calls throw
     * ClassCastException.
     */
    Context mContext;
    MainActivity mActivity;
    DeviceSpec mDeviceSpec;

    boolean _isMainMenuOpenStatus = false;
    boolean _isModalOpenStatus = false;
    /**
     * Stays 0 until the page first calls setSettingsStackStatusSize.
     */
    int _settingsStackStatusSize = 0;
    String _strTabName = "";

    String FILENAME = "jaxxBTCKey_file";
    /**
     * Null until ensureKeyStore first succeeds; after that, every read and write goes through this
     * cached object.
     */
    JSONObject _KeyStore = null;
    
    /** Instantiate the interface and set the context */
    WebAppInterfaceJaxx(Context c, MainActivity ma) {
        mContext = c;
        mActivity = ma;
        mDeviceSpec = new DeviceSpec();
    }

    public boolean getMainMenuOpenStatus(){
        return _isMainMenuOpenStatus;
    }

    public boolean getIsModalOpenStatus(){
        return _isModalOpenStatus;
    }

    public int getSettingsStackStatusSize(){
        Log.d("JaxxAppWeb", "getSettingsStackStatusSize reports a size of " + _settingsStackStatusSize);
        return _settingsStackStatusSize;
    }

    public String getTabName(WebView pWebView) {
        // loadUrl runs the script asynchronously and the page answers later through setTabName, so
        // the value returned is the last name reported, or "" before any report.
        pWebView.loadUrl("javascript:native_pullTabName();");
        return _strTabName;
    }

    /** Show the QR-scanner's form  **/
    @JavascriptInterface
    public void ShowScanner(String id) {
        Log.d("JaxxAppWeb", "Scanner requested");
        IntentIntegrator scanner = new IntentIntegrator((Activity)mContext);
        scanner.addExtra("SCAN_MODE", "QR_CODE_MODE");
        scanner.addExtra("PROMPT_MESSAGE", "");
        scanner.initiateScan();

    }

    @JavascriptInterface
    public void openExternalURL(String url) {
        Log.d("JaxxAppWeb", "openExternalURL");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(browserIntent);
    }

    /** Show the QR-scanner's form  **/
    @JavascriptInterface
    public void scanCode() {
        Log.d("JaxxAppWeb", "Scanner requested");
        IntentIntegrator scanner = new IntentIntegrator((Activity)mContext);
        scanner.addExtra("PROMPT_MESSAGE", "");
        scanner.initiateScan();
    }

	/**
	 * Returns the cached store, or loads it on the first call. A missing or empty file gives an
	 * empty object. Any other read or parse error throws and leaves _KeyStore null, so the next
	 * call tries the file again.
	 */
	JSONObject ensureKeyStore() {
		if (_KeyStore != null)
			return _KeyStore;
		
		StringBuilder datax = new StringBuilder();
		try {
			FileInputStream fIn = mContext.openFileInput(FILENAME);

			InputStreamReader isr = new InputStreamReader(fIn);
			BufferedReader buffreader = new BufferedReader(isr);

			try {
				String readString = buffreader.readLine();
				while (readString != null) {
					// Lines are joined without their breaks; a file such as {"a":"1"} still parses
					// to one entry, a = "1".
					datax.append(readString);
					readString = buffreader.readLine();
				}
			} finally {
				// Closing the reader also closes fIn.
				isr.close();
			}
			_KeyStore = datax.length() == 0 ? new JSONObject() : new JSONObject(datax.toString());
		} catch (FileNotFoundException noFile) {
			_KeyStore = new JSONObject();
		} catch (Exception ioe) {
			// An unreadable store is not replaced, so that no save overwrites it
			throw new RuntimeException(ioe);
		}

		return _KeyStore;
	}

    @JavascriptInterface
    public String getFromStorage(String key) {
        Log.d("JaxxAppWeb", "Getting data , Key =" + key);
        // A null or empty key returns null, while a missing key returns "" below, so the page can
        // tell the two apart.
        if (key == null || "".equals(key)) return null;

        // optString gives "" for an absent key, so an unset key and a stored empty value read the
        // same.
        return ensureKeyStore().optString(key);
    }

    @JavascriptInterface
    public void setToStorage(String key, String data) {
        Log.d("JaxxAppWeb", "Storing data : key :" + key);
        if (key == null || "".equals(key)) return;
        try {
            // A null value is stored as "", which matches what a missing key reads back as.
            if (data == null) data = "";
            // The cache changes before the file is written, so reads in this session see the new
            // value even if the write below throws.
            ensureKeyStore().put(key, data);

            // MODE_PRIVATE replaces the file's contents, which is why the whole serialized store
            // is written each time.
            FileOutputStream fOut = mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            try {
                osw.write(ensureKeyStore().toString());

                osw.flush();
            } finally {
                osw.close();
            }
        } catch (Exception e) {
            // Failures reach the script caller as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @JavascriptInterface
    public void tweet(String tweet) {
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.putExtra(Intent.EXTRA_TEXT, tweet);
        tweetIntent.setType("text/plain");

        boolean resolved = false;
        List<ResolveInfo> resolvedInfoList = mContext.getPackageManager().queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resolvedInfoList) {
            // The first installed activity from a package with this prefix becomes the explicit
            // target; if none matches, nothing is launched and there is no chooser.
            if (resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
                tweetIntent.setClassName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name );
                resolved = true;
                break;
            }
        }
        if (resolved) {
            mContext.startActivity(tweetIntent);
        }
    }

    @JavascriptInterface
    public float getWindowWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Default display width in pixels, widened to float for the script.
        return size.x;
    }

    @JavascriptInterface
    public float getWindowHeight() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    @JavascriptInterface
    public void copyToClipboard(String textToCopy) {
        // The copied text may be wallet data, so only its length is logged
        Log.d("JaxxAppWeb", "<copied text :: " + (textToCopy == null ? 0 : textToCopy.length()) + " chars >");
        // The label "jaxx" only describes the clip; the text copied is textToCopy.
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("jaxx", textToCopy);
        clipboard.setPrimaryClip(clip);
    }

    @JavascriptInterface
    public void setMainMenuOpenStatus(boolean isMainMenuOpenStatus) {
        _isMainMenuOpenStatus = isMainMenuOpenStatus;
    }

    @JavascriptInterface
    public void setIsModalOpenStatus(boolean pIsModalOpenStatus) {
        _isModalOpenStatus = pIsModalOpenStatus;
    }

    @JavascriptInterface
    public void setSettingsStackStatusSize(int pSize) {
        _settingsStackStatusSize = pSize;
        Log.d("JaxxAppAndroid", "Android data _settingsStackStatusSize set to " + _settingsStackStatusSize);
    }

    @JavascriptInterface
    public void createLogMessage(String pStrMessage) {
        Log.d("JaxxAppWeb", "createLogMessage function says:  " + pStrMessage);
    }

    @JavascriptInterface
    public void setTabName(String pStrTabName) {
        _strTabName = pStrTabName;
        Log.d("JaxxAppAndroid", "Android data _strTabName set to " + _strTabName);
    }

    @JavascriptInterface
    public void exitApplication() {
        Log.d("JaxxAppWeb", "Exiting the application.");
        // Closes this activity and the activities below it in the task that share its affinity.
        mActivity.finishAffinity();
    }

    @JavascriptInterface
    public double getSoftNavbarHeight() {
        // The height comes from DeviceSpec, in whatever unit it returns.
        return mDeviceSpec.GetNavigationBarHeight(mContext);
    }

    @JavascriptInterface
    public void setLoadingFinished(boolean newValue) {
        // Passes the page's loading state on to the activity.
        mActivity.setLoadingFinished(newValue);
    }
}
