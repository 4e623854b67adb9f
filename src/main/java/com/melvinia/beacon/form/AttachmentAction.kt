/*
 * Intents for attachments: open or download one from a conversation thread, or delete one by file
 * name.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import com.melvinia.beacon.redux.ViewIntent

internal sealed class AttachmentAction : ViewIntent {

  class OpenThreadAttachment protected constructor() : AttachmentAction() {

	var conversationId: String? = null
	  private set
	var attachment: BeaconAttachment? = null
	  private set

	/**
	 * Equality compares only conversationId and attachment, as a data class would, so two
	 * instances with equal fields count as the same intent.
	 */
	override fun equals(other: Any?): Boolean {
	  if (this === other) return true
	  if (other !is OpenThreadAttachment) return false

	  if (conversationId != other.conversationId) return false
	  if (attachment != other.attachment) return false

	  return true
	}

	override fun hashCode(): Int {
	  // A null field contributes 0, so an instance with both fields null hashes to 0, and equal
	  // instances always hash equal.
	  var result = conversationId?.hashCode() ?: 0
	  result = 31 * result + (attachment?.hashCode() ?: 0)
	  return result
	}

	override fun toString(): String {
	  return "OpenThreadAttachment(conversationId=$conversationId, attachment=$attachment)"
	}
  }

  data class DownloadThreadAttachment(
	val conversationId: String,
	val attachment: BeaconAttachment
  ) : AttachmentAction()

  data class DeleteAttachment(val fileName: String) : AttachmentAction()
}
