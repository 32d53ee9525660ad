package com.torvelin.mytour

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

class SplashScreenActivity : AppCompatActivity() {
    private val TAG = this.javaClass.simpleName
    var userToken: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Forwarded as-is so a notification payload reaches MainActivity; null when launched
        // another way.
        intent.putExtra("etPushObject", getIntent().getStringExtra("etPushObject"))

        // A data string of length 30 yields the 5 characters at indices 24 to 28; one of 25
        // characters or fewer yields an empty token.
        if (getIntent()?.data != null) {
            // The token follows a fixed 24-character prefix and drops the trailing character
            userToken =
                getIntent()?.data.toString().drop(24).dropLast(1)
            intent.putExtra("userToken", userToken)
            Log.i(TAG, "token Splash token: $userToken")
        }

        // After one second on the main thread, MainActivity starts and this screen finishes, so
        // Back does not return here.
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(intent)
            finish()
        }, 1000)

    }
}
