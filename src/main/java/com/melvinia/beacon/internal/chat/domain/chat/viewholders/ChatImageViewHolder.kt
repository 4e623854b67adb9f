/*
 * Binds an agent's image message into a chat row by loading a GIF or a still image from the item's
 * URL into the image view. It toggles a downloading panel and an error panel that offers tap to
 * retry. bind clears both panels, stores the item in attachmentUi, fills the texts, starts the
 * load and styles the author avatar. The loader's callbacks then drive the panels: start shows
 * downloading and failure shows the error. Finish hides downloading and reports the row's layout
 * position to onFinishedLoading only when the image loaded.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholders

import android.view.View
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.chat.common.media.ImageLoader
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.show
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_chat_agent_image.*

internal class ChatImageViewHolder(
    override val containerView: View,
    private val onFinishedLoading: (position: Int) -> Unit,
    val onImageTap: (url: String, sharedImageView: View) -> Unit
) : BaseChatViewHolder<ChatMediaUi>(containerView), KoinAccessor, LayoutContainer {

    // The root scope is taken now, the resolver itself on first use
    private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

    // bind assigns this before bindStrings and before any retry tap can read it; reading it
    // earlier throws.
    private lateinit var attachmentUi: ChatMediaUi

    private fun loadGifImage(url: String) {
        // Each load creates a new ImageLoader for the same image view.
        val imageLoader = ImageLoader(chatItemImageAgent)
        imageLoader.loadGifFromUrl(
            url,
            onLoadingStarted = { showDownloading() },
            onLoadingFinished = { onImageLoadFinished(it) },
            onLoadingFailed = { showImageError() }
        )
    }

    private fun loadStaticImage(url: String) {
        val imageLoader = ImageLoader(chatItemImageAgent)
        imageLoader.loadImageFromUrl(
            url,
            onLoadingStarted = { showDownloading() },
            onLoadingFinished = { onImageLoadFinished(it) },
            onLoadingFailed = { showImageError() }
        )
    }

    private fun onImageLoadFinished(isLoaded: Boolean) {
        chatItemDownloadingContainer.hide()
        // When isLoaded is false, only the downloading panel goes away; the error panel is not
        // shown here and onFinishedLoading is not called.
        if (isLoaded) {
            onFinishedLoading(layoutPosition)
        }
    }

    private fun bindAuthor(event: ChatMediaUi) {
        setupViewDependingOnPreviousMessage(
            chatItemRootContainer,
            event.isPreviousMessageFromSameAuthor,
            {
                chatItemAuthorAvatar.invisible()
            },
            {
                chatItemAuthorAvatar.renderOrInitials(
                    event.author.initialsForDisplay(),
                    event.author.photo
                )
                chatItemAuthorAvatar.show()
            }
        )
    }

    private fun showImageError() {
        chatItemDownloadingContainer.hide()
        // The retry tap reloads attachmentUi.url through the still-image path, whatever kind the
        // item is.
        chatItemTapToRetry.setOnClickListener {
            loadStaticImage(attachmentUi.url)
        }
        chatItemImageErrorContainer.show()
    }

    private fun showDownloading() {
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.show()
    }

    private fun bindStrings() {
        chatItemTapToRetryText.text = stringResolver.getTapToRetry()
        chatItemImageDownloadFailed.text =
            stringResolver.getDownloadingImageAttachmentFailed()
        chatItemDownloadingText.text = stringResolver.getDownloadingImageAttachment()

        chatItemImageAgent.contentDescription = attachmentUi.name
    }

    override fun bind(event: ChatMediaUi) {
        chatItemImageAgent.setOnClickListener {
            onImageTap(event.url, chatItemImageAgent)
        }

        chatItemImageAgent.clipToOutline = true

        // Both panels are cleared before loading so that panels from an earlier bind do not
        // linger; the loader's start callback shows the downloading panel again.
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.hide()

        // This must be assigned before bindStrings, which reads the name for the image's content
        // description.
        attachmentUi = event
        bindStrings()

        if (event.isGif()) {
            loadGifImage(event.url)
        } else {
            loadStaticImage(event.url)
        }

        bindAuthor(event)
    }
}
