/*
 * Lists the videos saved in the app's folder under the public Downloads directory, newest first,
 * and lets the user open or share each one. onCreate sets up the RecyclerView and starts
 * CollectFilesDetails. That task checks storage permission and reads and sorts the folder on a
 * background thread, then on the main thread builds a DownloadHistoryAdapter for the result and
 * attaches it. The adapter binds each file to a row with its name, modified time and a video
 * thumbnail. Taps open an open-with chooser and the share icon opens a send chooser, both using
 * FileProvider content URIs. Long presses report the row position back through
 * OnitemLongClickListner, which the activity itself implements.
 */
package com.vt.vidcrabber

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vt.vidcrabber.ads.OnitemLongClickListner
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays

class DownloadHistory : AppCompatActivity(), OnitemLongClickListner {

    /**
     * Receives long presses forwarded by the adapter and only logs the row position.
     */
    override fun onItemLongClick(position: Int) {
        Log.e("pos", "pos$position")
    }

    /**
     * Set to this activity in onCreate, but the adapter and the task are given the activity
     * directly rather than this field.
     */
    public var onitemLongClickListner: OnitemLongClickListner? = null

    /**
     * Null unless set before onCreate. The loading task receives this reference and then replaces
     * its own copy, not this field.
     */
    var filesList: ArrayList<File>? = null
    var adapter: DownloadHistoryAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // Any exception during setup is caught and logged, leaving the screen with whatever was
        // set up before the failure.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_download_history)
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            title = "Downloaded History"
            // Show the Up button in the action bar.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            onitemLongClickListner = this
            // With filesList still null, let yields a null adapter and the list starts empty. The
            // adapter that shows files is the one CollectFilesDetails attaches when it finishes.
            adapter = filesList?.let {
                DownloadHistoryAdapter(
                    this,
                    it,
                    this
                )
            }
            findViewById<RecyclerView>(R.id.downloadHistory).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.downloadHistory).adapter = adapter
            // The task starts on every onCreate, so a recreated activity, for example after
            // rotation, scans the folder again.
            CollectFilesDetails(
                this,
                findViewById<RecyclerView>(R.id.downloadHistory),
                adapter,
                filesList,
                this
            ).execute()
        } catch (ex: Exception) {
            Log.e(ex.javaClass.simpleName, ex.message, ex)
        }


    }

    /**
     * The toolbar's Up arrow arrives as android.R.id.home and acts like Back. The super call still
     * runs, and its result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * doInBackground reads the folder off the main thread, then onPostExecute swaps in a new
     * adapter on the main thread.
     */
    class CollectFilesDetails(
        val activity: Activity?,
        var downloadHistory: RecyclerView,
        var adapter: DownloadHistoryAdapter?,
        var filesList: ArrayList<File>?,
        var onitemLongClickListner: OnitemLongClickListner
    ) : AsyncTask<Void, Void, ArrayList<File>>() {
        override fun doInBackground(vararg params: Void?): ArrayList<File>? {

            // The folder is read only when this check returns true. Otherwise the filesList passed
            // in is returned unchanged.
            val isReadPermission = DynamicPermission.checkDynamicPermission(
                activity,
                DynamicPermission.PERMISSIONS_STORAGE,
                DynamicPermission.REQUEST_EXTERNAL_STORAGE
            )
            if (isReadPermission) {
                val DOWNLOAD_DIR = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )

                // The folder is named by the app_name string resource, so changing that resource
                // changes which folder the history reads.
                val folder = File(DOWNLOAD_DIR, "/" + activity!!.getString(R.string.app_name))
                // listFiles returns null when the folder does not exist or cannot be read, so a
                // missing folder and an empty one both end as null.
                val listFiles: Array<File>? = folder.listFiles()

                if (listFiles != null && listFiles.size > 0) {
                    // Newest files first
                    Arrays.sort(listFiles) { lhs, rhs ->
                        val rhsModified = rhs.lastModified()
                        val lhsModified = lhs.lastModified()
                        // A file modified at 200 compared with one at 100 gives -1, so the file
                        // at 200 sorts first.
                        when {
                            rhsModified < lhsModified -> return@sort -1
                            rhsModified == lhsModified -> return@sort 0
                            else -> return@sort 1
                        }

                    }
                    // Copied into an ArrayList because DownloadHistoryAdapter takes
                    // ArrayList<File>.
                    filesList = listFiles.toCollection(ArrayList())
                } else filesList = null


            }
            // A null result makes onPostExecute skip the update, so the list keeps whatever it
            // showed before.
            return filesList
        }


        /**
         * Runs on the main thread, so the RecyclerView can be changed here. A fresh adapter and
         * layout manager replace the ones set in onCreate.
         */
        override fun onPostExecute(result: ArrayList<File>?) {
            super.onPostExecute(result)
            if (result != null) {
                adapter = DownloadHistoryAdapter(
                    activity!!,
                    result,
                    onitemLongClickListner
                )
                downloadHistory.layoutManager = LinearLayoutManager(
                    activity
                )
                downloadHistory.adapter = adapter
            }

        }

    }


    /**
     * Adapter over a list it never changes, so getItemCount stays the number of files found when
     * it was built.
     */
    class DownloadHistoryAdapter(val context: Context, val data: ArrayList<File>, var onItemSelectedListener: OnitemLongClickListner) :
        RecyclerView.Adapter<DownloadHistoryAdapter.ViewHolder>() {

        /**
         * Looks up each row view once per holder, so rebinding only sets values.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var downloadedLayout: ConstraintLayout
            var downloadedFileName: TextView
            var downloadedFileDateAndTime: TextView
            var downloadedVideoPreview: RoundRectCornerImageView
            var shareVideo: ImageView

            init {
                downloadedLayout = itemView.findViewById(R.id.downloadedLayout)
                downloadedFileName = itemView.findViewById(R.id.downloadedFileName)
                downloadedFileDateAndTime = itemView.findViewById(R.id.downloadedFileDateAndTime)
                downloadedVideoPreview = itemView.findViewById(R.id.downloadedVideoPreview)
                shareVideo = itemView.findViewById(R.id.shareVideo)
            }

        }

        /**
         * attachToRoot is false because RecyclerView adds the row to the parent itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(context).inflate(
                R.layout.download_history_item, parent, false
            )
            return ViewHolder(itemView)

        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            try {
                val file = data[position]
                viewHolder.downloadedFileName.text = file.name
                viewHolder.downloadedFileDateAndTime.text =
                    SimpleDateFormat(HomeActivity.dateFormat).format(file.lastModified())
                // A frame is decoded synchronously at MINI_KIND size on every bind. A null bitmap
                // from a file that cannot be decoded leaves the preview empty.
                viewHolder.downloadedVideoPreview.setImageBitmap(
                    ThumbnailUtils.createVideoThumbnail(
                        file.absolutePath,
                        MediaStore.Video.Thumbnails.MINI_KIND
                    )
                )

                // One listener is shared by the name, the date, the thumbnail and the row
                // background, so tapping any of them opens the file.
                val listener = View.OnClickListener {
                    var openFileIntent = Intent(Intent.ACTION_VIEW).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                        // getUriForFile needs a provider declared under this authority whose paths
                        // cover the file's folder, otherwise it throws when the user taps.
                        setDataAndType(FileProvider.getUriForFile(context, "com.vt.vidcrabber.provider", file), "video/*")
                        // The read grant lets the chosen app open the content URI without its own
                        // storage permission.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // Wrapping the intent in a chooser asks the user to pick an app every time
                    // instead of using a default.
                    openFileIntent =
                        Intent.createChooser(
                            openFileIntent,
                            context.resources.getString(R.string.open_file_with)
                        )
                    context.startActivity(openFileIntent)
                }
                viewHolder.downloadedFileDateAndTime.setOnClickListener(listener)
                viewHolder.downloadedFileName.setOnClickListener(listener)
                viewHolder.downloadedVideoPreview.setOnClickListener(listener)
                viewHolder.downloadedLayout.setOnClickListener(listener)

                viewHolder.shareVideo.setOnClickListener {
                    val share = Intent(Intent.ACTION_SEND).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        type = "video/*"
                        putExtra(
                            Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(context, "com.vt.vidcrabber.provider", file)
                        )
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    val shareFileIntent =Intent.createChooser(share, context.resources.getString(R.string.open_file_with))
                    context.startActivity(shareFileIntent)
                }

                viewHolder.itemView.setOnLongClickListener {
                    // position is the value captured when this row was bound, so it is the file's
                    // index in data at that time.
                    onItemSelectedListener.onItemLongClick(position)
                    true
                }
            } catch (ex: Exception) {
                // A failure while binding leaves the row with only the fields set before it.
                Log.e(ex.javaClass.simpleName, ex.message, ex)
            }
        }

    }
}
