package ai.tornenix.shell

import tornenix.protocol.PlayerRelease

/** Why an offered release was rejected, or the one that verifies. */
sealed class ReleaseCheck {
    class Valid(val release: PlayerRelease) : ReleaseCheck()

    /**
     * A rejection keeps only its reason string, not the offered release.
     */
    class Invalid(val reason: String) : ReleaseCheck()
}
