/*
 * Helpers for strings shown in the conversation UI: they turn HTML into spanned or plain text,
 * format timestamps and names, build initials, classify file types and image URLs, and parse hex
 * colours. Each function stands alone and keeps no state, apart from the shared whitespace regex
 * and the template constants. The preview path chains these helpers: `bindPreviewText` calls
 * `cleanUpPreview`, which calls `fromHtmlCompact`, and its result decides whether the TextView is
 * shown.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.util.Linkify
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import java.util.Locale
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

/**
 * These three join into the placeholder `{{ name }}` that `formatName` replaces.
 */
private const val PARAM_NAME = "name"
private const val PARAM_START = "{{ "
private const val PARAM_END = " }}"

private const val GIF = "gif"
private const val MIME_GIF = "image/gif"
private const val MIME_IMAGE = "image"

internal fun String.firstLetterAsCapital() = trim()
    .substring(0, 1)
    .capitalize()

private val whiteSpacePattern = """\s+""".toRegex()

internal fun String.fromHtml(): Spanned {
    return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)
}

/**
 * Converts an html string into a spanned string, handling list tags with [HtmlListTagHandler].
 */
internal fun String.fromHtml(imageGetter: Html.ImageGetter): Spanned {
    // From API N on, list tags are rewritten into the custom tags before parsing so that
    // `HtmlListTagHandler` receives them; older APIs pass the raw string.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(
            HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(this),
            Html.FROM_HTML_MODE_LEGACY,
            imageGetter,
            HtmlListTagHandler()
        )
    } else {
        Html.fromHtml(
            this,
            imageGetter,
            HtmlListTagHandler()
        )
    }
}

internal fun String.fromHtmlCompact(): Spanned {
    return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
}

internal fun String.toSpannableStringBuilder(): SpannableStringBuilder {
    return SpannableStringBuilder(this)
}

internal fun String.formatForConversationTitle(): String {
    // The receiver must be an ISO-8601 instant, or `Instant.parse` throws; it is read in UTC, not
    // the device zone.
    val instant = Instant.parse(this)
    val date = LocalDateTime.ofInstant(instant, ZoneOffset.UTC)
    // The suffix sits inside quotes so the formatter treats it as literal text; day 22 gives "
    // 22nd" followed by the month name and year, with a leading space.
    val datePattern = DateTimeFormatter.ofPattern(" d'${dayNumberSuffix(date.dayOfMonth)}' MMMM yyyy")
    return datePattern.format(date)
}

private fun dayNumberSuffix(day: Int): String {
    // 11, 12 and 13 take "th" despite their last digit, while 21 gives "st" and 23 gives "rd".
    return if (day in 11..13) {
        "th"
    } else {
        when (day % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
    }
}

internal fun String?.formatName(name: String): String {
    // A null template gives an empty string rather than null.
    return this?.replace("$PARAM_START$PARAM_NAME$PARAM_END", name) ?: ""
}

internal fun String.initials(): String {
    return if (this.isNotBlank()) {
        // "first middle last" yields "FL", and a single word yields just its capitalised first
        // letter.
        val components = this.trim()
            .split("\\s".toRegex())

        when {
            components.size == 1 -> components.first().firstLetterAsCapital()
            components.size > 1 -> components.first().firstLetterAsCapital() +
                components.last().firstLetterAsCapital()
            else -> ""
        }
    } else {
        ""
    }
}

internal fun String.isGif(): Boolean {
    return this == MIME_GIF || this.toLowerCase(Locale.ROOT) == GIF
}

internal fun String.isImage(): Boolean {
    return this.contains(MIME_IMAGE)
}

internal fun String.isImageFileExtension(): Boolean {
    return when (this.extension()?.toLowerCase()) {
        "bmp", "jpg", "png", "jpeg" -> true
        else -> false
    }
}

private fun String.extension(): String? {
    val index = lastIndexOf('.')
    // Requiring index > 0 makes names that start with a dot, such as ".png", count as having no
    // extension.
    if (index > 0) {
        return substring(index + 1)
    }

    return null
}

internal fun String.isExtensionValid(validExtensions: List<String>): Boolean {
    val extension = this.extension()?.toLowerCase() ?: return false
    return extension in validExtensions
}

internal fun String.linkifyWithoutFromHtml(): Spannable {
    return SpannableString(this).also {
        LinkifyCompat.addLinks(it, Linkify.ALL)
    }
}

internal fun String.imageUrlNameAndExtension(): String? {
    val splitUrl = split("/")
    if (splitUrl.size >= 6) {
        return splitUrl[5].substringBefore("?")
    }

    return null
}

internal fun String.imageUrlExtension(): String? {
    val splitUrl = split("/")
    if (splitUrl.size >= 6) {
        // Everything after the first dot is kept, so "f.tar.gz" gives "tar.gz", and a name with no
        // dot is returned whole.
        return splitUrl[5].substringBefore("?")
            .substringAfter(".")
    }

    return null
}

internal fun String.cleanUpPreview(): String {
    return this.fromHtmlCompact()
        .trim()
        .replace(whiteSpacePattern, " ")
        .let { if (it.isNotBlank()) "$it…" else it }
}

/**
 * Binds the preview text of a Conversation to a given TextView
 *
 * Expects <i>previewText</i> to be HTML and converts it to cleaned-up plain text
 */
internal fun bindPreviewText(previewText: String, previewTV: TextView) {
    val cleanedPreview = previewText.cleanUpPreview()

    if (cleanedPreview.isNotBlank()) {
        previewTV.text = cleanedPreview
        previewTV.show()
    } else {
        previewTV.hide()
    }
}

internal fun String.parseColor(): Int {
    if (get(0) != '#') {
        throw IllegalArgumentException("Unknown color")
    }
    var color = substring(1).toLong(16)
    // Six hex digits get an opaque alpha byte, so "#336699" becomes 0xff336699; eight digits are
    // read as ARGB as written.
    if (length == 7) {
        color = color or 0x00000000ff000000L
    } else if (length != 9) {
        throw IllegalArgumentException("Unknown color")
    }
    return color.toInt()
}
