// Stand-in for androidx.core (served by no registry here): only what the app calls.
package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

/**
 * Calls Context.getMainExecutor, which needs API 28; the androidx version also works on older
 * releases.
 */
object ContextCompat {
    /** The executor that runs on the context's main thread. */
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
