/*
 * Checks that the output presentation follows attached external screens and that sync messages
 * pass between the control and output pages. The output page gets its f keydown only a second
 * after loading, and sync posted to it before its page finishes is held and then delivered in
 * order.
 */
package app.welvotor.shell

import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SecondScreenTest {

    /**
     * Idling lets the app react to the removal before the test asserts.
     */
    private fun removeScreen(id: Int) { ShadowDisplayManager.removeDisplay(id); idle() }

    private fun shown() = ShadowDialog.getLatestDialog() as OutputPresentation

    private fun deliver(json: String) = "window.__deliverSync && window.__deliverSync(${JSONObject.quote(json)})"

    @Test
    fun outputFollowsThePresentationDisplay() {
        val first = addScreen()
        launchMain()
        val out = shown()
        assertTrue(out.isShowing)
        assertEquals(first, out.display.displayId)
        val page = webViewOf(out.window!!)
        assertEquals(OUTPUT_URL, shadowOf(page).lastLoadedUrl)

        shadowOf(page).webViewClient.onPageFinished(page, OUTPUT_URL)
        assertTrue(scripts(page).none { "key:'f'" in it })
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(scripts(page).any { "KeyboardEvent('keydown',{key:'f'})" in it })

        // A second screen leaves the existing presentation in place; removing the screen it shows
        // on dismisses it, destroys its WebView and shows a new one on the remaining screen.
        val second = addScreen()
        assertSame(out, shown())
        removeScreen(first)
        assertFalse(out.isShowing)
        assertTrue(shadowOf(page).wasDestroyCalled())
        assertEquals(second, shown().display.displayId)
        assertTrue(shown().isShowing)

        removeScreen(second)
        assertFalse(shown().isShowing)
        // With no screen left nothing shows, and a screen attached later gets a new presentation.
        val later = addScreen()
        assertEquals(later, shown().display.displayId)
        assertTrue(shown().isShowing)
    }

    @Test
    fun syncReachesOutputAfterItsPageLoadsAndComesBack() {
        addScreen()
        val control = webViewOf(launchMain().window)
        val page = webViewOf(shown().window!!)
        val toOutput = shadowOf(control).getJavascriptInterface("AndroidSync") as MainActivity.SyncBridge
        toOutput.post("""{"text":"one"}""")
        toOutput.post("""{"text":"two"}""")
        assertTrue(scripts(page).isEmpty())

        shadowOf(page).webViewClient.onPageFinished(page, OUTPUT_URL)
        toOutput.post("""{"text":"three"}""")
        assertEquals(listOf("one", "two", "three").map { deliver("""{"text":"$it"}""") }, scripts(page))

        val toControl = shadowOf(page).getJavascriptInterface("AndroidSync")
        // The output page's bridge is called through reflection, as the test knows only its
        // post(String) method.
        toControl.javaClass.getMethod("post", String::class.java).invoke(toControl, """{"type":"ready"}""")
        // The message reaches the control page only after the main looper runs.
        idle()
        assertEquals(deliver("""{"type":"ready"}"""), shadowOf(control).lastEvaluatedJavascript)
    }
}
