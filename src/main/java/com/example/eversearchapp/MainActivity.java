/*
 * Hosts one WebView that shows the portal at HOME_URL and routes its navigation, dialogs,
 * downloads and file picks to native Android parts. onCreate wires the views, settings and both
 * WebView clients, then loads the home page. The WebViewClient checks each URL for a logout marker
 * and for tel, mailto and intent schemes, while the WebChromeClient turns JavaScript dialogs and
 * file inputs into native dialogs and activities. showErrorScreen, retryConnection and the retry
 * button share the visibility of networkMessage, retryButton and swipeRefreshLayout. A file pick
 * runs from onShowFileChooser to onActivityResult through the filePathCallback field.
 */
package com.example.eversearchapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView networkMessage;
    private ProgressBar loadingProgressBar;
    private Button retryButton;

    /**
     * Pending answer for the page's file input: set in onShowFileChooser, then given its results
     * and cleared in onActivityResult, so each request gets one reply.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Request code that ties onActivityResult back to the chooser started in onShowFileChooser.
     */
    private static final int REQUEST_SELECT_FILE = 100;
    /**
     * Time of the last back press that reached the end of the WebView history, in milliseconds
     * since the epoch; 0 means there has been none yet.
     */
    private long lastBackPressedTime = 0;
    private static final String HOME_URL = "https://portal.example/";
    /**
     * Created on the thread that builds the activity, so posted retries run on the UI thread and
     * may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Sends a HEAD request for HOME_URL on a background thread with 5-second connect and read
     * timeouts; the response is never read and any failure is swallowed, so it cannot affect the
     * page load.
     */
    private void prefetchHome(){
        new Thread(() -> {
            try{
                HttpURLConnection c = (HttpURLConnection) new URL(HOME_URL)
                        .openConnection();
                c.setRequestMethod("HEAD");
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                c.connect();
                c.disconnect();
            } catch (Exception ignore){}
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Empties the app cache directory before anything is loaded.
        deleteAppCache();
        setContentView(R.layout.activity_main);
        prefetchHome();

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        webView = findViewById(R.id.webView);
        networkMessage = findViewById(R.id.networkMessage);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        retryButton = findViewById(R.id.retryButton);

        // When the device is offline at start, hides the web content behind the message and starts
        // the 5-second polling loop in retryConnection; the page below is still loaded, from cache
        // only.
        if (!isNetworkConnected()) {
            swipeRefreshLayout.setVisibility(View.GONE);
            networkMessage.setVisibility(View.VISIBLE);
            retryConnection();
        }

        // Manual retry restores the content area, clears cache, history and cookies, and loads
        // HOME_URL afresh rather than reloading the current page.
        retryButton.setOnClickListener(v -> {
            networkMessage.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            webView.clearCache(true);
            webView.clearHistory();

            clearCookies();

            webView.loadUrl(HOME_URL);
        });

        // Pull-to-refresh reloads the current page; the spinner is stopped in onPageFinished.
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);

        // When the device is offline at start, pages can only be served from the WebView cache;
        // retryConnection switches back to LOAD_DEFAULT once a network appears.
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        if(!isNetworkConnected()) {
            ws.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }

        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        CookieManager.getInstance().setAcceptCookie(true);

        webView.setWebViewClient(new WebViewClient() {

            // Called on API 24 and newer; the String overload below serves older releases, and
            // both go through checkLogoutAndRedirect.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req){
                return checkLogoutAndRedirect(view, req.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return checkLogoutAndRedirect(view, url);
            }

            // Returns true on every path, so the WebView never navigates on its own. Logout URLs
            // reset the session and go home, tel, mailto and intent URLs leave the app, and
            // everything else is loaded explicitly with loadUrl.
            private boolean checkLogoutAndRedirect(WebView view, String url) {
                // A URL containing logout.php or logged_out=1 clears cookies, cache and history,
                // restores the content view and sends the user back to HOME_URL.
                if (url.contains("logout.php") || url.contains("logged_out=1")) {
                    clearCookies();
                    view.clearCache(true);
                    view.clearHistory();

                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    networkMessage.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    view.loadUrl(HOME_URL);
                    return true;
                }

                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if ("tel".equals(scheme)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_DIAL, uri));
                    } catch (ActivityNotFoundException e) {
                        // 전화 앱이 없으면 무시
                    }
                    return true;

                } else if ("mailto".equals(scheme)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                    } catch (ActivityNotFoundException e) {
                        // 메일 앱이 없으면 무시
                    }
                    return true;

                } else if ("intent".equals(scheme)) {
                    // The parsed intent is limited to activities that accept browsable intents and
                    // is stripped of any explicit component and selector, so the system resolves
                    // it by action and data alone.
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (Exception e) {
                        // URI 파싱 또는 실행 실패 시 무시
                    }
                    return true;

                } else {
                    // Catches http, https and any other scheme; loading the URL here keeps it
                    // inside this WebView.
                    view.loadUrl(url);
                    return true;
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                // Repeats the logout check because loads started by loadUrl or reload reach
                // onPageStarted without passing through shouldOverrideUrlLoading.
                if (url.contains("logout.php") || url.contains("logged_out=1")) {
                    clearCookies();
                    view.clearCache(true);
                    view.clearHistory();

                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    networkMessage.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);

                    view.loadUrl(HOME_URL);
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err){
                    // Failures of images, scripts and other sub-resources are ignored; only a
                    // failed main page swaps in the offline screen.
                    if(!req.isForMainFrame()) {
                        return;
                    }
                    showErrorScreen();
                }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url){
                // Stops the pull-to-refresh spinner for every finished page, whether or not a
                // refresh started it.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Downloads are handed to whatever app handles an ACTION_VIEW of the URL; a toast reports
        // when no such app exists.
        webView.setDownloadListener((url, ua, cd, mime, len) -> {
           try{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
           } catch (ActivityNotFoundException e){
               Toast.makeText(this, "파일 다운로드 실패", Toast.LENGTH_SHORT).show();
           }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress){
                // Example: progress 40 shows the bar filled to 40; progress 100 hides it until the
                // next load reports less than 100.
                if(newProgress < 100){
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    loadingProgressBar.setProgress(newProgress);
                } else {
                    loadingProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The dialog can't be cancelled, so the page's script waits until OK calls
                // confirm.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("확인", (dialog, which) -> result.confirm())
                        .setCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Back or an outside tap runs the cancel listener, so leaving the dialog without a
                // button still answers the page with cancel.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("예", (dialog, which) -> result.confirm())
                        .setNegativeButton("아니오", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // The field starts with the page's default value, and OK returns its current text;
                // the dialog has no cancel button and can't be dismissed.
                EditText input = new EditText(MainActivity.this);
                input.setText(defaultValue);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setView(input)
                        .setPositiveButton("확인", (dialog, which) -> result.confirm(input.getText().toString()))
                        .setCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params){
                // Stored before launching so that onActivityResult can answer it; returning true
                // tells the WebView that the chooser is handled here.
                filePathCallback = callback;
                Intent intent = params.createIntent();
                try{
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e){
                    Toast.makeText(MainActivity.this, "파일 선택기가 없습니다.", Toast.LENGTH_SHORT).show();
                    // With no chooser app, the callback is dropped without a reply.
                    filePathCallback = null;
                }
                return true;
            }

        });
        webView.loadUrl(HOME_URL);
    }

    @Override
    protected void onActivityResult(int reqCode, int result, Intent data){
        // Only answers a pending chooser request; other request codes go straight to super.
        if(reqCode == REQUEST_SELECT_FILE && filePathCallback != null){
            // A cancel or missing data leaves an empty array, which tells the page that no file
            // was chosen.
            Uri[] results = new Uri[0];
            if(result == Activity.RESULT_OK && data != null){
                ClipData clip = data.getClipData();
                // A multiple selection arrives as ClipData: three picked files give a 3-element
                // array in clip order. A single pick comes only through getData.
                if(clip != null){
                    results = new Uri[clip.getItemCount()];
                    for(int i = 0; i < results.length; i++) results[i] = clip.getItemAt(i).getUri();
                } else {
                    results = new Uri[]{ data.getData() };
                }
            }
            filePathCallback.onReceiveValue(results);
            // Cleared so that a later result cannot answer the same request twice.
            filePathCallback = null;
        }
        super.onActivityResult(reqCode, result, data);
    }

    private void clearCookies(){
        CookieManager cm = CookieManager.getInstance();
        // Removes every cookie without waiting for a result callback, then flush writes the cookie
        // store to persistent storage.
        cm.removeAllCookies(null);
        cm.flush();
    }

    /**
     * Shown when the main frame fails to load; unlike the startup path, it does not start the
     * polling loop, so recovery waits for the retry button.
     */
    private void showErrorScreen(){
        swipeRefreshLayout.setVisibility(View.GONE);
        networkMessage.setText("📡 인터넷 연결이 필요합니다.\nWi-Fi 또는 데이터를 켜주세요.");
        networkMessage.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Checks the network every 5000 ms and reposts itself until a connection is found, then
     * restores the content view, re-enables network loads and reloads the page; onDestroy removes
     * pending checks, so the loop ends with the activity.
     */
    private void retryConnection() {
        handler.postDelayed(() -> {
            if (isNetworkConnected()) {
                networkMessage.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.reload();
            } else {
                networkMessage.setText("📡 여전히 연결되지 않습니다.\n다시 시도중…");
                retryConnection();
            }
        }, 5000);
    }

    /**
     * On API 23 and newer, counts the active network as connected when it reports the INTERNET
     * capability; older releases fall back to NetworkInfo.isConnected. A missing
     * ConnectivityManager counts as offline.
     */
    private boolean isNetworkConnected(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm==null) return false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Network n = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            //noinspection deprecation
            NetworkInfo info = cm.getActiveNetworkInfo();
            //noinspection deprecation
            return info != null && info.isConnected();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending retryConnection check so that it cannot run against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history; the two-press exit rule applies only when no
        // history is left.
        if(webView.canGoBack()){
            webView.goBack();
        } else {
            long currentTime = System.currentTimeMillis();
            // Example: a press at 10000 ms followed by one at 11500 ms is 1500 ms apart, under
            // 2000, so the exit dialog opens; a press at 12500 ms instead shows the toast again
            // and restarts the window. The timestamp is not reset after the dialog.
            if(currentTime - lastBackPressedTime < 2000){
                new AlertDialog.Builder(this)
                        .setTitle("앱 종료")
                        .setMessage("정말 종료하시겠습니까?")
                        .setPositiveButton("예", (d, i) -> finish())
                        .setNegativeButton("아니오", null)
                        .show();
            } else {
                Toast.makeText(this, "한 번 더 누르면 종료됩니다。", Toast.LENGTH_SHORT).show();
                lastBackPressedTime = currentTime;
            }
        }
    }

    /**
     * Catches any exception, so a failed wipe never stops onCreate.
     */
    private void deleteAppCache(){
        try{
            File cacheDir = getCacheDir();
            if(cacheDir != null && cacheDir.isDirectory()) deleteDirRecursively(cacheDir);
            webView.clearCache(true);
            webView.clearHistory();
        } catch (Exception ignore){}
    }

    /**
     * Deletes children depth first, then the file or directory itself, and returns whether that
     * final delete succeeded; the cache directory passed in is removed as well.
     */
    private boolean deleteDirRecursively(File dir){
        if(dir != null && dir.isDirectory()){
            for(File child : dir.listFiles()) deleteDirRecursively(child);
        }
        return dir.delete();
    }

}
