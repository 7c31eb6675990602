/*
 * Reports device facts, deriving orientation from the width-to-height resolution.
 */
package ai.tornenix.shell

interface Facts {
    val model: String
    /** Width to height. */
    fun resolution(): Pair<Int, Int>
    fun orientation(): String {
        val (w, h) = resolution()
        // Equal sides, such as 800 by 800, count as landscape.
        return if (w >= h) "landscape" else "portrait"
    }
}
