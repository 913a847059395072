/*
 * Shared TaskMode values, one blocking and one non-blocking.
 */
package dispatch

import core.TaskMode

object TaskContext {
    @JvmField
    val Blocking = TaskMode(true)

    @JvmField
    val NonBlocking = TaskMode(false)
}
