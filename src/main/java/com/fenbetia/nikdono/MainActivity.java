/*
 * Hosts the app's web site in a WebView built entirely in code, under a title bar, a progress bar,
 * an update banner and a tappable error text stacked in one vertical column. Navigation, downloads
 * and file picks are filtered through Policy checks. The pageGeneration counter lets asynchronous
 * callbacks detect that the page they belong to has gone. After each internal page finishes
 * loading, a script is injected and one end of a private WebMessage channel is handed to it. JSON
 * messages on that port are routed to YouTube links, the audio service, the assistant, party
 * notifications or file export, and native events go back on the same port.
 */
package com.fenbetia.nikdono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * FILE, EXPORT and NOTIFICATIONS are request codes that tell apart results in onActivityResult
     * and onRequestPermissionsResult. BG is the dark colour shared by the status bar, navigation
     * bar, root and WebView.
     */
    private static final int FILE = 11, EXPORT = 12, NOTIFICATIONS = 13, BG = Color.rgb(9, 8, 15);
    private WebView web; private FrameLayout root, full; private LinearLayout column; private ProgressBar loading;
    /**
     * The timer runs on the main looper. It carries the banner auto-hide, the hourly update check
     * and the delayed notification status posts, and onDestroy clears all of its callbacks.
     */
    private TextView error; private Button update; private Updater updater; private Handler timer = new Handler(Looper.getMainLooper());
    /**
     * picker holds the chooser callback that is still pending; every path that drops it first
     * completes it with null. capturePhoto is set only while a camera capture is outstanding. port
     * is the native end of the current page's channel, and closing is set only in onDestroy.
     */
    private ValueCallback<Uri[]> picker; private Uri capturePhoto; private boolean closing; private WebMessagePort port;
    /**
     * A non-null exportData means decoded bytes are waiting for the create-document result. While
     * it is set, further exports are ignored.
     */
    private byte[] exportData; private NativeAssistant assistant; private WebChromeClient.CustomViewCallback fullCallback;
    private JSONObject pendingNotifications;
    /**
     * showError is set by failure and cleared at each page start. It keeps onPageFinished from
     * remembering an error page or bridging into it.
     */
    private final AtomicBoolean showError = new AtomicBoolean();
    /**
     * pageGeneration is incremented by every closePort. Callbacks capture it and return without
     * acting once it has moved on.
     */
    private long pageGeneration;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // If the NativeAssistant constructor throws, assistant stays null and assistant messages
        // get an error event instead.
        try { assistant = new NativeAssistant(this, this::sendToPage); } catch (Exception security) { assistant = null; }
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this); root.setBackgroundColor(BG); column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1)); setContentView(root);
        // On API 30+ the window draws edge to edge and root is padded by the system bars and
        // cutout. The bottom padding is the larger of the bar inset and the keyboard inset, so the
        // WebView shrinks above the IME; for example, a 48 px bar with an 800 px keyboard gives
        // 800. Older versions use fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= 30) { getWindow().setDecorFitsSystemWindows(false); root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            return insets;
        }); } else root.setFitsSystemWindows(true);

        LinearLayout titleBar = new LinearLayout(this); titleBar.setPadding(dp(8), dp(6), dp(8), dp(6));
        column.addView(titleBar, new LinearLayout.LayoutParams(-1, dp(60)));
        Button title = button("nikdono"), menu = button("Menu");
        LinearLayout.LayoutParams open = new LinearLayout.LayoutParams(0, -1, 1); open.setMarginEnd(dp(8));
        titleBar.addView(title, open); titleBar.addView(menu, new LinearLayout.LayoutParams(dp(96), -1));
        // The title reloads the home page, or recreates the activity when the WebView was
        // destroyed after a renderer crash.
        title.setOnClickListener(v -> { if (web == null) recreate(); else web.loadUrl("https://site.example/"); }); menu.setOnClickListener(this::menu);

        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); column.addView(loading, new LinearLayout.LayoutParams(-1, dp(3))); loading.setMax(100);
        update = button(""); update.setVisibility(View.GONE); column.addView(update, new LinearLayout.LayoutParams(-1, -2));
        error = new TextView(this); error.setTextColor(Color.WHITE); error.setTextSize(16); error.setPadding(dp(20), dp(20), dp(20), dp(20)); error.setVisibility(View.GONE);
        error.setOnClickListener(v -> retry()); column.addView(error, new LinearLayout.LayoutParams(-1, -2));

        // A height of 0 with weight 1 gives the WebView all the space left under the bars, the
        // banner and the error text.
        web = new WebView(this); web.setTag("nikdono-web"); web.setBackgroundColor(BG); column.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSafeBrowsingEnabled(true); settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Subframe navigations proceed only for https, since returning false lets the
                // WebView load. Main-frame URLs load in place when Policy.internal accepts them
                // and are handed to external() when Policy.external does; anything else is
                // blocked.
                if (!request.isForMainFrame()) return !"https".equalsIgnoreCase(request.getUrl().getScheme());
                if (Policy.internal(url)) return false;
                if (Policy.external(url)) external(url);
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A new page start drops the previous page's channel, completes any open chooser
                // with null and resets the error flag.
                loading.setVisibility(View.VISIBLE); error.setVisibility(View.GONE); showError.set(false); closePort(); cancelPicker();
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Only an internal page that loaded without a main-frame error is saved for the
                // next launch and receives the bridge.
                loading.setVisibility(View.GONE); if (Policy.internal(url) && !showError.get()) { remember(url); connectBridge(); }
            }
            // Only main-frame failures replace the page with the message; failed subresources are
            // ignored.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError resourceError) { if (request.isForMainFrame()) failure("Connexion impossible. Vérifie Internet et touche ici pour réessayer."); }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (request.isForMainFrame()) failure("Le serveur ne répond pas. Touche ici pour réessayer."); }
            // The handler is always cancelled, so a certificate error never lets the load
            // continue.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) { handler.cancel(); failure("La connexion HTTPS n’a pas pu être vérifiée. Réessaie plus tard."); }
            // After a renderer crash the WebView is removed, destroyed and nulled; the other
            // methods check web for null. Tapping the error or the title then recreates the
            // activity, and returning true keeps the app process alive.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                closePort(); cancelPicker(); column.removeView(view); view.destroy(); web = null;
                failure("Le lecteur doit être rouvert. Touche ici pour le relancer : la soirée est conservée.");
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) { loading.setProgress(progress); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams parameters) {
                // Only internal pages may open a chooser. A still-pending callback is completed
                // with null before it is replaced.
                if (!Policy.internal(view.getUrl())) return false; if (picker != null) picker.onReceiveValue(null); picker = callback; capturePhoto = null;
                try {
                    String[] types = parameters.getAcceptTypes() == null ? new String[0] : parameters.getAcceptTypes();
                    // photosOnly holds only when there is at least one accept type and every type
                    // starts with "image/". For example, ["image/png","image/jpeg"] opens the
                    // image picker, while ["image/png","application/pdf"] or [] opens the document
                    // picker.
                    boolean photosOnly = types.length > 0; for (String type : types) photosOnly &= type != null && type.startsWith("image/");
                    Intent chooser = photosOnly ? imagePickerIntent(parameters.isCaptureEnabled()) : new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    if (!photosOnly) { chooser.addCategory(Intent.CATEGORY_OPENABLE); chooser.setType(types != null && types.length == 1 && types[0].contains("/") && !types[0].contains(",") ? types[0] : "*/*"); if (types != null && types.length > 1) chooser.putExtra(Intent.EXTRA_MIME_TYPES, types); }
                    chooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, parameters.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                    startActivityForResult(chooser, FILE);
                } catch (Exception e) { picker.onReceiveValue(null); picker = null; capturePhoto = null; toast("Impossible d’ouvrir la galerie ou l’appareil photo."); }
                return true;
            }
            // Camera and microphone requests from the page are always denied, and so are
            // geolocation prompts on the next line.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { callback.invoke(origin, false, false); }
            // Only one fullscreen view can exist, so a second request is dismissed at once. The
            // view covers root while the column is hidden, and its callback is kept for
            // hideFullscreen.
            @Override public void onShowCustomView(View view, CustomViewCallback callback) { if (full != null) { callback.onCustomViewHidden(); return; } fullCallback = callback; full = new FrameLayout(MainActivity.this); full.setBackgroundColor(Color.BLACK); full.addView(view, new FrameLayout.LayoutParams(-1, -1)); root.addView(full, new FrameLayout.LayoutParams(-1, -1)); column.setVisibility(View.GONE); getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); }
            @Override public void onHideCustomView() { hideFullscreen(); }
        });
        // Downloads from internal URLs go through external(), which still requires
        // Policy.external; any other download only shows a toast.
        web.setDownloadListener((url, agent, disposition, mime, contentLength) -> { if (Policy.internal(url)) external(url); else toast("Utilise le menu pour ouvrir ce téléchargement dans ton navigateur."); });

        // A prepared update enables the banner button, which calls install. An unprepared message
        // hides itself after 7 s unless the button was enabled in the meantime.
        updater = new Updater(this, (message, prepared) -> {
            update.setText(message); update.setVisibility(View.VISIBLE); update.setEnabled(prepared); update.setOnClickListener(v -> updater.install());
            if (!prepared) timer.postDelayed(() -> { if (!closing && !update.isEnabled()) update.setVisibility(View.GONE); }, 7000);
        });
        // The start page is chosen in order: the invitation from the launch intent, then the
        // remembered page, then home. Any choice that fails Policy.internal falls back to home.
        String wanted = Policy.invitation(getIntent().getDataString()); if (wanted == null) wanted = getPreferences(MODE_PRIVATE).getString("lastPage", "https://site.example/");
        if (!Policy.internal(wanted)) wanted = "https://site.example/"; web.loadUrl(wanted); updater.automatic();
        // The hourly check reposts itself only while not closing, and onDestroy's removeCallbacks
        // ends the chain.
        timer.postDelayed(new Runnable() { @Override public void run() { if (!closing) { updater.automatic(); timer.postDelayed(this, 3_600_000L); } } }, 3_600_000L);
    }


    private void connectBridge() {
        if (web == null || !Policy.internal(web.getUrl())) return;
        // closePort bumps the generation before it is captured, so the captured value belongs to
        // this connection. The random token makes the page script accept only the message carrying
        // this channel's port.
        closePort(); long generation = pageGeneration; String token=UUID.randomUUID().toString();
        // Injected page script: waits for the private message port tagged with this token, then exposes the native bridge functions.
        String bridge = "(function(){if(window!==top)return;function receive(e){if(e.data!=='nikdono-exports:"+token+"'||!e.ports||!e.ports[0])return;window.removeEventListener('message',receive);const p=e.ports[0];window.nikdonoAudioBackground=true;window.nikdonoNativeYoutube=function(url){p.postMessage(JSON.stringify({type:\"youtube-connect\",url:String(url)}));};window.nikdonoNativeAudio=function(data){p.postMessage(JSON.stringify(Object.assign({},data,{type:\"audio\"})));};window.nikdonoNativeAssistant=function(data){p.postMessage(JSON.stringify(Object.assign({},data,{type:\"assistant\"})));};window.nikdonoNativeNotifications=function(data){p.postMessage(JSON.stringify(Object.assign({},data,{type:\"notifications\"})));};p.onmessage=function(event){try{const state=JSON.parse(event.data);if(state.type&&state.type.indexOf(\"assistant-\")===0)window.dispatchEvent(new CustomEvent(\"nikdono-assistant\",{detail:state}));if(state.type===\"audio-state\")window.dispatchEvent(new CustomEvent(\"nikdono-audio\",{detail:state}));if(state.type===\"notifications-state\")window.dispatchEvent(new CustomEvent(\"nikdono-notifications-status\",{detail:state}));}catch{}};window.dispatchEvent(new Event(\"nikdono-native-ready\"));window.downloadBlob=function(blob,name){if(blob.size>6291456){alert('Export trop volumineux pour l’application.');return;}const r=new FileReader();r.onload=function(){p.postMessage(JSON.stringify({type:'export',name:String(name||'nikdono.json'),mime:blob.type||'application/json',data:String(r.result).split(',')[1]}));};r.readAsDataURL(blob);};}window.addEventListener('message',receive);})();";
        // The page-side script caps exported blobs at 6,291,456 bytes and sends only the base64
        // part of the data URL. This callback runs once the script is installed and rechecks the
        // page, because the page may have changed in between. ports[0] stays native, and ports[1]
        // is transferred to the page in a message restricted to the site origin.
        web.evaluateJavascript(bridge, ignored -> {
            if (closing || generation != pageGeneration || web == null || !Policy.internal(web.getUrl())) return;
            WebMessagePort[] ports = web.createWebMessageChannel(); port = ports[0];
            // Messages arriving on a replaced port, or from an earlier generation, are dropped.
            port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() { @Override public void onMessage(WebMessagePort p, WebMessage message) { if (closing || generation != pageGeneration || p != port) return; receiveBridge(message.getData()); } });
            web.postWebMessage(new WebMessage("nikdono-exports:" + token, new WebMessagePort[]{ports[1]}), Uri.parse("https://site.example"));
        });
    }


    private void receiveAudio(JSONObject message) {
        try {
            // The action "stop" stops the service. Otherwise the service's events are routed to
            // the page through sendToPage, and the whole message is forwarded as the "data"
            // extra.
            if ("stop".equals(message.optString("action"))) { stopService(new Intent(this, AudioPlaybackService.class)); return; }
            AudioPlaybackService.observer = this::sendToPage;
            Intent sync = new Intent(this, AudioPlaybackService.class).setAction(AudioPlaybackService.SYNC).putExtra("data", message.toString());
            // Only a valid sync makes the service call startForeground. Any other message, such as
            // a mute with no room joined, may stop it before that, which Android turns into a crash
            // after a foreground start, so it goes through a plain start.
            if ("sync".equals(message.optString("action")) && PartyMonitor.valid(message.optString("code"), message.optString("token"))) startForegroundService(sync); else startService(sync);
        } catch (Exception ignored) {
            // If the service cannot start, the page gets an audio-state error event that echoes
            // its track and video.
            try { sendToPage(new JSONObject().put("type","audio-state").put("track", message.optString("track")).put("video", message.optString("video")).put("state","error").put("message","Android a refusé le démarrage audio. Réessaie depuis l’application ouverte.")); } catch (Exception ignoredAgain) {}
        }
    }
    private void receiveBridge(String payload) {
        try {
            if (web==null||!Policy.internal(web.getUrl())||payload==null) return;
            // Payloads of 8192 characters or more skip type dispatch and go straight to
            // receiveExport, which rejects any type other than "export".
            if (payload.length()>=8192) { receiveExport(payload); return; }
            JSONObject message=new JSONObject(payload);
            if ("youtube-connect".equals(message.optString("type"))) {
                String url = message.optString("url");
                // A connect URL is opened outside the app only when Policy.youtubeConnect accepts
                // it; otherwise it is ignored.
                if (Policy.youtubeConnect(url)) external(url);
                return;
            }
            if ("audio".equals(message.optString("type"))) { receiveAudio(message); return; }
            if ("assistant".equals(message.optString("type"))) {
                if (assistant != null) assistant.receive(message);
                else sendToPage(new JSONObject().put("type","assistant-error").put("message","Le stockage privé ChatGPT ne peut pas être ouvert."));
                return;
            }
            if ("notifications".equals(message.optString("type"))) {
                // status:true only reports the current state, and enabled:false stops PartyMonitor
                // and reports after 300 ms. A code and token that fail PartyMonitor.valid are
                // ignored. On API 33+ without POST_NOTIFICATIONS, the message waits in
                // pendingNotifications until the permission result.
                if (message.optBoolean("status")) notificationStatus("");
                else if (!message.optBoolean("enabled")) {
                    stopService(new Intent(this, PartyMonitor.class)); timer.postDelayed(() -> notificationStatus("Suivi de la soirée arrêté."), 300);
                } else if (PartyMonitor.valid(message.optString("code"), message.optString("token"))) {
                    if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { pendingNotifications = message; requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS); }
                    else startPartyNotifications(message);
                }
                return;
            }
            // Any other type, or a missing one, is treated as a possible export.
            receiveExport(payload);
        } catch (Exception ignored) { notificationStatus("Les notifications n’ont pas pu être activées."); }
    }
    /**
     * Events from NativeAssistant and the audio service are posted only while a port exists and
     * the page is internal; otherwise they are dropped.
     */
    private void sendToPage(JSONObject event) { if (port!=null&&web!=null&&Policy.internal(web.getUrl())) try { port.postMessage(new WebMessage(event.toString())); } catch (Exception ignored) {} }
    private void startPartyNotifications(JSONObject message) {
        try {
            // When notifications are disabled at the system level, the page is told so and the
            // monitor is not started.
            if (!getSystemService(NotificationManager.class).areNotificationsEnabled()) { notificationStatus("Autorise les notifications dans les réglages Android."); return; }
            startForegroundService(new Intent(this, PartyMonitor.class).putExtra("code", message.optString("code")).putExtra("token", message.optString("token")));
            timer.postDelayed(() -> notificationStatus("Suivi de la soirée activé."), 300);
        } catch (Exception ignored) { notificationStatus("Android a refusé le suivi. Réessaie depuis l’application ouverte."); }
    }
    /**
     * The state sent holds PartyMonitor.running, the code stored in the "party-notifications"
     * preferences, and the message. An empty message serves as a plain refresh, and without a port
     * nothing is sent.
     */
    private void notificationStatus(String status) { if (port!=null) try { JSONObject event=new JSONObject().put("type","notifications-state").put("enabled",PartyMonitor.running).put("code",getSharedPreferences(PartyMonitor.PREFS,MODE_PRIVATE).getString("code","")).put("message",status); port.postMessage(new WebMessage(event.toString())); } catch (Exception ignored) {} }
    /**
     * The pending message is taken and cleared first. Because closePort also clears it, a page
     * change during the dialog leaves null and reports not authorized.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) { super.onRequestPermissionsResult(requestCode, permissions, results); if (requestCode == NOTIFICATIONS) { JSONObject message = pendingNotifications; pendingNotifications = null; if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && message != null) startPartyNotifications(message); else notificationStatus("Notifications non autorisées. La soirée reste accessible."); } }

    private void receiveExport(String payload) {
        try {
            if (web==null||!Policy.internal(web.getUrl())) return;
            // Only one export runs at a time. The 8,500,000-character cap leaves room for the
            // 8,388,608 base64 characters of a 6,291,456-byte file plus the JSON fields.
            if (exportData!=null||payload==null||payload.length()>8_500_000) return;
            JSONObject message=new JSONObject(payload); if(!"export".equals(message.getString("type"))) return;
            // Parameters after ';' are stripped, so "application/json;charset=utf-8" becomes
            // "application/json"; only the six listed types pass.
            String mime=message.getString("mime").split(";")[0];
            if (!mime.equals("application/json")&&!mime.equals("text/csv")&&!mime.equals("text/calendar")&&!mime.equals("image/png")&&!mime.equals("image/jpeg")&&!mime.equals("image/webp")) return;
            // Every character other than a letter, digit, dot, underscore or hyphen becomes an
            // underscore, and the name is cut to 100 characters; for example, "soirée 1.csv"
            // becomes "soir_e_1.csv".
            String name=message.getString("name").replaceAll("[^a-zA-Z0-9._-]","_"); if(name.length()>100) name=name.substring(0,100);
            // The decoded size is checked again, and bytes over the limit are discarded so no
            // export stays pending.
            exportData=Base64.decode(message.getString("data"),Base64.DEFAULT); if(exportData.length>6_291_456) { exportData=null; return; }
            Intent save=new Intent(Intent.ACTION_CREATE_DOCUMENT); save.addCategory(Intent.CATEGORY_OPENABLE); save.setType(mime); save.putExtra(Intent.EXTRA_TITLE,name); startActivityForResult(save,EXPORT);
        } catch (Exception error) { exportData=null; toast("Cet export n’a pas pu être préparé."); }
    }

    /**
     * The fields are cleared before the callback runs, so a re-entrant call finds nothing pending.
     */
    private void cancelPicker() { ValueCallback<Uri[]> local=picker; picker=null; capturePhoto=null; if(local!=null)local.onReceiveValue(null); }
    /**
     * The generation is bumped even when no port exists, which invalidates bridge and back-press
     * callbacks still in flight.
     */
    private void closePort() { pageGeneration++; pendingNotifications=null; if(port!=null){ try{port.close();}catch(Exception ignored){} port=null; } }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == FILE) {
            // With no pending picker, the result belongs to a chooser already completed elsewhere
            // and is ignored. For a camera capture, RESULT_OK returns the photo URI; otherwise the
            // page gets null and the file named by the URI's last segment under cacheDir/camera is
            // deleted.
            ValueCallback<Uri[]> local = picker; if (local == null) return; Uri photo = capturePhoto; capturePhoto = null;
            if (photo != null) { local.onReceiveValue(result == RESULT_OK ? new Uri[]{photo} : null); if (result != RESULT_OK) new File(new File(getCacheDir(), "camera"), photo.getLastPathSegment()).delete(); }
            else local.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); picker = null; return;
        }
        // The bytes are taken and cleared first, so a failed save never blocks the next export.
        // They are written only when the user chose a destination, and a null stream counts as a
        // failure. Success is shown only once the stream has closed.
        if (request == EXPORT) { byte[] copy=exportData; exportData=null; if(result==RESULT_OK&&data!=null&&data.getData()!=null&&copy!=null) try { try(OutputStream stream=getContentResolver().openOutputStream(data.getData())){ if(stream==null) throw new Exception(); stream.write(copy); } toast("Fichier enregistré."); } catch (Exception error) { toast("Le fichier n’a pas pu être enregistré."); } }
    }

    // Only a few known page paths are restored on the next launch.
    private void remember(String url) { try { String p=Uri.parse(url).getPath(); if(p!=null&&(p.equals("/")||p.matches("/(s|tele)/[A-Z0-9]{4}")||p.matches("/(guide|offres|profil|rencontres|artistes|partenaires|tv)"))) getPreferences(MODE_PRIVATE).edit().putString("lastPage","https://site.example"+p).apply(); } catch (Exception ignored) {} }
    private void menu(View view) { PopupMenu menu=new PopupMenu(this,view); menu.getMenu().add("Partager ce lien"); menu.getMenu().add("Ouvrir dans le navigateur"); menu.getMenu().add("Vérifier les mises à jour"); menu.getMenu().add("À propos"); menu.setOnMenuItemClickListener(item->{ String title=item.getTitle().toString(); if(title.startsWith("Partager")) { String current=web==null?"https://site.example/":web.getUrl(); String safe; try { safe="https://site.example"+Uri.parse(current).getPath(); } catch(Exception ignored) { safe="https://site.example/"; } if(!Policy.internal(safe))safe="https://site.example/"; Intent share=new Intent(Intent.ACTION_SEND); share.setType("text/plain"); share.putExtra(Intent.EXTRA_TEXT,safe); startActivity(Intent.createChooser(share,"Partager nikdono")); } else if(title.startsWith("Ouvrir")) { String safe=web==null?"https://site.example/":web.getUrl(); external(Policy.internal(safe)?safe:"https://site.example/"); } else if(title.startsWith("Vérifier")) updater.check(true); else new AlertDialog.Builder(this).setTitle("nikdono " + BuildInfo.VERSION_NAME).setMessage("Studio Exemple\nhttps://site.example/\n\nLes soirées restent enregistrées quand tu fermes l’application. Les fonctions web se mettent à jour depuis le VPS à la prochaine ouverture. L’application vérifie ses mises à jour et prépare le téléchargement ; Android te demande de confirmer leur installation.\n\nInternet est nécessaire. La lecture YouTube conserve ses restrictions.").setPositiveButton("Fermer",null).show(); return true;}); menu.show(); }
    /**
     * Links go out only if Policy.external accepts them. https links get the BROWSABLE category
     * and a selector for the browser app category, while other schemes go to any handler; with no
     * handler, a toast is shown.
     */
    private void external(String url) { if (!Policy.external(url)) return; try { Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url)); if("https".equalsIgnoreCase(Uri.parse(url).getScheme())) { intent.addCategory(Intent.CATEGORY_BROWSABLE); intent.setSelector(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,Intent.CATEGORY_APP_BROWSER)); } startActivity(intent); } catch (Exception ignored) { toast("Aucune application ne peut ouvrir ce lien."); } }
    /**
     * Besides showing the text, this sets showError so the page that finishes next is neither
     * remembered nor bridged.
     */
    private void failure(String message) { showError.set(true); loading.setVisibility(View.GONE); error.setText(message); error.setVisibility(View.VISIBLE); }
    /**
     * A destroyed WebView is rebuilt by recreating the activity. Otherwise the current page is
     * reloaded if it is internal, and home is loaded if not.
     */
    private void retry() { if (web==null) recreate(); else { String page=web.getUrl(); web.loadUrl(Policy.internal(page)?page:"https://site.example/"); } }

    /**
     * With capture, the camera writes into a URI from PhotoProvider that is kept in capturePhoto
     * for onActivityResult, with read and write granted through ClipData. Without it, the system
     * photo picker is used on API 33+ and ACTION_GET_CONTENT before that.
     */
    Intent imagePickerIntent(boolean capture) throws IOException {
        if (capture) { capturePhoto = PhotoProvider.create(this); Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); camera.putExtra(MediaStore.EXTRA_OUTPUT, capturePhoto); camera.setClipData(ClipData.newRawUri("Photo nikdono", capturePhoto)); camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); return camera; }
        capturePhoto = null; Intent gallery = new Intent(Build.VERSION.SDK_INT >= 33 ? MediaStore.ACTION_PICK_IMAGES : Intent.ACTION_GET_CONTENT); gallery.setType("image/*"); return gallery;
    }
    /**
     * Every button gets the same rounded dark shape inside a ripple; the background tint is
     * cleared so the custom background is shown as set.
     */
    private Button button(String label) { Button button=new Button(this); button.setText(label); button.setAllCaps(false); button.setTextSize(14); button.setTextColor(Color.WHITE); button.setMinHeight(dp(44)); GradientDrawable shape=new GradientDrawable(); shape.setColor(Color.rgb(30,22,43)); shape.setCornerRadius(dp(24)); shape.setStroke(dp(1),Color.rgb(58,42,76)); button.setBackgroundTintList(null); button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),shape,null)); button.setPadding(dp(18),dp(4),dp(18),dp(4)); button.setTypeface(null,Typeface.BOLD); return button; }
    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, dp(60) gives 165.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    /**
     * Does nothing unless fullscreen is showing, and tells the WebView its custom view is gone
     * through the kept callback.
     */
    private void hideFullscreen() { if (full != null) { root.removeView(full); full = null; column.setVisibility(View.VISIBLE); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); if (fullCallback != null) { fullCallback.onCustomViewHidden(); fullCallback = null; } } }

    /**
     * Back first leaves fullscreen. On an internal page, the script closes an open dialog and
     * returns true, and only when nothing was closed does the WebView go back. With no history,
     * the task moves to the back instead of finishing. A changed generation or a replaced WebView
     * cancels the pending action.
     */
    @Override public void onBackPressed() { if (full != null) hideFullscreen(); else if (web != null && Policy.internal(web.getUrl())) { long generation=pageGeneration; WebView currentWeb=web; web.evaluateJavascript("(function(){const d=document.querySelector('dialog[open]');if(d){d.close();return true}return false})()", result->{ if(closing||generation!=pageGeneration||web!=currentWeb||"true".equals(result))return; if(web!=null&&web.canGoBack())web.goBack(); else moveTaskToBack(true); }); } else if (web != null && web.canGoBack()) web.goBack(); else moveTaskToBack(true); }
    /**
     * An invitation to the path already shown does not reload. /profil refreshes the YouTube
     * account through the page function, and a "jeux" fragment calls notificationJoin or sets the
     * hash. A different path loads the page, and with no WebView the activity is recreated.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); String page=Policy.invitation(intent.getDataString()); if(page!=null){ if(web==null)recreate(); else if(Policy.internal(web.getUrl())&&Objects.equals(Uri.parse(web.getUrl()).getPath(),Uri.parse(page).getPath())) { if("/profil".equals(Uri.parse(page).getPath())) web.evaluateJavascript("if(typeof loadYoutubeAccount==='function')loadYoutubeAccount();",null); if("jeux".equals(Uri.parse(page).getFragment())) web.evaluateJavascript("if(typeof notificationJoin==='function')notificationJoin();else location.hash='jeux';",null); } else web.loadUrl(page);} }
    /**
     * Each resume refreshes the page's YouTube account, the update state, the notification status
     * and the assistant status.
     */
    @Override protected void onResume() { super.onResume(); if(web!=null) { web.onResume(); if(Policy.internal(web.getUrl())) web.evaluateJavascript("if(typeof loadYoutubeAccount==='function')loadYoutubeAccount();",null); } if(updater!=null)updater.resumed(); notificationStatus(""); if(assistant!=null)assistant.status(); }
    /**
     * The page is saved and cookies flushed before the WebView pauses.
     */
    @Override protected void onPause() { if(web!=null) { remember(web.getUrl()); CookieManager.getInstance().flush(); web.onPause(); } super.onPause(); }
    /**
     * The service observer is detached so the service no longer calls this activity. closing is
     * set before the timer is cleared, so callbacks already queued on the WebView return early.
     */
    @Override protected void onDestroy() { if(AudioPlaybackService.observer!=null)AudioPlaybackService.observer=null; if(assistant!=null)assistant.close(); closing=true; timer.removeCallbacksAndMessages(null); if(updater!=null)updater.close(); closePort(); cancelPicker(); if(web!=null)web.destroy(); super.onDestroy(); }
}
