package ai.tornenix.shell

/** The platform's device keys, addressed by [name]. */
interface DeviceKeys {
    /** Create a key in the platform store. */
    fun create(name: String): DeviceKey
    /** Open an existing key in the platform store by name, or null. */
    fun open(name: String): DeviceKey?
    /** Remove the key from the platform store. */
    fun delete(name: String)
}
