/*
 * Robolectric end-to-end test of broadcasts between two wallets that share one coordinator. The
 * author's wallet checks that empty input is refused, then publishes an enquiry and a vote. A
 * second wallet finds both in its inbox, votes and replies, and the author then sees the tally and
 * the reply and closes the vote. Only one node runs at a time, since each is stopped before the
 * next is started. The helpers search the view tree, and waitUntil polls for results that arrive
 * asynchronously.
 */
package protocol.sarmad.android

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BroadcastInboxTest {

    private fun ViewGroup.views(): List<View> =
        (0 until childCount).map { getChildAt(it) }.flatMap { listOf(it) + ((it as? ViewGroup)?.views() ?: emptyList()) }

    private fun ViewGroup.texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Searching for Button also matches RadioButtons, since they extend Button; the first match in
     * tree order wins.
     */
    private inline fun <reified T : TextView> ViewGroup.withText(prefix: String): T? =
        views().filterIsInstance<T>().firstOrNull { it.text.startsWith(prefix) }

    private fun startNode(activity: MainActivity) =
        assertNotNull(activity.binding.tvNodeStatus.text.toString(), NodeTestSupport.startNode(activity))

    /** The row of [list] whose heading starts with [heading]. */
    private fun ViewGroup.post(heading: String): ViewGroup? =
        (0 until childCount).map { getChildAt(it) }.filterIsInstance<ViewGroup>().firstOrNull { it.texts().firstOrNull()?.startsWith(heading) == true }

    @Test
    fun votePublishedByOneWalletIsVotedByAnotherAndClosedByItsAuthor() {
        NodeTestSupport.startCoordinator()
        try {
            NodeTestSupport.saveWallet()
            val author = NodeTestSupport.launch()
            startNode(author)
            val compose = author.binding.panelBroadcast

            // An empty title or body is refused with a message and nothing is published.
            compose.etBroadcastBody.setText("What should we bring?")
            // The title is still empty at this point, so this click must be refused.
            compose.btnPublishBroadcast.performClick()
            assertEquals("Enter a title and a message", ShadowToast.getTextOfLatestToast())
            // Cleared so that the next assertion reads a toast from the second click, not the
            // first.
            ShadowToast.reset()
            compose.etBroadcastTitle.setText("Snacks")
            // Whitespace-only text counts as empty.
            compose.etBroadcastBody.setText(" ")
            compose.btnPublishBroadcast.performClick()
            assertEquals("Enter a title and a message", ShadowToast.getTextOfLatestToast())
            compose.btnBroadcastRefresh.performClick()
            NodeTestSupport.waitUntil("the empty manage list", 5_000) { "No broadcasts of yours" in compose.broadcastManageList.texts() }

            // An enquiry taking free-text replies, then a vote (the free-text switch left on).
            compose.spinBroadcastType.setSelection(2)
            NodeTestSupport.idle()
            assertEquals(View.VISIBLE, compose.broadcastOptionsSection.visibility)
            assertEquals(View.GONE, compose.broadcastResultsSection.visibility)
            compose.swBroadcastFreeText.isChecked = true
            // The title is still "Snacks" from the refused attempt above.
            compose.etBroadcastBody.setText("What should we bring?")
            compose.btnPublishBroadcast.performClick()
            NodeTestSupport.waitUntil("the enquiry in the manage list", 10_000) { compose.broadcastManageList.post("[enquiry] Snacks") != null }
            compose.spinBroadcastType.setSelection(3)
            NodeTestSupport.idle()
            assertEquals(View.VISIBLE, compose.broadcastResultsSection.visibility)
            // Two clicks add two option rows, which are filled as children 0 and 1 below.
            compose.btnAddBroadcastOption.performClick()
            compose.btnAddBroadcastOption.performClick()
            (compose.broadcastOptionsList.getChildAt(0) as EditText).setText("Park")
            (compose.broadcastOptionsList.getChildAt(1) as EditText).setText("Library")
            compose.etBroadcastTitle.setText("Meeting place")
            compose.etBroadcastBody.setText("Where do we meet?")
            compose.btnPublishBroadcast.performClick()
            NodeTestSupport.waitUntil("the vote in the manage list", 10_000) { compose.broadcastManageList.post("[vote] Meeting place") != null }
            author.binding.panelNode.btnStopNode.performClick()

            // A second wallet sees both in its inbox, votes on the vote and replies to the enquiry.
            NodeTestSupport.saveWallet()
            val voter = NodeTestSupport.launch()
            startNode(voter)
            val inbox = voter.binding.panelInbox
            inbox.btnInboxRefresh.performClick()
            NodeTestSupport.waitUntil("the posts in the inbox", 10_000) { inbox.inboxList.post("[vote] Meeting place") != null }
            assertEquals(View.GONE, inbox.tvInboxEmpty.visibility)
            val vote = inbox.inboxList.post("[vote] Meeting place")!!
            assertNull("a vote takes no free text", vote.withText<Button>("Send reply"))
            vote.withText<RadioButton>("Library")!!.isChecked = true
            vote.withText<Button>("Vote")!!.performClick()
            // The option label gains its vote count in parentheses once the vote is recorded.
            NodeTestSupport.waitUntil("the vote in the tally", 10_000) { inbox.inboxList.withText<RadioButton>("Library (1)") != null }
            assertTrue(inbox.inboxList.withText<RadioButton>("Library (1)")!!.isChecked)
            // The row is looked up again rather than reusing vote, so the list is read as it
            // stands now.
            assertTrue("Votes: 1" in inbox.inboxList.post("[vote] Meeting place")!!.texts())
            val enquiry = inbox.inboxList.post("[enquiry] Snacks")!!
            // The enquiry row has exactly one text field, the reply box; single() fails otherwise.
            enquiry.views().filterIsInstance<EditText>().single().setText("Chips")
            enquiry.withText<Button>("Send reply")!!.performClick()
            NodeTestSupport.waitUntil("the reply in the inbox", 10_000) { "Your reply: Chips" in inbox.inboxList.texts() }
            voter.binding.panelNode.btnStopNode.performClick()

            // The author sees the vote and the reply in the manage list and closes the vote there.
            startNode(author)
            compose.btnBroadcastRefresh.performClick()
            NodeTestSupport.waitUntil("the tally in the manage list", 10_000) { "Park: 0 · Library: 1 (total 1)" in compose.broadcastManageList.texts() }
            // The reply appears after a prefix and a colon.
            assertTrue(compose.broadcastManageList.post("[enquiry] Snacks")!!.texts().any { it.endsWith(": Chips") })
            compose.broadcastManageList.post("[vote] Meeting place")!!.withText<Button>("Close")!!.performClick()
            // Closing adds " (closed)" to the heading.
            NodeTestSupport.waitUntil("the closed vote", 10_000) { compose.broadcastManageList.post("[vote] Meeting place (closed)") != null }
            // A closed post no longer offers a Close button.
            assertNull(compose.broadcastManageList.post("[vote] Meeting place (closed)")!!.withText<Button>("Close"))
        } finally {
            // Runs even when an assertion fails.
            NodeTestSupport.end()
        }
    }
}
