// Stand-in for androidx.appcompat (not served here): only the members this project calls.
package androidx.appcompat.app

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A plain framework Activity that also owns the coroutine scope behind androidx.lifecycle.lifecycleScope. */
open class AppCompatActivity : Activity() {

    private var scope: CoroutineScope? = null

    /** Created on first use; its jobs run on the main thread and are cancelled in onDestroy. */
    internal val lifecycleCoroutineScope: CoroutineScope
        get() = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { scope = it }

    override fun onDestroy() {
        scope?.cancel()
        super.onDestroy()
    }
}
