/*
 * Recognizes links to video sites and resolves them in the background to a direct video URL by
 * scraping the page with Jsoup. There are two AsyncTask types: FetchDailyMotionUrlAsyn reports a
 * (url, title) pair, and FetchUrlAsyn handles TikTok, Vimeo and Open Graph pages and returns
 * VideoData with a thumbnail frame. The singleton keeps at most one task of each kind, and
 * starting a new request cancels the previous one in that slot. Results reach the caller's lambda
 * in onPostExecute on the main thread, with empty strings or null standing for any failure, since
 * every exception is swallowed.
 */
package com.vt.vidcrabber

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.webkit.URLUtil
import java.util.regex.Pattern
import org.jsoup.Jsoup
import org.jsoup.select.Elements

object JsoupUrlParseHelper {

    const val TAG = "JsoupHelper"

    /**
     * Holds the latest DailyMotion task so the next request or cancelUrlAsynTask can cancel it.
     */
    var urlAsyncTask: FetchDailyMotionUrlAsyn? = null

    var asynFbInsta:FetchUrlAsyn? = null

    fun isFbUrl(url: String): Boolean {
        var fbCheck = false
        if (URLUtil.isValidUrl(url)) {
            if (url.contains("facebook.com") || url.contains("fb.com")) {
                fbCheck = true
            }
        }
        return fbCheck
    }

    fun isDailyMotionUrl(url: String): Boolean {
        // WEB_URL has to match the whole string, and the link must also contain the https www
        // prefix of the site.
        return Patterns.WEB_URL.matcher(url)
                .matches() && url.contains("https://www.dailymotion.com/")
    }
    fun isTikTokUrl(url: String): Boolean {
        return Patterns.WEB_URL.matcher(url)
                .matches() && url.contains("tiktok.com/")
    }
    fun isVimo(url: String): Boolean {
        return Patterns.WEB_URL.matcher(url)
                .matches() && url.contains("vimeo.com/")
    }

    private var instagramPattern = "(https?:\\/\\/www\\.)?instagram\\.com(\\/\\w+)?\\/p\\/([a-zA-Z0-9_-]+)\\/?"

    fun isInstaUrl(url: String): Boolean {
        var instaCheck = false
        if (URLUtil.isValidUrl(url)) {
            var pattern = Pattern.compile(instagramPattern)
            var matcher = pattern.matcher(url)
            // find() searches for the pattern anywhere in the URL instead of requiring the whole
            // string to match.
            if (matcher.find()) {
                println("Found value")
                instaCheck = true
            } else {
                println("NO MATCH")
            }
        }
        return instaCheck
    }

    fun getDailyMotionVideoUrl(url: String, onUrlFetched: (url: String, title: String) -> Unit) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the earlier
        // request's callback no longer fires.
        cancelUrlAsynTask()
        urlAsyncTask = FetchDailyMotionUrlAsyn(url, onUrlFetched)
        urlAsyncTask?.execute()
    }

    fun getDownloadableVideoUrl(url: String, onUrlFetched: (VideoData?) -> Unit) {
        cancelFbInsAsynTask()
        asynFbInsta = FetchUrlAsyn(url, onUrlFetched)
        asynFbInsta?.execute()
    }

    fun cancelUrlAsynTask() {
        urlAsyncTask?.cancel(true)
        urlAsyncTask = null
    }
    fun cancelFbInsAsynTask() {
        asynFbInsta?.cancel(true)
        asynFbInsta = null
    }

    /**
     * Elements.attr returns the attribute of the first matching element that has it, or an empty
     * string when no tag matched.
     */
    private fun checkDataExists(tag: Elements?): String {
        if (tag !== null) {
            return tag.attr("content")
        }
        return ""
    }

    @SuppressLint("StaticFieldLeak")
    class FetchDailyMotionUrlAsyn(
            val url: String, val onUrlFetched: (url: String, title: String) -> Unit)
        : AsyncTask<Void, Void, Array<String>>() {

        override fun doInBackground(vararg params: Void?): Array<String> {
            try {
                // Cancellation is only checked here, before the network fetch begins.
                if (isCancelled) {
                    return arrayOf()
                }

                // Blocking network fetch; any exception from here down ends in the catch and
                // yields the empty array.
                val document = Jsoup.connect(url).get()

                val type = checkDataExists(document.select("meta[property=og:type]"))
                // if type is a video, then only process
                if (TextUtils.equals(type, "video")) {
                    // Prefers og:video:url and falls back to og:video:secure_url.
                    var linkUrl = checkDataExists(document.select("meta[property=og:video:url]"))
                    if (linkUrl.isEmpty()) {
                        linkUrl = checkDataExists(document.select("meta[property=og:video:secure_url]"))
                    }
                    if (linkUrl.isNotEmpty()) {
                        var title = checkDataExists(document.select("meta[property=og:title]"))
                        // Cuts the title to 15 characters, for example "A very long video title"
                        // becomes "A very long vid".
                        title = if (title.length > 15) title.substring(0, 15) else title
                        if (title.isEmpty()) {
                            // The millisecond suffix keeps fallback names for untitled videos
                            // distinct.
                            title = "DailyMotion${System.currentTimeMillis()}"
                        }
                        return arrayOf(linkUrl, title)
                    }
                }
            } catch (e: Exception) {
            }
            return arrayOf()
        }

        override fun onPostExecute(result: Array<String>?) {
            super.onPostExecute(result)

            // A two-element array appears only on success; every failure path yields an empty
            // array, which reaches the caller as ("", "").
            if (result !== null && result.size == 2) {
                onUrlFetched.invoke(result[0], result[1])
            } else {
                onUrlFetched.invoke("", "")
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    class FetchUrlAsyn( val url: String, val onUrlFetched: (VideoData?) -> Unit)
        : AsyncTask<Void, Void, VideoData?>() {

        @SuppressLint("WrongThread")
        override fun doInBackground(vararg params: Void?): VideoData? {
            try {
                if (isCancelled) {
                    return null
                }
                val document = Jsoup.connect(url).get()

                var type = ""
                var title = ""
                var linkUrl = ""

                // select never yields null here, so type is always "video" for TikTok; an empty
                // src leaves linkUrl empty and the final check rejects it.
                if (isTikTokUrl(url)) {
                    val videoElement = document.select("video")
                    if (videoElement !== null) {
                        type = "video"
                        linkUrl = videoElement.attr("src")
                    }
                } else if(isVimo(url)){
                    // og:video:url points at a player page, which is fetched as a second document.
                    val videoPageUrl = checkDataExists(document.select("meta[property=og:video:url]"))
                    title = checkDataExists(document.select("meta[property=og:title]"))
                    type = checkDataExists(document.select("meta[property=og:type]"))
                    if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(videoPageUrl)){
                        if(type == "video"){
                            // the mp4 link sits in a script block of the player page
                            val playerDocument = Jsoup.connect(videoPageUrl).get()
                            val elements = playerDocument.getElementsByTag("script")
                            elements?.forEach {
                                it.dataNodes().forEach {
                                    val rawData = it.wholeData
                                    Log.d(TAG, "dataNodes\n ${it.wholeData}\n")
                                    if(rawData.contains(".mp4") &&
                                            rawData.contains("\"url\":\"")){
                                        val mp4Url = (rawData.substringAfter(",\"url\":\"")).substringBefore(".mp4\"")
                                        if(mp4Url.startsWith("http")){
                                            linkUrl = mp4Url+".mp4"
                                        }
                                        Log.d(TAG, "substringAfter\n $linkUrl")
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Generic Open Graph path: Instagram takes og:title as the title, while other
                    // pages take og:description.
                    type = checkDataExists(document.select("meta[property=og:type]"))
                    linkUrl = checkDataExists(document.select("meta[property=og:video]"))
                    title = if (isInstaUrl(url)) {
                        checkDataExists(document.select("meta[property=og:title]"))
                    } else {
                        checkDataExists(document.select("meta[property=og:description]"))
                    }
                }

                // if type is a video, then only process
                if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(linkUrl) &&
                        (type == "video" || type == "video.other")) {
                    // Reached only when the type is "video" or "video.other" and a link was found.
                    title = if (title.length > 15) title.substring(0, 15) else title
                    if (title.isEmpty()) {
                        title = "Video${System.currentTimeMillis()}"
                    }
                    // Thumbnail extraction also runs on this background thread and may give null.
                    val bitmap = getThumbnailFromVideoLink(linkUrl)
                    return VideoData(linkUrl, title, bitmap)
                }
            } catch (e: Exception) {
            }
            return null
        }

        override fun onPostExecute(result: VideoData?) {
            super.onPostExecute(result)

            // Receives null for a cancelled task, a failed fetch or a page that is not a video.
            onUrlFetched.invoke(result)
        }
    }

    /**
     * Result handed to getDownloadableVideoUrl callers; bitmap is null when no frame could be
     * read.
     */
    data class VideoData(val url: String, val title: String, val bitmap: Bitmap?)

    private fun getThumbnailFromVideoLink(url: String): Bitmap? {
        var retriever: MediaMetadataRetriever? = null
        try {
            retriever = MediaMetadataRetriever()
            // An empty header map lets the retriever read the remote URL directly; any failure
            // returns null.
            retriever.setDataSource(url, HashMap<String, String>())
            return retriever.frameAtTime
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        } finally {
            // The finally block releases the retriever after both the return and the failure path.
            retriever?.release()
        }
    }
}
