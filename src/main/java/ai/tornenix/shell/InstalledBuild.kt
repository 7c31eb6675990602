/*
 * Holds descriptive fields of an installed build, including its ABIs and certificate.
 */
package ai.tornenix.shell

data class InstalledBuild(
    val shell: String,
    val packageName: String,
    val stack: String,
    val box: String,
    val versionCode: Long,
    val sdk: Int,
    val abis: List<String>,
    val certificate: String,
)
