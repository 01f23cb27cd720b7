// Stand-in for androidx.lifecycle (not served here): only the members this project calls.
package androidx.lifecycle

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope

/** The activity's scope on the main thread, cancelled when the activity is destroyed. */
val AppCompatActivity.lifecycleScope: CoroutineScope
    get() = lifecycleCoroutineScope
