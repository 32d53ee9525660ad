package com.torvelin.mytour.utils

/**
 * Compile-time constants; Urls holds the portal base address.
 */
object Constants {

    object Urls {

        const val baseUrl =
            "https://portal.example/routing"
    }
}
