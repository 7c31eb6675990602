/*
 * Exposes state-value handling on Shell by passing the string straight to onStateValue.
 */
package ai.tornenix.shell

internal fun Shell.stateValue(value: String) {
    onStateValue(value)
}
