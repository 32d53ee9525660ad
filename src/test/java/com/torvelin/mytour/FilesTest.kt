/*
 * Checks how MainActivity's WebView handles files. In the page's file chooser, image and camera
 * permissions are asked for before a picker and a camera shot are offered. For downloads, blob
 * URLs pass through a script and the interface registered as "Android" into an app file opened by
 * a viewer, while other URLs go to DownloadManager. Each test starts the app with start() and
 * plays Chromium's part by calling the WebView's registered clients and listeners directly.
 */
package com.torvelin.mytour

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import com.torvelin.mytour.utils.JavaScriptInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun uploadAnswersPickedImagePhotoOrNull() {
        val main = start().third
        val webView = main.webView()
        val answers = mutableListOf<List<Uri>?>()
        // The page's file input; returns the intent the app started for its answer.
        fun choose(): Intent {
            // onShowFileChooser must return true for the callback to be used; each answer, null or
            // a list, is appended in order, so answers[n] is the answer to the nth choice counting
            // from 0.
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { answers.add(it?.toList()) }, null))
            return shadowOf(main).nextStartedActivityForResult.intent
        }
        val permissions = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA)

        // Not granted: asked for first; refused answers null, granted opens the chooser.
        choose()
        val asked = shadowOf(main).lastRequestedPermission
        assertArrayEquals(permissions, asked.requestedPermissions)
        // Camera is passed as 0, PERMISSION_GRANTED, yet the image refusal alone is enough to
        // answer null and show the toast.
        main.onRequestPermissionsResult(asked.requestCode, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, 0))
        assertEquals(listOf(null), answers)
        assertEquals("Permissions not granted. Action could not be performed", ShadowToast.getTextOfLatestToast())
        choose()
        main.onRequestPermissionsResult(shadowOf(main).lastRequestedPermission.requestCode, permissions, intArrayOf(0, 0))
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        // The chooser wraps an ACTION_PICK intent as EXTRA_INTENT, and the URI in the result's
        // data becomes the second answer.
        assertEquals(Intent.ACTION_PICK, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/images/1")))
        assertEquals(listOf(Uri.parse("content://media/images/1")), answers[1])

        // Granted: the chooser opens at once; a shot without data answers the photo's file.
        shadowOf(app).grantPermissions(*permissions)
        val withCamera = choose()
        // With camera granted, the chooser's first initial intent is the camera shot, whose
        // EXTRA_OUTPUT is a FileProvider URI named JPEG_, eight digits, underscore, six digits,
        // underscore, optional digits, then .jpg.
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.torvelin.mytour.fileprovider", photo.authority)
        assertTrue(photo.lastPathSegment!!.matches(Regex("JPEG_\\d{8}_\\d{6}_\\d*\\.jpg")))
        // RESULT_OK with no data intent answers the EXTRA_OUTPUT URI the shot was told to write
        // to.
        shadowOf(main).receiveResult(withCamera, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), answers[2])

        shadowOf(main).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertNull(answers[3])
    }

    @Test
    fun blobDownloadSavesPdfAndOpensViewer() {
        val webView = start().third.webView()
        val blob = "blob:https://app.example/5d1f"
        shadowOf(webView).downloadListener.onDownloadStart(blob, "UA", "", "application/pdf", 0)
        // For a blob URL the listener loads the script built by getBase64StringFromBlobUrl into
        // the page instead of starting a download.
        assertEquals(JavaScriptInterface.getBase64StringFromBlobUrl(blob), webView.loaded().last())

        // The page's script hands the blob back through the interface registered as "Android".
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val pdf = ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
            "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 72 72]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").toByteArray()
        val android = shadowOf(webView).getJavascriptInterface("Android") as JavaScriptInterface
        android.getBase64FromBlobData("data:application/pdf;base64," + Base64.getEncoder().encodeToString(pdf))
        // The saved file sits in filesDir, is named by digits plus .pdf, and must hold exactly the
        // decoded bytes.
        val saved = app.filesDir.listFiles { f: File -> f.name.matches(Regex("\\d+\\.pdf")) }!!.single()
        assertArrayEquals(pdf, saved.readBytes())
        val viewer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("content://com.torvelin.mytour.fileprovider/files/${saved.name}", viewer.data.toString())
        assertEquals("application/pdf", viewer.type)
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun plainDownloadGoesToDownloadManagerWithCookieElseFails() {
        val webView = start().third.webView()
        val url = "https://app.example/files/report.pdf"
        // The cookie stored for this URL is expected among the request headers, named cookie,
        // ahead of User-Agent.
        CookieManager.getInstance().setCookie(url, "session=abc")
        shadowOf(webView).downloadListener.onDownloadStart(url, "UA/1", "attachment; filename=report.pdf", "application/pdf", 10)
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        // Title and file name come from the Content-Disposition filename, report.pdf, and the
        // destination is the Download folder.
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        assertEquals(listOf("cookie" to "session=abc", "User-Agent" to "UA/1"), request.requestHeaders.map { it.first to it.second })
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast())

        // An ftp URL queues no second request, and the failure toast replaces Downloading File.
        shadowOf(webView).downloadListener.onDownloadStart("ftp://app.example/report.pdf", "UA/1", "", "application/pdf", 10)
        assertEquals(1, downloads.requestCount)
        assertEquals("Download Fail", ShadowToast.getTextOfLatestToast())
    }
}
