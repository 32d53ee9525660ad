/*
 * Hosts a web app in a WebView and connects it to device features: push tokens, launch-intent
 * extras, image uploads from camera or gallery, file downloads and an offline overlay. onCreate
 * sets up the views, then posts the installed version name to a version-check endpoint. The
 * response either loads the web app or opens UpdateScreenActivity, and a request error still loads
 * the web app. Intent extras and the FCM token are kept in fields and written into the page's
 * localStorage by WebViewClient callbacks. A file-chooser request from the page stores its
 * callback, checks permissions and launches a chooser, and the result handler answers the callback
 * with the chosen image URI, then clears it.
 */
package com.torvelin.mytour

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.torvelin.mytour.databinding.ActivityMainBinding
import com.torvelin.mytour.services.RequestQueueSingleton
import com.torvelin.mytour.utils.JavaScriptInterface
import com.torvelin.mytour.utils.NetworkState
import com.torvelin.mytour.utils.PermissionsUtil
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private val tag = javaClass.simpleName
    private lateinit var binding: ActivityMainBinding
    private var mUploadCallbackBelow: ValueCallback<Uri>? = null
    /**
     * Pending file-chooser callback from the page. Each branch that answers it sets it back to
     * null afterwards, so it is answered at most once.
     */
    private var mUploadCallbackAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI the camera is told to write into. uploadImage falls back to it when the
     * result intent carries no data URI.
     */
    private var imageUri: Uri? = null
    private var currentPhotoPath: String? = null
    private var fcmToken: String? = null
    private var newNotification: String? = null
    private var userToken: String? = null
    /**
     * Registered in onCreate and unregistered in onDestroy. The WebViewClient reads connectivity
     * through NetworkState.isNetworkConnected.
     */
    private val networkState = NetworkState()

    /**
     * On RESULT_OK with mUploadCallbackBelow null, the result reaches uploadImage only if a page
     * callback is pending; otherwise a toast is shown. Any other result code cancels the upload.
     */
    private val getImageResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                if (mUploadCallbackBelow == null) {
                    if (mUploadCallbackAboveL != null) {
                        uploadImage(result.data)
                    } else Toast.makeText(this, "An error occurred.", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Answering null tells the page that no file was chosen.
                mUploadCallbackAboveL?.onReceiveValue(null)
                mUploadCallbackAboveL = null
            }
        }

    /**
     * The callback is empty, so the user's answer changes nothing in this activity.
     */
    private val requestNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * The chooser opens only when every requested permission is granted. For example,
     * {CAMERA=true, READ_MEDIA_IMAGES=false} contains false, so the page callback gets null and is
     * cleared.
     */
    private val requestImagePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { isGranted ->
        //check if any permission is not granted then not open the image chooser
        if (isGranted.containsValue(false)) {
            mUploadCallbackAboveL?.onReceiveValue(null)
            mUploadCallbackAboveL = null
            Toast.makeText(
                this@MainActivity,
                "Permissions not granted. Action could not be performed",
                Toast.LENGTH_LONG
            ).show()

        } else {
            showImageChooser()
        }
    }

    /**
     * binding must be inflated and set before setListeners and setupWebView touch its views.
     * getExtras runs before the version request, so userToken is ready when loadWebView runs in
     * its callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        registerNetworkState()
        setBackNavigation()
        initFCM()
        getExtras()
        setListeners()
        setupWebView()
        checkNotificationPermission()
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
        val params = JSONObject()
        params.put("appVersion", version)
        params.put("deviceType", "Android")
        Log.i(tag, String.format("Request: %s", params.toString()))

        val endpoint = "https://app.example/api/AppVersion/checkLastVersion"
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, endpoint, params,
            {
                Log.i(tag, String.format("Response: %s", it.toString()))
                // toBoolean is true only for "true" in any letter case. So "true" or "TRUE" loads
                // the web app, while "false", "1" or any other string opens the update screen.
                val newVersion = it["payload"]
                if ((newVersion as String).toBoolean()) {
                    loadWebView()
                } else {
                    val intent = Intent(
                        this@MainActivity,
                        UpdateScreenActivity::class.java
                    )
                    // If UpdateScreenActivity is already on the back stack, the activities above
                    // it are cleared and the existing instance receives the intent.
                    intent.flags =
                        (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
            },
            { error ->
                Log.i(tag, String.format("Error: %s", error.toString()))
                // A network or server error still loads the web app, so a failed check does not
                // block the user.
                loadWebView()
            }
        )
        // The request runs asynchronously, so onCreate returns before any page is loaded.
        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent is needed because getExtras reads intent, which would otherwise still return
        // the launching intent. The page then reloads with the new token, and the new notification
        // string is written at the next page start.
        setIntent(intent)
        getExtras()
        loadWebView()
    }


    /**
     * The token arrives asynchronously. Pages that finish before it arrives receive nothing until
     * a later onPageFinished.
     */
    private fun initFCM() {
        //Get Firebase Cloud Messaging Token
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                fcmToken = task.result
                Log.i(tag, "FCM Push token received")
            } else {
                Log.w(tag, "FCM getInstanceId failed", task.exception)
            }
        }
    }

    private fun getExtras() {
        // Both fields are overwritten on each call, so a new intent without these extras sets them
        // to null.
        newNotification = intent.getStringExtra("etPushObject")
        userToken = intent.getStringExtra("userToken")
    }

    private fun setListeners() {
        //reload button
        binding.btnReload.setOnClickListener {
            // The progress bar stays visible and the button stays disabled until onReceivedError
            // finds the device offline. This class resets them nowhere else.
            binding.connectionPb.visibility = View.VISIBLE
            binding.btnReload.isEnabled = false
            binding.webView.reload()
        }
    }

    private fun setupWebView() {
        //Setup WebView
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.allowFileAccess = true
        binding.webView.settings.allowContentAccess = true
        binding.webView.settings.setSupportZoom(true)
        binding.webView.webChromeClient = object : WebChromeClient() {
            // Returning true tells the WebView that the app will answer valueCallback later. The
            // callback is stored and the permission flow starts.
            override fun onShowFileChooser(
                webView: WebView?,
                valueCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                //Set callback on file upload
                mUploadCallbackAboveL = valueCallback
                takePhoto()
                return true
            }
        }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Runs at every page start, so each loaded page marks its localStorage with the
                // platform.
                view.loadUrl("javascript:window.localStorage.setItem('mobile', 'Android')")

                // The notification is written at page start, or at onPageCommitVisible if it is
                // still pending. Setting it to null after the first write means it is stored once
                // per intent. JSONObject.quote turns a"b into "a\"b", a valid JavaScript string
                // literal.
                if (!newNotification.isNullOrBlank()) {
                    //Save notificationData as soon as the page begins to load
                    binding.webView.loadUrl("javascript:window.localStorage.setItem('etPushObject', ${JSONObject.quote(newNotification)})")
                    newNotification = null
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // While a token is known, every finished page gets fcmTokenCallBack called with it
                // and the token stored in localStorage.
                if (!fcmToken.isNullOrEmpty()) {
                    view.loadUrl("javascript:fcmTokenCallBack('$fcmToken')")
                    view.loadUrl("javascript:window.localStorage.setItem('fcmToken', '$fcmToken')")
                }
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                if (!newNotification.isNullOrBlank()) {
                    //Save notificationData in the page's localStorage
                    binding.webView.loadUrl("javascript:window.localStorage.setItem('etPushObject', ${JSONObject.quote(newNotification)})")
                    newNotification = null
                }
                // The offline overlay is hidden only when connected. Otherwise it stays as
                // onReceivedError left it.
                if (NetworkState.isNetworkConnected()) {
                    binding.rlConnection.visibility = View.GONE
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // The overlay appears only for errors while offline. Errors while connected leave
                // the UI unchanged.
                if (!NetworkState.isNetworkConnected()) {
                    binding.connectionPb.visibility = View.GONE
                    binding.btnReload.isEnabled = true
                    binding.rlConnection.visibility = View.VISIBLE
                }
            }
        }

        // Page scripts reach JavaScriptInterface through the global name "Android".
        binding.webView.addJavascriptInterface(JavaScriptInterface(applicationContext), "Android")

        binding.webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            if (url.startsWith("blob")) {
                binding.webView.loadUrl(
                    JavaScriptInterface.getBase64StringFromBlobUrl(url)
                )
            } else {

                // Passing the WebView's cookies lets the DownloadManager request carry the same
                // session as the page.
                val cookie = CookieManager.getInstance().getCookie(url)

                try {
                    val request = DownloadManager.Request(Uri.parse(url))
                    request.setMimeType(mimetype)
                    request.addRequestHeader("cookie", cookie)
                    request.addRequestHeader("User-Agent", userAgent)
                    request.setDescription("Downloading file...")
                    // guessFileName derives a name from the content disposition, URL and MIME
                    // type. The same name is used for the title and the saved file.
                    request.setTitle(
                        URLUtil.guessFileName(
                            url,
                            contentDisposition,
                            mimetype
                        )
                    )
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // The file is saved in the public Downloads directory, and the system
                    // notification stays after completion.
                    request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(
                            url,
                            contentDisposition,
                            mimetype
                        )
                    )
                    request.allowScanningByMediaScanner()
                    val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager?
                    dm!!.enqueue(request)
                    Toast.makeText(this, "Downloading File", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(this, "Download Fail", Toast.LENGTH_LONG).show()
                    Log.e(tag, "Download error: $e")
                }
            }
        }
    }

    /**
     * Loads the routing page and adds userToken as the mfa_code query parameter when present. The
     * log line records only whether a token exists.
     */
    private fun loadWebView() {
        if (!userToken.isNullOrEmpty()) {
            binding.webView.loadUrl("https://app.example/routing?mfa_code=" + userToken)
        } else {
            binding.webView.loadUrl("https://app.example/routing")
        }
        Log.i(tag, "TokenManagement: Token -> " + if (userToken.isNullOrEmpty()) "none" else "present")
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asking for notification permission
            if (!PermissionsUtil.checkPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            ) {

                PermissionsUtil.showRequestPermissionAlert(
                    requestNotificationPermissionLauncher,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            }
        }
    }

    private fun takePhoto() {
        // From API 33 the image permission is READ_MEDIA_IMAGES; older versions request
        // WRITE_EXTERNAL_STORAGE. Both sets include CAMERA for the capture option.
        val requiredPermissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA
            )
        }  else {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
        }

        //Check permission before showing the image chooser
        if (PermissionsUtil.checkPermissions(
                this@MainActivity, requiredPermissions
            )
        ) {
            showImageChooser()
        } else {
            PermissionsUtil.showRequestPermissionsAlerts(
                requestImagePermissionsLauncher, requiredPermissions
            )
        }
    }

    private fun showImageChooser() {
        // This authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException, which this catch does not handle.
        val authority = applicationContext.packageName + ".fileprovider"
        try {
            // If createImageFile throws IOException, imageUri keeps its previous value, and the
            // camera intent gets that value.
            imageUri = FileProvider.getUriForFile(this, authority, createImageFile())
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val cameraIntents = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
            MediaStore.EXTRA_OUTPUT, imageUri
        )
        val galleryIntent = Intent(
            Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        // The gallery pick is the chooser's main intent. The camera capture is added as an extra
        // option through EXTRA_INITIAL_INTENTS.
        val chooserIntent =
            Intent.createChooser(galleryIntent, "Image Chooser").putExtra(
                Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cameraIntents)
            )
        getImageResult.launch(chooserIntent)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // createTempFile appends random digits after the timestamp prefix, so two files made in
        // the same second still get different names.
        val timeStamp =
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // Returns null when shared storage is unavailable, and the !! then throws
        // NullPointerException.
        val imageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val imageFile = File.createTempFile("JPEG_${timeStamp}_", ".jpg", imageDir!!)
        currentPhotoPath = imageFile.absolutePath
        return imageFile
    }

    /**
     * A gallery pick returns its URI in data.data, while a camera capture written to EXTRA_OUTPUT
     * usually returns none. In that case imageUri is used. If neither exists, the page gets null.
     */
    private fun uploadImage(data: Intent?) {
        var result: Uri? = null
        if (data != null) {
            result = data.data
        }
        if (result != null) {
            mUploadCallbackAboveL?.onReceiveValue(arrayOf(result))
            mUploadCallbackAboveL = null
        } else if (imageUri != null) {
            mUploadCallbackAboveL?.onReceiveValue(arrayOf(imageUri!!))
            mUploadCallbackAboveL = null
        } else {
            mUploadCallbackAboveL?.onReceiveValue(null)
            mUploadCallbackAboveL = null
        }
    }

    private fun registerNetworkState() {
        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback is registered with a default NetworkRequest. It must be unregistered in
        // onDestroy to pair with this call.
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().build(),
            networkState
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkState)
    }

    private fun setBackNavigation() {
        //Setup webView back navigation
        onBackPressedDispatcher.addCallback(this) {
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            } else {
                finish()
            }
        }
    }
}
