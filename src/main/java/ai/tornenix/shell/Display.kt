package ai.tornenix.shell

/** The platform's display. */
interface Display {
    /** Read the current state. */
    fun get(): DisplayState
    /** Set power ("on" or "standby") and brightness, absent fields untouched. */
    @Throws(InterruptedException::class)
    fun set(power: String?, brightness: Int?): DisplayState
    /** Subscribe to changes of the display state. */
    fun onChange(listener: (DisplayState) -> Unit)

    /**
     * EmergencyDisplay makes no power changes when canSetPower is false.
     */
    val canSetPower: Boolean
    val canSetBrightness: Boolean
    /**
     * Defaults to false, matching rotate's default of never applying a rotation.
     */
    val canRotate: Boolean get() = false

    /** Rotate the screen; false when the rotation is not applied. */
    fun rotate(degrees: Int): Boolean = false
}
