/*
 * Loads remote or local images, still or animated, into the view given at construction. A shared
 * private extension routes Glide's success and failure to the callbacks. The URL variants announce
 * the start before the request is built, and the URI variants report only success.
 */
package com.melvinia.beacon.internal.chat.common.media

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Loads chat images into one view through Glide. A load reports its start, then either its end or
 * its failure, never both.
 */
internal class ImageLoader(private val imageView: ImageView) {

    fun loadImageFromUrl(
        url: String,
        onLoadingStarted: () -> Unit,
        onLoadingFinished: (Boolean) -> Unit,
        onLoadingFailed: () -> Unit
    ) {
        onLoadingStarted()
        // onLoadingFinished always receives true; a failure goes to onLoadingFailed instead.
        Glide.with(imageView).load(url).into(onLoadingFinished, onLoadingFailed)
    }

    fun loadGifFromUrl(
        url: String,
        onLoadingStarted: () -> Unit,
        onLoadingFinished: (Boolean) -> Unit,
        onLoadingFailed: () -> Unit
    ) {
        onLoadingStarted()
        // asGif decodes the URL as an animated GIF rather than a still bitmap.
        Glide.with(imageView).asGif().load(url).into(onLoadingFinished, onLoadingFailed)
    }

    fun loadImage(uri: Uri, onLoaded: () -> Unit) {
        // Failures are ignored here: the empty lambda is the failure callback.
        Glide.with(imageView).load(uri).into({ onLoaded() }, {})
    }

    fun loadGif(uri: Uri, onLoaded: () -> Unit) {
        Glide.with(imageView).asGif().load(uri).into({ onLoaded() }, {})
    }

    /**
     * Attaches the listener, then starts the load into the view.
     */
    private fun <T> RequestBuilder<T>.into(onFinished: (Boolean) -> Unit, onFailed: () -> Unit) {
        listener(object : RequestListener<T> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>?, isFirstResource: Boolean): Boolean {
                onFailed()
                // Returning false lets Glide still hand the outcome to the target, so the view
                // shows the image or the request's error drawable; true would stop that.
                return false
            }

            override fun onResourceReady(resource: T, model: Any?, target: Target<T>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                onFinished(true)
                return false
            }
        }).into(imageView)
    }
}
