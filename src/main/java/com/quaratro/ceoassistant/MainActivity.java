/*
 * Hosts a full-screen WebView whose UI is served by a local stream server, and carries JSON
 * messages between that page's JavaScript and the native engines. The page calls
 * AndroidBridge.postMessage with a reqId, an action and a payload. Each message runs on a worker
 * thread through handleBridgeCall, which calls the storage, video, task, compress or converter
 * engine, or opens a system picker or intent, and answers with sendReply. Replies, progress events
 * and shared-URL events are wrapped as JSON and posted on the main thread to
 * window.__onHostMessage; they are dropped until the first onPageFinished sets pageLoaded. Picker
 * requests store their reqId and flags in volatile fields that the picker callbacks read and
 * clear, so only one pending picker request is tracked at a time.
 */
package com.quaratro.ceoassistant;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate only after every engine has been built; the back handler and
     * dispatchJsonToWebView null-check it.
     */
    private WebView webView;
    private MediaStorageHelper storage;
    /**
     * Its getAppIndexUrl is used twice: to load the UI and, in isAppOrigin, to decide which
     * navigations stay inside the WebView.
     */
    private LocalStreamServer streamServer;
    private VideoStudioEngine videoEngine;
    private TaskStartupEngine taskEngine;
    private CompressEngine compressEngine;
    private ConverterEngine converterEngine;

    /**
     * Bridge calls and picker copies run on worker threads, so all WebView, clipboard, launcher
     * and startActivity work is posted through this main-thread handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool gives each bridge message and each picker copy its own thread, so a long video
     * job does not hold up a quick status call; onDestroy interrupts them all with shutdownNow.
     */
    private final ExecutorService workerPool = Executors.newCachedThreadPool();

    /**
     * Both launchers are registered from onCreate, because registerForActivityResult must run
     * before the activity is started.
     */
    private ActivityResultLauncher<String[]> singleDocLauncher;
    private ActivityResultLauncher<String[]> multiDocLauncher;

    // SAF 임시 처리 상태
    private volatile String pendingPickerReqId = null;
    /**
     * Read only by the single-document callback; the multi-document callback ignores it and never
     * resets it.
     */
    private volatile boolean pendingPickerProbeVideo = false;
    /**
     * When true, each copied file is also registered with the stream server, and the reply carries
     * the returned value as mediaUrl.
     */
    private volatile boolean pendingPickerIncludeMediaUrl = false;

    // 공유로 들어온 URL을 JS가 준비될 때까지 보관
    private volatile String pendingSharedText = null;
    /**
     * Set at the first onPageFinished and never reset. It gates every message sent to the page and
     * whether a shared URL is delivered at once or queued.
     */
    private volatile boolean pageLoaded = false;

    /**
     * Setup order matters. Pickers are registered first, engines are built before any view, the
     * WebView is configured before the share intent is read, and the page is loaded last, so a
     * shared URL arriving at launch is queued rather than sent to a page that is not ready.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();

        // 엣지투엣지 — 시스템 윈도우 인셋을 직접 처리한다.
        WindowCompat.setDecorFitsSystemWindows(win, false);
        // The controller can be null, so the dark-theme bar appearance is applied only when one is
        // returned.
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(win, win.getDecorView());
        if (ic != null) {
            // 다크 테마이므로 상태바 아이콘/글자는 밝게(라이트 아님 = false)
            ic.setAppearanceLightStatusBars(false);
            ic.setAppearanceLightNavigationBars(false);
        }

        registerPickers();

        // 엔진 초기화
        try {
            // Storage and the stream server are built first because later engines take them as
            // arguments; the converter engine also receives the compress engine.
            storage = new MediaStorageHelper(this);
            streamServer = new LocalStreamServer(this);
            videoEngine = new VideoStudioEngine(this, streamServer, storage);
            taskEngine = new TaskStartupEngine(this);
            compressEngine = new CompressEngine(this, streamServer, storage);
            converterEngine = new ConverterEngine(this, streamServer, storage, compressEngine);
            UrlDownloaderAdapter.initAsync(this);
        } catch (Exception initEx) {
            // Any engine failure closes the activity before the WebView exists; the return keeps
            // the rest of onCreate from using null fields.
            finish();
            return;
        }

        // 레이아웃
        FrameLayout root = new FrameLayout(this);
        // The root uses the same background colour as the WebView, so the inset padding area and
        // the page before it paints look alike.
        root.setBackgroundColor(Color.parseColor("#070709"));
        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#070709"));
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // 시스템 바·디스플레이 컷아웃·키보드(IME) 인셋만큼 루트에 패딩을 줘서, 상태바 글자와
        // 하단 소프트키(이전/홈/최근)와 겹치지 않게 한다.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // System bars, display cutout and keyboard insets are merged, so the padding takes the
            // larger value per side; with the keyboard open, the bottom padding grows to the
            // keyboard height and the page shrinks above it.
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
                            | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consuming the insets keeps child views from applying them again, which would double
            // the padding.
            return WindowInsetsCompat.CONSUMED;
        });

        // WebView 세팅
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs are blocked in the page; it reaches local files only through the
        // mediaUrl values the stream server returns for registered files.
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);

        // Only postMessage carries @JavascriptInterface, so it is the single native method the
        // page can call through window.AndroidBridge.
        webView.addJavascriptInterface(new JsBridge(), "AndroidBridge");
        webView.setWebChromeClient(new WebChromeClient());
        // Both overrides route to handleNavigation. The older string form has no frame
        // information, so it treats every URL as a main-frame load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleNavigation(request.getUrl(), request.isForMainFrame());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleNavigation(Uri.parse(url), true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // pageLoaded must be set before the queued text is flushed, because
                // deliverSharedUrl ends in dispatchJsonToWebView, which drops messages while
                // pageLoaded is false.
                pageLoaded = true;
                // JS가 로드되기 전에 들어온 공유 URL을 이제 전달
                if (pendingSharedText != null) {
                    String queued = pendingSharedText;
                    pendingSharedText = null;
                    deliverSharedUrl(queued);
                }
            }
        });

        // 하드웨어 백 버튼을 가로채서 JS에 먼저 위임하고, JS가 처리하지 않으면 종료.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && pageLoaded) {
                    // The callback receives the script result as JSON text. Only a boolean true
                    // from __onHardwareBack gives the string true. A missing handler gives false,
                    // and a returned string gives a quoted value, so both cases close the
                    // activity.
                    webView.evaluateJavascript(
                            "window.__onHardwareBack ? window.__onHardwareBack() : false;",
                            result -> {
                                // JS가 true(처리함)면 아무 일도 안 함. false면 앱 종료.
                                if (!"true".equals(result)) {
                                    finish();
                                }
                            });
                } else {
                    finish();
                }
            }
        });

        // 외부에서 들어온 공유(Intent ACTION_SEND)를 받아둔다
        handleIncomingShareIntent(getIntent());

        // 로컬 서버에서 UI 로드
        webView.loadUrl(streamServer.getAppIndexUrl());
    }

    // 앱 UI(로컬 서버) 밖의 주소는 WebView 안에서 열지 않고 외부 앱으로 넘긴다.
    private boolean handleNavigation(Uri target, boolean mainFrame) {
        if (isAppOrigin(target)) return false;
        if (mainFrame && target != null) {
            try {
                // If no app can handle the URL, startActivity throws; the error is ignored, and
                // the navigation stays blocked by the return below.
                startActivity(new Intent(Intent.ACTION_VIEW, target));
            } catch (Throwable ignored) {}
        }
        return true;
    }

    /**
     * Scheme and host are compared case-insensitively and the port exactly; path and query are
     * ignored. A URL on the same host but another port counts as outside. getPort is -1 when no
     * port is written, so an explicit default port does not match an omitted one.
     */
    private boolean isAppOrigin(Uri target) {
        // With a null URL or no server, every target counts as outside the app.
        if (target == null || streamServer == null) return false;
        Uri base = Uri.parse(streamServer.getAppIndexUrl());
        String baseScheme = base.getScheme();
        String baseHost = base.getHost();
        return baseScheme != null && baseScheme.equalsIgnoreCase(target.getScheme())
                && baseHost != null && baseHost.equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent rather than the launch
        // intent.
        setIntent(intent);
        handleIncomingShareIntent(intent);
    }

    // ———— 공유 인텐트 처리 ————
    private void handleIncomingShareIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        String type = intent.getType();
        // Only ACTION_SEND with a type of exactly text/plain is accepted; other share types, or a
        // text/plain type with extra parameters, are ignored.
        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
            String shared = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Blank or missing text is dropped, so it neither replaces a queued share nor reaches
            // the page.
            if (shared == null || shared.trim().isEmpty()) return;
            if (pageLoaded) {
                deliverSharedUrl(shared);
            } else {
                pendingSharedText = shared;
            }
        }
    }

    /**
     * The shared text is sent unchanged under the url key; it may hold extra words around a link,
     * and the page must pick the link out.
     */
    private void deliverSharedUrl(String text) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("url", text);
            postEvent("sharedUrl", payload);
        } catch (Exception ignored) {}
    }

    // ———— 파일 선택기 등록 ————
    private void registerPickers() {
        // The pending request is copied and cleared before any other step, so a new picker request
        // can be stored while this result is still being copied. A result with no pending reqId is
        // ignored.
        singleDocLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            final String reqId = pendingPickerReqId;
            final boolean wantProbe = pendingPickerProbeVideo;
            final boolean wantMediaUrl = pendingPickerIncludeMediaUrl;
            pendingPickerReqId = null;
            pendingPickerProbeVideo = false;
            pendingPickerIncludeMediaUrl = false;
            if (reqId == null) return;

            // Cancelling the picker is not an error: the page gets ok true with selected false.
            if (uri == null) {
                try {
                    JSONObject p = new JSONObject();
                    p.put("selected", false);
                    sendReply(reqId, true, p, null);
                } catch (Exception ignored) {}
                return;
            }
            // Copying runs off the main thread because a picked video can be large, and this
            // callback runs on the main thread.
            workerPool.execute(() -> {
                try {
                    // These names are used only when the provider gives no usable display name.
                    File copied = copyUriToWorkFile(uri, wantProbe ? "picked_video.mp4" : "picked_file");
                    JSONObject payload = new JSONObject();
                    payload.put("selected", true);
                    payload.put("path", copied.getAbsolutePath());
                    // stripPrefix removes the timestamp prefix that copyUriToWorkFile added, so
                    // the page shows the original name.
                    payload.put("name", stripPrefix(copied.getName()));
                    payload.put("sizeBytes", copied.length());
                    // The probe takes priority over mediaUrl. openLocalVideo sets both flags, yet
                    // its reply holds only the video probe result and no mediaUrl.
                    if (wantProbe) {
                        payload.put("video", videoEngine.probeLocalVideo(copied.getAbsolutePath()));
                    } else if (wantMediaUrl) {
                        payload.put("mediaUrl", streamServer.registerLocalFile(copied.getAbsolutePath()));
                    }
                    sendReply(reqId, true, payload, null);
                } catch (Exception e) {
                    sendReply(reqId, false, null, e.getMessage());
                }
            });
        });

        multiDocLauncher = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uris -> {
            final String reqId = pendingPickerReqId;
            final boolean wantMediaUrl = pendingPickerIncludeMediaUrl;
            pendingPickerReqId = null;
            pendingPickerIncludeMediaUrl = false;
            if (reqId == null) return;

            // An empty or null selection is treated as a cancel and answers with an empty files
            // array.
            if (uris == null || uris.isEmpty()) {
                try {
                    JSONObject p = new JSONObject();
                    p.put("selected", false);
                    p.put("files", new JSONArray());
                    sendReply(reqId, true, p, null);
                } catch (Exception ignored) {}
                return;
            }
            workerPool.execute(() -> {
                try {
                    JSONArray files = new JSONArray();
                    for (int i = 0; i < uris.size(); i++) {
                        Uri u = uris.get(i);
                        // Null entries are skipped, but the index still numbers the fallback
                        // names. The third URI falls back to item_3 even if an earlier one was
                        // skipped.
                        if (u == null) continue;
                        File copied = copyUriToWorkFile(u, "item_" + (i + 1));
                        JSONObject f = new JSONObject();
                        f.put("path", copied.getAbsolutePath());
                        f.put("name", stripPrefix(copied.getName()));
                        f.put("sizeBytes", copied.length());
                        if (wantMediaUrl) {
                            f.put("mediaUrl", streamServer.registerLocalFile(copied.getAbsolutePath()));
                        }
                        files.put(f);
                    }
                    JSONObject payload = new JSONObject();
                    // If every URI was null, the reply is ok with selected false and an empty
                    // list.
                    payload.put("selected", files.length() > 0);
                    payload.put("files", files);
                    sendReply(reqId, true, payload, null);
                } catch (Exception e) {
                    // A failure on any one file fails the whole request; files copied before the
                    // failure stay in the Imports folder.
                    sendReply(reqId, false, null, e.getMessage());
                }
            });
        });
    }

    // ———— SAF 파일 복사 ————
    private File copyUriToWorkFile(Uri uri, String fallbackName) throws Exception {
        String name = fallbackName;
        // Errors from the metadata query are ignored; the copy still proceeds under the fallback
        // name.
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String d = c.getString(idx);
                    // A display name is passed through sanitizeFileName before it becomes part of
                    // a file path.
                    if (d != null && !d.trim().isEmpty()) name = MediaStorageHelper.sanitizeFileName(d);
                }
            }
        } catch (Throwable ignored) {}

        // The timestamp prefix keeps two imports with the same name from overwriting each other,
        // unless both happen in the same millisecond.
        File dest = new File(storage.getWorkDir("Imports"), System.currentTimeMillis() + "_" + name);
        // Both streams are closed even if the copy fails. openInputStream can return null, which
        // is turned into an error the page can read.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(dest)) {
            if (in == null) throw new IllegalStateException("Cannot read selected file.");
            byte[] buf = new byte[32 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
        }
        return dest;
    }

    /**
     * Removes a leading run of 12 to 15 digits followed by an underscore, matching the timestamp
     * added on import. For example, 123456789012_a_b.txt becomes a_b.txt because the first
     * underscore ends the digits, while 12_a.txt is too short and stays as it is. Null becomes
     * file.
     */
    private static String stripPrefix(String name) {
        if (name != null && name.matches("^\\d{12,15}_.+")) {
            return name.substring(name.indexOf('_') + 1);
        }
        return name == null ? "file" : name;
    }

    // ———— JsBridge: JS가 postMessage로 호출 ————
    public class JsBridge {
        @JavascriptInterface
        public void postMessage(String messageJson) {
            // 워커 스레드에서 처리
            workerPool.execute(() -> handleBridgeCall(messageJson));
        }
    }

    /**
     * Parses one bridge message, runs the action and sends exactly one reply for it. Picker
     * actions are the exception: their reply comes later from the launcher callback. Most engine
     * calls run synchronously on this worker thread, and while they run they send progress events
     * through emitProgress.
     */
    private void handleBridgeCall(String messageJson) {
        // Starts empty so the catch block can still reply, with an empty reqId, when the message
        // JSON cannot be parsed.
        String reqId = "";
        try {
            JSONObject msg = new JSONObject(messageJson);
            reqId = msg.optString("reqId", "");
            String action = msg.optString("action", "");
            JSONObject payload = msg.optJSONObject("payload");
            // A missing payload becomes an empty object, so every optString and optInt below falls
            // back to its default.
            if (payload == null) payload = new JSONObject();

            switch (action) {
                case "getStatus": {
                    // The video engine's status object is returned with the task engine's system
                    // metrics added under metrics.
                    JSONObject status = videoEngine.getStatus();
                    status.put("metrics", taskEngine.getSystemMetrics());
                    sendReply(reqId, true, status, null);
                    break;
                }
                case "checkAppUpdate": {
                    sendReply(reqId, true, AppUpdateChecker.checkForUpdate(), null);
                    break;
                }
                case "startAppUpdate": {
                    String downloadUrl = payload.optString("downloadUrl", "");
                    // Defaults for missing keys; an empty download URL or checksum is passed to
                    // the update adapter as it is.
                    String releasePageUrl = payload.optString("pageUrl", "https://downloads.example/software/ceo-assistant");
                    String latestVersion = payload.optString("versionName", "latest");
                    String expectedSha256 = payload.optString("sha256", "");
                    sendReply(reqId, true, AppUpdateAdapter.startUpdate(
                            this, mainHandler, downloadUrl, releasePageUrl, latestVersion, expectedSha256,
                            (stage, percent, status, detail) -> emitProgress(stage, percent, status, detail)), null);
                    break;
                }
                case "installDownloadedUpdate": {
                    String filePath = payload.optString("apkPath", "");
                    sendReply(reqId, true, AppUpdateAdapter.installDownloadedUpdate(this, mainHandler, filePath), null);
                    break;
                }
                case "updateYtDlp": {
                    // Status is read again after the update, so the page sees the state as it is
                    // after the update.
                    String msgStr = videoEngine.updateDownloader();
                    JSONObject status = videoEngine.getStatus();
                    JSONObject p = new JSONObject();
                    p.put("message", msgStr);
                    p.put("status", status);
                    sendReply(reqId, true, p, null);
                    break;
                }
                case "getRecentOutputs": {
                    JSONObject p = new JSONObject();
                    p.put("items", storage.getRecentOutputs());
                    sendReply(reqId, true, p, null);
                    break;
                }
                case "deleteRecentOutput": {
                    String pathToDelete = payload.optString("path", "");
                    // The refreshed list is returned whether or not the delete succeeded.
                    boolean deleted = storage.deleteRecentOutput(pathToDelete);
                    JSONObject p = new JSONObject();
                    p.put("deleted", deleted);
                    p.put("items", storage.getRecentOutputs());
                    sendReply(reqId, true, p, null);
                    break;
                }
                case "pasteClipboard": {
                    // reqId is reassigned inside the try block, so it is not effectively final;
                    // the lambda needs this final copy.
                    final String replyId = reqId;
                    mainHandler.post(() -> {
                        try {
                            String text = "";
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cm != null && cm.hasPrimaryClip()) {
                                ClipData cd = cm.getPrimaryClip();
                                // Only the first clip item is read, and only as text; an empty or
                                // non-text clipboard gives an empty string.
                                if (cd != null && cd.getItemCount() > 0 && cd.getItemAt(0).getText() != null) {
                                    text = cd.getItemAt(0).getText().toString().trim();
                                }
                            }
                            JSONObject p = new JSONObject();
                            p.put("text", text);
                            sendReply(replyId, true, p, null);
                        } catch (Exception e) {
                            sendReply(replyId, false, null, e.getMessage());
                        }
                    });
                    break;
                }
                case "copyClipboard": {
                    String text = payload.optString("text", "");
                    final String replyId = reqId;
                    mainHandler.post(() -> {
                        try {
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cm != null) {
                                // The first argument is the clip's label; only the text argument
                                // is copied to the clipboard.
                                cm.setPrimaryClip(ClipData.newPlainText("CEO Assistant", text));
                            }
                            JSONObject p = new JSONObject();
                            p.put("ok", true);
                            sendReply(replyId, true, p, null);
                        } catch (Exception e) {
                            sendReply(replyId, false, null, e.getMessage());
                        }
                    });
                    break;
                }
                // Both actions open the share chooser. The reply says ok at once, before the
                // chooser runs, and even when the file is missing and nothing opens.
                case "shareFile":
                case "revealInExplorer": {
                    String pathToShare = payload.optString("path", "");
                    mainHandler.post(() -> shareFileExternal(pathToShare));
                    JSONObject p = new JSONObject();
                    p.put("ok", true);
                    sendReply(reqId, true, p, null);
                    break;
                }
                case "openExternalFile": {
                    String pathToOpen = payload.optString("path", "");
                    // The reply is sent before the viewer is launched and does not reflect whether
                    // the file exists.
                    mainHandler.post(() -> openFileExternal(pathToOpen));
                    JSONObject p = new JSONObject();
                    p.put("ok", true);
                    sendReply(reqId, true, p, null);
                    break;
                }
                case "openWebUrl": {
                    String url = payload.optString("url", "");
                    mainHandler.post(() -> {
                        try {
                            // The URL is parsed without checks; if no app can open it, the error
                            // is ignored and the page still gets ok.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Throwable ignored) {}
                    });
                    JSONObject p = new JSONObject();
                    p.put("ok", true);
                    sendReply(reqId, true, p, null);
                    break;
                }
                case "openLocalVideo": {
                    // return rather than break: the reply comes from the singleDocLauncher
                    // callback, which reads these three fields.
                    pendingPickerReqId = reqId;
                    pendingPickerProbeVideo = true;
                    pendingPickerIncludeMediaUrl = true;
                    mainHandler.post(() -> singleDocLauncher.launch(new String[]{"video/*"}));
                    return; // 콜백에서 응답
                }
                case "pickCookieFile": {
                    pendingPickerReqId = reqId;
                    pendingPickerProbeVideo = false;
                    pendingPickerIncludeMediaUrl = false;
                    mainHandler.post(() -> singleDocLauncher.launch(new String[]{"text/plain", "*/*"}));
                    return;
                }
                case "pickSingleFile": {
                    String[] mimes = parseMimeTypes(payload.optJSONArray("mimeTypes"), "*/*");
                    pendingPickerReqId = reqId;
                    pendingPickerProbeVideo = payload.optBoolean("probeVideo", false);
                    pendingPickerIncludeMediaUrl = payload.optBoolean("includeMediaUrl", false);
                    mainHandler.post(() -> singleDocLauncher.launch(mimes));
                    return;
                }
                case "pickMultipleFiles": {
                    String[] mimes = parseMimeTypes(payload.optJSONArray("mimeTypes"), "*/*");
                    pendingPickerReqId = reqId;
                    // The probe flag is left unchanged because the multi-document callback never
                    // reads it.
                    pendingPickerIncludeMediaUrl = payload.optBoolean("includeMediaUrl", false);
                    mainHandler.post(() -> multiDocLauncher.launch(mimes));
                    return;
                }
                case "fetchVideoInfo": {
                    String url = payload.optString("url", "");
                    String cookies = payload.optString("cookieFilePath", "");
                    // cookieFilePath is usually a path returned by an earlier pickCookieFile
                    // reply; an empty string is passed on as it is.
                    sendReply(reqId, true, videoEngine.fetchVideoInfo(url, cookies), null);
                    break;
                }
                case "downloadVideo": {
                    // The whole payload goes to the engine, which reads its own fields.
                    sendReply(reqId, true, videoEngine.downloadVideo(payload, (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                case "exportCroppedVideo": {
                    sendReply(reqId, true, videoEngine.exportEditedVideo(payload, mainHandler, (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                case "cancelTask": {
                    // The reply claims cancelled true whether or not a task was running.
                    videoEngine.cancelActiveTask(mainHandler);
                    JSONObject p = new JSONObject();
                    p.put("cancelled", true);
                    sendReply(reqId, true, p, null);
                    break;
                }
                case "getSystemMetrics": {
                    sendReply(reqId, true, taskEngine.getSystemMetrics(), null);
                    break;
                }
                case "getAppsReport": {
                    sendReply(reqId, true, taskEngine.getAppsAndStartupReport(), null);
                    break;
                }
                case "boostRam": {
                    sendReply(reqId, true, taskEngine.boostRam(), null);
                    break;
                }
                case "openAppSettings": {
                    String packageName = payload.optString("packageName", "");
                    mainHandler.post(() -> {
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Builds a package URI for the app-details screen; an empty package
                            // name still launches the intent, and any failure is ignored.
                            intent.setData(Uri.fromParts("package", packageName, null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Throwable ignored) {}
                    });
                    JSONObject p = new JSONObject();
                    p.put("ok", true);
                    sendReply(reqId, true, p, null);
                    break;
                }
                case "openBatterySettings": {
                    mainHandler.post(() -> {
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Throwable ignored) {
                            try {
                                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                            } catch (Throwable ignored2) {}
                        }
                    });
                    JSONObject p = new JSONObject();
                    p.put("ok", true);
                    sendReply(reqId, true, p, null);
                    break;
                }
                case "compressVideo": {
                    sendReply(reqId, true, videoEngine.compressVideo(payload, mainHandler, (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                case "compressPdf": {
                    String inputPath = payload.optString("inputPath", "");
                    String preset = payload.optString("preset", "balanced");
                    sendReply(reqId, true, compressEngine.compressPdf(inputPath, preset, (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                case "compressImages": {
                    List<String> inputPaths = jsonArrayToList(payload.optJSONArray("inputPaths"));
                    // Defaults: quality 75, maxDim 0 and jpeg format. The fixed label is passed to
                    // the engine along with them.
                    int quality = payload.optInt("quality", 75);
                    int maxDim = payload.optInt("maxDim", 0);
                    String format = payload.optString("format", "jpeg");
                    sendReply(reqId, true, compressEngine.compressImages(inputPaths, quality, maxDim, format, "Image Compress", (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                case "convertImages": {
                    List<String> inputPaths = jsonArrayToList(payload.optJSONArray("inputPaths"));
                    String targetFormat = payload.optString("format", "png");
                    // Conversion defaults to png at quality 90, a higher default quality than
                    // compressImages uses.
                    int quality = payload.optInt("quality", 90);
                    sendReply(reqId, true, converterEngine.convertImages(inputPaths, targetFormat, quality, (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                case "imagesToPdf": {
                    List<String> inputPaths = jsonArrayToList(payload.optJSONArray("inputPaths"));
                    String outName = payload.optString("title", "images_bundle");
                    String pageMode = payload.optString("pageMode", "a4");
                    sendReply(reqId, true, converterEngine.imagesToPdf(inputPaths, outName, pageMode, (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                case "pdfToImages": {
                    String inputPath = payload.optString("inputPath", "");
                    String targetFormat = payload.optString("format", "jpg");
                    // Pages are rendered at 150 dpi by default.
                    int dpi = payload.optInt("dpi", 150);
                    sendReply(reqId, true, converterEngine.pdfToImages(inputPath, targetFormat, dpi, (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                case "extractAudio": {
                    sendReply(reqId, true, videoEngine.extractAudioFromVideo(payload, mainHandler, (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                case "convertVideoToMp4": {
                    sendReply(reqId, true, videoEngine.convertVideoToMp4(payload, mainHandler, (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                case "textToPdf": {
                    // Both the inline text and a file path are passed on; the engine decides which
                    // to use, guided by mode.
                    String textStr = payload.optString("text", "");
                    String filePath = payload.optString("filePath", "");
                    String mode = payload.optString("mode", "txt");
                    String outName = payload.optString("title", "document");
                    sendReply(reqId, true, converterEngine.textToPdf(textStr, filePath, mode, outName, (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                case "convertCsvJson": {
                    String direction = payload.optString("direction", "csv2json");
                    String textStr = payload.optString("text", "");
                    String filePath = payload.optString("filePath", "");
                    String outName = payload.optString("title", "converted_data");
                    // This conversion is the only converter call here without a progress callback.
                    sendReply(reqId, true, converterEngine.convertCsvJson(direction, textStr, filePath, outName), null);
                    break;
                }
                case "createZip": {
                    List<String> inputPaths = jsonArrayToList(payload.optJSONArray("inputPaths"));
                    String outName = payload.optString("archiveName", "ceo_archive");
                    sendReply(reqId, true, converterEngine.createZip(inputPaths, outName, (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                case "extractZip": {
                    String inputPath = payload.optString("inputPath", "");
                    sendReply(reqId, true, converterEngine.extractZip(inputPath, (s, p, st, d) -> emitProgress(s, p, st, d)), null);
                    break;
                }
                default: {
                    // Unknown actions fail with the action name in the error, so the page can spot
                    // mismatches.
                    sendReply(reqId, false, null, "Unsupported action: " + action);
                    break;
                }
            }
        } catch (Throwable t) {
            // 작업 중단(InterruptedException)은 CANCELLED로 응답
            if (t instanceof InterruptedException) {
                // An InterruptedException thrown directly by an engine, for example after
                // shutdownNow or a task cancel, is reported as CANCELLED rather than as a failure.
                sendReply(reqId, false, null, "CANCELLED");
            } else {
                // Exceptions with no message still give a readable error string.
                sendReply(reqId, false, null, t.getMessage() != null ? t.getMessage() : "Operation failed");
            }
        }
    }

    /**
     * A null array gives an empty list, and empty strings are dropped, so a list such as a, empty,
     * b gives two paths.
     */
    private static List<String> jsonArrayToList(JSONArray arr) {
        List<String> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            String item = arr.optString(i, "");
            if (!item.isEmpty()) list.add(item);
        }
        return list;
    }

    /**
     * A missing or empty array gives a one-item array holding defaultType; any entry with no value
     * also falls back to defaultType.
     */
    private static String[] parseMimeTypes(JSONArray arr, String defaultType) {
        if (arr == null || arr.length() <= 0) {
            return new String[]{defaultType};
        }
        String[] mimeTypes = new String[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            mimeTypes[i] = arr.optString(i, defaultType);
        }
        return mimeTypes;
    }

    /**
     * Does nothing if the path is not an existing regular file. Any failure, including one from
     * FileProvider, is swallowed, so the page never learns that sharing failed.
     */
    private void shareFileExternal(String pathStr) {
        try {
            File f = new File(pathStr);
            if (!f.exists() || !f.isFile()) return;

            String mime = LocalStreamServer.guessMime(f.getName());
            // Parameters after a semicolon are removed, so text/plain; charset=utf-8 is shared as
            // text/plain.
            String shareMime = mime.contains(";") ? mime.substring(0, mime.indexOf(';')).trim() : mime;

            // The FileProvider authority is the package name plus .fileprovider.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(shareMime);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Read permission on the content URI is granted to the app the user picks, which could
            // not open the private file otherwise.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(shareIntent, "Share " + f.getName()));
        } catch (Throwable ignored) {}
    }

    /**
     * Same checks and MIME handling as shareFileExternal, but sends ACTION_VIEW with the URI and
     * type set together, so a viewer app rather than a share target opens it.
     */
    private void openFileExternal(String pathStr) {
        try {
            File f = new File(pathStr);
            if (!f.exists() || !f.isFile()) return;

            String mime = LocalStreamServer.guessMime(f.getName());
            String shareMime = mime.contains(";") ? mime.substring(0, mime.indexOf(';')).trim() : mime;

            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(uri, shareMime);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(viewIntent, "Open " + f.getName()));
        } catch (Throwable ignored) {}
    }

    // ———— 이벤트/응답 전송 ————
    private void emitProgress(String stage, double percent, String status, String detail) {
        try {
            JSONObject data = new JSONObject();
            data.put("stage", stage);
            data.put("percent", percent);
            data.put("status", status);
            data.put("detail", detail);
            postEvent("progress", data);
        } catch (Exception ignored) {}
    }

    /**
     * Event envelope: type event, eventType, and data. Replies use the separate reply shape built
     * in sendReply.
     */
    private void postEvent(String eventType, JSONObject data) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "event");
            msg.put("eventType", eventType);
            msg.put("data", data);
            dispatchJsonToWebView(msg.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Reply envelope: type reply, the reqId, and ok. The data and error keys are added only when
     * they are not null.
     */
    private void sendReply(String reqId, boolean ok, Object data, String error) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "reply");
            msg.put("reqId", reqId);
            msg.put("ok", ok);
            if (data != null) msg.put("data", data);
            if (error != null) msg.put("error", error);
            dispatchJsonToWebView(msg.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Posts to the main thread because evaluateJavascript must run there. pageLoaded is checked
     * when the post runs, so messages sent before the page loads are dropped; shared URLs are
     * queued separately.
     */
    private void dispatchJsonToWebView(String messageJson) {
        // 이미 JSON 문자열이므로 그대로 따옴표로 감싸 안전하게 JS로 전달
        mainHandler.post(() -> {
            if (webView == null || !pageLoaded) return;
            // quote turns the JSON text into a JavaScript string literal with quotes and
            // backslashes escaped; the page receives a string and parses it itself.
            String quoted = JSONObject.quote(messageJson);
            webView.evaluateJavascript(
                    "window.__onHostMessage && window.__onHostMessage(" + quoted + ");", null);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoEngine != null) videoEngine.cancelActiveTask(mainHandler);
        if (streamServer != null) streamServer.shutdown();
        workerPool.shutdownNow();
    }
}
