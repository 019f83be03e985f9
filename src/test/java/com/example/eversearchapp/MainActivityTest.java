/*
 * Drives MainActivity under Robolectric by calling its WebView's client, chrome client and
 * download listener directly, then checking views, shadows and started intents. Every test calls
 * start, which sets connectivity before the activity is built so that its startup sees that state.
 * start also stores the activity, its WebView and the view's shadow for the helpers. Timed
 * behaviour is advanced with idle on the main looper, except the back-press window, which runs on
 * the real clock. The dialog helpers read the most recently shown AlertDialog, so they belong
 * right after the action that opens one.
 */
package com.example.eversearchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The address the app is expected to load at start, after logout and on retry; the link and
     * error URLs below are built on it.
     */
    private static final String HOME = "https://portal.example/";
    /**
     * Compared with equals, so it must match the app's offline text exactly, including the
     * newline.
     */
    private static final String OFFLINE = "📡 인터넷 연결이 필요합니다.\nWi-Fi 또는 데이터를 켜주세요.";

    /**
     * start reassigns these three in every test and the helpers read them, so no helper may run
     * before start.
     */
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    /**
     * setup runs create, start and resume, so the first page load has already been issued when
     * this returns.
     */
    private void start(boolean online) {
        Connectivity.setOnline(online);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        web = shadowOf(webView);
    }

    /**
     * Moves the main looper's clock forward and runs each task that falls due, so idle(5000)
     * reaches the next five-second recheck; idle(0) runs only work already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void assertWebShown() {
        assertEquals(View.VISIBLE, visibility(R.id.swipeRefresh));
        assertEquals(View.GONE, visibility(R.id.networkMessage));
        assertEquals(View.GONE, visibility(R.id.retryButton));
    }

    /**
     * Checks the text as well as visibility, so a main-frame load error must show the same message
     * as a start without network.
     */
    private void assertErrorScreen() {
        assertEquals(View.GONE, visibility(R.id.swipeRefresh));
        assertEquals(OFFLINE, ((TextView) activity.findViewById(R.id.networkMessage)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.networkMessage));
        assertEquals(View.VISIBLE, visibility(R.id.retryButton));
    }

    /**
     * Only the URL and the main-frame flag vary; the flag decides whether a load error replaces
     * the page.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Acts as a main-frame link tap; true means the app took the URL itself, either loading it in
     * the WebView or handing it to another app.
     */
    private boolean click(String url) {
        return web.getWebViewClient().shouldOverrideUrlLoading(webView, request(url, true));
    }

    /**
     * Removes and returns the oldest started intent, or null when none is left, so each call
     * consumes one.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * idle(0) lets the work the click posts, such as answering the page, run before the caller
     * asserts.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void onlineStartSetsUpWebViewAndLoadsHome() throws Exception {
        // A file planted in the cache directory; its folder must be gone after start, so the app
        // is expected to empty the cache on startup.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old/page.html");
        // Both calls must succeed, or the later absence check could pass without the app deleting
        // anything.
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        List<URI> requested = new CopyOnWriteArrayList<>();
        ProxySelector previous = ProxySelector.getDefault();
        // Records each URI the networking stack asks a proxy for and answers with a direct
        // connection, which shows the address the WebView really requested.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) { requested.add(uri); return List.of(Proxy.NO_PROXY); }
            public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
        try {
            start(true);
            // The request arrives off the test thread, hence the thread-safe list; this polls up
            // to 100 times at 50 ms, about five seconds, and stops once a URI is seen.
            for (int i = 0; i < 100 && requested.isEmpty(); i++) Thread.sleep(50);
        } finally {
            // Restored in finally so that the recording selector cannot leak into later tests,
            // even if start throws.
            ProxySelector.setDefault(previous);
        }
        assertEquals(URI.create(HOME), requested.get(0));
        assertFalse(cached.getParentFile().exists());

        // Expected settings: JavaScript, DOM storage and file access on, zoom with built-in
        // gestures but no on-screen buttons, mixed content in compatibility mode, and cookies
        // accepted.
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.supportZoom());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(HOME, web.getLastLoadedUrl());
        assertWebShown();
    }

    @Test
    public void offlineStartRechecksEvery5sAndShowsWebOnceOnline() {
        start(false);
        assertEquals(View.GONE, visibility(R.id.swipeRefresh));
        assertEquals(View.VISIBLE, visibility(R.id.networkMessage));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Offline, the app still loads home, but from the cache only, while the error screen stays
        // up.
        assertEquals(WebSettings.LOAD_CACHE_ONLY, webView.getSettings().getCacheMode());
        assertEquals(HOME, web.getLastLoadedUrl());

        // The first recheck swaps in the still-offline text and makes no reload while the network
        // is missing.
        idle(5000);
        assertEquals("📡 여전히 연결되지 않습니다.\n다시 시도중…",
                ((TextView) activity.findViewById(R.id.networkMessage)).getText().toString());
        assertEquals(View.GONE, visibility(R.id.swipeRefresh));
        assertEquals(0, web.getReloadInvocations());

        // Once online, the next recheck reloads exactly once, restores the default cache mode and
        // shows the page.
        Connectivity.setOnline(true);
        idle(5000);
        assertWebShown();
        assertEquals(1, web.getReloadInvocations());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
    }

    @Test
    public void logoutAddressClearsSessionAndLoadsHome() {
        start(true);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(HOME, "session=1");
        // Ordinary links are also loaded by the app itself, which is why click returns true and
        // the last loaded URL changes.
        assertTrue(click(HOME + "board.php"));
        assertEquals(HOME + "board.php", web.getLastLoadedUrl());

        // The logout address drops every cookie, clears cache and history, and lands on home
        // instead of the logout page.
        assertTrue(click(HOME + "logout.php"));
        assertFalse(cookies.hasCookies());
        assertTrue(web.wasClearCacheCalled());
        assertTrue(web.wasClearHistoryCalled());
        assertEquals(HOME, web.getLastLoadedUrl());

        // A second logout path: a page start whose URL carries the logged_out query clears the new
        // cookie and goes home, even though board.php was loaded last.
        cookies.setCookie(HOME, "session=2");
        webView.loadUrl(HOME + "board.php");
        web.getWebViewClient().onPageStarted(webView, HOME + "?logged_out=1", null);
        assertFalse(cookies.hasCookies());
        assertEquals(HOME, web.getLastLoadedUrl());
        assertWebShown();
    }

    @Test
    public void telMailtoAndIntentLinksStartTheirApps() {
        start(true);
        // tel and mailto links start the dialer or mail app with the same URI instead of loading
        // in the WebView.
        assertTrue(click("tel:0212345678"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0212345678"), dial.getData());

        assertTrue(click("mailto:help@portal.example"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@portal.example"), mail.getData());

        // The intent URI names an explicit component and a selector; the started intent must have
        // both removed, carry the browsable category and use the portal scheme as data, while the
        // WebView stays on home.
        assertTrue(click("intent://open#Intent;scheme=portal;component=com.example.viewer/.Main;"
                + "SEL;action=android.intent.action.VIEW;end"));
        Intent parsed = nextStarted();
        assertEquals(Uri.parse("portal://open"), parsed.getData());
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(parsed.getComponent());
        assertNull(parsed.getSelector());
        assertEquals(HOME, web.getLastLoadedUrl());
    }

    @Test
    public void linksWithoutAppAreIgnored() {
        start(true);
        // With activity checks on, Robolectric's startActivity throws when nothing resolves; the
        // app must absorb this for all three schemes, start nothing and keep the page.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(click("tel:0212345678"));
        assertTrue(click("mailto:help@portal.example"));
        assertTrue(click("intent://open#Intent;scheme=nothing-handles-this;end"));
        assertNull(nextStarted());
        assertEquals(HOME, web.getLastLoadedUrl());
    }

    @Test
    public void loadErrorsShowErrorForMainFrameOnlyOrCancel() {
        start(true);
        WebViewClient client = web.getWebViewClient();
        // A failed sub-resource such as an image is ignored: even after a full recheck interval
        // there is no reload, and the page stays shown.
        client.onReceivedError(webView, request(HOME + "logo.png", false), null);
        idle(5000);
        assertEquals(0, web.getReloadInvocations());
        assertWebShown();

        // A main-frame error switches to the error screen at once, with no idling needed.
        client.onReceivedError(webView, request(HOME, true), null);
        assertErrorScreen();

        SslErrorHandler handler = new SslErrorHandler();
        // A certificate error must be cancelled and never allowed to proceed.
        client.onReceivedSslError(webView, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertFalse(shadowOf(handler).wasProceedCalled());
    }

    @Test
    public void retryOnErrorScreenClearsSessionAndLoadsHome() {
        start(true);
        // The failure happens on a deeper page with a session cookie set, so the retry can be seen
        // to reset both.
        webView.loadUrl(HOME + "board.php");
        CookieManager.getInstance().setCookie(HOME, "session=1");
        web.getWebViewClient().onReceivedError(webView, request(HOME + "board.php", true), null);

        // Retry clears cache, history and cookies and goes to home rather than reloading the
        // failed page.
        activity.findViewById(R.id.retryButton).performClick();
        assertWebShown();
        assertTrue(web.wasClearCacheCalled());
        assertTrue(web.wasClearHistoryCalled());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(HOME, web.getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsAndStopsWhenPageFinishes() throws Exception {
        start(true);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        long now = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // A synthetic drag at the horizontal centre from y 10 down to 400 in 50-pixel steps, long
        // enough for the layout to be refreshing on release.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 400; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 400, 0));
        assertTrue(swipe.isRefreshing());
        // Views are not drawn here: end the spinner's animation as a draw pass would.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(swipe.getChildAt(1));
        // The reload is checked only after the animation end, which is when the layout calls its
        // refresh listener.
        assertEquals(1, web.getReloadInvocations());

        // The spinner stops once the client reports that the page finished.
        web.getWebViewClient().onPageFinished(webView, HOME);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void progressBarFollowsProgressUntil100() {
        start(true);
        ProgressBar bar = activity.findViewById(R.id.loadingProgressBar);
        // Below 100 the bar is shown and mirrors the value; at 100 it is hidden.
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void downloadOpensFileOrToastsWithoutApp() {
        start(true);
        String file = HOME + "files/report.pdf";
        // A download is handed to a viewer as ACTION_VIEW on the file URL; when no app resolves, a
        // failure toast is shown instead.
        web.getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 1024);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(file), view.getData());

        shadowOf(activity.getApplication()).checkActivities(true);
        web.getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 1024);
        assertEquals("파일 다운로드 실패", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDialogsAnswerThePage() {
        start(true);
        WebChromeClient chrome = web.getWebChromeClient();
        // The arrays let the lambdas record answers; each JsResult passes itself to its receiver
        // when confirmed or cancelled.
        boolean[] answers = new boolean[2];
        assertTrue(chrome.onJsAlert(webView, HOME, "저장되었습니다", new JsResult(r -> answers[0] = r.getResult())));
        assertEquals("저장되었습니다", message());
        // The alert cannot be dismissed by back or an outside tap, so the page's answer comes only
        // from its button.
        assertFalse(shadowOf(dialog()).isCancelable());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(answers[0]);

        assertTrue(chrome.onJsConfirm(webView, HOME, "삭제할까요?", new JsResult(r -> answers[1] = r.getResult())));
        // Confirm dialogs use the app's own labels: positive confirms, negative cancels, and
        // cancelling the dialog itself must also cancel the page's result.
        assertEquals("예", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(answers[1]);
        JsResult declined = new JsResult(r -> {});
        chrome.onJsConfirm(webView, HOME, "삭제할까요?", declined);
        assertEquals("아니오", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(declined).wasCancelled());
        JsResult dismissed = new JsResult(r -> {});
        chrome.onJsConfirm(webView, HOME, "삭제할까요?", dismissed);
        dialog().cancel();
        idle(0);
        assertTrue(shadowOf(dismissed).wasCancelled());

        String[] typed = new String[1];
        assertTrue(chrome.onJsPrompt(webView, HOME, "이름?", "홍길동",
                new JsPromptResult(r -> typed[0] = ((JsPromptResult) r).getStringResult())));
        assertFalse(shadowOf(dialog()).isCancelable());
        // The input is the first child of the dialog's custom frame and starts with the page's
        // default value; the edited text is what the page receives.
        EditText input = (EditText) ((FrameLayout) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("홍길동", input.getText().toString());
        input.setText("김철수");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("김철수", typed[0]);
    }

    /**
     * A single-file, any-type request whose createIntent gives the GET_CONTENT intent the test
     * expects to see started.
     */
    private static final WebChromeClient.FileChooserParams PICK_ANY = new WebChromeClient.FileChooserParams() {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };

    @Test
    public void fileUploadHandsPickedFileOrEmptyArrayToPage() {
        start(true);
        List<Uri[]> received = new CopyOnWriteArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        Uri picked = Uri.parse("content://media/picked.jpg");

        // The chooser is started for a result; the result delivered through receiveResult becomes
        // the array passed to the page's callback.
        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, callback, PICK_ANY));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received.get(0));

        // A cancelled pick must answer with an empty array rather than null.
        web.getWebChromeClient().onShowFileChooser(webView, callback, PICK_ANY);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[0], received.get(1));

        // Several files arrive as ClipData and are passed on in clip order.
        Uri second = Uri.parse("content://media/second.jpg");
        ClipData both = ClipData.newRawUri(null, picked);
        both.addItem(new ClipData.Item(second));
        Intent several = new Intent();
        several.setClipData(both);
        web.getWebChromeClient().onShowFileChooser(webView, callback, PICK_ANY);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] {picked, second}, received.get(2));
        // Three choosers, three answers: each callback is answered once and never again.
        assertEquals(3, received.size());
    }

    @Test
    public void fileUploadWithoutChooserToastsAndDropsCallback() {
        start(true);
        // With no chooser app, the app shows a toast and keeps no callback, so a later result
        // reaching onActivityResult hands nothing to the page.
        shadowOf(activity.getApplication()).checkActivities(true);
        List<Uri[]> received = new CopyOnWriteArrayList<>();
        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, received::add, PICK_ANY));
        assertEquals("파일 선택기가 없습니다.", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x")));
        assertTrue(received.isEmpty());
    }

    @Test
    public void backGoesBackInHistoryThenAsksTwiceBeforeExit() {
        start(true);
        // While the WebView has history, back steps back in it and shows no toast.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());

        web.setCanGoBack(false);
        // Without history the first press only shows a toast; a second press within the window
        // opens the exit dialog.
        activity.onBackPressed();
        assertEquals("한 번 더 누르면 종료됩니다。", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        activity.onBackPressed();
        assertEquals("앱 종료", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("정말 종료하시겠습니까?", message());
        // The negative button keeps the activity open; a further press shows the dialog again, and
        // the positive button finishes the activity.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondBackAfter2sOnlyToastsAgain() throws InterruptedException {
        // Presses more than two seconds apart each count as a first press: two toasts and no
        // dialog.
        start(true);
        activity.onBackPressed();
        Thread.sleep(2001); // the activity times presses by the real clock
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
