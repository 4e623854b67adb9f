/*
 * Wraps a picked file as its original URI string plus a DocumentFileCompat, and sorts it into
 * categories by file extension. Each is-check takes the name with extension from the document file
 * and tests it against one fixed list in the companion object. Supporting a new category means
 * adding a list and a matching check.
 */
package com.melvinia.beacon.form

import android.net.Uri
import com.melvinia.beacon.internal.ui.extensions.isExtensionValid
import com.melvinia.beacon.internal.ui.extensions.nameWithExtension
import com.melvinia.beacon.attachments.DocumentFileCompat

data class Attachment(
	val originalUri: String,
	val documentFileCompat: DocumentFileCompat
) {

  companion object {

	private val SPREADSHEET_EXTENSIONS = listOf("xls", "xlsm", "xlsx")
	private val PDF_EXTENSIONS = listOf("pdf")
	private val IMAGE_EXTENSIONS = listOf("png", "jpeg", "jpg", "bmp")
	private val SOURCE_CODE_EXTENSIONS = listOf(
		"asp", "aspx", "axd", "asx", "asmx", "ashx", "c", "cpp", "css", "cfm",
		"yaws", "swf", "h", "html", "htm", "xhtml", "jhtml", "jsp", "jspx", "wss", "do", "action", "js", "pl",
		"php", "php4", "php4", "phtml", "py", "rb", "rhtml", "shtml", "xml", "rss", "svg", "cgi", "dll", "sh",
		"swift", "vb", "cs", "class", "java"
	)

	private val AUDIO_EXTENSIONS = listOf("aif", "cda", "mid", "midi", "mp3", "mpa", "ogg", "wav", "wma", "wpl")

	private val ARCHIVE_EXTENSIONS = listOf("zip", "tgz", "rar", "7z")

	private val DOCUMENT_EXTENSIONS = listOf("doc", "docx")

	private val TEXT_EXTENSIONS = listOf("txt")

	private val PRESENTATION_EXTENSIONS = listOf("ppt", "pptx")

	/**
	 * This list shares "ogg" with AUDIO_EXTENSIONS, so one name can pass both isAudio and isVideo;
	 * the checks do not exclude each other.
	 */
	private val VIDEO_EXTENSIONS = listOf(
		"flv", "mov", "ogg", "ogv", "gif", "avi", "wmv", "mp4", "mpg", "mpeg", "3gp"
	)
  }

  /**
   * This is a getter with no backing field, so every read, and therefore every is-check, asks the
   * document file for its name again.
   */
  val nameWithExtension get() = documentFileCompat.nameWithExtension()

  /**
   * Parses the stored string on every call; the result is not cached.
   */
  fun toUri(): Uri = Uri.parse(originalUri)

  fun isAudio() = nameWithExtension.isExtensionValid(AUDIO_EXTENSIONS)
  fun isSourceCode() = nameWithExtension.isExtensionValid(SOURCE_CODE_EXTENSIONS)
  fun isArchive() = nameWithExtension.isExtensionValid(ARCHIVE_EXTENSIONS)
  fun isSpreadsheet() = nameWithExtension.isExtensionValid(SPREADSHEET_EXTENSIONS)
  fun isImage() = nameWithExtension.isExtensionValid(IMAGE_EXTENSIONS)
  fun isPresentation() = nameWithExtension.isExtensionValid(PRESENTATION_EXTENSIONS)
  fun isPdf() = nameWithExtension.isExtensionValid(PDF_EXTENSIONS)
  fun isText() = nameWithExtension.isExtensionValid(TEXT_EXTENSIONS)
  fun isVideo() = nameWithExtension.isExtensionValid(VIDEO_EXTENSIONS)
  fun isDocument() = nameWithExtension.isExtensionValid(DOCUMENT_EXTENSIONS)
}
