/*
 * Five-value enum serialized under its @SerialName strings, so "nats-tcp" decodes to NatsTcp and
 * "none" to None.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityProfileControlChannel {
    @SerialName("nats-tcp") NatsTcp,
    @SerialName("nats-ws") NatsWs,
    @SerialName("mqtt") Mqtt,
    @SerialName("vendor-api") VendorApi,
    @SerialName("none") None
}
