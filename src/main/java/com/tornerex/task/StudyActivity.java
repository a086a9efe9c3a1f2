/*
 * Hosts a bundled study web page in a WebView and lets that page save or load a JSON backup
 * through the system document picker. A WebViewAssetLoader serves the page's files from the
 * virtual asset host, and every other request gets a 404. The page talks to the activity through a
 * "StudyBackup" web message listener. It sends "ready" or an action, the activity opens a picker
 * and does the file I/O on a worker thread, then posts back one reply string. The pickingBackup
 * and processingBackup flags allow only one backup operation at a time, and backupToSave outlives
 * configuration changes as the non-configuration instance.
 */
package com.tornerex.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.Toolbar;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class StudyActivity extends Activity {
    /**
     * onActivityResult uses these request codes to tell the two picker results apart.
     */
    private static final int OPEN_BACKUP = 81;
    private static final int SAVE_BACKUP = 82;
    /**
     * The 4,194,304-byte cap applies both to the encoded save payload and to the bytes read during
     * an import.
     */
    private static final int MAX_BACKUP_BYTES = 1024 * 1024 * 4;
    private static final String HOME_URL = "https://appassets.androidplatform.net/study/index.html";
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    private static final String ABOUT_URL = "https://study-site.example/";
    private WebView webView;
    /**
     * The reply channel from the most recent page message. While it is absent, replies wait in
     * pendingBackupReply until the page sends "ready".
     */
    private JavaScriptReplyProxy backupReply;
    private String pendingBackupReply;
    private byte[] backupToSave;
    private boolean pickingBackup;
    private boolean processingBackup;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        webView = new WebView(this);
        webView.setBackgroundColor(getColor(R.color.window_background));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        // Recovers a save payload from the previous instance, so a picker opened before rotation
        // still has data to write when its result arrives.
        if (getLastNonConfigurationInstance() instanceof byte[]) {
            backupToSave = (byte[]) getLastNonConfigurationInstance();
        }
        // Restoring this flag stops a message from starting a second picker while the one opened
        // by the previous instance is still showing.
        pickingBackup = state != null && state.getBoolean("pickingBackup");
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Searching for '/' from index 8 skips the slashes after the scheme, so the allowed
            // origin is just the scheme plus host of HOME_URL.
            WebViewCompat.addWebMessageListener(webView, "StudyBackup",
                Collections.singleton(HOME_URL.substring(0, HOME_URL.indexOf('/', 8))),
                (view, message, origin, main, reply) -> {
                    // Only main-frame messages from the asset host are acted on. The reply proxy
                    // is stored even for "ready", so a reply parked during a reload can be
                    // delivered.
                    if (main && isHttpsHost(origin, ASSET_HOST)) {
                        backupReply = reply;
                        String data = message.getData();
                        if ("ready".equals(data)) {
                            if (pendingBackupReply != null) replyToBackup(pendingBackupReply);
                        } else if (data != null && !pickingBackup && !processingBackup) chooseBackup(data);
                    }
                });
        }
        var assets = new WebViewAssetLoader.Builder()
            .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView wv, WebResourceRequest req) {
                // Only GET requests to the asset host are served. Other hosts, other methods and
                // missing assets all get a 404, so the page loads no remote resources.
                if (isHttpsHost(req.getUrl(), ASSET_HOST) && "GET".equals(req.getMethod())) {
                    WebResourceResponse response = assets.shouldInterceptRequest(req.getUrl());
                    if (response != null) return response;
                }
                return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest req) {
                Uri uri = req.getUrl();
                // Asset-host navigations stay inside the WebView and everything else is cancelled.
                // Only user-initiated main-frame taps on the allowed links go to the browser.
                if (isHttpsHost(uri, ASSET_HOST)) return false;
                if (req.isForMainFrame() && req.hasGesture() && isUnGoalsLink(uri)) openInBrowser(uri);
                return true;
            }
        });

        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getColor(R.color.system_bars));
        var bar = new Toolbar(this);
        bar.setTitle(R.string.study_title);
        bar.getMenu().add(0, R.string.study_back_to_tasks, 0, R.string.study_back_to_tasks)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        bar.getMenu().add(0, R.string.study_about, 1, R.string.study_about);
        bar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.string.study_back_to_tasks) finish();
            else openInBrowser(Uri.parse(ABOUT_URL));
            return true;
        });
        root.addView(bar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 makes the WebView fill the space below the toolbar.
        root.addView(webView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // From API 30 the window draws edge to edge. The root pads itself for the system bars,
        // cutout and keyboard, then consumes those insets so its children are not padded again.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime();
                var value = insets.getInsets(mask);
                view.setPadding(value.left, value.top, value.right, value.bottom);
                return new WindowInsets.Builder(insets)
                    .setInsets(mask, Insets.NONE)
                    .build();
            });
        }
        setContentView(root);

        // API 33 and later deliver back through this callback, and older versions go through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
            .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        // restoreState returns null when the bundle holds no usable history, and then the home
        // page is loaded fresh.
        if (state == null || webView.restoreState(state) == null) webView.loadUrl(HOME_URL);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Passes a waiting save payload to the next instance; this is null when no save is
        // pending.
        return backupToSave;
    }

    /**
     * The action is either "open" or "save\n" followed by the JSON text, and any other string is
     * ignored. For example, "save\n{}" gives a 2-byte payload.
     */
    private void chooseBackup(String action) {
        int request;
        Intent intent;
        if ("open".equals(action)) {
            request = OPEN_BACKUP;
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*");
        } else if (action.startsWith("save\n")) {
            backupToSave = action.substring(5).getBytes(StandardCharsets.UTF_8);
            // An oversized payload is rejected before any picker opens.
            if (backupToSave.length > MAX_BACKUP_BYTES) {
                backupToSave = null;
                replyToBackup("error");
                return;
            }
            request = SAVE_BACKUP;
            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "learnflow-study.json");
        } else return;
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // The flag is set before launching, so messages that arrive meanwhile are ignored. It
            // is cleared again if no app can handle the intent.
            pickingBackup = true;
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            pickingBackup = false;
            backupToSave = null;
            replyToBackup("error");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results with other request codes are not backup results and are left alone.
        if (request != OPEN_BACKUP && request != SAVE_BACKUP) return;
        pickingBackup = false;
        // The payload is taken and cleared before the result is checked, so a cancelled save
        // leaves no stale bytes behind.
        byte[] bytes = backupToSave;
        backupToSave = null;
        // A cancelled picker, or a result with no Uri, gets the reply "cancelled".
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            replyToBackup("cancelled");
            return;
        }
        // Blocks new backup actions until the worker thread reports back.
        processingBackup = true;
        new Thread(() -> {
            String reply = "error";
            try {
                // Only content Uris are accepted. Any IOException or RuntimeException leaves the
                // reply as "error".
                if (!"content".equals(uri.getScheme())) throw new IOException();
                if (request == SAVE_BACKUP) {
                    if (bytes == null) throw new IOException();
                    // Mode "wt" truncates the file, so a shorter backup does not leave trailing
                    // bytes from an older one.
                    try (var output = getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IOException();
                        output.write(bytes);
                    }
                    reply = "saved";
                } else reply = "import\n" + readBackup(uri);
            } catch (IOException | RuntimeException ignored) {
            }
            String message = reply;
            // The flag is cleared and the reply posted on the UI thread. Posting is skipped if the
            // activity has been destroyed, because its WebView is gone by then.
            runOnUiThread(() -> {
                processingBackup = false;
                if (!isDestroyed()) replyToBackup(message);
            });
        }, "StudyBackup").start();
    }

    private String readBackup(Uri uri) throws IOException {
        try (var input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException();
            var output = new ByteArrayOutputStream();
            var buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The check runs before each write, so a file of exactly 4 MiB passes and one a
                // single byte larger fails.
                if (output.size() + count > MAX_BACKUP_BYTES) throw new IOException();
                output.write(buffer, 0, count);
            }
            // The decoded text goes to the page after the "import\n" prefix.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void replyToBackup(String value) {
        // Without a reply proxy only the latest value is kept, and it overwrites any earlier
        // pending reply.
        if (backupReply == null) {
            pendingBackupReply = value;
            return;
        }
        pendingBackupReply = null;
        backupReply.postMessage(value);
    }

    private void openInBrowser(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.browser_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The URI needs https, the exact host, no user info, and the default port or 443, so an
     * explicit port 8443 or a "user@" prefix fails.
     */
    private static boolean isHttpsHost(Uri uri, String host) {
        return "https".equals(uri.getScheme()) && host.equals(uri.getHost())
            && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private static boolean isUnGoalsLink(Uri uri) {
        String path = uri.getPath();
        if (path == null) return false;
        // The path must match exactly or continue with a slash, so "/goalsx" is rejected while
        // "/goals/4" is accepted.
        return isHttpsHost(uri, "sdgs.un.org") && (path.equals("/goals") || path.startsWith("/goals/"))
            || isHttpsHost(uri, "www.un.org") && (path.equals("/sustainabledevelopment")
                || path.startsWith("/sustainabledevelopment/"));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // The script cancels an open dialog first and returns the string "true" when it did.
        // Otherwise back moves through the WebView history, and finishes the activity when there
        // is none.
        webView.evaluateJavascript("(() => { const dialog = document.querySelector('dialog[open]'); if (!dialog) return false; dialog.dispatchEvent(new Event('cancel')); return true; })()", result -> {
            if ("true".equals(result)) return;
            if (webView.canGoBack()) webView.goBack();
            else finish();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // The picking flag is saved next to the WebView history so onCreate can restore both.
        state.putBoolean("pickingBackup", pickingBackup);
        webView.saveState(state);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) webView.getParent()).removeView(webView);
        // The WebView is removed from its parent before destroy is called.
        webView.destroy();
        super.onDestroy();
    }
}
