/*
 * Shows a full-screen splash, starts Crashlytics, then after a fixed delay opens HomeActivity or
 * IntroScreen depending on a saved flag. The splash finishes itself, so Back does not return to
 * it.
 */
package com.vt.vidcrabber

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

/**
 * Full-screen splash that opens the intro or the home screen after a delay.
 */
class FullscreenActivity : AppCompatActivity() {

    /**
     * Delay in milliseconds, so 4000 means four seconds before the next screen opens.
     */
    private val SPLASH_DELAY = 4000L
    /**
     * Created while the activity is built on the main thread, so the runnable runs on the UI
     * thread.
     */
    private val mHandler = Handler()
    private val mOpenNextScreenRunnable = Runnable {
        // Reads SkipIntro from a preference file named after the package, not the AppPreference
        // file. An absent key counts as false, so the intro opens until the key is saved as true.
        if (getSharedPreferences(
                this.packageName,
                MODE_PRIVATE
            ).getBoolean("SkipIntro", false)
        ) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this.applicationContext, IntroScreen::class.java))
            finish()
        }


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Fullscreen layout
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // The title and fullscreen flags are set before this call because requestWindowFeature
        // must come before content is set.
        setContentView(R.layout.activity_fullscreen)

        Fabric.with(this, Crashlytics())

        mHandler.postDelayed(mOpenNextScreenRunnable, SPLASH_DELAY)
    }

    override fun onDestroy() {
        // Leaving the splash before the delay ends opens no next screen.
        mHandler.removeCallbacks(mOpenNextScreenRunnable)
        super.onDestroy()
    }
}
