/*
 * Sources an event leaf can name, serialized as lowercase "peer", "webhook", "mqtt" or "app".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafEventSource {
  @SerialName("peer") Peer,
  @SerialName("webhook") Webhook,
  @SerialName("mqtt") Mqtt,
  @SerialName("app") App,
}
