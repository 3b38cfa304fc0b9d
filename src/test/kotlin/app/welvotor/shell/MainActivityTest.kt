/*
 * Launches the app as the launcher would and checks that the control WebView loads index.html,
 * served byte for byte from the assets folder.
 */
package app.welvotor.shell

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsControlPageServedFromAssetsWithSyncShim() {
        val control = webViewOf(launchMain().window)
        val url = "${MainActivity.BASE}/index.html"
        assertEquals(url, shadowOf(control).lastLoadedUrl)
        assertArrayEquals(File("src/main/assets/index.html").readBytes(), served(control, url))

        // Starting the page is what makes the app evaluate its bridge script.
        shadowOf(control).webViewClient.onPageStarted(control, url, null)
        assertEquals(MainActivity.BRIDGE_JS, shadowOf(control).lastEvaluatedJavascript)
    }
}
