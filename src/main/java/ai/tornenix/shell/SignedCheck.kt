/*
 * Result of checking a signed document: its payload, or a failure reason.
 */
package ai.tornenix.shell

import kotlinx.serialization.json.JsonObject

internal sealed class SignedCheck {
    class Valid(val payload: JsonObject) : SignedCheck()
    class Invalid(val reason: String) : SignedCheck()
}
