/*
 * Shows one image attachment full screen, chosen by the URL that newIntent puts in the intent,
 * with a toolbar action to save it. onCreate sets the layout, toolbar and transition name. It then
 * picks the GIF view or the zoomable image view by URL extension and loads the image into it
 * through ImageLoader, which shows and hides the progress bar through callbacks. Saving first asks
 * for write-storage permission if it is not granted and continues from onRequestPermissionsResult,
 * or downloads at once; success and load failure are reported in a snackbar.
 */
package com.melvinia.beacon.internal.chat.common

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.github.chrisbanes.photoview.PhotoView
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.chat.common.media.DownloadHelper
import com.melvinia.beacon.internal.chat.common.media.ImageLoader
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.imageUrlExtension
import com.melvinia.beacon.internal.ui.extensions.isGif
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject

internal class FullScreenImageActivity : AppCompatActivity(), KoinAccessor {

    /**
     * Both are resolved lazily through Koin's inject delegate, so the lookup happens on first
     * access.
     */
    private val stringResolver: BeaconStrings by inject()
    private val fileDownloader: DownloadHelper by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.hs_beacon_activity_full_screen_image)
        setupToolbar()
        setupTransition()
        // loadAttachment must run after setContentView, because it looks up views by id in that
        // layout.
        loadAttachment()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_full_screen_image, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow, enabled in setupToolbar, acts like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.menuDownloadFile -> {
                checkPermissionAndDownload()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            STORAGE_REQUEST_CODE -> {
                // Only index 0 is checked because exactly one permission is requested. An empty
                // result does nothing, and a denial skips the download without a message.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadImage()
                }

            }
        }
    }

    private fun downloadImage() {
        // The download starts from imageUrl again; completion shows only a success snackbar.
        fileDownloader.download(imageUrl, onDownloadCompleted = { showDownloadSuccess() })
    }

    private fun loadAttachment() {
        val extension = imageUrl.imageUrlExtension()
        // If imageUrlExtension returns null, the still-image path is used.
        if (extension != null && extension.isGif()) {
            loadGif()
        } else {
            loadImage()
        }
    }

    private fun loadGif() {
        showGifView()
        val gifView: ImageView = findViewById(R.id.attachmentGif)

        ImageLoader(gifView)
            .loadGifFromUrl(
                imageUrl,
                onLoadingStarted = { loadingIndicator.show() },
                onLoadingFinished = { loadingIndicator.hide() },
                onLoadingFailed = { showDownloadError() }
            )
    }

    private fun loadImage() {
        showImageView()
        val imageView: PhotoView = findViewById(R.id.attachmentImage)

        ImageLoader(imageView)
            .loadImageFromUrl(
                imageUrl,
                onLoadingStarted = { loadingIndicator.show() },
                onLoadingFinished = { loadingIndicator.hide() },
                onLoadingFailed = { showDownloadError() }
            )
    }

    private fun showDownloadError() {
        findViewById<View>(android.R.id.content)
            .snack(stringResolver.getChatDownloadError())

        // Hiding the progress bar here lets the failure path clear the spinner itself, without
        // relying on onLoadingFinished.
        loadingIndicator.hide()
    }

    private fun showDownloadSuccess() {
        findViewById<View>(android.R.id.content)
            .snack(stringResolver.getAttachmentImageDownload())
    }

    private fun checkPermissionAndDownload() {
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
                    != PackageManager.PERMISSION_GRANTED -> {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    STORAGE_REQUEST_CODE
                )
            }

            else -> downloadImage()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            // The empty title leaves only the up arrow and the menu over the image.
            title = ""
        }
    }

    private fun setupTransition() {
        // Only the PhotoView gets the shared transition name, so attachmentGif is never the
        // transition target.
        ViewCompat.setTransitionName(findViewById(R.id.attachmentImage), VIEW_FULL_SCREEN_IMAGE_NAME)
    }

    private fun showGifView() {
        // Exactly one of the two views is visible at a time; showImageView is the mirror of this
        // method.
        findViewById<PhotoView>(R.id.attachmentImage).hide()
        findViewById<ImageView>(R.id.attachmentGif).show()
    }

    private fun showImageView() {
        findViewById<PhotoView>(R.id.attachmentImage).show()
        findViewById<ImageView>(R.id.attachmentGif).hide()
    }

    /**
     * The URL is read from the intent on every access rather than cached; newIntent is the only
     * shown place that sets URL_KEY.
     */
    private val imageUrl: String
        get() = intent.getStringExtra(URL_KEY)

    /**
     * The progress bar is also looked up by id on each access.
     */
    private val loadingIndicator
        get() = findViewById<ProgressBar>(R.id.loadingIndicator)

    companion object {
        // This request code links the request in checkPermissionAndDownload to its result in
        // onRequestPermissionsResult.
        private const val STORAGE_REQUEST_CODE = 1001
        private const val URL_KEY = "URL_KEY"
        private const val VIEW_FULL_SCREEN_IMAGE_NAME = "VIEW_FULL_SCREEN_IMAGE_NAME"

        fun newIntent(context: Context, url: String): Intent {
            return Intent(context, FullScreenImageActivity::class.java).also {
                it.putExtra(URL_KEY, url)
            }
        }
    }
}
