/*
 * An AttachmentError subtype that carries only a message and passes null for the document.
 */
package com.melvinia.beacon.internal.ui.model

internal class IOError(message: String) :
    AttachmentError(message, null)
