/*
 * Walks the screens outside the download flow. It covers the splash's 4 s delay and its choice of
 * intro or home by the SkipIntro flag, the two-page intro, the first-launch FAQ dialog, and the
 * share and store links. It also covers the tutorial dialog, the report form's checks and mail
 * intent, and the double back press to exit. Timed behaviour is checked by advancing the main
 * looper with idle(millis), and started activities are read from Robolectric's record instead of
 * being launched.
 */
package com.vt.vidcrabber

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView
import kotlinx.android.synthetic.main.activity_home_screen.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Reads the preferences file named after the package, where the intro's SkipIntro flag is read
     * and written.
     */
    private val introPreferences get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)

    private fun skipIntro() = introPreferences.getBoolean("SkipIntro", false)

    @Test
    fun splashOpensIntroAfterFourSecondsThenHomeOnceIntroIsSkipped() {
        val splash = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
        // At 3900 ms nothing has started; the next 100 ms reach 4000 ms, when the intro starts and
        // the splash finishes.
        idle(3900)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(100)
        assertEquals(IntroScreen::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        // With the flag set, the same delay leads to HomeActivity instead.
        introPreferences.edit().putBoolean("SkipIntro", true).apply()
        val again = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
        idle(4000)
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)

        val left = Robolectric.buildActivity(FullscreenActivity::class.java).setup()
        // Back is pressed and the activity destroyed before 4 s, so passing the delay must start
        // nothing.
        left.get().onBackPressed()
        left.pause().stop().destroy()
        idle(4000)
        assertNull(shadowOf(left.get()).nextStartedActivity)
    }

    @Test
    fun introPagesThroughNextAndDoneThenIsSkipped() {
        val intro = Robolectric.buildActivity(IntroScreen::class.java).setup().get()
        val pager = intro.findViewById<ViewPager>(R.id.introPager)
        val action = intro.findViewById<Button>(R.id.action)
        // The intro has two pages. Next moves to page 1 and relabels the button Done, and only
        // Done sets SkipIntro and opens HomeActivity.
        assertEquals(2, pager.adapter!!.count)
        assertEquals("Next", action.text)
        action.performClick()
        assertEquals(1, pager.currentItem)
        assertEquals("Done", action.text)
        assertFalse(skipIntro())
        action.performClick()
        assertTrue(skipIntro())
        assertTrue(intro.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)

        // Once skipped, the intro finishes at once and forwards to HomeActivity.
        val later = Robolectric.buildActivity(IntroScreen::class.java).setup().get()
        assertTrue(later.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
    }

    @Test
    fun faqOpensOnFirstLaunchOnlyAndTogglesAnswers() {
        // The first HomeActivity in the test shows the FAQ dialog unprompted.
        home()
        val faq = ShadowDialog.getLatestDialog()
        assertTrue(faq.isShowing)
        val answer = faq.findViewById<TextView>(R.id.tvAns2)
        assertEquals(View.GONE, answer.visibility)
        // Tapping question 2 shows its answer and leaves answer 1 hidden; a second tap hides it
        // again.
        faq.findViewById<View>(R.id.tvQus2).performClick()
        assertEquals(View.VISIBLE, answer.visibility)
        assertEquals(View.GONE, faq.findViewById<View>(R.id.tvAns1).visibility)
        faq.findViewById<View>(R.id.tvQus2).performClick()
        assertEquals(View.GONE, answer.visibility)
        faq.findViewById<View>(R.id.faqClose).performClick()
        assertFalse(faq.isShowing)

        // Reset, so a null latest dialog proves the second HomeActivity opened none.
        ShadowDialog.reset()
        val second = home()
        assertNull(ShadowDialog.getLatestDialog())
        // The FAQ stays reachable from its own entry.
        second.faqLayout.performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvQus1) != null)
    }

    @Test
    fun shareAppAndMoreAppsOpenTheStore() {
        val home = home()
        home.share.performClick()
        // Sharing the app goes through a chooser with a plain-text store link ending in the
        // package id.
        val text = chosen(home)
        assertEquals("text/plain", text.type)
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.vt.vidcrabber"))

        home.moreAppsLayout.performClick()
        // More apps starts the store page directly, without a chooser.
        val store = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.startsWith("https://play.google.com/store/apps/dev"))
    }

    @Test
    fun howItWorksPlaysTheTutorialUntilClosedOrBack() {
        val home = home()
        // Opening the tutorial starts playback.
        home.howLayout.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val view = dialog.findViewById<YouTubePlayerView>(R.id.youtubePlayerView)
        val player = view.player!!
        assertEquals("qXYHKQtlnpE", player.videoId)
        assertTrue(player.playing)
        // Closing stops playback, drops the player and dismisses the dialog.
        dialog.findViewById<View>(R.id.howClose).performClick()
        assertFalse(player.playing)
        assertNull(view.player)
        assertFalse(dialog.isShowing)

        home.howLayout.performClick()
        val again = ShadowAlertDialog.getLatestAlertDialog().findViewById<YouTubePlayerView>(R.id.youtubePlayerView)
        val replay = again.player!!
        // Back with the tutorial open also stops playback and drops the player.
        home.onBackPressed()
        assertFalse(replay.playing)
        assertNull(again.player)
    }

    @Test
    fun reportChecksEachFieldInOrderThenOpensMail() {
        val home = home()
        home.reportLayout.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        fun field(id: Int) = dialog.findViewById<EditText>(id)
        // Taps send and returns the latest toast, so each step sees the first rule that still
        // fails.
        fun send(): CharSequence? {
            dialog.findViewById<View>(R.id.tvReport).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        // Fields are checked in this order: email, email format, link, link format, message; each
        // toast names the first failing one.
        assertEquals("Please Enter Email Address", send())
        field(R.id.emailEditText).setText("someone@")
        assertEquals("Please Enter Valid Email Address", send())
        field(R.id.emailEditText).setText("someone@mail.example")
        assertEquals("Please Enter Link", send())
        field(R.id.linkEditText).setText("not a link")
        assertEquals("Please Enter Valid Link", send())
        field(R.id.linkEditText).setText("https://vimeo.com/1")
        assertEquals("Please Enter Message", send())
        field(R.id.messageEditText).setText("It stops")
        // Reset, so a valid form is shown to raise no toast.
        ShadowToast.reset()
        send()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        val mail = chosen(home)
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The send intent carries a mailto: selector.
        assertEquals("mailto:", mail.selector!!.dataString)
        assertEquals("reports@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Video Link : https://vimeo.com/1"))

        // Robolectric now resolves started intents. With no mail app installed the start fails,
        // and the activity shows its no-email-client toast.
        shadowOf(app).checkActivities(true)
        home.reportLayout.performClick()
        val again = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        again.findViewById<EditText>(R.id.emailEditText).setText("someone@mail.example")
        again.findViewById<EditText>(R.id.linkEditText).setText("https://vimeo.com/1")
        again.findViewById<EditText>(R.id.messageEditText).setText("It stops")
        again.findViewById<View>(R.id.tvReport).performClick()
        assertEquals("There is no email client installed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val home = home()
        // The first press only warns.
        home.onBackPressed()
        assertEquals("Please click back again to exit", ShadowToast.getTextOfLatestToast())
        // After 2000 ms the first press no longer counts, so the next press warns again.
        idle(2000)
        ShadowToast.reset()
        home.onBackPressed()
        assertEquals("Please click back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        // The third press comes within two seconds of the second and finishes the activity.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }
}
