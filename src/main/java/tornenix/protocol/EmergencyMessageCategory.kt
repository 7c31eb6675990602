/*
 * Names decode exactly as written, so "CBRNE" must arrive in upper case and "Geo" capitalized.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * The CAP 1.2 event categories. No SerialName here, so each constant's name is its wire value.
 */
@Serializable
enum class EmergencyMessageCategory {
    Geo,
    Met,
    Safety,
    Security,
    Rescue,
    Fire,
    Health,
    Env,
    Transport,
    Infra,
    CBRNE,
    Other,
}
