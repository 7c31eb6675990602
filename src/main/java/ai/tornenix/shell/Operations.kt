package ai.tornenix.shell

// The box-level work a host may offer. Every member has a default that offers
// nothing, so a host implements only what it can actually do.
interface Operations {
    val canUpdate: Boolean get() = false
    val canFactoryReset: Boolean get() = false
    val canClearCache: Boolean get() = false
    val canRecord: Boolean get() = false

    /**
     * Null is the default for both reservations.
     */
    fun reserveFactoryReset(): Long? = null
    fun reserveClearCache(): Long? = null

    /**
     * Throws unless overridden, unlike update and factoryReset, which silently do nothing by
     * default.
     */
    fun updateStatus(target: String): UpdateAnswer =
        throw UnsupportedOperationException("This box does not update itself.")

    fun update(target: String, force: Boolean) {}

    fun factoryReset() {}

    // Bytes freed; nothing by default.
    fun clearCache(): Long = 0L

    /**
     * Throws unless overridden, like updateStatus.
     */
    fun record(durationS: Int, resolution: String): Recording =
        throw UnsupportedOperationException("This box does not record its screen.")
}
