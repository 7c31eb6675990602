/*
 * Holds an APK's package name, version code and certificate as one value compared by value.
 */
package ai.tornenix.shell

data class ApkFacts(val packageName: String, val versionCode: Long, val certificate: String)
