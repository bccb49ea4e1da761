/*
 * Shows a fixed web page in a WebView. configureWebView sets up scrolling, zoom, JavaScript,
 * storage and a download handler before the page loads. Downloads are handed to whatever installed
 * app handles the URL, through an ACTION_VIEW intent. The activity registers with ActivityStack
 * between onCreate and onDestroy.
 */
package com.aldaza.javavncsrv;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.chat2.ActivityStack;
import app.chat2.StatusBarUtil;
import app.chat2.WindowHelper;

public class WebViewActivity extends AppCompatActivity {

  public WebView webView;
  public View statusBar;
  public View backButton;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_view);
    WindowHelper.setupWindow(WebViewActivity.this);
    WindowHelper.setupStatusBar(this);
    ActivityStack.push(this);
    statusBar = findViewById(R.id.status_bar);
    backButton = findViewById(R.id.title_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    StatusBarUtil.setConstraintStatusBarHeight(this, statusBar);
    webView = findViewById(R.id.webview);

    // Must run after webView is assigned and before loadUrl, so the first page load already uses
    // these settings.
    configureWebView();

    webView.loadUrl("https://m.vendor.example/touchUs.php");
  }

  /**
   * All setup runs in one try block. An exception stops the remaining settings from being applied,
   * but onCreate still loads the page.
   */
  @SuppressLint("JavascriptInterface") public final void configureWebView() {
    try {
      webView.setHorizontalScrollBarEnabled(false);
      webView.setVerticalScrollBarEnabled(false);
      webView.requestFocusFromTouch();
      webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
      webView.setScrollbarFadingEnabled(false);

      final WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      // Exposes this activity to page scripts under the name "Android". From API 17, scripts can
      // call only methods marked with @JavascriptInterface.
      webView.addJavascriptInterface(this, "Android");
      // Drop the bridges the system WebView registers on its own
      webView.removeJavascriptInterface("searchBoxJavaBridge_");
      webView.removeJavascriptInterface("accessibilityTraversal");
      webView.removeJavascriptInterface("accessibility");

      // A wide viewport together with overview mode lays the page out at its declared viewport
      // width, then zooms out so the whole width fits the screen.
      settings.setUseWideViewPort(true);
      settings.setLoadWithOverviewMode(true);
      settings.supportMultipleWindows();
      settings.setAllowFileAccess(true);
      settings.setNeedInitialFocus(true);
      settings.setJavaScriptCanOpenWindowsAutomatically(true);
      settings.setSavePassword(false);
      settings.setBuiltInZoomControls(true);
      settings.setSupportZoom(true);
      settings.setDefaultTextEncodingName("UTF-8");
      // setDisplayZoomControls exists from API 11. It hides the on-screen zoom buttons while pinch
      // zoom, enabled above, keeps working.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        settings.setDisplayZoomControls(false);
      }
      // Mixed-content modes exist from API 21. Compatibility mode lets an HTTPS page load some
      // HTTP resources.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      }
      settings.setLoadsImagesAutomatically(true);
      // Turns on DOM storage so pages can use localStorage and sessionStorage.
      settings.setDomStorageEnabled(true);

      // Downloads are handed to an external app
      webView.setDownloadListener(new DownloadListener() {
        @Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
          // This runs when a download starts, outside the try block above, so it catches on its
          // own a link that no installed app opens.
          Uri uri = Uri.parse(url);
          // The system picks the handler for the download URL, for example a browser that then
          // downloads it.
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Removes the entry pushed in onCreate.
    ActivityStack.remove(this);
  }
}
