/*
 * Holds one emergency message as an immutable, serializable value: identity and tenant,
 * classification, display text, validity window, targets and a required signature.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Properties that default to null may be absent from decoded input and then read as null, while a
 * missing required one, such as headline or signature, makes decoding fail. The effective and
 * expires times stay plain strings that nothing here parses.
 */
@Serializable
data class EmergencyMessage(
    val v: Long,
    val id: String,
    val tenantId: String,
    val source: EmergencyMessageSource,
    val sourceId: String? = null,
    val capIdentifier: String? = null,
    val references: List<String>? = null,
    val msgType: EmergencyMessageMsgType,
    val status: EmergencyMessageStatus,
    val severity: EmergencyMessageSeverity,
    val event: String? = null,
    val category: List<EmergencyMessageCategory>? = null,
    val urgency: EmergencyMessageUrgency? = null,
    val certainty: EmergencyMessageCertainty? = null,
    val presentation: EmergencyMessagePresentation,
    val templateId: String? = null,
    val headline: String,
    val language: String? = null,
    val description: String? = null,
    val instruction: String? = null,
    val areaDesc: String? = null,
    val senderName: String? = null,
    val translations: List<EmergencyMessageTranslation>? = null,
    val effective: String,
    val expires: String,
    val tone: Boolean? = null,
    val targets: EmergencyMessageTargets,
    val sentBy: String? = null,
    val signature: Signature,
)
