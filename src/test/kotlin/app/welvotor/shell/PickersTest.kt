package app.welvotor.shell

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Serves a document named by the Uri's last segment, whose bytes are "bytes of <name>". */
class TestDocuments : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns one row whose display name is the Uri's last segment, which is the name the app
     * reports back to the page.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File.createTempFile("doc", null).apply { writeText("bytes of ${uri.lastPathSegment}") }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** A page's permission request; [answer] is what it was granted, empty when denied. */
class PageRequest(private vararg val wanted: String) : PermissionRequest() {
    /**
     * Stays null while the request is unanswered, which lets the permission test tell a pending
     * request from a denied one.
     */
    var answer: List<String>? = null
    override fun getOrigin(): Uri = Uri.parse(MainActivity.BASE)
    override fun getResources() = arrayOf(*wanted)
    override fun grant(resources: Array<String>) { answer = resources.toList() }
    override fun deny() { answer = emptyList() }
}

@RunWith(RobolectricTestRunner::class)
class PickersTest {

    private lateinit var activity: MainActivity
    private val control get() = webViewOf(activity.window)
    private val media get() = shadowOf(control).getJavascriptInterface("AndroidMedia") as MainActivity.MediaBridge

    @Before
    fun start() {
        Robolectric.buildContentProvider(TestDocuments::class.java).create(ProviderInfo().apply { authority = "test.docs" })
        activity = launchMain()
    }

    /** Picks the document [name] for [layer] (a cancel when null) and returns the page's answer. */
    private fun pickVideo(layer: String, name: String?): String {
        media.pickVideo(layer)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertArrayEquals(arrayOf("video/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // Counting scripts first lets awaitScript wait for this pick's answer instead of returning
        // an older script.
        val seen = scripts(control).size
        val result = name?.let { Intent().setData(Uri.parse("content://test.docs/$it")) }
        shadowOf(activity).receiveResult(picker, if (name == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        return awaitScript(control, seen)
    }

    /**
     * Every argument is JSON-quoted, so the app's script must match this encoding character for
     * character.
     */
    private fun videoPicked(url: String, name: String, layer: String) =
        "window.__onVideoPicked && window.__onVideoPicked(${JSONObject.quote(url)},${JSONObject.quote(name)},${JSONObject.quote(layer)})"

    @Test
    fun pickedVideoIsCopiedForItsLayerAndServedUnderMedia() {
        val url = "${MainActivity.MEDIA_BASE}/layer_2.MOV"
        // Only the text after the last dot becomes the extension, so Clip.final.MOV is stored as
        // layer_2.MOV with its case kept, while the page gets the full display name and the file
        // is also served at the media URL.
        assertEquals(videoPicked(url, "Clip.final.MOV", "2"), pickVideo("2", "Clip.final.MOV"))
        assertEquals("bytes of Clip.final.MOV", File(activity.filesDir, "picked_media/layer_2.MOV").readText())
        assertEquals("bytes of Clip.final.MOV", String(served(control, url)))
    }

    @Test
    fun videoExtensionFallsBackToMp4AndKeepsUpToEightLettersOrDigits() {
        // A name without a dot, or whose extension is not all letters or digits, ends as mp4 here;
        // abcdefghij is cut to its first eight characters.
        for ((name, file) in listOf("clip" to "layer_1.mp4", "a.m-p4" to "layer_1.mp4", "b.--" to "layer_1.mp4", "c.abcdefghij" to "layer_1.abcdefgh")) {
            assertEquals(videoPicked("${MainActivity.MEDIA_BASE}/$file", name, "1"), pickVideo("1", name))
        }
    }

    @Test
    fun nonNumericLayerOpensNothingAndCancelAnswersWithoutUrl() {
        // A layer that is not a plain number starts no picker at all.
        media.pickVideo("1.mp4")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // A cancelled pick still answers the page, with an empty url and name but the layer it
        // asked for.
        assertEquals(videoPicked("", "", "1"), pickVideo("1", null))
    }

    private fun chooser(mode: Int, vararg accept: String) = object : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test
    fun fileChooserOpensDocumentsAndAnswersEachCallbackOnce() {
        // FileChooserParams.parseResult needs a WebView provider, which this stub supplies so the
        // app can turn the picker result into Uris.
        WebViewProviderStub.install()
        val chrome = shadowOf(control).webChromeClient
        val older = ArrayList<Array<Uri>?>()
        // A single accept type in MODE_OPEN becomes the intent's type alone, with no extra MIME
        // list and multiple selection off.
        assertTrue(chrome.onShowFileChooser(control, { older += it }, chooser(FileChooserParams.MODE_OPEN, "image/*")))
        val first = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("image/*", first.type)
        assertFalse(first.hasExtra(Intent.EXTRA_MIME_TYPES))
        assertFalse(first.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))

        val answers = ArrayList<Array<Uri>?>()
        // A second chooser while the first is pending answers the first callback with null; the
        // empty accept type is dropped, the first remaining type becomes the intent type and both
        // go in EXTRA_MIME_TYPES.
        chrome.onShowFileChooser(control, { answers += it }, chooser(FileChooserParams.MODE_OPEN_MULTIPLE, "", "image/*", "video/*"))
        assertEquals(listOf<Array<Uri>?>(null), older)
        val second = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, second.action)
        assertEquals("image/*", second.type)
        assertArrayEquals(arrayOf("image/*", "video/*"), second.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(second.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val picked = Uri.parse("content://test.docs/a.png")
        // The result carries only a data Uri, no clip data, so the stub's parse yields a
        // one-element array; the earlier callback is not called again.
        shadowOf(activity).receiveResult(second, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(1, answers.size)
        assertArrayEquals(arrayOf(picked), answers[0])
        assertEquals(1, older.size)
    }

    @Test
    fun cameraIsGrantedOnlyForVideoAndOnlyWithTheAppPermission() {
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        addScreen()
        val fromControl = shadowOf(control).webChromeClient
        val fromOutput = shadowOf(webViewOf(ShadowDialog.getLatestDialog().window!!)).webChromeClient
        fun ask(chrome: WebChromeClient, request: PageRequest) = request.also { chrome.onPermissionRequest(it); idle() }
        // Robolectric takes a runtime permission answer as an activity result carrying the
        // requested names and results, standing in for the user's choice.
        fun answerDialog(result: Int) = shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))

        assertEquals(emptyList<String>(), ask(fromOutput, PageRequest(audio)).answer)

        val older = ask(fromControl, PageRequest(video, audio))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // A newer camera request denies the pending older one and itself waits for the permission
        // dialog.
        val newer = ask(fromOutput, PageRequest(video))
        assertEquals(emptyList<String>(), older.answer)
        assertNull(newer.answer)
        answerDialog(PackageManager.PERMISSION_DENIED)
        assertEquals(emptyList<String>(), newer.answer)

        val allowed = ask(fromControl, PageRequest(video, audio))
        answerDialog(PackageManager.PERMISSION_GRANTED)
        // Even with CAMERA granted, only video capture is allowed; the audio resource in the same
        // request is left out.
        assertEquals(listOf(video), allowed.answer)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Once the app holds CAMERA, video is granted straight away, with no dialog to answer.
        assertEquals(listOf(video), ask(fromOutput, PageRequest(video, audio)).answer)
    }
}
