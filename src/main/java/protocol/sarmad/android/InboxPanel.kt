/*
 * Renders the coordinator's broadcast posts as cards in the Inbox panel. Each card shows the
 * post's body, a radio group of options, the vote count, this wallet's own reply and any replies.
 * Open posts also get Vote and reply controls. showInbox rebuilds every card on each call. When
 * the user clicks, the checked radio button is read back as an option index, which Vote and Send
 * reply pass to voteOnBroadcastPost and sendBroadcastReply in the lifecycle scope.
 */
package protocol.sarmad.android

import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import protocol.sarmad.network.CoordinatorClient

// Inbox panel (tab_inbox): posts with options, tally or replies; vote and reply.

internal fun MainActivity.setupInboxPanel() {
    binding.panelInbox.btnInboxRefresh.setOnClickListener { refreshInbox() }
}

internal fun MainActivity.showInbox(posts: List<CoordinatorClient.BroadcastPostDto>) {
    val inbox = binding.panelInbox
    inbox.inboxList.removeAllViews()
    inbox.tvInboxEmpty.visibility = if (posts.isEmpty()) View.VISIBLE else View.GONE
    for (post in posts) {
        val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 16, 0, 16) }
        card.addView(TextView(this).apply {
            text = "[${post.type}] ${post.title}" + if (post.closed) " (closed)" else ""
            setTypeface(typeface, Typeface.BOLD)
        })
        card.addView(TextView(this).apply { text = post.body })
        // The options, each with its count when the tally is visible; this wallet's own choice is checked.
        val group = RadioGroup(this)
        post.options.forEachIndexed { i, option ->
            group.addView(RadioButton(this).apply {
                // RadioGroup needs a real id to track the checked button, and the choice lambda
                // below looks the button up by that id.
                id = View.generateViewId()
                text = option + (post.tally?.let { " (${it[i.toString()] ?: 0})" } ?: "")
                // The wallet's vote takes precedence over its reply's option. With neither, null
                // never equals an index, so nothing is checked.
                isChecked = i == (post.myVoteOptionIndex ?: post.myReplyOptionIndex)
                isEnabled = !post.closed
            })
        }
        if (post.options.isNotEmpty()) card.addView(group)
        post.voteCount?.let { n -> card.addView(TextView(this).apply { text = "Votes: $n" }) }
        post.myReplyText?.takeIf { it.isNotEmpty() }?.let { t -> card.addView(TextView(this).apply { text = "Your reply: $t" }) }
        for (r in post.replies.orEmpty()) {
            card.addView(TextView(this).apply { text = broadcastReplyLine(post, r) })
        }
        // Reads the checked button's position at click time and maps -1, meaning nothing checked,
        // to null. For example, options A and B with B checked give 1.
        val choice = { group.indexOfChild(group.findViewById(group.checkedRadioButtonId)).takeIf { it >= 0 } }
        if (!post.closed && post.options.isNotEmpty()) {
            card.addView(Button(this).apply {
                text = "Vote"
                setOnClickListener {
                    val index = choice()
                    if (index == null) {
                        Toast.makeText(this@showInbox, "Choose an option", Toast.LENGTH_SHORT).show()
                    } else {
                        lifecycleScope.launch { voteOnBroadcastPost(this@showInbox, post, index) }
                    }
                }
            })
        }
        if (!post.closed && post.allowFreeText) {
            val reply = EditText(this).apply { hint = "Reply" }
            card.addView(reply)
            card.addView(Button(this).apply {
                text = "Send reply"
                setOnClickListener {
                    // The reply is sent even with no option chosen, as a null index, and with
                    // trimmed text that may be empty.
                    lifecycleScope.launch { sendBroadcastReply(this@showInbox, choice(), reply.text.toString().trim(), post) }
                }
            })
        }
        inbox.inboxList.addView(card)
    }
}
