/*
 * Checks how HomeActivity fills its link field and turns page links into video URLs and titles,
 * using a local PageServer whose paths carry each supported site's name. setUp makes AsyncTask
 * work run at once, so go() and each lookup have their results after one idle(). A resolved link
 * ends with the preview and the download panel showing. Empty, unsupported and unresolvable links
 * end in a toast or a dialog instead.
 */
package com.vt.vidcrabber

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import kotlinx.android.synthetic.main.activity_home_screen.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinkJobsTest {
    /**
     * BASE becomes the server address, so resolved URLs point back here. The pages cover og:video,
     * og:video:url and og:video:secure_url, a page with only video tags, a player page with a url
     * inside script JSON, and pages whose og:type is not a video.
     */
    private val server = PageServer(mapOf(
        "/facebook.com/clip.html" to ogPage("og:type" to "video", "og:video" to "BASE/media/fb.mp4",
            "og:description" to "Sunset over the bay, filmed"),
        "/instagram.com/p/Ab_1/" to ogPage("og:type" to "video.other", "og:video" to "BASE/media/insta.mp4",
            "og:title" to "Cat", "og:description" to "not this one"),
        "/tiktok.com/@me/video/1" to "<html><body><video src=\"BASE/media/tt.mp4\"></video><video src=\"BASE/x.mp4\"></video></body></html>",
        "/vimeo.com/42" to ogPage("og:type" to "video", "og:video:url" to "BASE/player/42", "og:title" to "Vimeo clip"),
        "/player/42" to "<html><script>var c = {\"id\":42,\"url\":\"BASE/media/vimeo.mp4\",\"q\":1};</script></html>",
        "/facebook.com/private.html" to ogPage("og:type" to "website", "og:title" to "Private"),
        "/dailymotion.com/v1" to ogPage("og:type" to "video", "og:video:url" to "BASE/media/dm.mp4",
            "og:video:secure_url" to "BASE/media/secure.mp4", "og:title" to "A very long video title"),
        "/dailymotion.com/v2" to ogPage("og:type" to "video", "og:video:secure_url" to "BASE/media/secure.mp4"),
        "/dailymotion.com/none" to ogPage("og:type" to "article", "og:video:url" to "BASE/media/dm.mp4")
    ))

    @Before
    fun setUp() = runTasksAtOnce()

    @After
    fun tearDown() = server.close()

    /**
     * Puts the text on the system clipboard as plain text, where paste and resume read it.
     */
    private fun clip(text: String) = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("link", text))

    @Test
    fun pasteResumeAndClearFillTheLinkField() {
        val link = "https://www.facebook.com/watch/?v=10"
        clip(link)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        // The copied link is already in the field once the activity is set up.
        assertEquals(link, home.urlEditText.text.toString())
        home.clearUrl.performClick()
        assertEquals("", home.urlEditText.text.toString())
        clip("  any text  ")
        home.pasteLink.performClick()
        // Pasted text is trimmed, so "  any text  " becomes "any text".
        assertEquals("any text", home.urlEditText.text.toString())

        home.urlEditText.setText("typed")
        clip("https://www.youtube.com/watch?v=1")
        controller.pause().resume()
        // On resume, a YouTube link on the clipboard does not replace typed text, while a Vimeo
        // link does.
        assertEquals("typed", home.urlEditText.text.toString())
        clip("https://vimeo.com/7")
        controller.pause().resume()
        assertEquals("https://vimeo.com/7", home.urlEditText.text.toString())
    }

    @Test
    fun goResolvesAFacebookPageToItsVideo() {
        val home = home()
        go(home, "${server.base}/facebook.com/clip.html")
        assertEquals("${server.base}/media/fb.mp4", shadowOf(home.videoPreview).lastLoadedUrl)
        // The title comes from og:description cut to 15 characters: "Sunset over the bay, filmed"
        // becomes "Sunset over the".
        assertEquals("Sunset over the", home.videoTitle)
        assertEquals(View.VISIBLE, home.downloadLayout.visibility)
        assertEquals(View.VISIBLE, home.videoPreview.visibility)
        assertEquals(View.GONE, home.videoProgress.visibility)
    }

    @Test
    fun goResolvesInstagramTikTokAndVimeoPages() {
        val home = home()
        go(home, "${server.base}/instagram.com/p/Ab_1/")
        assertEquals("${server.base}/media/insta.mp4", home.videoUrl)
        // og:title wins over og:description when both are present.
        assertEquals("Cat", home.videoTitle)
        go(home, "${server.base}/tiktok.com/@me/video/1")
        // Of the two video tags, the first src is used; the page has no title, so a default
        // beginning with Video is expected.
        assertEquals("${server.base}/media/tt.mp4", shadowOf(home.videoPreview).lastLoadedUrl)
        assertTrue(home.videoTitle!!.startsWith("Video"))
        go(home, "${server.base}/vimeo.com/42")
        // og:video:url leads to the player page, where the url field inside the script is taken.
        assertEquals("${server.base}/media/vimeo.mp4", home.videoUrl)
        assertEquals("Vimeo clip", home.videoTitle)
        assertEquals(View.VISIBLE, home.downloadLayout.visibility)
    }

    @Test
    fun goRejectsEmptyUnsupportedAndUnreachableLinks() {
        val home = home()
        go(home, "")
        assertEquals("Invalid Url", ShadowToast.getTextOfLatestToast())

        go(home, "https://www.youtube.com/watch?v=1")
        // A link without a supported site name gets the No support dialog.
        assertEquals("No support", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // og:type website gives no video, so the link is reported unreachable and the earlier
        // video URL is cleared.
        go(home, "${server.base}/facebook.com/private.html")
        val unreachable = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Unreachable Link", shadowOf(unreachable).title)
        assertEquals("", home.videoUrl)
        assertEquals(View.INVISIBLE, home.downloadLayout.visibility)
        // The negative button opens the report dialog and empties the link field; idle() lets the
        // dialog show.
        unreachable.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        val report = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(report.isShowing && report.findViewById<View>(R.id.tvReport) != null)
        assertEquals("", home.urlEditText.text.toString())
    }

    @Test
    fun dailyMotionLookupGivesTheVideoUrlAndTitleOrNothing() {
        val found = mutableListOf<Pair<String, String>>()
        for (page in listOf("v1", "v2", "none")) {
            // The callback's pair is recorded for each page, with idle() delivering it before the
            // next lookup.
            JsoupUrlParseHelper.getDailyMotionVideoUrl("${server.base}/dailymotion.com/$page") { url, title -> found += url to title }
            idle()
        }
        // v1 has both URLs and the plain og:video:url is taken; its title is cut to 15 characters.
        assertEquals("${server.base}/media/dm.mp4" to "A very long vid", found[0])
        assertEquals("${server.base}/media/secure.mp4", found[1].first)
        // v2 has only a secure URL and no title, so a default title beginning with DailyMotion is
        // used.
        assertTrue(found[1].second.startsWith("DailyMotion"))
        // An article page still calls back, with two empty strings.
        assertEquals("" to "", found[2])
    }
}
