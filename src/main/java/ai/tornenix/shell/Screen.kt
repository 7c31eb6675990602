package ai.tornenix.shell

/** Screen capture for the agent. */
interface Screen {
    /** A picture of the screen that fits [maxWidth], encoded as [format]. */
    suspend fun capture(maxWidth: Int, format: String): Captured
}
