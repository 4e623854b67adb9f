/*
 * Response wrappers: a page of conversation previews or of threads with its BeaconPaging, and a
 * bare count.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.BeaconPaging

internal data class BeaconConversationsApi(val items: List<BeaconConversationPreview>, val paging: BeaconPaging)

internal data class BeaconConversationThreadsApi(val items: List<BeaconConversationThread>, val paging: BeaconPaging)

internal data class BeaconConversationsCountApi(val count: Int)
