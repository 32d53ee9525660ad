package com.torvelin.mytour.ui

import android.webkit.WebChromeClient

/**
 * Adds nothing to WebChromeClient; it is open so subclasses can override callbacks.
 */
open class MyWebChromeClient : WebChromeClient() {
}
