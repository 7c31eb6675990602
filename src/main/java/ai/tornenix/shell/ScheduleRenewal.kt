package ai.tornenix.shell

import kotlin.math.max
import kotlinx.coroutines.delay

/** Wait [wait] ms, or until [current] is due for renewal, then renew. */
suspend fun renewAfter(wait: Long?, current: Identity, shell: Shell) {
    // An explicit wait wins; a renewAfter already past clamps to 0, renewing at once.
    delay(wait ?: max(0L, current.renewAfter - System.currentTimeMillis()))
    shell.renew()
}
