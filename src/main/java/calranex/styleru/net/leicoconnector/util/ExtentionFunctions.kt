/*
 * Runs block after delay milliseconds on the calling thread's Looper.
 */
package calranex.styleru.net.leicoconnector.util

import android.os.Handler

fun withDelay(delay: Long, block: () -> Unit) = Handler().postDelayed({ block() }, delay)
