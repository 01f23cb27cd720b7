/*
 * Builds the Broadcast panel. A type spinner shows or hides the option list, the free-text switch
 * and the results-visibility spinner. One button adds option fields, one at a time. The publish
 * button gathers the form and passes it to publishBroadcastFromUi in a coroutine. The file also
 * renders this wallet's own posts, with their tallies and replies, and gives each open post a
 * Close button. broadcastReplyLine formats one reply for this panel and for the Inbox. The manage
 * list is rebuilt from scratch on every call, so it shows only the latest list passed in.
 */
package protocol.sarmad.android

import android.graphics.Typeface
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import protocol.sarmad.network.CoordinatorClient

// Broadcast panel (tab_broadcast): compose, publish, manage my posts.

internal fun MainActivity.setupBroadcastPanel() {
    val root = binding.panelBroadcast
    root.spinBroadcastType.adapter = ArrayAdapter(
        this, android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(R.array.broadcast_types),
    )
    root.spinResultsVisibility.adapter = ArrayAdapter(
        this, android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(R.array.broadcast_results_visibility),
    )
    // Options (with the free-text switch for an enquiry) for an enquiry or a vote; results visibility for a vote.
    root.spinBroadcastType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            val type = parent.getItemAtPosition(position).toString()
            // These literals must match the entries of R.array.broadcast_types; an entry spelled
            // differently there leaves all three sections hidden.
            root.broadcastOptionsSection.visibility = if (type == "enquiry" || type == "vote") View.VISIBLE else View.GONE
            root.swBroadcastFreeText.visibility = if (type == "enquiry") View.VISIBLE else View.GONE
            root.broadcastResultsSection.visibility = if (type == "vote") View.VISIBLE else View.GONE
        }
        override fun onNothingSelected(parent: AdapterView<*>) = Unit
    }
    root.btnAddBroadcastOption.setOnClickListener {
        root.broadcastOptionsList.addView(EditText(this).apply {
            // The hint numbers a new field by its position, so the third field added reads "Option
            // 3".
            hint = "Option ${root.broadcastOptionsList.childCount + 1}"
            setSingleLine()
        })
    }
    root.btnPublishBroadcast.setOnClickListener {
        val title = root.etBroadcastTitle.text?.toString().orEmpty().trim()
        val body = root.etBroadcastBody.text?.toString().orEmpty().trim()
        if (title.isEmpty() || body.isEmpty()) {
            Toast.makeText(this, "Enter a title and a message", Toast.LENGTH_LONG).show()
            return@setOnClickListener
        }
        val list = root.broadcastOptionsList
        // Every child of the options list is cast to EditText, so nothing else may be added to it.
        // Blank fields are dropped and the rest keep their on-screen order, which fixes the option
        // indexes.
        val options = (0 until list.childCount).map { (list.getChildAt(it) as EditText).text.toString().trim() }
            .filter { it.isNotEmpty() }
        // publishBroadcastFromUi enables the button again when the coordinator has answered.
        root.btnPublishBroadcast.isEnabled = false
        lifecycleScope.launch {
            publishBroadcastFromUi(
                root,
                root.spinBroadcastType.selectedItem.toString(),
                title,
                body,
                options,
                root.swBroadcastFreeText.isChecked,
                root.spinResultsVisibility.selectedItem.toString(),
            )
        }
    }
    root.btnBroadcastRefresh.setOnClickListener { refreshBroadcastManageList() }
}

/** Shows this wallet's own posts (the coordinator sends a post's replies only to its author), each with Close. */
internal fun MainActivity.showBroadcastManageList(posts: List<CoordinatorClient.BroadcastPostDto>) {
    val list = binding.panelBroadcast.broadcastManageList
    list.removeAllViews()
    // A post counts as this wallet's own only when replies is non-null. An own post with no
    // replies yet has to arrive as an empty list, not null, to appear.
    val mine = posts.filter { it.replies != null }
    if (mine.isEmpty()) {
        list.addView(TextView(this).apply { text = "No broadcasts of yours" })
        return
    }
    for (post in mine) {
        val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 16, 0, 16) }
        row.addView(TextView(this).apply {
            text = "[${post.type}] ${post.title}" + if (post.closed) " (closed)" else ""
            setTypeface(typeface, Typeface.BOLD)
        })
        if (post.options.isNotEmpty()) {
            row.addView(TextView(this).apply {
                // Tally keys are option indexes written as strings, and a missing key or tally
                // shows 0. For example, options Yes and No with tally {"0": 3} read "Yes: 3 · No:
                // 0 (total N)".
                text = post.options.mapIndexed { i, o -> "$o: ${post.tally?.get(i.toString()) ?: 0}" }.joinToString(" · ") +
                    " (total ${post.voteCount ?: 0})"
            })
        }
        for (r in post.replies.orEmpty()) {
            row.addView(TextView(this).apply { text = broadcastReplyLine(post, r) })
        }
        if (!post.closed) {
            row.addView(Button(this).apply {
                text = "Close"
                // Each Close button captures its own post and runs closeBroadcastPost in the
                // activity's lifecycle scope.
                setOnClickListener { lifecycleScope.launch { closeBroadcastPost(post) } }
            })
        }
        list.addView(row)
    }
}

/** One reply as "address: text [option]". */
internal fun broadcastReplyLine(post: CoordinatorClient.BroadcastPostDto, r: CoordinatorClient.BroadcastReplyDto): String {
    // A null optionIndex, or one outside the post's options, gives no bracket instead of an error.
    val option = r.optionIndex?.let { post.options.getOrNull(it) }
    // The address is cut to its first 12 characters plus an ellipsis. " [option]" is appended only
    // when an option was found.
    return "${r.address.take(12)}…: ${r.text}" + (option?.let { " [$it]" } ?: "")
}
