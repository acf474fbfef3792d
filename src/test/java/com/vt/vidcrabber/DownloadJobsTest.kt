/*
 * Drives HomeActivity's download flow against Robolectric's DownloadManager. A local PageServer
 * page is resolved to a video link, and the download's polling work is collected in a list instead
 * of running. Each test then sets the enqueued request's status and sizes and runs that work
 * itself. Other tests put files into the download folder, with modification times a minute apart,
 * and check the last-download panel, the history screen and the content URIs handed to choosers.
 * The order resolve, hold, tap, set status, run, idle() is what makes each outcome deterministic.
 */
package com.vt.vidcrabber

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.R as MaterialR
import java.io.File
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.activity_home_screen.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    /**
     * Each path contains a site's name, and BASE becomes the server's address, so the resolved
     * video URL points back at this server.
     */
    private val server = PageServer(mapOf(
        "/facebook.com/clip.html" to ogPage("og:type" to "video", "og:video" to "BASE/media/fb.mp4",
            "og:description" to "Match 1/2 highlights"),
        "/facebook.com/next.html" to ogPage("og:type" to "video", "og:video" to "BASE/media/next.mp4",
            "og:description" to "Second clip")
    ))
    /**
     * Holds the tasks captured by the executor override set in resolved(). A test runs or polls
     * them itself, so polling sees whatever status the test set beforehand.
     */
    private val held = mutableListOf<Runnable>()

    /**
     * Set up once per test instance; downloadFolder() empties the app's Downloads folder, so each
     * test starts with no saved files.
     */
    private val folder = downloadFolder()

    @After
    fun tearDown() = server.close()

    /** Resolves the served clip, then holds the download's polling task until the test lets it go. */
    private fun resolved(): HomeActivity {
        // Link resolution has to finish inside go(), so tasks run at once here. Tasks are
        // collected into held only afterwards; otherwise the resolving task would be held too and
        // no video would be found.
        runTasksAtOnce()
        val home = home()
        go(home, "${server.base}/facebook.com/clip.html")
        ShadowPausedAsyncTask.overrideExecutor { held += it }
        return home
    }

    /** Runs a held polling task on a thread of its own, which has to end within 5 s. */
    private fun poll(task: Runnable) {
        // A daemon thread with a 5000 ms join turns a polling loop that never exits into a failed
        // assertion instead of a hung test.
        val thread = Thread(task).apply { isDaemon = true; start(); join(5000) }
        assertFalse("polling never ends", thread.isAlive)
    }

    private fun snackbarText(home: HomeActivity) =
        home.window.decorView.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString()

    /**
     * The inner shadowOf gives Robolectric's DownloadManager, which looks up the request by the
     * activity's current downloadID. The outer one exposes that request's URI and destination,
     * plus the status and byte counts a test can set.
     */
    private fun request(home: HomeActivity) =
        shadowOf(shadowOf(home.getSystemService(DownloadManager::class.java)).getRequest(home.downloadID))

    private fun files(vararg names: String): List<File> {
        // Files get modification times one minute apart in argument order, so the last name is the
        // newest; each file's content is its own name.
        folder.mkdirs()
        return names.mapIndexed { i, name ->
            File(folder, name).apply { writeText(name); setLastModified(1_700_000_000_000L + i * 60_000L) }
        }
    }

    /**
     * Builds the content URI expected for a saved file from the provider authority, the downloads
     * path, and the encoded app name and file name. For example, newest.mp4 ends in /newest.mp4.
     */
    private fun uri(file: File) = "content://com.vt.vidcrabber.provider/downloads/" +
        Uri.encode(app.getString(R.string.app_name)) + "/" + Uri.encode(file.name)

    @Test
    fun downloadAsksForStorageThenSavesTheVideo() {
        val home = resolved()
        // Storage is not granted yet, so the tap asks for it with REQUEST_EXTERNAL_STORAGE and the
        // progress panel stays hidden.
        home.downloadLayout.performClick()
        assertEquals(DynamicPermission.REQUEST_EXTERNAL_STORAGE, shadowOf(home).lastRequestedPermission.requestCode)
        assertEquals(View.GONE, home.currentDownloadLayout.visibility)

        grantStorage()
        // The permission result is passed to the callback by hand, with one grant per requested
        // permission.
        home.onRequestPermissionsResult(DynamicPermission.REQUEST_EXTERNAL_STORAGE, DynamicPermission.PERMISSIONS_STORAGE,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val request = request(home)
        assertEquals("${server.base}/media/fb.mp4", request.uri.toString())
        // The description Match 1/2 highlights is cut to its first 15 characters, Match 1/2 highl,
        // and the slash becomes an underscore in the file name.
        val saved = File(folder, "Match 1_2 highl.mp4")
        assertEquals(saved, File(request.destination.path))
        assertEquals(View.VISIBLE, home.currentDownloadLayout.visibility)
        assertEquals("Match 1/2 highl", home.downloadingFileName.text.toString())
        assertEquals(R.drawable.video_placeholder, shadowOf(home.downloadingVideoPreview.drawable).createdFromResId)

        // No file is written by the download here, so 300 bytes are put at the destination to
        // match the 300 of 300 bytes reported below.
        saved.apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300)) }
        request.status = DownloadManager.STATUS_SUCCESSFUL
        request.totalSize = 300
        request.bytesSoFar = 300
        // The status is already successful, so each held polling task ends on its first pass;
        // idle() then delivers progress and completion to the UI.
        held.forEach { it.run() }
        idle()
        // 300 of 300 bytes reads as 100%.
        assertEquals("Downloading 100%...", home.textDownloadingProgress.text.toString())
        assertEquals(View.GONE, home.currentDownloadLayout.visibility)
        assertEquals(saved.name, home.downloadedFileName.text.toString())
        assertEquals(View.VISIBLE, home.history.visibility)
        assertEquals("File Saved In " + saved.absolutePath, snackbarText(home))
        // The snackbar action opens the saved file through a chooser.
        home.window.decorView.findViewById<View>(MaterialR.id.snackbar_action).performClick()
        val open = chosen(home)
        assertEquals("video/*", open.type)
        assertEquals(uri(saved), open.dataString)
    }

    @Test
    fun cancelRemovesTheDownloadAndAFailedOrEmptyDownloadEndsPolling() {
        // Granting first means each tap enqueues at once, with no permission prompt.
        grantStorage()
        val home = resolved()
        home.downloadLayout.performClick()
        home.downloadCancel.performClick()
        assertEquals("Download Canceled", ShadowToast.getTextOfLatestToast())
        // Cancelling removes the request from the DownloadManager.
        assertEquals(0, shadowOf(home.getSystemService(DownloadManager::class.java)).requestCount)

        // A failed status, and a running download whose total size is 0, are both expected to end
        // polling as a failure.
        for ((status, total) in listOf(DownloadManager.STATUS_FAILED to 300L, DownloadManager.STATUS_RUNNING to 0L)) {
            // Each tap queues a new polling task, so the list is cleared to leave only this
            // round's task.
            held.clear()
            home.downloadLayout.performClick()
            request(home).status = status
            request(home).totalSize = total
            // poll() runs the task on its own thread and fails if it does not end within 5 s.
            poll(held.single())
            idle()
            assertEquals(View.GONE, home.currentDownloadLayout.visibility)
            assertEquals("Download Failed", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aSecondDownloadKeepsItsOwnIdAndTitle() {
        grantStorage()
        val home = resolved()
        home.downloadLayout.performClick()
        // Kept before the second resolve, because request(home) follows the activity's current
        // downloadID.
        val first = request(home)
        runTasksAtOnce()
        go(home, "${server.base}/facebook.com/next.html")
        ShadowPausedAsyncTask.overrideExecutor { held += it }
        home.downloadLayout.performClick()
        val secondId = home.downloadID
        // Both requests complete, so whichever polling task runs sees success.
        for (request in listOf(first, request(home))) {
            request.status = DownloadManager.STATUS_SUCCESSFUL
            request.totalSize = 300
            request.bytesSoFar = 300
        }
        // The first task completes the first download. Its snackbar names the first file, while
        // the current downloadID stays that of the second download.
        held[0].run()
        idle()
        assertEquals("File Saved In " + File(folder, "Match 1_2 highl.mp4").absolutePath, snackbarText(home))
        assertEquals(secondId, home.downloadID)
        // Completing the download that owns the current ID shows a toast instead and resets the ID
        // to -1.
        held[1].run()
        idle()
        assertEquals("Download Completed...", ShadowToast.getTextOfLatestToast())
        assertEquals(-1L, home.downloadID)
    }

    @Test
    fun lastDownloadPanelOpensAndSharesTheNewestFile() {
        grantStorage()
        // Only the newer file, modified one minute later, is needed for the panel checks.
        val (_, newest) = files("older.mp4", "newest.mp4")
        val home = home()
        assertEquals(View.VISIBLE, home.downloadedLayout.visibility)
        assertEquals("newest.mp4", home.downloadedFileName.text.toString())
        // The shown date is the newest file's modification time formatted with
        // HomeActivity.dateFormat.
        assertEquals(SimpleDateFormat(HomeActivity.dateFormat).format(newest.lastModified()),
            home.downloadedFileDateAndTime.text.toString())

        home.downloadedLayout.performClick()
        val open = chosen(home)
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("video/*", open.type)
        assertEquals(uri(newest), open.dataString)
        // The viewer is given read permission on the content URI.
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        home.shareVideoDownloadedVideo.performClick()
        val share = chosen(home)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(uri(newest), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun historyListsFilesNewestFirstAndOpensSharesAndLogs() {
        grantStorage()
        runTasksAtOnce()
        val (older, newest) = files("older.mp4", "newest.mp4")
        val home = home()
        assertEquals(View.VISIBLE, home.history.visibility)
        home.history.performClick()
        // Robolectric records the started intent without launching it, so the history activity is
        // built from that intent.
        val started = shadowOf(home).nextStartedActivity
        val history = Robolectric.buildActivity(DownloadHistory::class.java, started).setup().get()
        // Advances the main looper by 100 ms before the rows are read.
        idle(100)
        assertEquals("Downloaded History", history.title)
        val rows = history.findViewById<RecyclerView>(R.id.downloadHistory)
        fun row(i: Int) = rows.getChildAt(i)
        fun name(i: Int) = row(i).findViewById<TextView>(R.id.downloadedFileName).text.toString()
        // Rows are listed newest first.
        assertEquals(listOf(newest.name, older.name), listOf(name(0), name(1)))
        assertEquals(SimpleDateFormat(HomeActivity.dateFormat).format(older.lastModified()),
            row(1).findViewById<TextView>(R.id.downloadedFileDateAndTime).text.toString())

        row(1).performClick()
        assertEquals(uri(older), chosen(history).dataString)
        row(0).findViewById<View>(R.id.shareVideo).performClick()
        assertEquals(uri(newest), chosen(history).getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        row(1).performLongClick()
        // A long click on row 1 logs its position under the tag pos.
        assertEquals("pos1", ShadowLog.getLogsForTag("pos").last().msg)
        // The home (up) menu item finishes the screen.
        history.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(history.isFinishing)
    }

    @Test
    fun historyOfAnEmptyFolderSaysSo() {
        grantStorage()
        // The folder exists but holds no files.
        folder.mkdirs()
        val home = home()
        assertEquals(View.GONE, home.history.visibility)
        home.history.performClick()
        assertEquals("Download History Empty", ShadowToast.getTextOfLatestToast())
        // No history screen is started for an empty folder.
        assertNull(shadowOf(home).nextStartedActivity)
    }
}
