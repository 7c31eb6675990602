package ai.tornenix.shell

/** The core's verdict on a PIN. */
sealed interface PinAnswer {
    data object Right : PinAnswer
    /**
     * lockedUntil stays null unless the core supplies a lock time.
     */
    data class Wrong(val attemptsLeft: Int, val lockedUntil: Long? = null) : PinAnswer
}
