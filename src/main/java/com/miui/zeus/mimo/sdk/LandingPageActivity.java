/*
 * Looks up the AdTaskManager task named by the intent's id extra and shows its landing page in a
 * WebView. For app-download ads, any download the page starts becomes a DownloadTask that reports
 * to that task.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// The SDK's landing page: shows the ad's page and downloads its app when the page asks.
public class LandingPageActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AdTaskManager.Task task = AdTaskManager.getInstance().getTask(getIntent().getStringExtra(H5Launcher.EXTRA_ID));
        // The task map lives only in memory, so after removeTasks or in a new process the id finds
        // nothing and the activity closes.
        if (task == null) {
            finish();
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links load inside this WebView instead of going to another
        // app.
        webView.setWebViewClient(new WebViewClient());
        if (task.adInfo.isAppDownloadAd()) {
            webView.setDownloadListener(new android.webkit.DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                            String mimetype, long contentLength) {
                    // The page's URL and MIME type are ignored, because the download always
                    // fetches the ad's action URL. Each request from the page starts a new task.
                    DownloadTaskFactory.getInstance().download(getApplicationContext(), task.adInfo, task);
                }
            });
        }
        setContentView(webView);
        webView.loadUrl(task.adInfo.getLandingPageUrl());
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history before closing the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Releases the WebView; nulling it keeps onBackPressed from touching a destroyed view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
