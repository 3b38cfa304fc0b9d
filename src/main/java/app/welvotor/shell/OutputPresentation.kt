/*
 * Shows a full-screen WebView on a secondary display and relays sync messages between the page it
 * loads and a control panel. The page is served from bundled assets through the
 * WebViewAssetLoader. When the page starts loading, a script shim replaces BroadcastChannel, so
 * the sync channel posts outward through the AndroidSync bridge and receives inward through
 * window.__deliverSync. Messages passed to deliver before the page finishes loading are queued,
 * then flushed in arrival order. Web permission requests are handed unchanged to the owner's
 * callback.
 */
package app.welvotor.shell

import android.annotation.SuppressLint
import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject

class OutputPresentation(
    outerContext: Context,
    display: Display,
    private val assetLoader: WebViewAssetLoader,
    private val onPostToControl: (String) -> Unit,   // output page -> panel (from BroadcastChannel)
    private val onWebPermission: (PermissionRequest) -> Unit,
) : Presentation(outerContext, display) {

    /**
     * Created in onCreate, so deliver and onStop must not run before onCreate.
     */
    private lateinit var webView: WebView
    /**
     * Set to true once in onPageFinished and never reset. After that, deliver sends straight to
     * the page instead of queueing.
     */
    private var pageReady = false
    /**
     * Holds messages in arrival order until the first onPageFinished flushes them.
     */
    private val queue = ArrayList<String>()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        webView = WebView(context).apply {
            setBackgroundColor(Color.BLACK)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets media on the output page start without a tap on the page.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            // Route output->control sync messages to the panel.
            addJavascriptInterface(object {
                // WebView calls this on its own background thread, not the main thread, so
                // onPostToControl runs off the UI thread.
                @JavascriptInterface
                fun post(json: String) { onPostToControl(json) }
            }, "AndroidSync")
            webChromeClient = object : WebChromeClient() {
                // The owner decides whether to grant or deny; this class never answers the request
                // itself.
                override fun onPermissionRequest(request: PermissionRequest) = onWebPermission(request)
            }
            webViewClient = object : WebViewClient() {
                // Requests the asset loader does not handle return null, so WebView loads them
                // normally.
                override fun shouldInterceptRequest(
                    view: WebView, request: WebResourceRequest,
                ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

                // The shim's __syncShimInstalled flag makes a repeated run on the same page do
                // nothing.
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    // Install the BroadcastChannel shim as the page starts loading.
                    view.evaluateJavascript(SHIM_JS, null)
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    pageReady = true
                    // Flushes in the order deliver received the messages, then empties the queue
                    // so none is sent twice.
                    queue.forEach { deliverNow(it) }
                    queue.clear()
                    // Send a synthetic 'f' keydown a few times after load to dismiss the
                    // page's fullscreen prompt.
                    view.postDelayed({ dismissFsPrompt() }, 700)
                    // The keydown is repeated at 700, 1600 and 3200 ms after load.
                    view.postDelayed({ dismissFsPrompt() }, 1600)
                    view.postDelayed({ dismissFsPrompt() }, 3200)
                }
            }
            // This URL uses the asset loader's host, so shouldInterceptRequest serves index.html
            // from the app's assets.
            loadUrl(OUTPUT_URL)
        }
        setContentView(webView)
        hideSystemUi()
    }

    // Dismissal, also when the display is removed, ends the presentation, so free the page,
    // its media and the bridge with it.
    override fun onStop() {
        webView.destroy()
        super.onStop()
    }

    /** Dispatches a synthetic 'f' keydown to the page. */
    private fun dismissFsPrompt() {
        webView.evaluateJavascript(
            "(function(){try{document.dispatchEvent(new KeyboardEvent('keydown',{key:'f'}));}catch(e){}})();",
            null,
        )
    }

    /** Deliver a control->output sync message to the page (queued until the page is ready). */
    fun deliver(json: String) {
        // For example, a message delivered before onPageFinished waits in the queue and reaches
        // the page right after load.
        if (pageReady) deliverNow(json) else queue.add(json)
    }

    private fun deliverNow(json: String) {
        // JSONObject.quote turns the text into a JS string literal, so {"a":1} becomes "{\"a\":1}"
        // and the shim's JSON.parse reads it back. If __deliverSync is missing, the && guard makes
        // the message vanish without error.
        webView.evaluateJavascript(
            "window.__deliverSync && window.__deliverSync(${JSONObject.quote(json)})", null,
        )
    }

    private fun hideSystemUi() {
        // Immersive sticky mode hides the status and navigation bars and lays the page out under
        // them.
        window?.decorView?.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            )
    }

    /**
     * In SHIM_JS, sync-channel instances are kept in subs. An incoming message is passed as {data}
     * to each instance's onmessage and to every listener added through addEventListener. Each
     * handler runs in its own try, so one failure does not stop the rest, and listeners for event
     * types other than 'message' are ignored. Calling close removes the instance from subs, so it
     * stops receiving messages.
     */
    companion object {
        private const val OUTPUT_URL = "https://appassets.androidplatform.net/assets/index.html?out=1"

        /** Shims BroadcastChannel: the channel named exactly "welvotor-sync" is routed through
         * AndroidSync / window.__deliverSync; everything else falls through to the real BroadcastChannel. */
        private val SHIM_JS = """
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
        """.trimIndent()
    }
}
