package com.vt.vidcrabber

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPausedAsyncTask

val app get() = RuntimeEnvironment.getApplication()

fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun grantStorage() = shadowOf(app).grantPermissions(*DynamicPermission.PERMISSIONS_STORAGE)

/** Types the link into the home screen's field, taps Go and lets the result arrive. */
fun go(home: HomeActivity, link: String) {
    home.findViewById<EditText>(R.id.urlEditText).setText(link)
    home.findViewById<View>(R.id.goLink).performClick()
    idle()
}

/** AsyncTask work runs at once on the calling thread; its result still waits for idle(). */
fun runTasksAtOnce() = ShadowPausedAsyncTask.overrideExecutor { it.run() }

/**
 * The folder the app saves to, Downloads/<app_name>/, emptied. As on a device, one external storage
 * holds the public folders, which Robolectric keeps apart; it is fixed, as FileProvider keeps its
 * roots for the life of the process.
 */
fun downloadFolder(): File {
    val storage = File("target/sdcard").absoluteFile.toPath()
    ShadowEnvironment.setExternalStorageDirectory(storage)
    ShadowEnvironment.setExternalStoragePublicDirectory(storage)
    return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), app.getString(R.string.app_name))
        .apply { deleteRecursively() }
}

/** The intent inside the chooser that the activity started last. */
fun chosen(activity: Activity): Intent {
    val chooser = shadowOf(activity).nextStartedActivity
    require(chooser.action == Intent.ACTION_CHOOSER) { "not a chooser: $chooser" }
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
}

fun ogPage(vararg properties: Pair<String, String>) = properties.joinToString(
    "", "<html><head>", "</head><body></body></html>"
) { (name, content) -> "<meta property=\"$name\" content=\"$content\">" }

/** Serves the given pages on 127.0.0.1; BASE in a page becomes the server's address. */
class PageServer(pages: Map<String, String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val page = pages[exchange.requestURI.path]?.replace("BASE", base)
            val body = (page ?: "no such page").toByteArray()
            exchange.sendResponseHeaders(if (page == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
