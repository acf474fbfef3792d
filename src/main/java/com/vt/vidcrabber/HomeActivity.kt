/*
 * Resolves a pasted or copied social-video link into a direct video URL, previews it in a WebView,
 * and hands it to the system DownloadManager, which saves it under Downloads/<app_name>. Resolving
 * a link in the goLink branch fills videoUrl, videoTitle and downloadingVideoThumbnail, and the
 * download step later reads them, so a download only has something to fetch after a link has
 * resolved. The enqueued id goes into downloadID, which the cancel button reads and ProgressBack
 * copies before it polls progress on a background thread. Polling marshals every view change back
 * through runOnUiThread. After each completed download the newest-file panel and the history
 * button are refreshed.
 */
package com.vt.vidcrabber

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipDescription.MIMETYPE_TEXT_PLAIN
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.CursorIndexOutOfBoundsException
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.StrictMode
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.snackbar.Snackbar
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener
import java.io.File
import java.text.SimpleDateFormat
import java.util.Arrays
import kotlinx.android.synthetic.main.activity_home_screen.*
import kotlinx.android.synthetic.main.how_its_work.view.*
import org.jsoup.select.Elements

/**
 * onClick dispatches on view id for every view that onCreate registers with this activity as
 * listener; ids it does not list fall through to the empty else branch.
 */
class HomeActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Set once in onCreate to Downloads/<app_name>; getAndSetLastModifiedFile dereferences it with
     * !!, so it must be assigned before that call.
     */
    var downloadDirectory: File? = null
    /**
     * -1 means no active download; any other value is the DownloadManager id of the latest
     * enqueued request.
     */
    var downloadID: Long = -1
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Holds the resolved direct video URL, not the text the user pasted; it is loaded into the
     * preview and is what downloadVideoFromLink fetches.
     */
    var videoUrl = ""
    /**
     * Nullable because it is copied from the resolver's result; downloadVideoFromLink replaces
     * null or empty with a generated name before building the file name.
     */
    var videoTitle: String? = ""
    private lateinit var downloadUrl: String
    @JvmField
    var mYouTubePlayer: YouTubePlayer? = null
    /**
     * The view of the most recently opened how-it-works dialog, kept so back presses and a new
     * dialog can reach its player view.
     */
    private var mYouTubeDialogView: View? = null
    /**
     * Thumbnail from the last resolved link; when it is null the downloading panel shows a
     * placeholder drawable instead.
     */
    var downloadingVideoThumbnail: Bitmap? = null
    /**
     * Set by the first back press and reset by a delayed post 2000 ms later; a second press inside
     * that window exits.
     */
    var doubleBackToExitPressedOnce = false
    private lateinit var downloadManager:DownloadManager

    /**
     * Clears videoUrl and videoTitle before showing the dialog, so neither the download button nor
     * a later permission grant can start a download of the link that failed.
     */
    private fun unReachableDialog() {
        videoUrl = ""
        videoTitle = ""
        val builder = AlertDialog.Builder(this@HomeActivity)
        builder.setMessage(
            "This video has privacy settings and we are not able to access it.\nSorry for inconvenience!"
        )
        builder.setTitle("Unreachable Link")
        builder.setNeutralButton("Ok") { dialogInterface: DialogInterface, i: Int ->
            downloadLayout.visibility = View.INVISIBLE
            videoProgress.visibility = View.GONE
            videoPreview.visibility = View.GONE
            urlEditText.setText("")
            dialogInterface.dismiss()
        }
        // Resets the screen the same way as "Ok" and then opens the report dialog, whose link
        // field is prefilled from the clipboard.
        builder.setNegativeButton("Report a Problem") { dialogInterface: DialogInterface, i: Int ->
            downloadLayout.visibility = View.INVISIBLE
            videoProgress.visibility = View.GONE
            videoPreview.visibility = View.GONE
            urlEditText.setText("")
            showReportDialog()
            dialogInterface.dismiss()
        }
        builder.show()
    }

    /**
     * Shows or hides the preview WebView and its progress spinner together; the safe calls skip a
     * view that is not present.
     */
    private fun changeVisibilityOfVideoPreview(visibility: Int) {
        videoPreview?.visibility = visibility
        videoProgress?.visibility = visibility
    }

    /**
     * Returns the content attribute taken from the matched elements, or an empty string when the
     * elements object is null.
     */
    private fun checkDataExists(elements: Elements?): String {
        return elements?.attr("content") ?: ""
    }

    /**
     * Turns a title into a file name by replacing '/', '\\' and the NUL character with '_' and
     * appending ".mp4", for example "a/b\\c" becomes "a_b_c.mp4" and a null title gives ".mp4".
     * The download destination and the success snackbar both rebuild the path through this
     * function, so the two stay in step.
     */
    private fun videoFileName(title: String?): String {
        return title.orEmpty().replace('/', '_').replace('\\', '_').replace('\u0000', '_') + ".mp4"
    }

    private val TAG = "HomeActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before content is added, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_home_screen)
        // Starting state: no preview, no download button and no progress panel until a link
        // resolves or a download starts.
        changeVisibilityOfVideoPreview(View.GONE)
        downloadLayout.visibility = View.INVISIBLE
        loadAds()
        this.currentDownloadLayout.visibility = View.GONE
        this.downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Must match the folder given to setDestinationInExternalPublicDir in
        // downloadVideoFromLink, because history, the newest-file panel and the success snackbar
        // all look for downloads here.
        downloadDirectory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "/" + getString(R.string.app_name)
        )
        // Hidden unless storage permission is held and the folder lists at least one entry.
        checkHistoryVisibility()
        this.pasteLink.setOnClickListener(this)
        this.history.setOnClickListener(this)
        this.goLink.setOnClickListener(this)
        this.clearUrl.setOnClickListener(this)
        this.downloadLayout.setOnClickListener(this)
        this.share.setOnClickListener(this)
        this.moreAppsLayout.setOnClickListener(this)
        this.howLayout.setOnClickListener(this)
        this.faqLayout.setOnClickListener(this)
        this.reportLayout.setOnClickListener(this)
        this.ivVTlogo.setOnClickListener(this)
        this.urlEditText.setOnClickListener(this)
        this.downloadCancel.setOnClickListener(this)
        this.shareVideoDownloadedVideo.setOnClickListener(this)
        // Configures the preview WebView, which only exists after setContentView above.
        initWebViewFacebookView()
        // Runs after downloadDirectory is assigned, which the !! inside requires.
        getAndSetLastModifiedFile()
        //----------get the object for the appsharedpref class----
        val appPreference = AppPreference(applicationContext)
        //----display the dialog only first time-----------------------
        if (appPreference.readBoolean("isFirstTime", true)) {
            showFaqDialog()
            appPreference.writeBoolean("isFirstTime", false)
        }
    }

    /**
     * listFiles returns null when the folder does not exist or cannot be read; both that case and
     * an empty listing hide the history button.
     */
    private fun checkHistoryVisibility() {
        if (DynamicPermission.checkDynamicPermission(this, DynamicPermission.PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE)) {
            if (downloadDirectory == null || downloadDirectory?.listFiles() == null || downloadDirectory?.listFiles()?.isEmpty()!!) {
                history.visibility = View.GONE
            } else {
                history.visibility = View.VISIBLE
            }
        } else {
            history.visibility = View.GONE
        }
    }

    /**
     * Fills the "last downloaded" panel from the newest entry in downloadDirectory, or hides the
     * panel when there is none or storage permission is missing. It is called again after each
     * finished download, so the panel and its click listeners move to the new file.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getAndSetLastModifiedFile() {
        val lastModifiedFile = getLastModifiedFile(downloadDirectory!!)
        if (lastModifiedFile != null) {
            this.downloadedLayout.visibility = View.VISIBLE
            this.downloadedFileName.text = lastModifiedFile.name
            // Decodes a small frame from the file on the calling thread; the bitmap is set as
            // returned, with no fallback image.
            this.downloadedVideoPreview.setImageBitmap(
                ThumbnailUtils.createVideoThumbnail(
                    lastModifiedFile.absolutePath,
                    MediaStore.Video.Thumbnails.MINI_KIND
                )
            )
            // dateFormat gives a two-digit day, abbreviated month, two-digit year and a 12-hour
            // time with AM/PM marker.
            this.downloadedFileDateAndTime.text = SimpleDateFormat(dateFormat).format(lastModifiedFile.lastModified())
            // The listener captures this particular File, and all four views of the panel share
            // it, so a tap on any of them opens the same file through the FileProvider authority
            // with read permission granted.
            val listener: View.OnClickListener = View.OnClickListener {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.setDataAndType(
                    FileProvider.getUriForFile(
                        this@HomeActivity,
                        "com.vt.vidcrabber.provider",
                        lastModifiedFile
                    ), "video/*"
                )
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val chooser =
                    Intent.createChooser(intent, resources.getString(R.string.open_file_with))
                startActivity(chooser)
            }
            this.downloadedFileDateAndTime.setOnClickListener(listener)
            this.downloadedFileName.setOnClickListener(listener)
            this.downloadedVideoPreview.setOnClickListener(listener)
            this.downloadedLayout.setOnClickListener(listener)
        } else {
            this.downloadedLayout.visibility = View.GONE
        }
    }

    /**
     * Called from onCreate and again after every completed download, so each call builds a fresh
     * InterstitialAd and starts loading it for the next completion, and also reloads the banner.
     */
    private fun loadAds() {
        MobileAds.initialize(this@HomeActivity, getString(R.string.ads_mob_id))
        mInterstitialAd = InterstitialAd(this@HomeActivity)
        mInterstitialAd!!.adUnitId = getString(R.string.ads_mob_unit_interestial)
        mInterstitialAd!!.loadAd(AdRequest.Builder().build())
        adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * Fills urlEditText only when the clipboard text matches one of the four supported services,
     * checked in order Facebook, Instagram, TikTok, Vimeo, and returns that service's label;
     * otherwise the field is left as it was and "Invalid Url" is returned.
     */
    private fun getRecentCopiedContent(): String {
        val textToPastePlainText = readFromClipboard()
        Log.d(TAG, "Copied Clip:$textToPastePlainText")
        if (JsoupUrlParseHelper.isFbUrl(textToPastePlainText)) {
            urlEditText.setText(textToPastePlainText)
            return "facebook"
        } else if (JsoupUrlParseHelper.isInstaUrl(textToPastePlainText)) {
            urlEditText.setText(textToPastePlainText)
            return "instagram"
        } else if (JsoupUrlParseHelper.isTikTokUrl(textToPastePlainText)) {
            urlEditText.setText(textToPastePlainText)
            return "tiktok"
        } else if (JsoupUrlParseHelper.isVimo(textToPastePlainText)) {
            urlEditText.setText(textToPastePlainText)
            return "vimeo"
        }
        return "Invalid Url"
    }

    private fun pasteUrl() {
        urlEditText.setText(readFromClipboard())
    }

    /**
     * Reads only the first item of a plain-text primary clip and trims it; a missing clip, a
     * non-text clip, a null text or any exception all give an empty string.
     */
    private fun readFromClipboard(): String {
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            if (clipboard.hasPrimaryClip()) {
                val description: ClipDescription? = clipboard.getPrimaryClipDescription()
                val data: ClipData? = clipboard.getPrimaryClip()
                if (data != null && description != null && description.hasMimeType(MIMETYPE_TEXT_PLAIN)) {
                    val item: ClipData.Item = data.getItemAt(0)
                    if (item.text != null) {
                        return item.text.toString().trim()
                    }
                }
            }
        } catch (exe: Exception) {
            return ""
        }
        return ""
    }

    /**
     * REQUEST_EXTERNAL_STORAGE is the same code passed to every checkDynamicPermission call in
     * this class, so this branch handles their results. Only the first grant result is checked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(requestCode== REQUEST_EXTERNAL_STORAGE){
            Log.d(TAG, "REQUEST_EXTERNAL_STORAGE $grantResults grantResults ${grantResults.getOrNull(0)}")
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                if(videoPreview.visibility== View.VISIBLE){
                    // Resumes the download the user asked for only while a resolved link is still
                    // on screen; unReachableDialog clears videoUrl, which stops this path.
                    if(videoUrl.isNotEmpty()) {
                        downloadVideoFromLink(videoUrl)
                    }
                }
            }
        }
    }

    /**
     * Each return to the screen pulls a supported link from the clipboard into the URL field,
     * replacing what was typed.
     */
    override fun onResume() {
        super.onResume()
        getRecentCopiedContent()
    }

    private fun openAllAppInStore(context: Context) {
        // When no app can open the store link, the ActivityNotFoundException is caught and nothing
        // is shown.
        val uri = Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID&hl=en_IN")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Shares a text message that ends with a store link built from this app's package name.
     */
    private fun share(context: Context) {
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Download this app now!\nhttp://play.google.com/store/apps/details?id=" + context.packageName)
        context.startActivity(Intent.createChooser(sharingIntent, "Share"))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.clearUrl -> {
                urlEditText.setText("")
            }
            R.id.history -> {
                val permission = DynamicPermission.checkDynamicPermission(
                        this, DynamicPermission.PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE
                )
                if (permission) {
                    // Opens the history screen only when the folder lists at least one entry;
                    // without storage permission nothing happens here.
                    if (downloadDirectory == null || downloadDirectory?.listFiles() == null || downloadDirectory?.listFiles()?.isEmpty()!!) {
                        Toast.makeText(this, "Download History Empty", Toast.LENGTH_SHORT).show()
                    } else {
                        val intent = Intent(this, DownloadHistory::class.java)
                        startActivity(intent)
                    }
                }
            }
            R.id.downloadCancel -> {
                // remove returns how many downloads it removed, so the toast appears only when the
                // id was still known to DownloadManager. The polling task then finds no row and
                // ends.
                if(this.downloadID!=-1L){
                    if(downloadManager.remove(this.downloadID)>0){
                        Toast.makeText(this,"Download Canceled", Toast.LENGTH_LONG).show()
                    }
                }
            }
            R.id.shareVideoDownloadedVideo -> {
                // Shares whatever file in the folder was modified last, which is not necessarily
                // the download just started; with no file, EXTRA_STREAM is put as null.
                val lastModifiedFile = if (downloadDirectory != null) getLastModifiedFile(
                    downloadDirectory!!
                ) else null
                val share = Intent(Intent.ACTION_SEND)
                share.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                share.type = "video/*"
                share.putExtra(Intent.EXTRA_STREAM,
                    if (lastModifiedFile != null) FileProvider.getUriForFile(
                        this,
                        "com.vt.vidcrabber.provider",
                        lastModifiedFile
                    ) else null
                )
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(share, resources.getString(R.string.open_file_with)))
            }
            R.id.pasteLink -> {
                pasteUrl()
            }
            R.id.goLink -> {
                // An empty field falls back to the clipboard, which getRecentCopiedContent writes
                // into the field only when it holds a supported link.
                var urlCopied = urlEditText.text.toString().trim()
                if (urlCopied.isEmpty()) {
                    getRecentCopiedContent()
                    urlCopied = urlEditText.text.toString().trim()
                }
                // The same four service checks as getRecentCopiedContent; a non-empty link that
                // matches none of them gets the "No support" dialog below, whatever its service.
                if (!TextUtils.isEmpty(urlCopied) && (JsoupUrlParseHelper.isInstaUrl(urlCopied) || JsoupUrlParseHelper.isTikTokUrl(
                        urlCopied
                    ) || JsoupUrlParseHelper.isFbUrl(urlCopied) || JsoupUrlParseHelper.isVimo(urlCopied))
                ) {
                    // The download button stays hidden and the spinner shows while the link
                    // resolves, so no download can start with the previous link's data.
                    downloadLayout.visibility = View.INVISIBLE
                    changeVisibilityOfVideoPreview(View.VISIBLE)
                    videoPreview?.onPause()
                    // The callback gets either a result carrying url, title and bitmap, or null
                    // when the link could not be resolved; null leads to unReachableDialog.
                    JsoupUrlParseHelper.getDownloadableVideoUrl(urlCopied) {
                        try {
                            it?.let { data ->
                                videoUrl = data.url
                                videoTitle = data.title
                                downloadingVideoThumbnail = data.bitmap
                                videoProgress?.visibility = View.GONE
                                downloadLayout?.visibility = View.VISIBLE
                                videoPreview?.visibility = View.VISIBLE
                                videoPreview?.onResume()
                                // The preview plays the resolved direct URL rather than the page
                                // the user pasted.
                                videoPreview?.loadUrl(videoUrl)
                            } ?: run {
                                unReachableDialog()
                                changeVisibilityOfVideoPreview(View.GONE)
                                downloadLayout?.visibility = View.INVISIBLE
                            }
                        } catch (exe: Exception) {
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(urlCopied)) {
                        Toast.makeText(this, "Invalid Url", Toast.LENGTH_SHORT).show()
                    } else {
                        val builder = AlertDialog.Builder(this@HomeActivity)
                        builder.setMessage("We don't support youtube, twitter or crunchyroll service.\nSorry for inconvenience!")
                        builder.setTitle("No support")
                        builder.setNeutralButton("Ok") { dialogInterface: DialogInterface, i: Int -> dialogInterface.dismiss() }
                        builder.show()
                    }
                }
            }
            // Starts the download with the fields set by the last successful resolve; without
            // permission nothing starts here, and onRequestPermissionsResult can start it after a
            // grant.
            R.id.downloadLayout -> {
                val permission = DynamicPermission.checkDynamicPermission(this, DynamicPermission.PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE)
                if (permission) {
                    if (downloadingVideoThumbnail == null) {
                        this.downloadingVideoPreview.setImageResource(R.drawable.video_placeholder)
                    } else {
                        this.downloadingVideoPreview.setImageBitmap(downloadingVideoThumbnail)
                    }
                    downloadVideoFromLink(videoUrl)
                }
            }
            R.id.share -> {
                share(this)
            }
            R.id.moreAppsLayout -> {
                openAllAppInStore(this)
            }
            R.id.howLayout -> {
                showHowitsWorkDialog()
            }
            R.id.faqLayout -> {
                showFaqDialog()
            }
            R.id.reportLayout -> {
                showReportDialog()
            }
            else -> {
            }
        }
    }

    @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
    fun initWebViewFacebookView() {
        videoPreview.settings.javaScriptEnabled = true
        videoPreview.settings.setPluginState(WebSettings.PluginState.ON)
        videoPreview.settings.builtInZoomControls = false
        videoPreview.settings.displayZoomControls = false
        videoPreview.settings.useWideViewPort = true
        videoPreview.settings.loadWithOverviewMode = true
        // With a WebViewClient set, navigation inside the preview stays in this WebView instead of
        // being handed to another app.
        videoPreview.setWebViewClient(WebViewClient())
        videoPreview.settings.loadsImagesAutomatically = true
        CookieSyncManager.createInstance(this)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieSyncManager.getInstance().startSync()
    }

    /**
     * Builds and enqueues one DownloadManager request, stores its id in downloadID and starts a
     * ProgressBack to poll it. Any exception while building or enqueuing, for example a URL that
     * DownloadManager.Request rejects, ends in a toast that includes the exception text, and no
     * polling starts.
     */
    private fun downloadVideoFromLink(videoLink: String) {
        /** This section starts the Android built in download manager to download
        the video file from the supplied url. The video file is saved in the app's
        folder inside the public Downloads directory. */
        try {
            Log.d(TAG, "videoTitle :$videoTitle")
            Log.d(TAG, "videoUrl :$videoLink")
            // A null or empty title becomes "Video" followed by the current time in milliseconds,
            // so each generated name differs and videoFileName never gets an empty title.
            if(videoTitle==null || videoTitle!!.isEmpty()){
                videoTitle="Video" + System.currentTimeMillis()
            }
            Log.d(TAG, "videoTitle1 :$videoTitle")
            val request = DownloadManager.Request(Uri.parse(videoLink))
            // The notification title uses the raw title, while the saved file name goes through
            // videoFileName.
            request.setTitle("$videoTitle.mp4")
            request.setDescription("Downloading $videoTitle.mp4")
            // Saves to Downloads/<app_name>/<sanitized title>.mp4, the same folder as
            // downloadDirectory.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, "/" + getString(R.string.app_name) + "/" + videoFileName(videoTitle)
            )
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // the download is shown in the android notification area, also
            // after the file has finished downloading.
            downloadID = downloadManager.enqueue(request)
            // ProgressBack copies downloadID and videoTitle when it is constructed, so it must be
            // created after enqueue has stored the id.
            ProgressBack().execute("")
        } catch (ex: Exception) {
            Toast.makeText(this, "Download Failed: $ex", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Blocks its caller, polling DownloadManager for one download id until the row reports
     * STATUS_SUCCESSFUL, and returns true then; a failure returns false. It is called from
     * ProgressBack.doInBackground, so every view change goes through runOnUiThread.
     */
    private fun processDownloadByID(manager: DownloadManager, downloadId: Long, downloadTitle: String?): Boolean {
        // Every way polling ends without the file: the panel goes and the toast says so.
        fun downloadFailed(): Boolean {
            runOnUiThread {
                this.currentDownloadLayout.visibility = View.GONE
                Toast.makeText(this,"Download Failed",Toast.LENGTH_SHORT).show()
            }
            return false
        }
        // Each pass queries the single row for downloadId and reads bytes so far, total size and
        // status; a pass returns early on failure and ends the loop after a pass that saw
        // STATUS_SUCCESSFUL.
        var downloading = true
        while (downloading) {
            val query = DownloadManager.Query()
            query.setFilterById(downloadId)
            val cursor = manager.query(query)
            try {
                cursor.moveToFirst()
                val bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                // The loop ends only after this pass finishes, so the final progress post,
                // including the 100% branch, still runs for a successful download.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    downloading = false
                }
                // A download the system marks as failed never succeeds, so polling ends here.
                if (status == DownloadManager.STATUS_FAILED) {
                    return downloadFailed()
                }

                try {
                    // Long arithmetic before converting to Int, so large files do not overflow:
                    // 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25.
                    val progress = (bytesDownloaded * 100L / bytesTotal).toInt()
                    runOnUiThread {
                        Log.e("Progress", progress.toString())
                        downloadProgress.progress = progress
                        this.textDownloadingProgress.text = "Downloading $progress%..."
                        // Completion is detected from the percentage. The file shown is rebuilt
                        // from videoFileName(downloadTitle) inside downloadDirectory, so it points
                        // at the saved file only while that name matches the destination set in
                        // downloadVideoFromLink.
                        if (progress == 100) {
                            showSuccessSnackBar(
                                File(downloadDirectory, videoFileName(downloadTitle)),
                                "video/*"
                            )
                            this.currentDownloadLayout.visibility = View.GONE
                            // -1 means no active download; the cancel button checks for it before
                            // calling DownloadManager.remove. A later download keeps its own id.
                            if (downloadID == downloadId) downloadID=-1L
                            getAndSetLastModifiedFile()
                            checkHistoryVisibility()
                        }
                    }
                } catch (ae: ArithmeticException){
                    // Reached when the reported total size is zero; polling ends.
                    return downloadFailed()
                }
            } catch (io: CursorIndexOutOfBoundsException){
                // Reached when the query returns no row, as after the download has been removed by
                // the cancel button: getInt on the empty cursor throws, and the return ends
                // polling.
                return downloadFailed()
            } finally {
                cursor.close()
            }
        }
        return true
    }

    /**
     * Every back press pauses and releases the how-it-works player if one exists; the activity
     * only finishes on a second press within 2000 ms of the first.
     */
    override fun onBackPressed() {
        mYouTubePlayer?.pause()
        mYouTubeDialogView?.youtubePlayerView?.release()
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Please click back again to exit", Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    /**
     * Returns the entry in directory with the latest modification time, or null when storage
     * permission is missing, the listing is null, or it is empty.
     */
    private fun getLastModifiedFile(directory: File): File? {
        val permission = DynamicPermission.checkDynamicPermission(
                this, DynamicPermission.PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE
        )
        if (permission) {
            val files = directory.listFiles()
            if (files == null || files.isEmpty()) {
                return null
            }
            // Sorts newest first: times 100, 300 and 200 come out as 300, 200, 100, so files[0] is
            // the entry modified at 300.
            Arrays.sort(files) { lhs, rhs ->
                if (lhs.lastModified() > rhs.lastModified()) {
                    -1
                } else if (lhs.lastModified() == rhs.lastModified()) {
                    0
                } else {
                    1
                }
            }
            return files[0]
        }
        return null
    }

    /**
     * Offers an "Open" action that launches a chooser for the file through the FileProvider URI
     * with read permission granted. Any exception here, such as a path outside the provider's
     * configured folders, is logged, and no snackbar is shown.
     */
    private fun showSuccessSnackBar(file: File, mimeType: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.setDataAndType(
                FileProvider.getUriForFile(
                    this@HomeActivity,
                    "com.vt.vidcrabber.provider",
                    file
                ), mimeType
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val chooser = Intent.createChooser(intent, resources.getString(R.string.open_file_with))
            Snackbar.make(
                window.decorView.rootView, "File Saved In " + file.absolutePath, Snackbar.LENGTH_LONG
            ).setAction("Open") { startActivity(chooser) }.show()
        } catch (e: Exception) {
            Log.e(e.javaClass.simpleName, e.message, e)
        }
    }

    /**
     * Polls one download off the main thread. execute queues it on AsyncTask's default serial
     * executor, so a second download's polling starts only after the first task's polling returns.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class ProgressBack : AsyncTask<String, String, String>() {
        // Taken when the task is made, as a later download changes both before this task polls.
        private val downloadId = downloadID
        private val downloadTitle = videoTitle

        /**
         * Runs on the main thread before polling begins, showing the progress panel with the
         * current title.
         */
        override fun onPreExecute() {
            this@HomeActivity.currentDownloadLayout.visibility = View.VISIBLE
            this@HomeActivity.downloadingFileName.text = videoTitle
            Toast.makeText(
                applicationContext,
                "Download Started...",
                Toast.LENGTH_LONG
            ).show()
        }

        override fun doInBackground(vararg arg0: String): String? {
            // null when polling ended without the file: failed, cancelled or of no size.
            return if (processDownloadByID(downloadManager, downloadId, downloadTitle)) "" else null
        }

        /**
         * A null result means processDownloadByID already hid the panel and showed the failure
         * toast, so nothing more is done.
         */
        override fun onPostExecute(content: String?) {
            if (content == null) return
            Toast.makeText(
                    applicationContext, "Download Completed...",
                    Toast.LENGTH_LONG
            ).show()
            // An interstitial is shown only if it has finished loading; loadAds then prepares
            // another one for the next completion.
            if (mInterstitialAd != null && mInterstitialAd!!.isLoaded) {
                mInterstitialAd!!.show()
            }
            loadAds()
        }
    }

    /**
     * Must run before the dialog is shown. The title feature has to be requested before
     * setContentView, and the window is made full width with its height fitting the content, over
     * a transparent background.
     */
    private fun setupDialog(dialog: Dialog, layout: Int) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val params = WindowManager.LayoutParams()
        params.copyFrom(dialog.window?.attributes)
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window?.attributes = params
    }

    /**
     * VISIBLE becomes GONE; GONE or INVISIBLE becomes VISIBLE.
     */
    internal fun toggleVisibility(tv: TextView) {
        tv.visibility = if (tv.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /**
     * All answers start hidden, and each question toggles only its own answer; the close icon
     * shares the same listener.
     */
    private fun showFaqDialog() {
        val dialog = Dialog(this)
        setupDialog(dialog, R.layout.activity_faq)
        dialog.findViewById<TextView>(R.id.tvAns1).visibility = View.GONE
        dialog.findViewById<TextView>(R.id.tvAns2).visibility = View.GONE
        dialog.findViewById<TextView>(R.id.tvAns3).visibility = View.GONE
        dialog.findViewById<TextView>(R.id.tvAns4).visibility = View.GONE
        val listener = View.OnClickListener { view ->
            when (view?.id) {
                R.id.tvQus1 -> {
                    toggleVisibility(dialog.findViewById(R.id.tvAns1))
                }
                R.id.tvQus2 -> {
                    toggleVisibility(dialog.findViewById(R.id.tvAns2))
                }
                R.id.tvQus3 -> {
                    toggleVisibility(dialog.findViewById(R.id.tvAns3))
                }
                R.id.tvQus4 -> {
                    toggleVisibility(dialog.findViewById(R.id.tvAns4))
                }
                R.id.faqClose -> {
                    dialog.dismiss()
                }
            }
        }
        dialog.findViewById<TextView>(R.id.tvQus1).setOnClickListener(listener)
        dialog.findViewById<TextView>(R.id.tvQus2).setOnClickListener(listener)
        dialog.findViewById<TextView>(R.id.tvQus3).setOnClickListener(listener)
        dialog.findViewById<TextView>(R.id.tvQus4).setOnClickListener(listener)
        dialog.findViewById<ImageView>(R.id.faqClose).setOnClickListener(listener)
        dialog.show()
    }

    /**
     * The link field is prefilled from the clipboard. The dialog stays open while validation fails
     * and closes after the send attempt, whether or not an email app was found.
     */
    private fun showReportDialog() {
        val builder = AlertDialog.Builder(this@HomeActivity)
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_report, null)
        builder.setView(dialogView)
        val c = builder.create()
        dialogView.findViewById<EditText>(R.id.linkEditText).setText(readFromClipboard())
        dialogView.findViewById<ImageView>(R.id.editClear).setOnClickListener { dialogView.findViewById<EditText>(R.id.linkEditText).setText("") }
        dialogView.findViewById<ImageView>(R.id.tvrepClose).setOnClickListener { c.dismiss() }
        dialogView.findViewById<TextView>(R.id.tvReport).setOnClickListener {
            if (validateReportForm(dialogView)) {
                val email: String = dialogView.findViewById<EditText>(R.id.emailEditText).text.toString()
                val link: String = dialogView.findViewById<EditText>(R.id.linkEditText).text.toString()
                val message: String = dialogView.findViewById<EditText>(R.id.messageEditText).text.toString()

                val body = "Reported by : $email\n Video Link : $link\n Message : $message\n "
                val selectorIntent = Intent(Intent.ACTION_SENDTO)
                selectorIntent.data = Uri.parse("mailto:")
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("reports@mail.example"))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Video Grabber Report")
                emailIntent.putExtra(Intent.EXTRA_TEXT, body)
                // The mailto selector makes the system resolve only apps that handle ACTION_SENDTO
                // for mailto, while the ACTION_SEND extras are what those apps receive.
                emailIntent.selector = selectorIntent
                try {
                    startActivity(
                        Intent.createChooser(
                            emailIntent,
                            "Send mail..."
                        )
                    )
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(
                        this@HomeActivity,
                        "There is no email client installed.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                c.dismiss()
            }
        }
        c.show()
    }

    /**
     * Checks run in order (email present, email valid, link present, link matching
     * Patterns.WEB_URL, message present), and only the first failure's toast is shown. For
     * example, an empty email and an empty message report only the email.
     */
    private fun validateReportForm(dialogView: View): Boolean {
        if (dialogView.findViewById<EditText>(R.id.emailEditText).text.toString().isEmpty()) {
            UtilsMethods.initToast("Please Enter Email Address")
            return false
        } else if (!UtilsMethods.emailValidation(dialogView.findViewById<EditText>(R.id.emailEditText).text.toString())) {
            UtilsMethods.initToast("Please Enter Valid Email Address")
            return false
        } else if (dialogView.findViewById<EditText>(R.id.linkEditText).text.toString().isEmpty()) {
            UtilsMethods.initToast("Please Enter Link")
            return false
        } else if (!Patterns.WEB_URL.matcher(dialogView.findViewById<EditText>(R.id.linkEditText).text.toString()).matches()) {
            UtilsMethods.initToast("Please Enter Valid Link")
            return false
        } else if (dialogView.findViewById<EditText>(R.id.messageEditText).text.toString().isEmpty()) {
            UtilsMethods.initToast("Please Enter Message")
            return false
        }
        return true
    }

    /**
     * Builds a fresh player dialog each time it opens; the player view is tied to the activity
     * lifecycle, and mYouTubePlayer is set only once the player reports ready.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun showHowitsWorkDialog() {
        val builder = AlertDialog.Builder(this@HomeActivity)
        // The previous dialog's player view stops following this activity's lifecycle.
        mYouTubeDialogView?.youtubePlayerView?.let { lifecycle.removeObserver(it) }
        mYouTubeDialogView = layoutInflater.inflate(R.layout.how_its_work, null)
        builder.setView(mYouTubeDialogView)
        // Not cancelable, so a back press or an outside tap does not close it; the howClose view
        // is the way out and also pauses and releases the player.
        builder.setCancelable(false)
        val c = builder.create()
        lifecycle.addObserver(mYouTubeDialogView?.youtubePlayerView!!)
        mYouTubeDialogView?.youtubePlayerView!!.initialize(object : YouTubePlayerInitListener {
            override fun onInitSuccess(initializedYouTubePlayer: YouTubePlayer) {
                initializedYouTubePlayer.addListener(object : AbstractYouTubePlayerListener() {
                    override fun onReady() {
                        initializedYouTubePlayer.loadVideo("qXYHKQtlnpE", 0F)
                        // Until this runs, the pause calls in the close handler and onBackPressed
                        // find null and do nothing.
                        mYouTubePlayer = initializedYouTubePlayer
                    }
                })
            }
        }, true)
        mYouTubeDialogView?.findViewById<LinearLayout>(R.id.howClose)!!
            .setOnClickListener {
                mYouTubePlayer?.pause()
                mYouTubeDialogView?.youtubePlayerView?.release()
                c.dismiss()
            }
        c.show()
    }

    /**
     * Pauses the preview WebView whenever the activity leaves the foreground; the goLink branch
     * resumes it when a new link resolves.
     */
    override fun onPause() {
        super.onPause()
        videoPreview?.onPause()
    }

    companion object {
        /**
         * SimpleDateFormat pattern used for the last-downloaded panel's timestamp.
         */
        const val dateFormat = "dd MMM yy hh:mm a"
        /**
         * Equal to DynamicPermission's code, so permission results from checkDynamicPermission
         * calls are recognised in onRequestPermissionsResult.
         */
        private const val REQUEST_EXTERNAL_STORAGE = DynamicPermission.REQUEST_EXTERNAL_STORAGE
    }
}
