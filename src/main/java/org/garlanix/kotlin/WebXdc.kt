/*
 * Lists installed web apps and runs a chosen one inside a restricted WebView. WebXdcLibrary loads
 * the app list from XdcLibrary on the IO dispatcher. It installs apps from a picked document or
 * from a downloaded file path, then passes the new id to onOpen. WebXdcRunner serves the app's
 * content directory under a per-app https host, injects two asset scripts at document start and
 * answers JSON messages that the page posts through a listener limited to that origin. Per-app
 * switches live in SharedPreferences, and status updates are appended to updates.json in the app
 * directory and pushed back to the page.
 */
package org.garlanix.kotlin

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.garlanix.kotlin.generated.MaiKotlinBridge

/**
 * Shows the installed apps and owns import and removal. After every install, import or removal it
 * reloads the whole list from the library, so the list always matches what the library reports.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebXdcLibrary(state: AppState, model: MaiViewModel, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val library = remember { XdcLibrary(context) }
    var apps by remember { mutableStateOf<List<XdcApp>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    var importing by remember { mutableStateOf(false) }
    var picked by remember { mutableStateOf<XdcApp?>(null) }
    var browsing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs once per composition. If the load fails, apps stays empty, so the error text and the
    // empty state both show.
    LaunchedEffect(Unit) { try { apps = withContext(Dispatchers.IO) { library.apps() } } catch (e: Exception) { error = e.localizedMessage ?: "" } }
    // Restarts whenever the remote download path changes. An empty path means there is nothing to
    // install.
    LaunchedEffect(state.remote.downloadPath) {
        val path = state.remote.downloadPath
        if (path.isEmpty()) return@LaunchedEffect
        importing = true
        // The dialog closes and the app opens only on success. consumeDownload is sent in finally,
        // so the model hears it whether or not the install worked.
        try { val app = withContext(Dispatchers.IO) { library.install(File(state.remote.downloadPath)) }; apps = withContext(Dispatchers.IO) { library.apps() }; browsing = false; onOpen(app.id) } catch (e: Exception) { error = e.localizedMessage ?: "" } finally { importing = false; model.command("consumeDownload") }
    }
    // A cancelled picker delivers a null uri and does nothing. On success the list is refreshed
    // before onOpen, so the new app is already listed when the user comes back.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) scope.launch { importing = true; try { val app = withContext(Dispatchers.IO) { library.import(uri) }; apps = withContext(Dispatchers.IO) { library.apps() }; onOpen(app.id) } catch (e: Exception) { error = e.localizedMessage ?: "" } finally { importing = false } } }
    // The picker accepts any MIME type, so any file can be chosen.
    Scaffold(topBar = { TopAppBar({ Text("Apps") }) }, floatingActionButton = { ExtendedFloatingActionButton(text = { Text("Import") }, icon = { Icon(Icons.Outlined.Add, null) }, onClick = { launcher.launch(arrayOf("*/*")) }) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(bottom = 100.dp)) {
            item { Text("Web Apps", Modifier.padding(20.dp), style = MaterialTheme.typography.headlineLarge) }
            item { Text("Run and host HTML games or tools offline", Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Shown only in remote mode, and disabled while the remote side reports busy.
            if (state.isRemote) item { OutlinedButton({ browsing = true }, Modifier.padding(20.dp), enabled = !state.remote.busy) { Text("Import from Chats") } }
            if (importing) item { LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) }
            if (error.isNotEmpty()) item { Text(error, Modifier.padding(20.dp), color = MaterialTheme.colorScheme.error) }
            if (apps.isEmpty()) item { EmptyState(Icons.Outlined.Apps, "No web apps installed", "Import an .xdc file to start") }
            // Rows are keyed by app id, which keeps their identity across reloads. The trailing
            // button only sets picked, and that opens the removal dialog below.
            items(apps, key = { it.id }) { app -> ListItem({ Text(app.name) }, Modifier.clickable { onOpen(app.id) }, supportingContent = { Text(app.id, maxLines = 1, overflow = TextOverflow.Ellipsis) }, leadingContent = { Icon(Icons.Outlined.Apps, null) }, trailingContent = { IconButton(onClick = { picked = app }) { Icon(Icons.Outlined.MoreVert, "Details") } }) }
        }
    }
    // The chat workspace fills the width, and its trailing callback closes the dialog.
    if (browsing) Dialog({ browsing = false }, DialogProperties(usePlatformDefaultWidth = false)) { RemoteWorkspaceScreen(state.remote, model, true) { browsing = false } }
    // picked is cleared after the removal attempt whether it succeeded or failed. A failure leaves
    // the old list and shows the error.
    picked?.let { app -> AlertDialog({ picked = null }, { TextButton({ scope.launch { try { withContext(Dispatchers.IO) { library.remove(app.id) }; apps = withContext(Dispatchers.IO) { library.apps() } } catch (e: Exception) { error = e.localizedMessage ?: "" }; picked = null } }) { Text("Remove") } }, dismissButton = { TextButton({ picked = null }) { Text("Cancel") } }, title = { Text("Remove ${app.name}?") }, text = { Text("The app and its saved updates will be deleted.") }) }
}

/**
 * Hosts one app by id and acts as its bridge. The page posts typed JSON messages; the host answers
 * by calling window functions that the injected scripts define, and keeps in-flight inference ids
 * in active so late bridge responses can be dropped.
 */
@SuppressLint("SetJavaScriptEnabled")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebXdcRunner(id: String, state: AppState, model: MaiViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val library = remember { XdcLibrary(context) }
    // Keyed on id, so switching apps reloads the metadata, directory and preferences.
    val app = remember(id) { library.app(id) }
    val appDirectory = remember(id) { library.directory(id) }
    // Each app gets its own preferences file, for example "xdc-abc" for id "abc". All three
    // switches default to off.
    val prefs = remember(id) { context.getSharedPreferences("xdc-$id", Context.MODE_PRIVATE) }
    var inference by remember(id) { mutableStateOf(prefs.getBoolean("inference", false)) }
    var internet by remember(id) { mutableStateOf(prefs.getBoolean("internet", false)) }
    var chat by remember(id) { mutableStateOf(prefs.getBoolean("chat", false)) }
    var showPermissions by remember { mutableStateOf(false) }
    // Holds the page's original request until the user answers, so the reply can carry that
    // request's id.
    var pendingPermission by remember { mutableStateOf<JSONObject?>(null) }
    var chatText by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // The chat dialog's callback reads the current model, not the one from the first composition.
    val latestModel by rememberUpdatedState(model)
    val host = "$id.webxdc.local"
    val origin = "https://$host"
    // Both WebView features are required. Without either, only the update notice is shown and no
    // WebView is built.
    val supported = remember { WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) }
    // Ids of inference requests whose responses are still forwarded. The set is recreated along
    // with the WebView when id or internet changes.
    val active = remember(id, internet) { mutableSetOf<String>() }
    var webView by remember { mutableStateOf<WebView?>(null) }
    val updatesFile = remember(appDirectory) { appDirectory.resolve("updates.json") }

    // A missing file reads as an empty array. Unparsable contents throw, and the listener's catch
    // shows that as error text.
    fun updates(path: File) = if (path.exists()) JSONArray(path.readText()) else JSONArray()

    // value is interpolated via toString, so a JSONObject or JSONArray becomes a JavaScript
    // literal. For example, js("f", [1]) runs "window.f && window.f([1])". The call is a no-op
    // when the function is undefined or no WebView exists.
    fun js(name: String, value: Any) { webView?.evaluateJavascript("window.$name && window.$name($value)", null) }

    // Produces {id, result} or {id, error:{code, message}}. A null result becomes JSON null, and a
    // message without an id gets an empty-string id.
    fun reply(message: JSONObject, result: Any? = null, errorName: String? = null, text: String = "") {
        val response = JSONObject().put("id", message.optString("id"))
        if (errorName == null) response.put("result", result ?: JSONObject.NULL)
        else response.put("error", JSONObject().put("code", errorName).put("message", text))
        js("__pocketmaiReply", response)
    }

    // Only inference reflects a setting, read from the current switch at call time. Every other
    // flag is fixed.
    fun capabilities() = JSONObject().put("host", "pocketmai").put("version", 1).put("permissions", JSONObject().put("inference", inference).put("synthesis", false).put("transcription", false)).put("features", JSONObject().put("streaming", true).put("cancellation", true).put("providerAPIs", true).put("chat", false).put("tools", false).put("microphone", false))

    // Reload acts on whichever WebView is current.
    Scaffold(topBar = { TopAppBar({ Text(app.name) }, navigationIcon = { IconButton(onClose) { Icon(Icons.Outlined.ArrowBack, "Close") } }, actions = { IconButton({ showPermissions = true }) { Icon(Icons.Outlined.Tune, "Permissions") }; IconButton({ webView?.reload() }) { Icon(Icons.Outlined.Refresh, "Reload") } }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (error.isNotEmpty()) Text(error, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
            if (!supported) EmptyState(Icons.Outlined.Update, "Update Android System WebView", "This app needs document-start scripts and origin-scoped messaging to run WebXDC securely.")
            // A change of internet access builds a new WebView with the new network setting.
            else key(id, internet) {
                // The factory builds a fresh view for each id/internet pair. On release, every
                // active stream is cancelled at the bridge and the set is cleared, so posted
                // callbacks are ignored. The view is destroyed, and webView is cleared only if it
                // still points at this view, since a replacement may already be stored.
                AndroidView({ viewContext ->
                    val assetLoader = WebViewAssetLoader.Builder().setDomain(host).addPathHandler("/", WebViewAssetLoader.InternalStoragePathHandler(context, appDirectory.resolve("content"))).build()
                    val view = WebView(viewContext)
                    // Stored for js() and the Reload button.
                    webView = view
                    // blockNetworkLoads follows the internet switch. Because internet is part of
                    // the key, toggling it builds a new view rather than changing this one.
                    view.settings.javaScriptEnabled = true; view.settings.domStorageEnabled = true; view.settings.allowFileAccess = false; view.settings.allowContentAccess = false; view.settings.javaScriptCanOpenWindowsAutomatically = false; view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; view.settings.setSupportMultipleWindows(false); view.settings.mediaPlaybackRequiresUserGesture = true; view.settings.blockNetworkLoads = !internet
                    CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
                    // Every web permission request from the page, such as camera or microphone, is
                    // refused.
                    view.webChromeClient = object : WebChromeClient() { override fun onPermissionRequest(request: PermissionRequest) { request.deny() } }
                    view.webViewClient = object : WebViewClient() {
                        // Returning true cancels the navigation, so the frame can only navigate
                        // within the app's own https host.
                        override fun shouldOverrideUrlLoading(target: WebView?, request: WebResourceRequest): Boolean = request.url.scheme != "https" || request.url.host != host
                        // App-host URLs come from the asset loader, and a file that is not found
                        // becomes a 403. Other https URLs load normally, because null is returned,
                        // only when internet is on. Everything else gets a 403.
                        override fun shouldInterceptRequest(target: WebView?, request: WebResourceRequest): WebResourceResponse? { val url = request.url; return if (url.scheme == "https" && url.host == host) assetLoader.shouldInterceptRequest(url) ?: blocked() else if (internet && url.scheme == "https") null else blocked() }
                    }
                    // Only the app's own top-level document may talk to the host.
                    WebViewCompat.addWebMessageListener(view, "PocketMaiHost", setOf(origin)) { _, raw, source, mainFrame, _ ->
                        if (!mainFrame || source.toString().trimEnd('/') != origin) return@addWebMessageListener
                        // Any exception thrown below, including bad JSON and failed require or
                        // check calls, ends up as the visible error text.
                        try {
                            // A message with no string data is ignored.
                            val message = JSONObject(raw.data ?: return@addWebMessageListener)
                            // Unknown types are ignored. "ready" replays stored updates whose
                            // serial exceeds the page's serial, with a missing serial counting as
                            // 0: given serial 3 and five stored updates, it delivers 4 and 5.
                            // "sendToChat" stores text only while the chat switch is on, keeps at
                            // most 256,000 characters, and opens the draft dialog.
                            when (message.optString("type")) {
                                "ready" -> { val serial = message.optInt("serial"); val array = updates(updatesFile); val pending = JSONArray(); for (index in 0 until array.length()) if (array.getJSONObject(index).getInt("serial") > serial) pending.put(array.getJSONObject(index)); js("__webxdcDeliver", pending) }
                                "pocketmai" -> {
                                    val method = message.optString("method")
                                    if (method == "capabilities") reply(message, capabilities())
                                    else if (method == "requestPermissions") {
                                        val requested = message.optJSONObject("options")?.optJSONArray("capabilities") ?: JSONArray()
                                        // One to three entries, all "inference", are accepted, so
                                        // ["inference"] passes and ["inference","synthesis"] gets
                                        // NotSupportedError. If inference is already allowed the
                                        // reply is immediate; otherwise no reply is sent until the
                                        // user answers the dialog.
                                        if (requested.length() in 1..3 && (0 until requested.length()).all { requested.getString(it) == "inference" }) { if (inference) reply(message, capabilities()) else pendingPermission = message }
                                        else reply(message, errorName = "NotSupportedError", text = "This Android version supports inference; speech APIs are not implemented yet.")
                                    } else if (method in listOf("providers", "models", "complete", "cancel")) {
                                        // The message id names the stream, and a cancel message
                                        // carries the id of the stream it targets.
                                        val streamId = message.optString("id")
                                        // A cancel for a stream that is not active is dropped
                                        // without any reply.
                                        if (method == "cancel" && streamId !in active) return@addWebMessageListener
                                        // A cancel passes even without permission, so a page can
                                        // always stop its own streams.
                                        if (!inference && method != "cancel") { reply(message, errorName = "NotAllowedError", text = "Allow inference in App permissions first."); return@addWebMessageListener }
                                        // The id is registered before the bridge call, so the
                                        // first response already passes the filter in the
                                        // callback.
                                        if (method != "cancel") active += streamId
                                        // Callbacks are posted to the view's thread. A response
                                        // without "event" is treated as final and removes the id;
                                        // any response whose id has left active is discarded.
                                        MaiKotlinBridge.maiWebRequest(message.toString()) { response -> view.post { if (streamId in active) { val result = JSONObject(response); if (!result.has("event")) active -= streamId; js("__pocketmaiReply", result) } } }
                                    } else reply(message, errorName = "NotSupportedError", text = "This PocketMai API is not available on Android yet.")
                                }
                                "sendToChat" -> { if (chat) chatText = message.optString("text").take(256_000) }
                                "sendUpdate" -> {
                                    // Appends one status update to the app's log.
                                    val array = updates(updatesFile)
                                    // Checked before appending: fewer than 10,000 entries and a
                                    // file under 8,000,000 bytes.
                                    require(array.length() < 10_000 && updatesFile.length() < 8_000_000L) { "App status update storage is full" }
                                    // The payload stays the raw JSON string the page sent. When it
                                    // is absent, it is "null".
                                    val payload = message.optString("payload", "null")
                                    // The limit is 64,000 bytes of UTF-8, not 64,000 characters.
                                    require(payload.toByteArray(Charsets.UTF_8).size <= 64_000) { "Status update is too large" }
                                    // The serial is the count plus one, so an append-only log
                                    // numbers its updates 1, 2, 3 and so on, matching the "ready"
                                    // filter.
                                    val update = JSONObject().put("serial", array.length() + 1).put("payloadJSON", payload)
                                    // Absent or null fields are skipped, and each present field is
                                    // cut to 4096 characters.
                                    listOf("info", "document", "summary").forEach { key -> if (!message.isNull(key)) update.put(key, message.getString(key).take(4096)) }
                                    array.put(update)
                                    // Writing a temporary file and renaming it replaces
                                    // updates.json in one step. A failed rename throws through
                                    // check instead of losing the write silently.
                                    val temporary = appDirectory.resolve("updates.tmp")
                                    temporary.writeText(array.toString())
                                    check(temporary.renameTo(updatesFile)) { "Cannot save status update" }
                                    // Only the new update is pushed; older ones arrive through
                                    // "ready".
                                    js("__webxdcDeliver", JSONArray().put(update))
                                }
                            }
                        } catch (e: Exception) { error = e.localizedMessage ?: "" }
                    }
                    // webxdc.js and then pocketmai.js run before the page's own scripts, and only
                    // for the app origin. They are registered before loadUrl so that the first
                    // document already gets them.
                    WebViewCompat.addDocumentStartJavaScript(view, context.assets.open("webxdc.js").bufferedReader().use { it.readText() } + "\n" + context.assets.open("pocketmai.js").bufferedReader().use { it.readText() }, setOf(origin))
                    view.loadUrl("$origin/index.html")
                    // The view is returned as the AndroidView content.
                    view
                }, Modifier.fillMaxSize(), onRelease = { view -> for (streamId in active.toList()) MaiKotlinBridge.maiWebRequest(JSONObject().put("id", streamId).put("method", "cancel").toString()) { _ -> }; active.clear(); view.stopLoading(); view.removeAllViews(); view.destroy(); if (webView === view) webView = null })
            }
        }
    }
    if (showPermissions) AlertDialog({ showPermissions = false }, { TextButton({ showPermissions = false }) { Text("Done") } }, title = { Text("${app.name} permissions") }, text = {
        Column {
            // Turning inference off sends an AbortError to the page and a cancel to the bridge for
            // each active stream. It then clears the set, so late bridge responses are discarded.
            PermissionSwitch("Inference", "Use your configured provider and model", inference) { value -> inference = value; prefs.edit().putBoolean("inference", value).apply(); if (!value) { for (streamId in active.toList()) { js("__pocketmaiReply", JSONObject().put("id", streamId).put("error", JSONObject().put("code", "AbortError").put("message", "Inference permission was revoked."))); MaiKotlinBridge.maiWebRequest(JSONObject().put("id", streamId).put("method", "cancel").toString()) { _ -> } }; active.clear() } }
            // Because internet is in the WebView key, this toggle restarts the app, and the old
            // view's release cancels its streams.
            PermissionSwitch("Internet", "Allow HTTPS requests to other services", internet) { value -> internet = value; prefs.edit().putBoolean("internet", value).apply() }
            PermissionSwitch("Chat bridge", "Let the app propose text for your composer", chat) { value -> chat = value; prefs.edit().putBoolean("chat", value).apply() }
            Text("Changing internet access restarts this app. Camera, microphone and location access are disabled.", style = MaterialTheme.typography.bodySmall)
        }
    })
    // Dismissing the dialog counts as Deny. Allow saves the permission and then answers the stored
    // request with capabilities that report inference as true.
    pendingPermission?.let { request -> AlertDialog({ reply(request, errorName = "NotAllowedError", text = "Permission denied"); pendingPermission = null }, { TextButton({ prefs.edit().putBoolean("inference", true).apply(); inference = true; reply(request, capabilities().put("permissions", JSONObject().put("inference", true).put("transcription", false).put("synthesis", false))); pendingPermission = null }) { Text("Allow") } }, dismissButton = { TextButton({ reply(request, errorName = "NotAllowedError", text = "Permission denied"); pendingPermission = null }) { Text("Deny") } }, title = { Text("Allow ${app.name} to use inference?") }, text = { Text("This app will be able to request chat completions from your configured provider. You can revoke this later.") }) }
    // The dialog previews only the first 2000 characters, but the full text becomes the draft, and
    // choosing it also closes the runner.
    if (chatText.isNotEmpty()) AlertDialog({ chatText = "" }, { TextButton({ latestModel.draft(chatText); chatText = ""; onClose() }) { Text("Use as draft") } }, dismissButton = { TextButton({ chatText = "" }) { Text("Discard") } }, title = { Text("Send to chat?") }, text = { Text(chatText.take(2000)) })
}

/**
 * A titled row whose switch hands the new value to change.
 */
@Composable
private fun PermissionSwitch(title: String, description: String, checked: Boolean, change: (Boolean) -> Unit) { ListItem({ Text(title) }, supportingContent = { Text(description) }, trailingContent = { Switch(checked, change) }) }

/**
 * An empty 403 response, returned for every request the runner refuses.
 */
internal fun blocked() = WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))
