package ai.tornenix.shell

import tornenix.protocol.DeploymentFile

/** What to do with a staged enrollment bundle. */
sealed class Enrollment {
    /** [text] is the bundle exactly as it was staged, beside its parsed [payload]. */
    class Enroll(val payload: DeploymentFile, val text: String) : Enrollment()
    /**
     * No enrollment and no notice to show.
     */
    object None : Enrollment()
    /** No enrollment; [notice] is the message given instead. */
    class Notice(val notice: String) : Enrollment()
}
