/*
 * Closed set of note codes, each serialized as its kebab-case SerialName string rather than the
 * constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ShellPageAppliedReportNoteCode {
    @SerialName("rule-not-applied") RuleNotApplied,

    @SerialName("condition-unknown") ConditionUnknown,

    @SerialName("not-played") NotPlayed,
}
