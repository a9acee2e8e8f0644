/*
 * Hosts the bundled HTML page in a full-screen WebView with JavaScript on, and exposes a bridge
 * object to the page under the name "Android". The page stays invisible until it reports through
 * setLoadingFinished that it has loaded. QR-scanner results and back-button presses reach the page
 * as javascript: URLs that call its global native_ functions. The back button reads state the page
 * has reported to the bridge and closes the innermost open thing first, leaving the activity only
 * when nothing is open.
 */
package com.dralario.jaxx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

public class MainActivity extends Activity {

    WebView mWebView;
    WebAppInterfaceJaxx mWebAppInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Hidden until the page says it has loaded
        mWebView.setVisibility(View.INVISIBLE);
        mWebAppInterface = new WebAppInterfaceJaxx(this, this);
        // The page and the tests reach the bridge by this exact name, so renaming it breaks both.
        mWebView.addJavascriptInterface(mWebAppInterface, "Android");
        setContentView(mWebView);
        mWebView.loadUrl("file:///android_asset/index.html");
    }

    /** Called by the page through the bridge, on another thread */
    public void setLoadingFinished(final boolean newValue) {
        runOnUiThread(() -> mWebView.setVisibility(newValue ? View.VISIBLE : View.INVISIBLE));
    }

    /** The QR-scanner's result goes to the page */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A cancelled scan parses with null contents, so nothing is sent to the page.
        if (result != null && result.getContents() != null) {
            // JSONObject.quote makes the scanned text a valid JavaScript string literal; for
            // example, a"b becomes "a\"b" and cannot break out of the call.
            mWebView.loadUrl("javascript:native_scanResult(" + JSONObject.quote(result.getContents()) + ");");
        }
    }

    @Override
    public void onBackPressed() {
        // The order of these checks sets priority: menu, then modal, then settings stack, then
        // tab.
        if (mWebAppInterface.getMainMenuOpenStatus()) {
            mWebView.loadUrl("javascript:native_closeMainMenu();");
        } else if (mWebAppInterface.getIsModalOpenStatus()) {
            mWebView.loadUrl("javascript:native_closeModal();");
        } else if (mWebAppInterface.getSettingsStackStatusSize() > 0) {
            mWebView.loadUrl("javascript:native_popSettings();");
        } else if (!TextUtils.isEmpty(mWebAppInterface.getTabName(mWebView))) {
            mWebView.loadUrl("javascript:native_closeTab();");
        } else {
            super.onBackPressed();
        }
    }
}
