/*
 * Drives BeaconArticleActivity opened for article a1 and walks its card stack view, where each
 * related article that is opened adds a card on top. The helpers read the top card and its related
 * titles (all texts after the first). open clicks the first child that contains a title and waits
 * for a new top card, and close clicks the top card's first child. The assertions check that each
 * close pops one card and brings back the earlier card's related list, and that closing the last
 * card finishes the activity.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.content.Intent
import android.view.ViewGroup
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.StandIn
import com.melvinia.beacon.eventually
import com.melvinia.beacon.texts
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArticleStackTest {

    @Test
    fun `closing a related article's card goes back to the article it came from`() {
        StandIn.pointSdkAtIt()
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
        Beacon.setBeaconId("stand-in-beacon")
        val intent = Intent(RuntimeEnvironment.getApplication(), BeaconArticleActivity::class.java).putExtra("com.melvinia.beacon.ARTICLE_ID", "a1")
        val screen = Robolectric.buildActivity(BeaconArticleActivity::class.java, intent).setup().get()
        val stack = screen.findViewById<ViewGroup>(R.id.article_card_stack_view)
        fun top() = stack.getChildAt(stack.childCount - 1) as ViewGroup
        // An empty stack gives an empty list instead of failing on a missing child. The read is
        // passed to eventually with a non-empty check.
        fun topRelated() = eventually({ if (stack.childCount == 0) emptyList() else texts(top()).drop(1) }) { it.isNotEmpty() }
        fun open(related: String) {
            val card = top()
            (0 until card.childCount).map { card.getChildAt(it) }.first { related in texts(it) }.performClick()
            // Waiting for a different top card keeps the next open from searching the old card.
            eventually({ top() }) { it != card }
        }
        fun close() = top().getChildAt(0).performClick()

        assertEquals(listOf("Unlocking an account"), topRelated())
        open("Unlocking an account")
        open("Changing your email address")
        // Two opens on top of the first card make three cards.
        assertEquals(3, stack.childCount)
        close()
        // This middle card's related list differs from the first card's, which shows the stack
        // went back one card and not to the bottom.
        assertEquals(listOf("Resetting your password", "Changing your email address"), topRelated())
        close()
        assertEquals(listOf("Unlocking an account"), topRelated())
        close()
        assertTrue(screen.isFinishing)
    }
}
