/*
 * Maps each attachment action to effects, passing each effect to the render callback together with
 * the action that caused it. A thread-attachment download renders a downloading effect on the UI
 * context. It then fetches on the IO context and renders either the downloaded file or the error.
 * A delete renders its effect at once, and any other action renders Idle.
 */
package com.melvinia.beacon.attachments

import com.melvinia.beacon.attachments.remote.BeaconAttachmentDownloader
import com.melvinia.beacon.form.AttachmentAction
import com.melvinia.beacon.form.AttachmentEffect
import com.melvinia.beacon.form.AttachmentState
import java.io.FileNotFoundException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns attachment actions of a conversation into the effects the screen renders: a thread
 * attachment is downloaded to a temp file, a deleted one is reported by name.
 */
internal class AttachmentReducer(
    private val downloader: BeaconAttachmentDownloader,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) {

    fun reduce(action: AttachmentAction, render: (AttachmentEffect, AttachmentAction) -> Unit) {
        // Only the download branch is asynchronous; the delete and fallback branches render before
        // reduce returns.
        when (action) {
            is AttachmentAction.DownloadThreadAttachment -> GlobalScope.launch(uiContext) {
                render(AttachmentEffect.DownloadingThreadAttachment(action.attachment), action)
                val effect = try {
                    // A null file from the downloader becomes a FileNotFoundException named after
                    // the attachment, so it ends in the same error effect as a thrown failure.
                    val file = withContext(ioContext) { downloader.download(action.conversationId, action.attachment) }
                        ?: throw FileNotFoundException(action.attachment.filename)
                    AttachmentEffect.DownloadedThreadAttachment(action.attachment, file)
                } catch (e: Throwable) {
                    // Any failure, not only an IO one, becomes DownloadingError here instead of
                    // escaping the coroutine.
                    AttachmentEffect.DownloadingError(e)
                }
                render(effect, action)
            }
            is AttachmentAction.DeleteAttachment ->
                render(AttachmentEffect.DeletedAttachment(AttachmentState.Deleted(action.fileName)), action)
            else -> render(AttachmentEffect.Idle, action)
        }
    }
}
