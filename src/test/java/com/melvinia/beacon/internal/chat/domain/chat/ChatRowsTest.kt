/*
 * Builds three chat row view holders from ViewHolderFactory. Each is bound to one item and then
 * re-bound to another, as a recycled row would be, before its views are tapped. Every callback
 * appends a labelled entry to one shared `tapped` list, so the final assertion checks all rows
 * together: only taps valid for each row's latest item may be recorded.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.StandIn
import com.melvinia.beacon.internal.chat.domain.chat.viewholders.BaseChatViewHolder
import com.melvinia.beacon.internal.chat.domain.chat.viewholders.ViewHolderFactory
import com.melvinia.beacon.internal.chat.model.AuthorType
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The chat's rows as its list recycles them. */
@RunWith(RobolectricTestRunner::class)
class ChatRowsTest {

    @Test
    fun `a recycled row answers taps for the item it now shows`() {
        StandIn.pointSdkAtIt()
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
        // A RecyclerView with a layout manager serves as the parent the holders inflate into.
        val list = RecyclerView(RuntimeEnvironment.getApplication()).apply { layoutManager = LinearLayoutManager(context) }
        val customer = AuthorUi(1001, AuthorType.customer, "Ada", "A", null)
        val tapped = mutableListOf<String>()
        // The first, third and fourth callbacks record "resend", "open" and "retry" with the
        // item's id. The other two do nothing. The cast gives each holder the item type its test
        // binds.
        @Suppress("UNCHECKED_CAST")
        fun <T> row(layout: Int) = ViewHolderFactory().createViewHolder(
            list, layout, { tapped += "resend ${it.id}" }, {}, { tapped += "open ${it.id}" }, { tapped += "retry ${it.id}" }, { _, _ -> }
        ) as BaseChatViewHolder<T>
        fun file(id: String, status: ChatEventStatus, mime: String) =
            ChatMediaUi(id, "e", status, customer, "$id.file", "u", 1, mime, null, localUri = null, isFromUnfurling = false)
        // Finds a view in the row by id and clicks it, exactly as a user tap would reach it.
        fun BaseChatViewHolder<*>.tap(id: Int) = itemView.findViewById<View>(id).performClick()
        val text = row<ChatEventUi>(R.layout.hs_beacon_chat_item_customer_message)
        val image = row<ChatMediaUi>(R.layout.hs_beacon_chat_item_customer_attachment_image)
        val generic = row<ChatMediaUi>(R.layout.hs_beacon_chat_item_customer_attachment_generic)
        // A row drops throttled taps for its first second.
        Thread.sleep(1100)

        text.run {
            // A failed message re-bound as a sent one: tapping the root must not resend either m1
            // or m2.
            bind(ChatEventUi("m1", ChatEventType.message, ChatEventStatus.failed, "Hi", "", false, false, false, customer))
            bind(ChatEventUi("m2", ChatEventType.message, ChatEventStatus.sent, "Hi", "", false, false, false, customer))
            tap(R.id.chatItemRootContainer)
        }
        image.run {
            bind(file("i1", ChatEventStatus.failed, "image/png"))
            // The same failed-to-sent re-bind for an image. Its tap must record nothing, and the
            // failed bubble's background must be gone.
            bind(file("i2", ChatEventStatus.sent, "image/png"))
            tap(R.id.chatItemRootContainer)
            assertNull("a sent image keeps no failed bubble", itemView.findViewById<View>(R.id.chatItemBubble).background)
        }
        generic.run {
            bind(file("g1", ChatEventStatus.sent, "application/pdf"))
            // A sent file re-bound as failed: tapping its name must not open either g1 or g2.
            bind(file("g2", ChatEventStatus.failed, "application/pdf"))
            tap(R.id.attachmentName)
            bind(file("g3", ChatEventStatus.sent, "application/pdf"))
            // With g3 sent, the row is tapped on its root and then on its name. The list holds a
            // single "open g3", so only one of these taps reaches a callback, and no earlier tap
            // in any row records anything.
            tap(R.id.chatItemRootContainer)
            tap(R.id.attachmentName)
        }
        assertEquals(listOf("open g3"), tapped)
    }
}
