/*
 * Lets a WebView page hand the app a PDF held in a blob URL and open it in a viewer.
 * getBase64StringFromBlobUrl builds a javascript: URL. That script fetches the blob, reads it as a
 * data URL and calls getBase64FromBlobData on an object the page sees as Android, so this class
 * must be registered under that name. getBase64FromBlobData decodes the Base64, writes the bytes
 * to a file in internal storage and starts an ACTION_VIEW intent through a FileProvider URI.
 */
package com.torvelin.mytour.utils

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

class JavaScriptInterface(private val context: Context) {
    /**
     * WebView calls this on its own JavaBridge thread, not on the main thread.
     */
    @JavascriptInterface
    fun getBase64FromBlobData(base64Data: String) {
        convertBase64StringToPdfAndStoreIt(base64Data)
    }

    private fun convertBase64StringToPdfAndStoreIt(base64Pdf: String) {
        // The file name is the current time in whole seconds. Two PDFs saved within the same
        // second share one name, and because the stream is opened without append, the second
        // overwrites the first.
        val epochSeconds = System.currentTimeMillis() / 1000
        val nameOfFile = epochSeconds.toString()
        val extension = ".pdf"
        val filePath: String = context.filesDir.toString() + "/" + nameOfFile + extension
        val file = File(filePath)
        // Strips the prefix that readAsDataURL adds. Invalid Base64 makes decode throw
        // IllegalArgumentException.
        val pdfAsBytes = Base64.decode(
            base64Pdf.replaceFirst(
                "^data:application/pdf;base64,".toRegex(),
                ""
            ), Base64.DEFAULT
        )
        FileOutputStream(file, false).use { os ->
            os.write(pdfAsBytes)
            os.flush()
        }
        if (file.exists()) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            // The authority must match a FileProvider declared for the app, and the file must lie
            // under a path that provider exposes; otherwise getUriForFile throws
            // IllegalArgumentException.
            val uri = FileProvider.getUriForFile(
                context,
                context.applicationContext.packageName + ".fileprovider",
                file
            )
            intent.setDataAndType(
                uri,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf")
            )
            // Lets the viewer app read the content URI without holding any permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is required because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    companion object {
        fun getBase64StringFromBlobUrl(blobUrl: String): String {
            // Any URL that does not start with blob gives a script that only logs to the console.
            return if (blobUrl.startsWith("blob")) {
                ("javascript: var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '" + blobUrl + "', true);" +
                        "xhr.setRequestHeader('Content-type','application/pdf');" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "    if (this.status == 200) {" +
                        "        var blobPdf = this.response;" +
                        "        var reader = new FileReader();" +
                        "        reader.readAsDataURL(blobPdf);" +
                        "        reader.onloadend = function() {" +
                        "            base64data = reader.result;" +
                        "            Android.getBase64FromBlobData(base64data);" +
                        "        }" +
                        "    }" +
                        "};" +
                        "xhr.send();")
            } else {
                ("javascript: console.log('It is not a Blob URL');")
            }
        }
    }
}
