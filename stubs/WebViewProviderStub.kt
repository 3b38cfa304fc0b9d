// Stand-in for the host's WebView provider, which Robolectric does not have: only what
// WebChromeClient.FileChooserParams.parseResult reaches. The tests install it; the app never does.
package app.welvotor.shell

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.lang.reflect.Proxy

object WebViewProviderStub {

    /** Turns an OK result's data (its clip items, else its data Uri) into the picked Uris; anything else into null. */
    fun parseFileChooserResult(resultCode: Int, intent: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK || intent == null) return null
        val clip = intent.clipData
        if (clip != null) return Array(clip.itemCount) { clip.getItemAt(it).uri }
        return intent.data?.let { arrayOf(it) }
    }

    fun install() {
        val staticsType = Class.forName("android.webkit.WebViewFactoryProvider\$Statics")
        val statics = proxy(staticsType) { name, args ->
            if (name == "parseFileChooserResult") parseFileChooserResult(args[0] as Int, args[1] as Intent?)
            else throw UnsupportedOperationException(name)
        }
        val provider = proxy(Class.forName("android.webkit.WebViewFactoryProvider")) { name, _ ->
            if (name == "getStatics") statics else throw UnsupportedOperationException(name)
        }
        Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance")
            .apply { isAccessible = true }.set(null, provider)
    }

    private fun proxy(type: Class<*>, answer: (String, Array<Any?>) -> Any?): Any =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: emptyArray())
        }
}
