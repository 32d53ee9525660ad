/*
 * Inflates activity_main once and hands callers its root FrameLayout along with the WebView, the
 * connection overlay, the overlay's progress bar and the reload button as fields, so no further
 * lookups are needed.
 */
package com.torvelin.mytour.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.torvelin.mytour.R

/**
 * The view binding of activity_main, as Android's build would generate it.
 */
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val webView: WebView,
    val rlConnection: RelativeLayout,
    val connectionPb: ProgressBar,
    val btnReload: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // A null parent with attachToRoot false leaves the root unattached, and each !! below
            // throws if the layout lacks that id.
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            return ActivityMainBinding(
                root,
                root.findViewById<WebView>(R.id.webView)!!,
                root.findViewById<RelativeLayout>(R.id.rlConnection)!!,
                root.findViewById<ProgressBar>(R.id.connectionPb)!!,
                root.findViewById<Button>(R.id.btnReload)!!
            )
        }
    }
}
