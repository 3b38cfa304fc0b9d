package app.welvotor.shell

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONObject

// Activity do painel de controle: um WebView com os assets locais e, quando há
// uma tela externa de apresentação, um OutputPresentation com outro WebView.
// Os dois conversam por um BroadcastChannel simulado (AndroidSync / __deliverSync).
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Both bases use the appassets.androidplatform.net host that WebViewAssetLoader serves, so
         * pages and copied media share one origin.
         */
        const val BASE = "https://appassets.androidplatform.net/assets"
        const val MEDIA_BASE = "https://appassets.androidplatform.net/media"

        // Substitui window.BroadcastChannel: o canal 'welvotor-sync' passa pela
        // ponte AndroidSync; os demais canais usam o BroadcastChannel original.
        const val BRIDGE_JS = """
(function(){
  if (window.__syncShimInstalled) return;
  window.__syncShimInstalled = true;
  var CH = 'welvotor-sync';
  var Orig = window.BroadcastChannel;
  var subs = [];
  function post(d){
    try { if (window.AndroidSync && window.AndroidSync.post) window.AndroidSync.post(JSON.stringify(d)); } catch(e){}
  }
  function Shim(name){
    this.name = name; this.onmessage = null; this._extra = []; this._real = null;
    if (name === CH) { subs.push(this); }
    else if (Orig) {
      var self = this; this._real = new Orig(name);
      this._real.onmessage = function(e){ if (typeof self.onmessage === 'function') self.onmessage(e); };
    }
  }
  Shim.prototype.postMessage = function(d){
    if (this.name === CH) post(d);
    else if (this._real) this._real.postMessage(d);
  };
  Shim.prototype.addEventListener = function(t, fn){
    if (t !== 'message') return;
    if (this.name === CH) this._extra.push(fn);
    else if (this._real) this._real.addEventListener(t, fn);
  };
  Shim.prototype.removeEventListener = function(t, fn){
    if (this.name === CH) { var i = this._extra.indexOf(fn); if (i>=0) this._extra.splice(i,1); }
    else if (this._real) this._real.removeEventListener(t, fn);
  };
  Shim.prototype.close = function(){
    if (this.name === CH) { var i = subs.indexOf(this); if (i>=0) subs.splice(i,1); }
    else if (this._real) this._real.close();
  };
  window.__deliverSync = function(json){
    var data; try { data = JSON.parse(json); } catch(e){ return; }
    var ev = { data: data };
    for (var i=0;i<subs.length;i++){
      var ch = subs[i];
      try { if (typeof ch.onmessage === 'function') ch.onmessage(ev); } catch(e){}
      for (var j=0;j<ch._extra.length;j++){ try { ch._extra[j](ev); } catch(e){} }
    }
  };
  window.BroadcastChannel = Shim;
})();
"""
    }

    private lateinit var assetLoader: WebViewAssetLoader
    private lateinit var controlView: WebView
    private var output: OutputPresentation? = null
    private lateinit var displayManager: DisplayManager

    // Callback pendente do seletor de arquivos aberto pela página.
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    // Permissão web (câmera) aguardando o diálogo do sistema.
    private var pendingWebPermission: PermissionRequest? = null

    /**
     * Result launchers are created as properties because they must be registered before the
     * activity reaches STARTED.
     */
    private val fileChooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val cb = fileCallback
        // The callback is cleared before it is answered, so each chooser callback receives exactly
        // one value.
        fileCallback = null
        cb?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
        )
    }

    // Câmera: getUserMedia precisa da permissão CAMERA no nível do APP Android,
    // além do diálogo de origem web.
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingWebPermission?.let { req ->
            pendingWebPermission = null
            // Only video capture is granted, even when the request also lists other resources.
            if (granted) req.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else req.deny()
        }
    }

    // Vídeos escolhidos via SAF são COPIADOS para armazenamento interno e servidos
    // por /media/ (InternalStoragePathHandler do WebViewAssetLoader) no mesmo host,
    // evitando precisar de file:// ou content:// no WebView.
    private val mediaDir by lazy {
        // mkdirs runs on first access, so the directory exists before the /media/ handler or the
        // copy thread touches it.
        File(filesDir, "picked_media").apply { mkdirs() }
    }
    private var pendingVideoLayerId: String? = null

    // Trata um pedido de permissão web. Só a câmera é aceita; se ela ainda não foi
    // concedida no nível do app, pede ao usuário e responde ao fim do diálogo.
    fun handleWebPermission(request: PermissionRequest) {
        // A request without video capture is denied outright, including audio-only requests.
        val needsCamera = request.resources.contains(
            PermissionRequest.RESOURCE_VIDEO_CAPTURE
        )
        if (!needsCamera) { request.deny(); return }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            // Only one web request waits at a time. An older one is denied here because otherwise
            // it would never be answered; the newer one takes the dialog already shown, since
            // Android cancels a second permission request at once while one is on screen.
            val dialogShown = pendingWebPermission != null
            pendingWebPermission?.deny() // descarta pendente antigo, se houver
            pendingWebPermission = request
            if (!dialogShown) cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun copyPickedVideo(uri: Uri, layerId: String) {
        // IO em background para não travar a UI em vídeos grandes.
        Thread {
            try {
                // If the name has no dot, the extension falls back to "mp4". Only letters and
                // digits are kept, up to 8 of them. For example, "Clip.final.MOV" gives "MOV" and
                // "a.m-p4" gives "mp4".
                val name = queryDisplayName(uri) ?: "video"
                val ext = name.substringAfterLast('.', "mp4")
                    .filter { it.isLetterOrDigit() }
                    .take(8)
                    .ifBlank { "mp4" }
                // There is one file per layer, so picking again for a layer with the same
                // extension overwrites the previous copy.
                val dest = File(mediaDir, "layer_${layerId}.$ext")
                contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(dest).use { input.copyTo(it) }
                } ?: throw IOException("openInputStream retornou null")
                // The URL mirrors the file name under /media/, which the asset loader maps to
                // mediaDir.
                val url = "$MEDIA_BASE/layer_${layerId}.$ext"
                notifyVideoPicked(url, name, layerId)
            } catch (e: Exception) {
                // Any failure still answers the page, with null for both url and name.
                notifyVideoPicked(null, null, layerId)
            }
        }.start()
    }

    private fun queryDisplayName(uri: Uri): String? {
        return try {
            // An empty cursor or a failed query yields null, and the caller then uses "video".
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (e: Exception) {
            null
        }
    }

    private fun notifyVideoPicked(url: String?, name: String?, layerId: String) {
        runOnUiThread {
            // The copy thread may finish after the activity is gone, so nothing is evaluated on a
            // destroyed WebView.
            if (isFinishing || isDestroyed) return@runOnUiThread
            controlView.evaluateJavascript(
                "window.__onVideoPicked && window.__onVideoPicked(" +
                "${JSONObject.quote(url)},${JSONObject.quote(name)},${JSONObject.quote(layerId)})",
                null
            )
        }
    }

    // ---------- Ponte de mídia (vídeo) ----------
    // Exposta ao JS da página como AndroidMedia.pickVideo(layerId); só aceita ids numéricos.
    class MediaBridge(private val requestPick: (String) -> Unit) {
        @JavascriptInterface
        fun pickVideo(layerId: String) {
            // Only strings that parse as Int are passed on, so the file name built from them holds
            // only an optional sign and digits.
            if (layerId.toIntOrNull() != null) requestPick(layerId)
        }
    }

    private val videoPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        val layerId = pendingVideoLayerId
        pendingVideoLayerId = null
        // If the pick is cancelled with no pending layer, the page still gets a reply, with an
        // empty layer id.
        if (uri != null && layerId != null) {
            copyPickedVideo(uri, layerId)
        } else {
            // Cancelado: avisa a página mesmo assim, sem URL.
            notifyVideoPicked(null, null, layerId ?: "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Everything under /assets/ is read from the APK assets, and everything under /media/ is
        // read from mediaDir.
        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/media/", WebViewAssetLoader.InternalStoragePathHandler(this, mediaDir))
            .build()

        // Permite inspeção dos WebViews via USB (chrome://inspect).
        WebView.setWebContentsDebuggingEnabled(true)
        // Apaga o armazenamento web deixado por execuções anteriores.
        WebStorage.getInstance().deleteAllData()

        controlView = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = true
                allowContentAccess = true
                // Permite window.open sem gesto do usuário.
                javaScriptCanOpenWindowsAutomatically = true
            }
            webViewClient = BridgeClient(assetLoader)
            webChromeClient = ChooserChrome()
            // JavascriptInterface calls arrive off the UI thread, so forwarding hops to it. While
            // there is no presentation, messages are dropped.
            addJavascriptInterface(SyncBridge { json -> runOnUiThread { output?.deliver(json) } }, "AndroidSync")
            // The pending layer id is set on the UI thread before the picker opens. A second pick
            // before the result replaces it.
            addJavascriptInterface(MediaBridge { layerId -> runOnUiThread {
                pendingVideoLayerId = layerId
                videoPicker.launch(arrayOf("video/*"))
            }}, "AndroidMedia")
            loadUrl("$BASE/index.html")
        }
        setContentView(controlView)
        controlView.setBackgroundColor(Color.BLACK)

        displayManager = getSystemService(DisplayManager::class.java)
        // With a null handler, the callbacks run on the main looper, where this registration
        // happens.
        displayManager.registerDisplayListener(displayListener, null)
    }

    override fun onResume() { super.onResume(); syncOutput() }

    override fun onDestroy() {
        displayManager.unregisterDisplayListener(displayListener)
        output?.dismiss(); output = null
        super.onDestroy()
    }

    /**
     * This is initialized at construction, so it already exists when onCreate registers it.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(id: Int) = syncOutput()
        override fun onDisplayRemoved(id: Int) = syncOutput()
        override fun onDisplayChanged(id: Int) = Unit
    }

    // Liga/desliga a segunda tela conforme existe uma tela externa de apresentação.
    private fun syncOutput() {
        runOnUiThread {
            // Only the first presentation display is used.
            val external = displayManager
                .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
            when {
                external == null -> { output?.dismiss(); output = null }
                // The presentation is recreated only when the target display changes. When output
                // is null, the ids differ and a presentation is created.
                output?.display?.displayId != external.displayId -> {
                    output?.dismiss()
                    output = OutputPresentation(
                        this, external, assetLoader,
                        ::deliverToControl,
                        ::handleWebPermission
                    ).also { it.show() }
                }
            }
        }
    }

    /**
     * JSONObject.quote turns the text into a JS string literal, so __deliverSync receives the raw
     * JSON and parses it itself.
     */
    private fun deliverToControl(json: String) {
        runOnUiThread {
            controlView.evaluateJavascript(
                "window.__deliverSync && window.__deliverSync(${JSONObject.quote(json)})", null
            )
        }
    }

    // ---------- Ponte BroadcastChannel entre os WebViews ----------
    // A página chama AndroidSync.post(json); o outro WebView recebe via __deliverSync.
    class SyncBridge(private val forward: (String) -> Unit) {
        @JavascriptInterface
        fun post(json: String) { forward(json) }
    }

    // Trata pedidos de permissão e o seletor de arquivos das páginas.
    inner class ChooserChrome : WebChromeClient() {
        // Pedido de permissão do WebView (câmera para getUserMedia), tratado na thread de UI.
        override fun onPermissionRequest(request: PermissionRequest) {
            runOnUiThread { handleWebPermission(request) }
        }

        override fun onShowFileChooser(
            webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // A still-pending chooser is answered with null before being replaced. WebView does
            // not open another chooser until the previous callback is answered.
            fileCallback?.onReceiveValue(null)
            fileCallback = filePathCallback
            // Abre o seletor do sistema (SAF) com os tipos aceitos pela página.
            val multi = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
            val accepts = fileChooserParams.acceptTypes?.filter { it.isNotBlank() }.orEmpty()
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = accepts.firstOrNull() ?: "*/*" // tipo principal
                if (accepts.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, accepts.toTypedArray())
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Returning false tells WebView that no chooser opened, so the callback is dropped
            // here and never answered later.
            return try { fileChooser.launch(intent); true } catch (e: Exception) {
                // Fallback: intent padrão do WebView, se o ACTION_OPEN_DOCUMENT falhar
                try { fileChooser.launch(fileChooserParams.createIntent()); true }
                catch (e2: Exception) { fileCallback = null; false }
            }
        }
    }

    class BridgeClient(private val loader: WebViewAssetLoader) : WebViewClient() {
        /**
         * Requests outside the two loader paths return null, so WebView loads them normally.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest)
            : WebResourceResponse? = loader.shouldInterceptRequest(request.url)

        /**
         * This runs for every navigation. Each new page has a fresh window, so the shim must be
         * injected again.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Instala o shim de BroadcastChannel na página; `__syncShimInstalled`
            // evita instalá-lo duas vezes.
            view.evaluateJavascript(BRIDGE_JS, null)
        }
    }

}
