/*
 * Serializable record pairing an advertised service's uuid with its data, both strings.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiHostBleAdvertService(

    val uuid: String,
    val data: String,
    )
