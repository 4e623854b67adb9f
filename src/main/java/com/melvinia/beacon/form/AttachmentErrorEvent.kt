/*
 * A ViewEvent that wraps one AttachmentError value.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.redux.ViewEvent

data class AttachmentErrorEvent(
    val error: AttachmentError
) : ViewEvent
