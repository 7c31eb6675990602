package ai.tornenix.shell

/** Log for the UDP paths: hands each line to [Platform.log]. */
class UdpLog(private val platform: Platform) : (String) -> Unit {
    /**
     * The UDP paths get no prefix or filtering here; each line goes straight to Platform.log.
     */
    override fun invoke(message: String) = platform.log(message)
}
