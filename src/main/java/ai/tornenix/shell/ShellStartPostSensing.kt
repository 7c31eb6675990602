/*
 * Entry point for sensing changes, which calls only postSensing.
 */
package ai.tornenix.shell

internal fun Shell.sensingChanged() {
    postSensing()
}
