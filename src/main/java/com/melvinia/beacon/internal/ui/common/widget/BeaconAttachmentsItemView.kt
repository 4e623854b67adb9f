/*
 * Builds a list row for one form attachment. bind fills in the file name, the formatted size, the
 * delete button and the row click, then chooses an icon. setupMediaTypeIcon checks the attachment
 * types in a fixed order and sets a type drawable tinted with a type colour. Images get a scaled
 * thumbnail instead. Unmatched types and unreadable images fall back to setDefaultIcon. Child
 * views are looked up by id on every use, so they must exist before bind is called.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.attachments.ByteFormatter
import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import java.io.IOException

internal class BeaconAttachmentsItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Set only by bind. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var attachment: Attachment

    private fun setupMediaTypeIcon(attachment: Attachment) {
        // Assigned in every branch that doesn't return, so the shared tint at the end always has a
        // value.
        val colourResource: Int

        // The first true check wins, so an attachment that matches several checks gets the earlier
        // branch's icon and colour.
        when {
            attachment.isPdf() -> {
                findViewById<ImageView>(R.id.attachmentItemIcon).setImageResource(
                    R.drawable.hs_beacon_ic_media_type_pdf
                )
                colourResource = R.color.hs_beacon_pdf_attachment
            }
            // Images skip the shared tint at the end. setIconWithThumbnail sets its own
            // transparent filter, or the default icon if loading fails.
            attachment.isImage() -> {
                setIconWithThumbnail(attachment.toUri())
                // To avoid overwriting Image thumbnail
                return
            }
            attachment.isSpreadsheet() -> {
                findViewById<ImageView>(R.id.attachmentItemIcon).setImageResource(
                    R.drawable.hs_beacon_ic_media_type_excel
                )
                colourResource = R.color.hs_beacon_excel_attachment
            }
            attachment.isVideo() -> {
                findViewById<ImageView>(R.id.attachmentItemIcon).setImageResource(
                    R.drawable.hs_beacon_ic_media_type_video
                )
                colourResource = R.color.hs_beacon_attachment_icon
            }
            attachment.isAudio() -> {
                findViewById<ImageView>(R.id.attachmentItemIcon).setImageResource(
                    R.drawable.hs_beacon_ic_media_type_audio
                )
                colourResource = R.color.hs_beacon_attachment_icon
            }
            attachment.isPresentation() -> {
                findViewById<ImageView>(R.id.attachmentItemIcon).setImageResource(
                    R.drawable.hs_beacon_ic_media_type_ppt
                )
                colourResource = R.color.hs_beacon_ppt_attachment
            }
            attachment.isSourceCode() -> {
                findViewById<ImageView>(R.id.attachmentItemIcon).setImageResource(
                    R.drawable.hs_beacon_ic_media_type_code
                )
                colourResource = R.color.hs_beacon_attachment_icon
            }
            attachment.isDocument() -> {
                findViewById<ImageView>(R.id.attachmentItemIcon).setImageResource(
                    R.drawable.hs_beacon_ic_media_type_word
                )
                colourResource = R.color.hs_beacon_word_attachment
            }
            attachment.isArchive() -> {
                findViewById<ImageView>(R.id.attachmentItemIcon).setImageResource(
                    R.drawable.hs_beacon_ic_media_type_zip
                )
                colourResource = R.color.hs_beacon_attachment_icon
            }
            attachment.isText() -> {
                findViewById<ImageView>(R.id.attachmentItemIcon).setImageResource(
                    R.drawable.hs_beacon_ic_media_type_text
                )
                colourResource = R.color.hs_beacon_attachment_icon
            }
            else -> {
                // The return is also needed because colourResource is unassigned on this path.
                setDefaultIcon()
                // To avoid overwriting attachment icon base colour
                return
            }
        }

        // Tints the type drawable with the colour resolved from the branch's resource.
        findViewById<ImageView>(R.id.attachmentItemIcon).setColorFilter(ContextCompat.getColor(context, colourResource))
    }

    /**
     * Decodes the whole image through the content resolver, then center-crops and scales it to the
     * thumbnail size.
     */
    private fun setIconWithThumbnail(imageInputUri: Uri) {
        try {
            // Dimensions are resolved in pixels and truncated by toInt, so 47.6 becomes 47.
            val thumbnailWidth = context.resources.getDimension(R.dimen.hs_beacon_message_attachment_thumbnail_width).toInt()
            val thumbnailHeight = context.resources.getDimension(R.dimen.hs_beacon_message_attachment_thumbnail_height).toInt()
            val inputContentResolver = context.contentResolver
            // Only IOException is caught below. Any other exception from decoding propagates out
            // of bind.
            val incomingImageBitmap = MediaStore.Images.Media.getBitmap(
                inputContentResolver,
                imageInputUri
            )

            val thumbnailImage = ThumbnailUtils.extractThumbnail(
                incomingImageBitmap,
                thumbnailWidth,
                thumbnailHeight
            )
            findViewById<ImageView>(R.id.attachmentItemIcon).setImageBitmap(thumbnailImage)
            // Setting a transparent filter leaves the thumbnail's colours unchanged and replaces
            // any tint left from an earlier bind.
            findViewById<ImageView>(R.id.attachmentItemIcon).setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_transparent
                )
            )
        } catch (e: IOException) {
            // An unreadable image shows the generic attachment icon and tint.
            setDefaultIcon()
        }
    }

    private fun setDefaultIcon() {
        findViewById<ImageView>(R.id.attachmentItemIcon).setImageResource(
            R.drawable.hs_beacon_ic_media_type_attachment
        )
        findViewById<ImageView>(R.id.attachmentItemIcon).setColorFilter(
            ContextCompat.getColor(
                context,
                R.color.hs_beacon_attachment_icon
            )
        )
    }

    /**
     * Rebinds every field and listener on each call, so the view can be reused for another
     * attachment.
     */
    fun bind(attachment: Attachment, deleteClick: (String) -> Unit, itemClick: (Attachment) -> Unit) {
        this.attachment = attachment

        findViewById<AppCompatTextView>(R.id.attachmentFileName).text = attachment.nameWithExtension
        // The byte count from documentFileCompat.length() is formatted into readable text by
        // ByteFormatter.
        findViewById<AppCompatTextView>(R.id.attachmentItemFileSize).text = ByteFormatter.INSTANCE.format(
            attachment.documentFileCompat.length()
        )
        // The delete button is made visible on every bind. Its callback gets only the name with
        // extension, so callers identify the attachment by that name.
        findViewById<FrameLayout>(R.id.attachmentsItemDelete).show()
        findViewById<FrameLayout>(R.id.attachmentsItemDelete).setOnClickListener {
            deleteClick(attachment.nameWithExtension)
        }
        // A click anywhere on the row passes the whole attachment to itemClick.
        setOnClickListener {
            itemClick(attachment)
        }

        // Runs last and synchronously. For images this decodes the file inside bind.
        setupMediaTypeIcon(attachment)
    }
}
