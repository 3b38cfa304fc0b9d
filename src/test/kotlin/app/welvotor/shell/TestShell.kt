package app.welvotor.shell

import android.net.Uri
import android.os.Looper
import android.view.Display
import android.view.ViewGroup
import android.view.Window
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowWebView

/** Keeps every script a WebView evaluates, in order (robolectric.properties installs it). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = ArrayList<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

const val OUTPUT_URL = "${MainActivity.BASE}/index.html?out=1"

/** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
fun launchMain(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

fun webViewOf(window: Window) = window.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

fun scripts(view: WebView): List<String> = Shadow.extract<RecordingWebView>(view).scripts

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Attaches an external screen, which carries FLAG_PRESENTATION, and returns its display id. */
fun addScreen() = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL).also { idle() }

/** Idles the main looper until work from another thread has made [view] evaluate a new script. */
fun awaitScript(view: WebView, seen: Int): String {
    val deadline = System.currentTimeMillis() + 5000
    while (scripts(view).size == seen && System.currentTimeMillis() < deadline) { Thread.sleep(10); idle() }
    return scripts(view).last()
}

/** The bytes that the WebView's client serves for [url]. */
fun served(view: WebView, url: String): ByteArray {
    val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    return shadowOf(view).webViewClient.shouldInterceptRequest(view, request)!!.data.readBytes()
}
